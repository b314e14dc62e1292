package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.Version;
import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.dependency.mgmt.Artifact;
import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.dao.cmn.ResourceBundleInfo;
import com.oracle.cie.gdr.dao.cmn.ResourceBundleInfoHolder;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.pom.PomArtifact;
import com.oracle.cie.gdr.dao.pom.PomGroup;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.nio.NioHelper;
import com.oracle.cie.gdr.selection.Status;
import com.oracle.cie.gdr.services.RepositoryService;
import com.oracle.cie.nextgen.common.inputs.dao.variables.VariableDao;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A component definition (the root of a compDef.xml): its file maps, libraries, permissions,
 * variables and string substitutions, plus what is known about where it was read from and how it
 * is deployed (archive location, CARB artifacts, extensions, component targets).
 */
public class Component extends AbstractDataHandlerWrapper implements ResourceBundleInfoHolder
{
   /**
    * These fields live beside the XML element, not in it; copy() must carry each of them over or
    * the copy loses it.
    */
   private ResourceBundleInfo _resourceBundleInfo;
   private Path _compDefLocation;
   private Path _archiveLocation;
   private boolean _carb;
   private boolean _flattenedCarb;
   private Artifact _carbArtifact;
   private Artifact _componentInfoArtifact;
   private File _componentInfoFile;
   private RepositoryService _repositoryService;
   /**
    * Zero means the disk is not known.
    */
   private int _disk;
   private boolean _extension;
   /**
    * Null and empty both mean no extensions; see hasComponentExtensions.
    */
   private List<Component> _componentExtensions;
   /**
    * Left null until set; getComponentTargets hides the null behind an empty list.
    */
   private Collection<ComponentTarget> _componentTargets;
   private Collection<Component> _replaces;
   private ComponentReference _componentReference;
   private ComponentReference _superseded;
   private boolean _omitted;
   private boolean _fullyInstalled;

