package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.dependency.mgmt.Artifact;
import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.dao.cmn.ResourceBundleInfo;
import com.oracle.cie.gdr.dao.cmn.ResourceBundleInfoHolder;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.nio.NioHelper;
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
   private ResourceBundleInfo _resourceBundleInfo;
   private Path _compDefLocation;
   private Path _archiveLocation;
   private boolean _carb;
   private boolean _flattenedCarb;
   private Artifact _carbArtifact;
   private Artifact _componentInfoArtifact;
   private File _componentInfoFile;
   private RepositoryService _repositoryService;
   private int _disk;
   private boolean _extension;
   private List<Component> _componentExtensions;
   private Collection<ComponentTarget> _componentTargets;
   private Collection<Component> _replaces;

   public Component(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @return a deep copy of the definition, with the same location, archive, extension, target and
    *         resource information
    */
   public Component copy()
   {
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
      component._replaces = _replaces;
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
    * @return the namespace of the component's variables: its name and version
    */
   public String getNamespace()
   {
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
      return _archiveLocation != null;
   }

   /**
    * @return true if the definition was read from a label rather than from a component archive,
    *         so that its sources are the files themselves
    */
   public boolean isUnstaged()
   {
      return !isComponentArchive();
   }

   /**
    * @return the component archive (directory or archive file) the data files are read from, or
    *         null
    */
   public File getArchiveLocation()
   {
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
      return (_componentTargets != null) ? _componentTargets : new ArrayList<ComponentTarget>();
   }

   /**
    * @param componentTargets the targets the component is deployed to or packaged from
    */
   public void setComponentTargets(Collection<ComponentTarget> componentTargets)
   {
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
      if ((o == null) || (getClass() != o.getClass()))
      {
         return false;
      }
      Component that = (Component) o;
      String name = getName();
      String version = getVersion();
      return ((name != null) ? name.equals(that.getName()) : (that.getName() == null)) &&
             ((version != null) ? version.equals(that.getVersion()) : (that.getVersion() == null));
   }

   @Override
   public int hashCode()
   {
      String name = getName();
      String version = getVersion();
      int result = (name != null) ? name.hashCode() : 0;
      return 31 * result + ((version != null) ? version.hashCode() : 0);
   }

   @Override
   public String toString()
   {
      return getName() + " " + getVersion();
   }
}