   /**
    * Wraps an existing element; every field above starts unset: null, false or 0.
    */
   public Component(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * Creates a component definition with only a name and a version.
    *
    * @param name the component name
    * @param version the component version
    * @param classLoader the class loader of the data objects, may be null
    */
   public Component(String name, String version, ClassLoader classLoader)
   {
      // Uses the helper of the given class loader, while other creations here use the default
      // helper instance.
      this(ComponentHelper.getInstance(classLoader).create(ComponentHelper.COMPONENT_DEF));
      // The name goes in as a raw attribute because this class offers no setName.
      setAttribute("name", name);
      setVersion(version);
   }

   /**
    * @return a deep copy of the definition, with the same location, archive, extension, target and
    *         resource information
    */
   public Component copy()
   {
      // Only the XML is deep-copied. The fields below are shared references: both objects see the
      // same extension list, target collection and replaces collection.
      Component component = new Component(getDataHandler().copy());
      component._resourceBundleInfo = _resourceBundleInfo;
      component._compDefLocation = _compDefLocation;
      component._archiveLocation = _archiveLocation;
      component._carb = _carb;
      component._flattenedCarb = _flattenedCarb;
      component._carbArtifact = _carbArtifact;
      component._componentInfoArtifact = _componentInfoArtifact;
      component._componentInfoFile = _componentInfoFile;
      component._repositoryService = _repositoryService;
      component._disk = _disk;
      component._extension = _extension;
      component._componentExtensions = _componentExtensions;
      component._componentTargets = _componentTargets;
      // Once _replaces exists, addReplaces on either object adds to the shared collection. If it
      // is null, each object creates its own on first add.
      component._replaces = _replaces;
      component._componentReference = _componentReference;
      component._superseded = _superseded;
      component._omitted = _omitted;
      component._fullyInstalled = _fullyInstalled;
      return component;
   }

   /**
    * @return the component name
    */
   @Override
   public String getName()
   {
      return getStringAttribute("name");
   }

   /**
    * @return the component version
    */
   @Override
   public String getVersion()
   {
      return getStringAttribute("version");
   }

   /**
    * @param version the component version
    */
   public void setVersion(String version)
   {
      setAttribute("version", version);
   }

   /**
    * @return the patch level of the component, or null
    */
   public String getPatchLevel()
   {
      return getStringAttribute("patch-level");
   }

   /**
    * @return the namespace of the component's variables: its name and version
    */
   public String getNamespace()
   {
      // Built from both name and version, so changing either changes the namespace of the
      // variables.
      return ComponentHelper.getInstance().getComponentName(getName(), getVersion());
   }

   /**
    * @return true if at most one version of the component may be installed in a home
    */
   public boolean isSingleton()
   {
      return getBooleanAttribute("singleton");
   }

   /**
    * @param singleton true if at most one version of the component may be installed in a home
    */
   public void setSingleton(boolean singleton)
   {
      setAttribute("singleton", singleton);
   }

   /**
    * @return true if the component may be installed more than once in a home (once per target)
    */
   public boolean isReplicable()
   {
      return getBooleanAttribute("replicable");
   }

   /**
    * @return true if the definition was read from a component archive (CARB)
    */
   public boolean isCarb()
   {
      return _carb;
   }

   /**
    * @param carb whether the definition was read from a component archive (CARB)
    */
   public void setCarb(boolean carb)
   {
      _carb = carb;
   }

   /**
    * @return true if the component archive holds its data files extracted
    */
   public boolean isFlattenedCarb()
   {
      return _flattenedCarb;
   }

   /**
    * @param flattenedCarb whether the component archive holds its data files extracted
    */
   public void setFlattenedCarb(boolean flattenedCarb)
   {
      _flattenedCarb = flattenedCarb;
   }

   /**
    * @return true if the definition belongs to a component archive (a staged archive directory
    *         or archive file), i.e. it has an archive location
    */
   public boolean isComponentArchive()
   {
      // Archived status rests only on the archive location, not on the carb flag; a carb without a
      // location counts as unstaged.
      return _archiveLocation != null;
   }

   /**
    * @return true if the definition was read from a label rather than from a component archive,
    *         so that its sources are the files themselves
    */
   public boolean isUnstaged()
   {
      // The exact inverse of isComponentArchive: setting an archive location flips it to false.
      return !isComponentArchive();
   }

   /**
    * @return the component archive (directory or archive file) the data files are read from, or
    *         null
    */
   public File getArchiveLocation()
   {
      // A null location stays null rather than failing in toFile.
      return (_archiveLocation != null) ? _archiveLocation.toFile() : null;
   }

   /**
    * @return the component archive (directory or archive file) the data files are read from, or
    *         null
    */
   public Path getArchiveLocationPath()
   {
      return _archiveLocation;
   }

   /**
    * @param archiveLocation the component archive the data files are read from
    */
   public void setArchiveLocation(File archiveLocation)
   {
      // Converted through NioHelper so both setters end up in the same Path field.
      setArchiveLocation(NioHelper.getInstance().getPath(archiveLocation));
   }

   /**
    * @param archiveLocation the component archive the data files are read from
    */
   public void setArchiveLocation(Path archiveLocation)
   {
      _archiveLocation = archiveLocation;
   }

   /**
    * @return the compDef.xml the definition was read from, or null
    */
   public Path getCompDefLocationPath()
   {
      return _compDefLocation;
   }

   /**
    * @param compDefLocation the compDef.xml the definition was read from
    */
   public void setCompDefLocation(Path compDefLocation)
   {
      _compDefLocation = compDefLocation;
   }

   /**
    * @return the repository artifact of the component archive, or null
    */
   public Artifact getCarbArtifact()
   {
      return _carbArtifact;
   }

   /**
    * @param carbArtifact the repository artifact of the component archive
    */
   public void setCarbArtifact(Artifact carbArtifact)
   {
      _carbArtifact = carbArtifact;
   }

   /**
    * @return the repository artifact of the component info, or null
    */
   public Artifact getComponentInfoArtifact()
   {
      return _componentInfoArtifact;
   }

   /**
    * @param componentInfoArtifact the repository artifact of the component info
    */
   public void setComponentInfoArtifact(Artifact componentInfoArtifact)
   {
      _componentInfoArtifact = componentInfoArtifact;
   }

   /**
    * @return the component info file, or null
    */
   public File getComponentInfoFile()
   {
      return _componentInfoFile;
   }

   /**
    * @param componentInfoFile the component info file
    */
   public void setComponentInfoFile(File componentInfoFile)
   {
      _componentInfoFile = componentInfoFile;
   }

   /**
    * @return the repository service the repository entries are retrieved with, or null
    */
   public RepositoryService getRepositoryService()
   {
      return _repositoryService;
   }

   /**
    * @param repositoryService the repository service the repository entries are retrieved with
    */
   public void setRepositoryService(RepositoryService repositoryService)
   {
      _repositoryService = repositoryService;
   }

   /**
    * @return the ship home disk the component is on, 0 if not known
    */
   public int getDisk()
   {
      return _disk;
   }

   /**
    * @param disk the ship home disk the component is on
    */
   public void setDisk(int disk)
   {
      _disk = disk;
   }

   /**
    * @param extension whether this definition is an extension of another definition of the same
    *        component
    */
   public void setExtension(boolean extension)
   {
      _extension = extension;
   }

   /**
    * @return the extension definitions of the component, or null if it has none
    */
   public List<Component> getComponentExtensions()
   {
      return _componentExtensions;
   }

   /**
    * @param componentExtensions the extension definitions of the component, may be null
    */
   public void setComponentExtensions(Collection<Component> componentExtensions)
   {
      // Copies the collection, so later changes to the caller's collection are not seen. Null
      // stays null rather than becoming an empty list.
      _componentExtensions = (componentExtensions != null) ? new ArrayList<Component>(componentExtensions) : null;
   }

   /**
    * @return true if the component has extension definitions
    */
   public boolean hasComponentExtensions()
   {
      return (_componentExtensions != null) && !_componentExtensions.isEmpty();
   }

   /**
    * @return the targets the component is deployed to or packaged from; empty if none is set
    */
   public Collection<ComponentTarget> getComponentTargets()
   {
      // When unset, a fresh empty list is returned and anything added to it is lost. When set, the
      // stored collection itself is returned, so changes to it do show.
      return (_componentTargets != null) ? _componentTargets : new ArrayList<ComponentTarget>();
   }

   /**
    * @param componentTargets the targets the component is deployed to or packaged from
    */
   public void setComponentTargets(Collection<ComponentTarget> componentTargets)
   {
      // Stored as given, not copied, unlike setComponentExtensions.
      _componentTargets = componentTargets;
   }

   /**
    * @return the installed components this component replaces, or null
    */
   public Collection<Component> getReplaces()
   {
      return _replaces;
   }

   /**
    * @return true if the component replaces installed components
    */
   public boolean hasReplaces()
   {
      return (_replaces != null) && !_replaces.isEmpty();
   }

   /**
    * @param replaces the installed components this component replaces, or null
    */
   public void setReplaces(Collection<Component> replaces)
   {
      // Stored as given; addReplaces will then append to the caller's collection, which must
      // support add.
      _replaces = replaces;
   }

   /**
    * @param replaced an installed component this component replaces
    */
   public void addReplaces(Component replaced)
   {
      // Created lazily so an unset value still reads as null from getReplaces.
      if (_replaces == null)
      {
         _replaces = new ArrayList<Component>();
      }
      _replaces.add(replaced);
   }

   /**
    * @return the installed component of a higher version that supersedes this one in the home,
    *         or null
    */
   public ComponentReference getSuperseded()
   {
      return _superseded;
   }

   /**
    * @param superseded the installed component of a higher version that supersedes this one in
    *           the home, or null
    */
   public void setSuperseded(ComponentReference superseded)
   {
      _superseded = superseded;
   }

   /**
    * @return true if an installed component of a higher version supersedes this one
    */
   public boolean isSuperseded()
   {
      // Superseded only means a superseding reference has been set; versions are not compared
      // here.
      return _superseded != null;
   }

   /**
    * @return the version of the superseding installed component, or null
    */
   public String getSupersededVersion()
   {
      return _superseded != null ? _superseded.getVersion() : null;
   }

   /**
    * @return true if the component is left out of the installation
    */
   public boolean isOmitted()
   {
      return _omitted;
   }

   /**
    * @param omitted true to leave the component out of the installation
    */
   public void setOmitted(boolean omitted)
   {
      _omitted = omitted;
   }

   /**
    * @return true if the component and all its targets are installed in the home
    */
   public boolean isFullyInstalled()
   {
      return _fullyInstalled;
   }

   /**
    * @param fullyInstalled true if the component and all its targets are installed in the home
    */
   public void setFullyInstalled(boolean fullyInstalled)
   {
      _fullyInstalled = fullyInstalled;
   }

   /**
    * @return the reference of a feature set the component was loaded for, with its installation
    *         state in the home; null if it was not loaded for a feature set
    */
   public ComponentReference getComponentReference()
   {
      return _componentReference;
   }

   /**
    * @param componentReference the reference of a feature set the component was loaded for
    */
   public void setComponentReference(ComponentReference componentReference)
   {
      _componentReference = componentReference;
   }

   /**
    * @return the installation status of the component in the home, the one of its reference;
    *         {@link Status#notinstalled} without a reference
    */
   public Status getStatus()
   {
      // Without a reference the component counts as not installed, whatever isFullyInstalled says.
      return _componentReference != null ? _componentReference.getStatus() : Status.notinstalled;
   }

   /**
    * @return the file maps of the component
    */
   public List<FileMap> getFileMaps()
   {
      return getComplexValueWrappedList("file-map", FileMap.class);
   }

   /**
    * @param fileMaps the file maps of the component; null removes them all
    */
   public void setFileMaps(List<FileMap> fileMaps)
   {
      setComplexValueWrappedList("file-map", fileMaps);
   }

   /**
    * Appends a file map (a copy of it if it belongs to another definition).
    *
    * @param fileMap the file map
    */
   public void addFileMap(FileMap fileMap)
   {
      getDataHandler().addComplexValue("file-map", fileMap.getDataHandler());
   }

   /**
    * @return the libraries of the component
    */
   public List<Library> getLibraries()
   {
      return getComplexValueWrappedList("library", Library.class);
   }

   /**
    * @return the permissions applying to all file maps of the component
    */
   public List<Permission> getPermissions()
   {
      return getComplexValueWrappedList("permission", Permission.class);
   }

   /**
    * @return the variables of the component
    */
   public List<Variable> getVariables()
   {
      return getComplexValueWrappedList("variable", Variable.class);
   }

   /**
    * @return the product variables the component contributes to its distribution
    */
   public List<VariableDao> getProductVariables()
   {
      // Each product-variable element becomes a VariableDao holding only its name and help id. The
      // result is a new list, so editing it does not alter the definition.
      List<VariableDao> variables = new ArrayList<VariableDao>();
      for (ProductVariable variable : getComplexValueWrappedList("product-variable", ProductVariable.class))
      {
         variables.add(new VariableDao(variable.getName(), variable.getHelpId()));
      }
      return variables;
   }

   /**
    * @return the string substitutions of the component, or null
    */
   public Stringsubs getStringsubs()
   {
      return getSingleOccuranceComplexValueWrapped("stringsubs", Stringsubs.class);
   }

   /**
    * @return true if the component has groups of string substitutions
    */
   public boolean hasStringsubs()
   {
      Stringsubs stringsubs = getStringsubs();
      // A stringsubs element without groups counts as no substitutions.
      return stringsubs != null && !stringsubs.getGroups().isEmpty();
   }

   /**
    * @return the artifact types of installed files of the component
    */
   public List<ArtifactFile> getFileTypeMapping()
   {
      return getComplexValueWrappedList("artifact-file", ArtifactFile.class);
   }

   /**
    * @param fileTypeMapping the artifact types of installed files; null removes them all
    */
   public void setFileTypeMapping(List<ArtifactFile> fileTypeMapping)
   {
      setComplexValueWrappedList("artifact-file", fileTypeMapping);
   }

   /**
    * @return the GDR version the component definition was written for, or null if it is not given
    */
   public Version getGdrVersion()
   {
      String gdrVersion = getStringAttribute("gdr-version");
      // Trimmed; an absent or blank value gives null rather than a Version. Example: " 1.2 "
      // becomes Version "1.2".
      return (gdrVersion != null && !gdrVersion.trim().isEmpty()) ? new Version(gdrVersion.trim()) : null;
   }

   /**
    * @return the component type (e.g. jdk, jre), or null if it is not given
    */
   public String getType()
   {
      return getStringAttribute("type");
   }

   /**
    * @return the Maven group id of the component's POMs, or null
    */
   public String getGroupId()
   {
      return getStringAttribute("group-id");
   }

   /**
    * @return how POMs are generated for the component: "true" (all), "static-poms-only" (only
    *         the static POMs are read), or "false" (the default: none)
    */
   public String getPomGen()
   {
      String pomGen = getStringAttribute("pom-gen");
      // Trimmed; absent or blank means "false". Case is kept, so "True" comes back unchanged and
      // is not equal to "true".
      return (pomGen != null && !pomGen.trim().isEmpty()) ? pomGen.trim() : "false";
   }

   /**
    * @return the pom groups of the component
    */
   public List<PomGroup> getPomGroups()
   {
      return getComplexValueWrappedList("pom-group", PomGroup.class);
   }

   /**
    * @return the POMs shipped with the component
    */
   public List<PomReference> getStaticPoms()
   {
      return getComplexValueWrappedList("static-pom", PomReference.class);
   }

   /**
    * @return the files of the component no POM is generated for
    */
   public List<PomReference> getSuppressPoms()
   {
      return getComplexValueWrappedList("suppress-pom", PomReference.class);
   }

   /**
    * @return the location files of the component
    */
   public List<LocationFile> getLocationFiles()
   {
      return getComplexValueWrappedList("location-file", LocationFile.class);
   }

   /**
    * @return the Maven coordinates of the component's aggregate POM, replacing the generated
    *         ones, or null
    */
   public PomArtifact getDefaultPomOverride()
   {
      return getSingleOccuranceComplexValueWrapped("default-pom-override", PomArtifact.class);
   }

   @Override
   public ResourceBundleInfo getResourceBundleInfo()
   {
      return _resourceBundleInfo;
   }

   @Override
   public void setResourceBundleInfo(ResourceBundleInfo resourceBundleInfo)
   {
      _resourceBundleInfo = resourceBundleInfo;
   }

   @Override
   public boolean equals(Object o)
   {
      if (this == o)
      {
         return true;
      }
      // getClass rather than instanceof: an instance of a subclass never equals a Component,
      // unlike Reference, which compares across classes.
      if ((o == null) || (getClass() != o.getClass()))
      {
         return false;
      }
      Component that = (Component) o;
      String name = getName();
      String version = getVersion();
      // Null-safe: a missing name or version matches only another missing one.
      return ((name != null) ? name.equals(that.getName()) : (that.getName() == null)) &&
             ((version != null) ? version.equals(that.getVersion()) : (that.getVersion() == null));
   }

   @Override
   public int hashCode()
   {
      String name = getName();
      String version = getVersion();
      int result = (name != null) ? name.hashCode() : 0;
      // Same fields as equals. Example: a name hashing to h with no version gives 31 * h.
      return 31 * result + ((version != null) ? version.hashCode() : 0);
   }

   @Override
   public String toString()
   {
      // A missing name or version prints as "null".
      return getName() + " " + getVersion();
   }

   /**
    * @param patchLevel the patch level of the component, null to remove it
    */
   public void setPatchLevel(String patchLevel)
   {
      setAttribute("patch-level", patchLevel);
   }

   /**
    * @param libraries the libraries of the component, null to remove them all
    */
   public void setLibraries(List<Library> libraries)
   {
      setComplexValueWrappedList("library", libraries);
   }

   /**
    * @param compDefLocation the compDef.xml the definition was read from or saved to
    */
   public void setCompDefLocation(File compDefLocation)
   {
      // A null file clears the location instead of failing in toPath.
      setCompDefLocation(compDefLocation != null ? compDefLocation.toPath() : null);
   }
}
