package com.oracle.cie.gdr.helpers;
import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.JarHelper;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.Xslt;
import com.oracle.cie.dependency.mgmt.Artifact;
import com.oracle.cie.dependency.mgmt.DependencyManagementFactory;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cmn.ResourceBundleInfo;
import com.oracle.cie.gdr.dao.cmn.ResourceBundleInfoHolder;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.FileMap;
import com.oracle.cie.gdr.dao.nfo.InstallerComponentInfo;
import com.oracle.cie.gdr.nio.NioHelper;
import com.oracle.cie.gdr.repository.RepositoryReleaseVersionResolver;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.xml.transform.Result;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import com.oracle.cie.common.util.FileCopy;
import com.oracle.cie.dependency.mgmt.DependencyManagementException;
import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.FileTarget;
import com.oracle.cie.gdr.dao.cpd.ArtifactFile;
import com.oracle.cie.gdr.dao.cpd.FileGroup;
import com.oracle.cie.gdr.dao.facfg.Config;
import com.oracle.cie.gdr.dao.facfg.ConfigFiles;
import com.oracle.cie.gdr.nio.NioCopy;
import com.oracle.cie.gdr.nio.NioDelete;
import com.oracle.cie.gdr.nio.NioDeleteOnExitHook;
import com.oracle.cie.gdr.packaging.PackagerComponentTarget;
import com.oracle.cie.gdr.services.RepositoryService;
import com.oracle.cie.gdr.services.ServiceHolder;
import com.oracle.cie.gdr.services.VariableResolverService;
import com.oracle.cie.gdr.utils.ChecksumCache;
import com.oracle.cie.gdr.utils.ComponentArchiveSplitter;
import com.oracle.cie.gdr.utils.ComponentArchiveUtils;
import com.oracle.cie.gdr.utils.FileUtils;
import com.oracle.cie.rest.Repository;
import com.oracle.cie.rest.RepositoryType;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import oracle.glcm.opatch.common.api.ArtifactType;
import com.oracle.cie.common.Version;
import com.oracle.cie.common.comdev.ComdevHelper;
import com.oracle.cie.gdr.carbdiff.Strategy;
import com.oracle.cie.gdr.dao.cpd.Directory;
import com.oracle.cie.gdr.dao.cpd.FileModifier;
import com.oracle.cie.gdr.dao.cpd.Library;
import com.oracle.cie.gdr.dao.cpd.LibraryEntry;
import com.oracle.cie.gdr.dao.cpd.Mapping;
import com.oracle.cie.gdr.dao.cpd.Rule;
import com.oracle.cie.gdr.dao.cpd.Selection;
import com.oracle.cie.gdr.libraries.LibraryHandlerException;
import com.oracle.cie.gdr.libraries.LibraryType;
import com.oracle.cie.gdr.pack200.Pack200Helper;
import com.oracle.cie.gdr.pack200.PackedFile;
import com.oracle.cie.gdr.services.RuleEvaluationService;
import com.oracle.cie.gdr.utils.MsidUtil;
import com.oracle.cie.gdr.utils.StagingFileFilter;
import java.nio.file.DirectoryStream;
import java.nio.file.NotLinkException;
import java.util.HashMap;
import java.util.Iterator;
import com.oracle.cie.common.util.Delete;
import com.oracle.cie.common.util.IObjectStore;
import com.oracle.cie.common.util.ObjectStoreManager;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.cpd.Modifier;
import com.oracle.cie.gdr.dao.cpd.Permission;
import com.oracle.cie.gdr.dao.cpd.RepoDirectory;
import com.oracle.cie.gdr.dao.cpd.RepoFile;
import com.oracle.cie.gdr.dao.cpd.RepoFileSet;
import com.oracle.cie.gdr.deinstallation.DeInstallerShutdownHook;
import com.oracle.cie.nextgen.common.DirectoryVerifier;
import java.io.FileFilter;
import java.util.Set;
import com.oracle.cie.common.util.ObjectStoreValueNotFoundException;
import com.oracle.cie.gdr.dao.cpd.IncludeExclude;
import com.oracle.cie.gdr.dao.cpd.SelectionRefId;
import com.oracle.cie.gdr.dao.cpd.Variable;
import com.oracle.cie.gdr.libraries.LibraryVisibility;
import com.oracle.cie.gdr.services.TopLevelDirectoryService;
import java.nio.file.InvalidPathException;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.common.dao.tree.TreeDataHandlerSpiImpl;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.installation.ReferenceCounter;
import com.oracle.cie.repository.resolver.RepositoryVersionResolver;
import com.oracle.cie.repository.resolver.RepositoryVersionResolverException;
import com.oracle.cie.rest.RestException;
import com.oracle.cie.rest.RestFactory;
import java.util.Arrays;
import com.oracle.cie.gdr.dao.cpi.ComponentInfo;
import com.oracle.cie.gdr.dao.cpi.FileMapTarget;
import com.oracle.cie.gdr.dao.lbm.LabelMap;
import com.oracle.cie.gdr.locale.LocaleInfoHolder;
import com.oracle.cie.gdr.platform.PlatformInfoHolder;
import java.util.Collections;
import com.oracle.cie.common.util.StringsubsEngine;
import com.oracle.cie.common.xml.difftreefilter.ObjectFactory;
import com.oracle.cie.common.xml.difftreefilter.XmlDiffRuleType;
import com.oracle.cie.common.xmldiff.XmlDiffRule;
import com.oracle.cie.common.xmldiff.XmlDiffTreeFilter;
import com.oracle.cie.gdr.carbdiff.CarbDiffException;
import com.oracle.cie.gdr.dao.cpd.Stringsubs;
import com.oracle.cie.gdr.dao.cpd.StringsubsComponent;
import com.oracle.cie.gdr.dao.cpd.StringsubsDefinition;
import com.oracle.cie.gdr.dao.cpd.StringsubsGroup;
import com.oracle.cie.gdr.dao.cpd.StringsubsGroupRef;
import com.oracle.cie.gdr.dao.dbd.DirectoryMap;
import com.oracle.cie.gdr.dao.rgy.TargetInfo;
import com.oracle.cie.gdr.nio.NioBridge;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.TreeSet;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;

/**
 * Locates, loads and validates component definitions from labels, ship homes,
 * archives and extensions.
 */
public class ComponentHelper extends GdrHelper<Component>
{
   private static final Logger _log = Logger.getLogger(ComponentHelper.class.getName());

   // XML constants
   public static final String NAMESPACE = "http://xmlns.oracle.com/cie/gdr/cpd";
   public static final String STRINGSUBS_NAMESPACE = "http://xmlns.oracle.com/cie/stringsubs";

   // Element constants
   public static final String COMPONENT_DEF = "component-def";

   public static final String COMPONENTS_DIR = "components";

   // Path constants
   public static final String COMPONENT_LABEL_DIR = "components";
   public static final String COMPONENT_SHIPHOME_DIR = "Components";
   public static final String COMPONENT_PATCHES_DIR = "patches";
   public static final String COMPONENT_PATCHES_UPGRADES_DIR = "upgrades";
   public static final String COMPONENT_PATCHES_INSTALL_DIR = "install";
   public static final String COMPONENT_PATCHES_DEINSTALL_DIR = "deinstall";

   // File name constants
   public static final String COMPONENT_DEF_FILE_NAME = "compDef.xml";
   public static final String EXTENSIONS_DIR = "extensions";

   public static final String RESOURCE_BASENAME = "component";

   // Defaults
   public static final String DEFAULT_FILE_EXCLUDES = "\\.ade_path"; 

   // Property names
   public static final String DEFAULT_FILE_EXCLUDES_PROPERTY = "ComponentHelper.default.file.excludes";
   public static final String SHIPHOME_LOAD_UNEXPANDED_PROPERTY = "ComponentHelper.shiphome.packaging.load.unexpanded.components";
   
   // Installer bootstrap properties
   public static final String LAUNCHER_PROPERTIES_FILENAME = "launcher.properties";
   public static final String JAVA_CARBS_FILENAME = "java_carbs.properties";
   public static final String LAUNCHER_BOOTSTRAP_PROPERTY = "oracle.launcher.bootstrap";
   
   // Default permissions for directories
   public static final String DEFAULT_DIRECTORY_MODE = "750";   
   
   // The JVM property to override the location of the install directory
   public static final String INSTALL_DIR_OVERRIDE_PROPERTY = "ComponentHelper.install.dir.override";
   
   // The JVM property to override the location of the stage directory
   public static final String STAGE_DIR_OVERRIDE_PROPERTY = "ComponentHelper.stage.dir.override";
   
   // The JVM property to enable file-perms.xslt to be run on the component definition XML
   public static final String ENABLE_FILE_PERMS_FIX = "ComponentHelper.enable.file.perms.xslt";

   /**
    * Install locations holding executables whose permissions should not be locked down.
    */
   public static final String[] RESTRICTED_INSTALL_LOCATIONS = new String[]
                                                                         {
     "modules/features",
     "modules/internal/features",
     "modules/merger",
     "modules/internal/merger",
     "modules/clients",
     "modules/internal/clients"
                                                                         };
                                                                         
   /**
    * Array of string values which can map to file system locations higher than the installDir 
    * (or homeDir) and should be rejected by the build list processing. 
    */
   public static final String[] INVALID_DEST_VALUES = new String[]{"..", "."}; 

   /**
    * The metadata repository artifact namespace which is contained in a component that
    * was imported from an artifact of some type.
    */
   public static final String REPO_ARTIFACT_NAMESPACE = "repo-artifact-namespace";

   /**
    * The builder patch Id.
    */
   private static String _patchId = null;

   /**
    * The build list configuration file.
    */
   private static File _configFile = null;

   private static ComponentHelper _instance = null;
   public static ComponentHelper getInstance()
   {
      if ( _instance == null)
         _instance = new ComponentHelper(null);
      return _instance;
   }

   public static ComponentHelper getInstance(ClassLoader classLoader)
   {
      // A non-null loader gets a new instance on every call; only the default-loader instance is
      // shared.
      if ( classLoader == null )
         return getInstance();
      else
         return new ComponentHelper(classLoader);
   }

   private ComponentHelper(ClassLoader classLoader)
   {
      super(Component.class, classLoader);
   }

   public String getNamespace()
   {
      return NAMESPACE;
   }

   @Override
   public String getRootElement()
   {
      return COMPONENT_DEF;
   }

   @Override
   public String getPath()
   {
      return COMPONENTS_DIR;
   }

   public String getShipHomePath()
   {
      return COMPONENT_SHIPHOME_DIR;
   }

   /**
    * Gets the Stage dir name. This is the name of the staging directory which holds
    * component archives, artifacts, etc, that were copied from a ship home.
    * @return the stage directory name
    */
   public static String getStageDir()
   {
      return "stage";
   }

   /**
    * The absolute path of the stage dir relative to the ship home root directory
    * @param shiphomeRoot the ship home root directory
    * @return the absolute stage directory
    */
   public static File getStageDir(File shiphomeRoot)
   {
      return getStageDir(NioHelper.getInstance().getPath(shiphomeRoot)).toFile();
   }

   /**
    * The absolute path of the stage dir relative to the ship home root directory
    * @param shiphomeRoot the ship home root directory
    * @return the absolute stage directory
    */
   public static Path getStageDir(Path shiphomeRoot)
   {
      Path stageDir = null;

      // Attempt to read JVM property sets to override the stage directory
      String override = System.getProperty(STAGE_DIR_OVERRIDE_PROPERTY);
      // The override property wins over shiphomeRoot entirely, so every root resolves to the same
      // stage directory while it is set.
      if (override != null) {
         stageDir = NioHelper.getInstance().getPath(override);
      }

      // If the vm property is not set the use getStageDir()
      if (stageDir == null) {
         // Without a root, the name resolves against the working directory once made absolute.
         stageDir = shiphomeRoot != null ? shiphomeRoot.resolve(getStageDir()) : NioHelper.getInstance().getPath(getStageDir());
      }
      return stageDir.toAbsolutePath();
   }

   /**
    * Get the Install Dir name. This is the name of the directory that is installed from.
    * @return the install directory name
    */
   public static String getInstallDir()
   {
      return "nginstall";
   }

   public static File getInstallDir(File shiphomeRoot)
   {
      return getInstallDir(NioHelper.getInstance().getPath(shiphomeRoot)).toFile();
   }

   /**
    * The absolute path of the install dir relative to the ship home root directory
    * @param shiphomeRoot the ship home root directory
    * @return the absolute install directory
    */
   public static Path getInstallDir(Path shiphomeRoot)
   {
      Path installDir = null;

      // Attempt to read JVM property sets to override the install directory
      String override = System.getProperty(INSTALL_DIR_OVERRIDE_PROPERTY);
      // As with the stage directory, the override ignores shiphomeRoot.
      if (override != null) {
         installDir = NioHelper.getInstance().getPath(override);
      }

      // If the vm property is not set the use getInstallDir() in shiphomeRoot location
      if (installDir == null) {
         installDir = shiphomeRoot != null ? shiphomeRoot.resolve(getInstallDir()) : NioHelper.getInstance().getPath(getInstallDir());
      }
      return installDir.toAbsolutePath();
   }

   /**
    * Gets the component definition file name
    * @return the compDef.xml file name
    */
   static public String getComponentDefFileName()
   {
      return COMPONENT_DEF_FILE_NAME;
   }

   public static String getDataFilesDir()
   {
      return "DataFiles";
   }

   public static String getDataFilesExtractedDir()
   {
      return "DataFilesExtracted";
   }

   public static String getComponentLabelDir()
   {
      return COMPONENT_LABEL_DIR;
   }

   public static String getExtensionsDir()
   {
      return EXTENSIONS_DIR;
   }

   @Override
   public Component getRootWrapper(File input) throws IOException, DataHandlerException
   {
    return getRootWrapper(NioHelper.getInstance().getPath(input));
  }
   
   @SuppressWarnings("resource")
   @Override
   public Component getRootWrapper(Path input) throws IOException, DataHandlerException
   {
      Component component;
      // The file-perms transform is applied only when the ENABLE_FILE_PERMS_FIX system property is
      // true; the definition is then parsed from the transformed text.
      if(Boolean.getBoolean(ENABLE_FILE_PERMS_FIX))
      {
        component = super.getRootWrapper(getComponentWithFilePermsFixed(input));
      }
    else
    {
      component =super.getRootWrapper(input);
    }
    // The location is the original file even when the transformed text was parsed.
    component.setCompDefLocation(input);
    return component;
  }
   
   public String getComponentWithFilePermsFixed(File input) throws IOException
   {
     return getComponentWithFilePermsFixed(NioHelper.getInstance().getPath(input));
   }
   
   /**
    * Sets the files permission of the component with file-perms.xslt and return the new content as string.
    * @param input the component definition file
    * @return the transformed component definition
    * @throws IOException if the file cannot be read or the transformation fails
    */
   public String getComponentWithFilePermsFixed(Path input) throws IOException
   {
     try (InputStream is = Files.newInputStream(input))
     {
       StreamSource xmlSource = new StreamSource(is);
       // The stylesheet is loaded as a resource of this helper's class loader.
       StreamSource xsltSource = new StreamSource(getClassLoader().getResourceAsStream("resources/xsl/component-file-perms.xsl"));
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
       Result result = new StreamResult(baos);
       
       try
       {
         Xslt.xsltTransform(xmlSource, xsltSource, result);
       }
       catch (TransformerException e)
       {
         throw new IOException("Failed to perform file-perms XSLT on component definition " + input, e);
       }
       
       // The result is decoded with the platform default charset.
       return baos.toString();
     }
   }

   @Override
   public void setResourcesBundleInfo(ResourceBundleInfoHolder input, File componentsDir)
   {
     setResourcesBundleInfo(input, NioHelper.getInstance().getPath(componentsDir));
   }
   
   @Override
   public void setResourcesBundleInfo(ResourceBundleInfoHolder input, Path componentsDir)
   {
      String name = input.getName();
      String version = input.getVersion();

      // Verify that ${version} subdir exists, othewise set null version so we 
      // don't try to get version one level up in path
      Path p = componentsDir.resolve(getFormattedName(name) + File.separator + version);
      // Example: if components/<name>/1.0 is missing but components/<name> exists, the version is
      // dropped so resources resolve at <name>/resources. If neither exists, the version is kept.
      if (!Files.exists(p)) {
         // See if it's one level up in path
         p = componentsDir.resolve(getFormattedName(name));
         if (Files.exists(p)) {
            version = null;
         }
      }
      
      ResourceBundleInfo rbi = new ResourceBundleInfo(componentsDir, name, version, this);
      input.setResourceBundleInfo(rbi);
   }

   @Override
   public String getResourceLocation(String name, String version)
   {
      String location = getFormattedName(name);
      // Example: version "1.0" gives "<name>/1.0/resources", and a blank version gives
      // "<name>/resources", where <name> is the formatted name.
      if (!StringUtil.isNullOrEmpty(version, true))
         location += "/" + version;
      location += "/resources";
      return location;
   }

   @Override
   public String getDefaultResourceBundleBaseName()
   {
      return RESOURCE_BASENAME;
   }

   @Override
   public String getResourceBundleBaseName(String name, String version)
   {
      String baseName = getFormattedName(name);
      // Example: "<name>/1.0/resources/component", with RESOURCE_BASENAME as the last element.
      if (!StringUtil.isNullOrEmpty(version, true))
         baseName += "/" + version;
      baseName += "/resources/" + this.getDefaultResourceBundleBaseName();
      return baseName;
   }

   private void validateComponent(Reference ref, Component component, File compDefFile) throws GdrException
   {
      validateComponent(ref.getName(), ref.getVersion(), component, compDefFile);
   }
   private void validateComponent(Reference ref, Component component, Path compDefFileLoc) throws GdrException
   {
      validateComponent(ref.getName(), ref.getVersion(), component, compDefFileLoc);
   }
   private void validateComponent(String name, String version, Component component, File compDefFile) throws GdrException
   {
     validateComponent(name, version, component, NioHelper.getInstance().getPath(compDefFile));
   }
   private void validateComponent(String name, String version, Component component, Path compDefFileLoc) throws GdrException
   {
      if (name == null)
      {
         GdrException ex = new GdrException("Expected component name was null.");
         _log.throwing(ComponentHelper.class.getName(), "validateComponent", ex);
         throw ex;
      }

      // Without an expected version only the name is compared; unversioned definitions are
      // validated this way.
      if (version == null)
      {
         // Since no version was provided we are only going to validate the component name.
         if (!name.equals(component.getName()))
         {
            GdrException ex = new GdrException("The internal component name defined in " + compDefFileLoc + " did not match the expected name: " + name);
            _log.throwing(ComponentHelper.class.getName(), "validateComponent", ex);
            throw ex;
         }
      }
      else
      {
         // If a version was provided, we'll do the full name/version comparison
         if (!name.equals(component.getName()) || !version.equals(component.getVersion()))
         {
            GdrException ex = new GdrException("The internal component name and version defined in " + compDefFileLoc + " did not match the expected name and version: " + name + " " + version);
            _log.throwing(ComponentHelper.class.getName(), "validateComponent", ex);
            throw ex;
         }
      }

      // Checked on the definition's own name, after the expected-name comparison.
      if (component.getName().contains(" "))
      {
         GdrException ex = new GdrException("The specified component name was invalid.  Component names may not contain spaces: \"" + name + "\"");
         _log.throwing(ComponentHelper.class.getName(), "validateComponent", ex);
         throw ex;
      }
      
      if ( component.isSingleton() && component.isReplicable())
      {
         GdrException ex = new GdrException("The specified component " +  component + " was invalid.  Singleton components cannot be defined as replicable.");
         _log.throwing(ComponentHelper.class.getName(), "validateComponent", ex);
         throw ex;
      }
   }

   /**
    * Retrieves the compDef.xml for a specific component from the metadata repository in the specified stage directory (where artifacts from a ship home were copied to).
    * @param stageDir the metadata repository holding stage directory root
    * @param ref the component name and version reference to lookup
    * @return the component definition object unmarshalled from the expanded compDef.xml file, or null if it does not exist
    * @throws IOException if the component definition cannot be read
    * @throws DataHandlerException
    */
   public Component getComponentArchiveFromLabel(File stageDir, Reference ref) throws IOException, DataHandlerException, GdrException
   {
     return getComponentArchiveFromLabel(NioHelper.getInstance().getPath(stageDir), ref);
   }
   
   /**
    * Retrieves the compDef.xml for a specific component from the metadata repository in the specified stage directory (where artifacts from a ship home were copied to).
    * @param stageDir the metadata repository holding stage directory root
    * @param ref the component name and version reference to lookup
    * @return the component definition object unmarshalled from the expanded compDef.xml file, or null if it does not exist
    * @throws IOException if the component definition cannot be read
    * @throws DataHandlerException
    */
   public Component getComponentArchiveFromLabel(Path stageDir, Reference ref) throws IOException, DataHandlerException, GdrException
   {
    Path expandedCompDef = getComponentArchiveDefinitionLocation(stageDir, ref);
      
      Component component = null;

      // A missing expanded definition is not an error here: the method returns null and the caller
      // decides.
      if (Files.exists(expandedCompDef))
      {
         if (_log.isLoggable(Level.FINER))_log.finer("Creating root wrapper from stageDir=" + stageDir + " for " + expandedCompDef);

         component = getRootWrapper(expandedCompDef);
         validateComponent(ref, component, expandedCompDef);
         

         // The archive location is the directory holding compDef.xml.
         component.setArchiveLocation(expandedCompDef.getParent());
 
         // Create a resource bundle info object for the location
      Path shippedComponentsDir = stageDir.resolve(getShipHomePath());
         // Resources are resolved under <stageDir>/Components, not under the label components
         // directory.
         setResourcesBundleInfo(component, shippedComponentsDir);
      }

      return component;
   }

   /**
    * Retrieves the compDef.xml for a specific component from the specified archive file.
    * @param archive the archive file
    * @param ref the component name and version to lookup
    * @param metadata - Holds the metadata repository definition for the archive being read.
    * @param artifact - the artifact associated with the CARB file. If null, then a lookup will 
    * be performed to get the artifact.
    * @return the component definition object unmarshalled from the compDef.xml file
    * @throws IOException if the component is not found in the archive.
    * @throws DataHandlerException
    */
   private Component getComponentArchiveFromArchive(File archive, Reference ref, MetaDataHome metadata, Artifact artifact) throws IOException, DataHandlerException, GdrException
   {
      JarHelper jarFile = null;
      Component component;
        
      try
      {
         jarFile = new JarHelper(archive);

         String entryPath = getComponentArchiveCarbPath(ref.getName(), ref.getVersion());
         String compDefEntry = entryPath + "/" + getComponentDefFileName();
         // When the entry is missing and the version has a qualifier, the lookup retries with the
         // part before the first "-", e.g. "1.2.3-q" becomes "1.2.3". ref is updated in place, so
         // validation and the caller see the shortened version.
         if(jarFile.getJarEntry(compDefEntry) == null && ref.getVersion().contains("-"))
         {
          ref.setVersion(ref.getVersion().split("-")[0]);
          entryPath = getComponentArchiveCarbPath(ref.getName(), ref.getVersion());
          compDefEntry = entryPath + "/" + getComponentDefFileName();
         }
   
         if (_log.isLoggable(Level.FINER))_log.finer("Creating root wrapper from archive=" + archive + " for " + entryPath);
   
         String dataFilesExtractedEntry = entryPath + "/" + getDataFilesExtractedDir(); 
   
         JarEntry compDefjarEntry = jarFile.getJarEntry(compDefEntry);
         // This method never returns null: a missing definition entry raises FileNotFoundException
         // here.
         if (compDefjarEntry == null)
            throw new FileNotFoundException("Unable to locate component definition " + entryPath + " in archive " + archive);
         // The stream belongs to jarFile, which is closed in the finally block, so parsing must
         // finish before then.
         InputStream is = jarFile.getInputStream(compDefEntry);
         component = getRootWrapper(is);

         if (metadata.isRepository() || (metadata.isPatch())) {
            component.setCarb(true);  
         }
         
         // Check if this has a flattened CARB
         for (String entry : jarFile.getEntries())
         {
            if (entry.startsWith(dataFilesExtractedEntry))
            {
               component.setFlattenedCarb(true);
               break;
            }
         }
      }
      finally
      {
         if (jarFile != null)
            jarFile.close();
      }

      // Validation runs after the archive is closed, against the ref version, which may have been
      // shortened above.
      validateComponent(ref, component, archive);

      component.setArchiveLocation(archive);

      String stagePath = getInstallDir() +"/" + getStageDir()+ "/" + getShipHomePath();

      // Non-carb components take resources from the relative stage path. Patch carbs read them
      // from the archive itself. Repository carbs use the given carb artifact or, if none was
      // passed, one looked up by name and version in the carb artifacts group.
      if (!component.isCarb()) {
         // Create a resource bundle info object for the location
         File shippedComponentsDir = new File(stagePath);
         setResourcesBundleInfo(component, shippedComponentsDir);
         
        } else if (metadata.isPatch()) {
           // Resource bundle info for a patch is read from the archive itself
           setResourcesBundleInfoJarFile(component, component.getArchiveLocationPath(), artifact, stagePath);
        } 
        // First check if there is an artifact already we can use for the CARB being read
        else {
           if (artifact == null) {
              artifact = DependencyManagementFactory.getInstance().getArtifact("com.oracle.cie.gdr.carb.artifacts", ref.getName(), ref.getVersion());
           }
          
           // Create a resource bundle info object for the location
           setResourcesBundleInfo(component, metadata, artifact, stagePath);
        }

      return component;
   }
   
   /**
    * Retreives the component archive definition location. The location is calculated based on
    * <code>stageDir/Components/componentName/componentVersion/compDef.xml</code>.
    * @param stageDir the metadata repository holding stage directory root
    * @param ref - holds the component name and version to lookup
    * @return The file location of the component archive definition.
    */
   public File getComponentArchiveDefinitionLocation(File stageDir, Reference ref)
   {
      File compArchiveDir = getComponentArchiveDir(stageDir, ref.getName(), ref.getVersion());
      File f = new File(compArchiveDir, getComponentDefFileName());
      return f;
   }
   
   /**
    * Retreives the component archive definition location. The location is calculated based on
    * <code>stageDir/Components/componentName/componentVersion/compDef.xml</code>.
    * @param stageDir the metadata repository holding stage directory root
    * @param ref - holds the component name and version to lookup
    * @return The file location of the component archive definition.
    */
   public Path getComponentArchiveDefinitionLocation(Path stageDir, Reference ref)
   {
      Path compArchiveDir = getComponentArchiveDir(stageDir, ref.getName(), ref.getVersion());
      Path f = compArchiveDir.resolve(getComponentDefFileName());
      return f;
   }
   
   /**
    * Retrieves the compDef.xml for a specific component from the specified install directory (a ship home rooted directory).
    * @param installDir the install root directory
    * @param ref the component name and version to lookup
    * @return the component definition object unmarshalled from the compDef.xml file
    * @throws IOException if the component is not found in the installDir
    * @throws DataHandlerException
    */
   public Component getComponentFromLabel(File installDir, Reference ref) throws IOException, DataHandlerException, GdrException
   { 
     return getComponentFromLabel(NioHelper.getInstance().getPath(installDir), ref);
   }
 
   /**
    * Retrieves the compDef.xml for a specific component from the specified install directory (a ship home rooted directory).
    * @param installDir the install root directory
    * @param ref the component name and version to lookup
    * @return the component definition object unmarshalled from the compDef.xml file
    * @throws IOException if the component is not found in the installDir
    * @throws DataHandlerException
    */
   public Component getComponentFromLabel(Path installDir, Reference ref) throws IOException, DataHandlerException, GdrException
   {
      // Resolve compDef location
      Path f = getComponentDefinitionLabelLocation(installDir, ref);
      if (!Files.exists(f))
      {
         FileNotFoundException ex = new FileNotFoundException("Unable to locate " + getComponentDefFileName() + " under install dir " + installDir + " for component " + getComponentName(ref.getName(), ref.getVersion()));
         _log.throwing(ComponentHelper.class.getName(), "getComponentFromLabel", ex);
         throw ex;
      }

      if (_log.isLoggable(Level.FINER))_log.finer("Creating root wrapper from installDir=" + installDir + " for " + ref.getName() + " at " + f);

      Component component = getRootWrapper(f);
      // The version token is replaced before validation, so the ref, already resolved by
      // getComponentDefinitionLabelLocation, and the definition are compared in resolved form.
      component.setVersion(RepositoryReleaseVersionResolver.getInstance().replaceVersionToken(component.getVersion()));
      
      validateComponent(ref, component, f);

      // Create a resource bundle info object for the location
      Path componentsDir = installDir.resolve(getComponentLabelDir());
      setResourcesBundleInfo(component, componentsDir);

      return component;
   }
   
   public Path getComponentDefinitionLabelLocation(Path installDir, Reference ref) throws GdrException
   {
     Path componentsDir = installDir.resolve(getComponentLabelDir());
      try
      {
         // ref's version is replaced in place by the resolved release version, so callers see the
         // resolved value.
         ref.setVersion(RepositoryReleaseVersionResolver.getInstance().replaceVersionToken(ref.getVersion()));
      }
      catch (GdrException e)
      {
         throw new GdrException(e);
      }
      Path f = componentsDir.resolve(getFormattedName(ref.getName()) + File.separator + ref.getVersion() + File.separator + getComponentDefFileName());
      // Falls back to the unversioned layout components/<name>/compDef.xml. The returned path may
      // not exist; callers check it.
      if (!Files.exists(f))
         f = componentsDir.resolve(getFormattedName(ref.getName()) + File.separator + getComponentDefFileName());
     return f;
   }
  /**
    * Retrieves the compDef.xml for component extensions from the specified install directory (a ship home rooted directory).
    * @param installDir the install root directory
    * @param ref the component name and version to lookup
    * @return the extension component definition, or null if none exists
    * @throws IOException
    * @throws DataHandlerException
    */
    public Component getComponentExtensionsFromLabel(Path installDir, Reference ref) throws IOException, DataHandlerException, GdrException
   {
      // Resolve compDef location for component extensions
      Path componentsDir = installDir.resolve(getComponentLabelDir());

      Path extensionsDir = componentsDir.resolve(getFormattedName(ref.getName()) + File.separator + ref.getVersion() + File.separator + getExtensionsDir());     
      if (!Files.exists(extensionsDir)) // fall back to the unversioned location
        extensionsDir = componentsDir.resolve(getFormattedName(ref.getName()) + File.separator + getExtensionsDir());    
      
      // Null when there is no extension definition; then no resource info is set.
      Component extension = getComponentExtensions(extensionsDir, ref);
      if(extension != null)
      {
         setResourcesBundleInfo(extension, componentsDir);
      }
      return extension;
   }
   
   /**
    * Convenience method to create a component for extensions of the given reference
    * in the specified extension directory.
    * @param extensionsDir - extensions directory to find the extension component directory with
    * the component definition describing the extension.
    * @param ref - component reference
    * @return component that defines the extension of the given reference.
    * @throws IOException
    * @throws DataHandlerException
    * @throws GdrException
    */
    public Component getComponentExtensions(Path extensionsDir, Reference ref) throws IOException, DataHandlerException, GdrException
   {
      Component extension = null;
      // Null when the directory or its compDef.xml is missing. A definition that is found is
      // flagged as an extension and must match ref.
      if(extensionsDir != null && Files.exists(extensionsDir))
      {
         Path f = extensionsDir.resolve(getComponentDefFileName());
         if (Files.exists(f))
         {
            if (_log.isLoggable(Level.FINER)) _log.finer("Creating root wrapper from file " + f);
      
            extension = getRootWrapper(f);
            extension.setVersion(RepositoryReleaseVersionResolver.getInstance().replaceVersionToken(extension.getVersion()));
            extension.setExtension(true);  
            validateComponent(ref, extension, f);
         }
      }
      return extension;
   }
   
   /**
    * Convenience method to merge into the given component the filemaps found in the extension component
    * definitions. The filemaps are shared, not copied.
    * @param component - component definition to merge extension filemaps in
    * @param extensions - extension component definitions with filemaps to merge in 
    */
   public void mergeComponentDefinitions(Component component, Collection<Component> extensions)
   {
      if(component != null && extensions != null && !extensions.isEmpty())
      {
         for(Component extComp : extensions)
         {
            List<FileMap> filemaps = extComp.getFileMaps();
            if(filemaps != null && !filemaps.isEmpty())
            {
               for(FileMap filemap : filemaps)
               {
                  component.addFileMap(filemap);
               }
            }
         }
      }
   }

   /**
    * Retrieves the compDef.xml for a specific component from the metadata repository in the specified ship home file system directory.
    * @param shipHomeRoot the ship home root directory
    * @param ref the component name and version to lookup
    * @return the component definition object unmarshalled from the expanded compDef.xml file
    * @throws IOException if the component is not found in the metadata repository
    * @throws DataHandlerException
    */
   public Component getComponentArchiveFromShipHome(File shipHomeRoot, Reference ref) throws IOException, DataHandlerException, GdrException
   {
     return getComponentArchiveFromShipHome(NioHelper.getInstance().getPath(shipHomeRoot), ref);
   }
   
   /**
    * Retrieves the compDef.xml for a specific component from the metadata repository in the specified ship home file system directory.
    * @param shipHomeRoot the ship home root directory
    * @param ref the component name and version to lookup
    * @return the component definition object unmarshalled from the expanded compDef.xml file
    * @throws IOException if the component is not found in the metadata repository
    * @throws DataHandlerException
    */
   public Component getComponentArchiveFromShipHome(Path shipHomeRoot, Reference ref) throws IOException, DataHandlerException, GdrException
   {
     return getComponentArchiveFromShipHome(shipHomeRoot, ref.getName(), ref.getVersion(), null);
   }
   
   /**
    * Retrieves the compDef.xml for a specific component from the metadata repository in the specified ship home file system directory.
    * @param shipHomeRoot the ship home root directory
    * @param ref the component name and version to lookup
    * @param cinfo installer component information
    * @return the component definition object unmarshalled from the expanded compDef.xml file
    * @throws IOException if the component is not found in the metadata repository
    * @throws DataHandlerException
    */
   public Component getComponentArchiveFromShipHome(Path shipHomeRoot, Reference ref, InstallerComponentInfo cinfo) throws IOException, DataHandlerException, GdrException
   {
     return getComponentArchiveFromShipHome(shipHomeRoot, ref.getName(), ref.getVersion(), cinfo);
   }
   
   /**
    * Retrieves the compDef.xml for a specific component from the metadata repository in the specified ship home file system directory.
    * @param shiphomeRoot the ship home root directory
    * @param name the component name to lookup
    * @param version the component version to lookup
    * @param cinfo installer component information
    * @return the component definition object unmarshalled from the expanded compDef.xml file
    * @throws IOException if the component is not found in the metadata repository
    * @throws DataHandlerException
    */
   public Component getComponentArchiveFromShipHome(File shiphomeRoot, String name, String version, InstallerComponentInfo cinfo) throws IOException, DataHandlerException, GdrException
   {
     return getComponentArchiveFromShipHome(NioHelper.getInstance().getPath(shiphomeRoot), name, version, cinfo);
   }
   
    
    /**
     * Reconstitute a Component element from a ship home
     * @param shiphomeRoot the root shiphome directory (&lt;shiphome root&gt;/Disk1)
     * @param name name of the component
     * @param version version of the component
     * @param cinfo installer component info, used to determine the disk number (may be null)
     * @return a valid component object
     * @throws IOException
     * @throws DataHandlerException
     * @throws GdrException 
     */
    public Component getComponentArchiveFromShipHome(Path shiphomeRoot, String name, String version, InstallerComponentInfo cinfo) throws IOException, DataHandlerException, GdrException {
        // check for patch version of component definition first
        Path compArchiveDir = getComponentArchiveDir(shiphomeRoot, name, version);
        Path patchesDir = compArchiveDir.resolve("patches");
        Path compDefFile = null;
        // A compDef.xml under patches takes precedence over the component's own definition.
        if (Files.isDirectory(patchesDir)) {
            compDefFile = patchesDir.resolve(getComponentDefFileName());
            if (Files.exists(compDefFile)) {
                _log.fine("Using patched component definition found at " + compDefFile);
            } else {
                compDefFile = null;
            }
        }
        if (compDefFile == null) {
            compDefFile = compArchiveDir.resolve(getComponentDefFileName());
            _log.fine("Using component definition found at " + compDefFile);
        }
        
        if (_log.isLoggable(Level.FINER)) {
            _log.finer("Creating root wrapper from shiphomeRoot=" + shiphomeRoot + " for " + name + " at " + compDefFile);
        }
        Component component = getRootWrapper(compDefFile);
        validateComponent(name, version, component, compDefFile);
        
        setResourcesBundleInfo(component, shiphomeRoot.resolve(getShipHomePath()));
        
        if (cinfo != null) {
            // Determine disk number from cinfo file
            int disk = cinfo.getDisk();
            // Disk 1 is the default and leaves the archive location as it is. For another disk,
            // the sibling Disk<n> stage directory is used when shiphomeRoot's parent is named
            // Disk...; e.g. ".../Disk1/stage" with disk 3 gives ".../Disk3/stage/Components/...".
            // Otherwise the location stays and the attempt is only logged.
            if (disk != 1) {
                component.setDisk(disk);
                Path parentDir = shiphomeRoot.getParent();
                if (parentDir.getFileName().toString().startsWith("Disk")) {
                    parentDir = parentDir.getParent().resolve("Disk" + disk);
                    compArchiveDir = getComponentArchiveDir(getStageDir(parentDir), name, version);
                    _log.finer("Modified disk location for component " + component + " to " + compArchiveDir);
                }
                else {
                    _log.finer("Attempt to modify disk number for component " + component + " failed for " + compArchiveDir);
                }
            }
        }
        component.setArchiveLocation(compArchiveDir);
        
        return component;
    }
    
    /**
     * Gets the location for the extracted component directory
     * @param metaDataRoot the meta data root location
     * @param ref the reference object
     * @return the location for the extracted component directory
     */
    public File getComponentArchiveDir(File metaDataRoot, Reference ref) {
        return getComponentArchiveDir(metaDataRoot, ref.getName(), ref.getVersion());
    }
    
    /**
     * Gets the location for the extracted component directory
     * @param metaDataRoot the meta data root location
     * @param componentName the component name
     * @param componentVersion the component version
     * @return the location for the extracted component directory
     */
    public File getComponentArchiveDir(File metaDataRoot, String componentName, String componentVersion) {
        return getComponentArchiveDir(NioHelper.getInstance().getPath(metaDataRoot), 
                                      componentName, 
                                      componentVersion).toFile();
    }
    
    /**
     * Gets the location for the extracted component directory
     * @param metaDataRoot the meta data root location
     * @param componentName the component name
     * @param componentVersion the component version
     * @return the location for the extracted component directory
     */
    public Path getComponentArchiveDir(Path metaDataRoot, String componentName, String componentVersion) {
        return metaDataRoot.resolve(getComponentArchivePath(componentName, componentVersion));
    }
    
    /**
     * Gets the relative location for the CARB within the archive
     * @param componentName the component name
     * @param componentVersion the component version
     * @return the relative location for the CARB within the archive (getComponentArchivePath() prefixed with the install and stage directories)
     */
    public String getComponentArchiveCarbPath(String componentName, String componentVersion) {
        // Example: "nginstall/stage/Components/<name>/1.0", the component's directory inside a
        // carb.
        return getInstallDir() + "/" + getStageDir() + "/" + getComponentArchivePath(componentName, componentVersion);
    }
    
    /**
     * Gets the relative location for the component archive
     * @param componentName the component name
     * @param componentVersion the component version
     * @return the relative location for the component archive
     */
    public String getComponentArchivePath(String componentName, String componentVersion) {
        // Example: "Components/<name>/1.0". getComponentArchiveDir resolves it under a stage or
        // metadata root.
        return getShipHomePath() + "/" + getFormattedName(componentName) + "/" + componentVersion;
    }
    
    /**
     * Gets the relative location for the repository component data
     * @param componentName the component name
     * @param componentVersion the component version
     * @return the relative location for the repository component data
     */
    public String getRepositoryComponentArchiveDataPath(String componentName, String componentVersion) {
        return getInstallDir() + "/" + getStageDir() + "/" + getComponentArchivePath(componentName, componentVersion) + "/" + getDataFilesExtractedDir();
    }
    
    /**
     * Saves the components within a collection to a shiphome structure by creating a Component.xml from
     * the component object.
     * 
     * @param dir the directory where the shiphome structure is assumed to exist
     * @param clearSourceFields if true this will clear any source fields from FileTarget objects within the ComponentTarget objects
     * @param comps the Collection of components
     */
    public void saveComponentsInShipHomeStructure(File dir, boolean clearSourceFields, Collection<Component> comps) throws GdrException, IOException, DataHandlerException {
        saveComponentsInShipHomeStructure(NioHelper.getInstance().getPath(dir), clearSourceFields, comps);
    }
    
    /**
     * Saves the components within a collection to a shiphome structure by creating a Component.xml from
     * the component object.
     * 
     * @param dir the directory where the shiphome structure is assumed to exist
     * @param clearSourceFields if true this will clear any source fields from FileTarget objects within the ComponentTarget objects
     * @param comps the Collection of components
     */
    public void saveComponentsInShipHomeStructure(Path dir, boolean clearSourceFields, Collection<Component> comps) throws GdrException, IOException, DataHandlerException {
        saveComponentsInShipHomeStructure(dir, clearSourceFields, comps, true);
    }

    /**
     * Saves the components within a collection to a shiphome structure by creating a Component.xml from
     * the component object.
     * 
     * @param dir the directory where the shiphome structure is assumed to exist
     * @param clearSourceFields if true this will clear any source fields from FileTarget objects within the ComponentTarget objects
     * @param comps the Collection of components
     * @param defaultoverwrite whether to overwrite an existing Component Archive.
     *                         May be overridden by replaces in component input.
     */
    public void saveComponentsInShipHomeStructure(File dir, boolean clearSourceFields, Collection<Component> comps, boolean defaultoverwrite) throws GdrException, IOException, DataHandlerException {
        saveComponentsInShipHomeStructure(NioHelper.getInstance().getPath(dir), clearSourceFields, comps, defaultoverwrite);
    }
    
    /**
     * Saves the components within a collection to a shiphome structure by creating a Component.xml from
     * the component object.
     * 
     * @param dir the directory where the shiphome structure is assumed to exist
     * @param clearSourceFields if true this will clear any source fields from FileTarget objects within the ComponentTarget objects
     * @param comps the Collection of components
     * @param defaultoverwrite whether to overwrite an existing Component Archive.
     *                         May be overridden by replaces in component input.
     */
    public void saveComponentsInShipHomeStructure(Path dir, boolean clearSourceFields, Collection<Component> comps, boolean defaultoverwrite) throws GdrException, IOException, DataHandlerException {
        if (!Files.exists(dir)) {
            Files.createDirectories(dir);
            if (!Files.exists(dir)) {
                GdrException ex = new GdrException("Directory specified did not exist and could not be created: " + dir);
                _log.throwing(ComponentHelper.class.getName(), "saveComponentsInShipHomeStructure", ex);
                throw ex;
            }
        }
        else if (!Files.isDirectory(dir)) {
            GdrException ex = new GdrException("Directory specified was not a directory: " + dir);
            _log.throwing(ComponentHelper.class.getName(), "saveComponentsInShipHomeStructure", ex);
            throw ex;
        }
        
        // get config files if available
        if (comps != null && !comps.isEmpty()) {
            // Config file types are loaded once for all components. Without an existing config
            // file, an empty set is used.
            ConfigFiles configFiles = new ConfigFiles();
            if ((getConfigFile() != null) && getConfigFile().exists()) {
                configFiles = ConfigFilesHelper.getInstance().getConfigFiles(getConfigFile());
            }
            
            for (Component c: comps) {
                // see if ComponentArchive needs to be created or not
                Path compDir = getComponentArchiveDir(dir, c.getName(), c.getVersion());
                Path compDefFile = compDir.resolve(getComponentDefFileName());
                // Existing archives are kept unless defaultoverwrite is set or the component
                // replaces another of exactly the same version.
                boolean overwrite = defaultoverwrite;
                
                // always create Component Archive if this component replaces an existing one
                if (c.hasReplaces()) {
                    for (Component replaced: c.getReplaces()) {
                        // compareTo on the version strings, so only identical strings count as the
                        // same version.
                        if (c.getVersion().compareTo(replaced.getVersion()) == 0) {
                            overwrite = true;
                            break;
                        }
                    }
                }
                
                // create Component Archive
                if (overwrite ||  !Files.exists(compDefFile)) {
                    // All changes below are made on the copy returned by c.copy(), not on c.
                    Component component = c.copy();
                    mergeComponentDefinitions(component, component.getComponentExtensions());
                    addComponentFileTypes(component, configFiles);
                    if (clearSourceFields) {
                        clearSourceFields(component);
                    }
    
                    // create our directory structure
                    if (!Files.exists(compDir)) {
                        Files.createDirectories(compDir);
                    }
                    
                    // The definition is written before the resources are copied, so a failed
                    // resource copy still leaves compDef.xml in place.
                    save(component, compDefFile);
    
                    // finally get resources that need to be copied to shiphome
                    ResourceBundleInfo rbi = component.getResourceBundleInfo();
                    if (rbi != null) {
                        Path resourceLocation = rbi.getResourceLocationPath();
                        if (resourceLocation != null) {
                            Path destResourcesDir = compDir.resolve("resources");
                            Path srcResourcesDir = null;
                            FileSystem carbFileSystem = null;
                            // For carbs the resource location is an archive, opened as a zip file
                            // system so the resources can be copied out of it; otherwise it is a
                            // directory.
                            if (component.isCarb()) {
                                carbFileSystem = FileSystems.newFileSystem(resourceLocation, (ClassLoader) null);
                                srcResourcesDir = carbFileSystem.getPath(getResourceLocation(rbi.getName(), rbi.getVersion()));
                            }
                            else if (Files.isDirectory(resourceLocation)) {
                                srcResourcesDir = resourceLocation.resolve(getResourceLocation(rbi.getName(), rbi.getVersion()));
                            }
                            
                            if (srcResourcesDir != null && Files.isDirectory(srcResourcesDir)) {
                                // Globally excluded names are left out of the copy.
                                NioCopy.copy(srcResourcesDir, destResourcesDir, getGlobalExcludeFilter());
                            }
                            
                            if (carbFileSystem != null) {
                                // Failures while closing the archive file system are ignored.
                                try {carbFileSystem.close();} catch(IOException ioe){}
                            }
                        }
                    }
                }
            }
        }
    } 

    /**
     * Add component file type mappings information to the component model
     * @param component
     * @param configFiles 
     */
    private void addComponentFileTypes(Component component, ConfigFiles configFiles) throws IOException, DataHandlerException, GdrException {
        List<ArtifactFile> artifactFiles = new ArrayList<>();
        List<Config> configs = configFiles.getConfigList();
        if (configs != null && !configs.isEmpty()) {
            HashSet<Path> fileTargets = new HashSet<>();
            // build up a Set of all FileTargets for this component
            for (ComponentTarget target: component.getComponentTargets()) {
                for (FileTarget fileTarget: target.getFileTargets()) {
                    // compare at Path level
                    Path dest = FileSystems.getDefault().getPath(fileTarget.getDest());
                    fileTargets.add(dest);
                }
            }

            for (Config config: configs) {
                // Config location and name are joined into a default file system path and compared
                // with the file target dests collected above.
                Path location = FileSystems.getDefault().getPath(config.getLocation(), config.getName());
                if (fileTargets.contains(location)) {
                    // Matching configs are recorded with the CONFIG artifact type name in lower
                    // case. The mapping is only set when at least one config matched.
                    ArtifactFile artifact = new ArtifactFile(location, ArtifactType.CONFIG.getName().toLowerCase());
                    artifactFiles.add(artifact);
                }
            }
            
            if (artifactFiles.size() > 0) {
                component.setFileTypeMapping(artifactFiles);
            }
        }
    }
    
    /**
     * @return the config file use for recording file/dir types
     */
    public File getConfigFile() {
        return _configFile;
    }
    
    /**
     * Set an config file use for recording file/dir types
     * @param configFile the file
     */
    public void setConfigFile(File configFile) {
        // The config file is static and shared by all instances.
        _configFile = configFile;
    }
    
    public void saveComponentsInRepositoryStructure(Repository repository, Collection<Component> comps) throws GdrException, IOException, DataHandlerException {
        if (repository == null) {
            GdrException ex = new GdrException("The repository specified was null.");
            _log.throwing(ComponentHelper.class.getName(), "saveComponentsInRepositoryStructure", ex);
            throw ex;
        }
        
        // Only cache repositories are written.
        if (!repository.getType().isCache()) {
            GdrException ex = new GdrException("The repository specified was not a " + RepositoryType.CACHE + " repository.");
            _log.throwing(ComponentHelper.class.getName(), "saveComponentsInRepositoryStructure", ex);
            throw ex;
        }
        
        try {
            if (comps != null && !comps.isEmpty()) {
                for (Component c: comps) {
                    // Carbs are copied as they are; other components are split into new carbs.
                    if (c.isCarb()) {
                        copyCarbs(c, repository.getCacheLocation());
                    }
                    else {
                        createCarbs(c, repository.getCacheLocation());
                    }
                }
            }
        }
        catch (DependencyManagementException dme) {
            throw new GdrException(dme);
        }
    }
    
    private void copyCarbs(Component c, File installRepo) throws IOException, DataHandlerException, DependencyManagementException, GdrException {
        Collection<ComponentTarget> targets = c.getComponentTargets();
        for (ComponentTarget target: targets) {
            Component targetComponent = target.getComponent();
            
            // For packager targets, the carb belongs to the file map component rather than to the
            // target's component.
            if(target instanceof PackagerComponentTarget) {
                PackagerComponentTarget packagerTarget = (PackagerComponentTarget)target;
                targetComponent = packagerTarget.getFileMapComponent();
            }
            
            Artifact carbArtifact = targetComponent.getCarbArtifact();
            if (carbArtifact == null) {
                // Without an attached artifact, the carb is looked up by name and version in the
                // carb group.
                carbArtifact = DependencyManagementFactory.getInstance().getArtifact("com.oracle.cie.gdr.carb",
                                            targetComponent.getName(),
                                            targetComponent.getVersion(),
                                            "carb");
            }

            File carbDest = carbArtifact.getLocalLocation(installRepo);
            // An existing carb in the repository is left untouched, while the component info file
            // is always copied over.
            if (!carbDest.exists()) {
                FileCopy.copy(targetComponent.getArchiveLocation(), carbDest);
            }
        }
        
        // handle componentinfo artifact if necessary
        File componentInfoFile = c.getComponentInfoFile();
        if (componentInfoFile != null) {
            Artifact componentInfoArtifact = c.getComponentInfoArtifact();
            if (componentInfoArtifact == null) {
                componentInfoArtifact = DependencyManagementFactory.getInstance().getArtifact("com.oracle.cie.gdr.carb.info",
                        c.getName(),
                        c.getVersion(),
                        "xml",
                        RepositoryService.getVersionQualifier());
            }
            FileCopy.copy(componentInfoFile, componentInfoArtifact.getLocalLocation(installRepo));
        }
    }
    
    private void createCarbs(Component c, File installRepo) throws IOException, DataHandlerException, DependencyManagementException, GdrException {
        Map<Artifact,File> createdCarbs = new LinkedHashMap<>();
        Map<Artifact,File> createdArtifacts = createCarb(c, installRepo);
        for (Map.Entry<Artifact, File> entry: createdArtifacts.entrySet()) {
            // Only artifacts of type "carb" feed the component info creation; other created
            // artifacts are ignored here.
            if ("carb".equals(entry.getKey().getType())) {
                createdCarbs.put(entry.getKey(), entry.getValue());
            }
        }
        if (c.hasComponentExtensions()) {
            for (Component extension: c.getComponentExtensions()) {
                createdArtifacts = createCarb(extension, installRepo);
                for (Map.Entry<Artifact, File> entry: createdArtifacts.entrySet()) {
                    if ("carb".equals(entry.getKey().getType())) {
                        createdCarbs.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
        
        if (!createdCarbs.isEmpty()) {
            // One component info set covers the base carbs and all extension carbs.
            ComponentArchiveUtils.createComponentInfos(createdCarbs, installRepo, RepositoryService.getVersionQualifier(), true);
        }
    }
    
    private Map<Artifact,File> createCarb(Component c, File installRepo) throws IOException, DataHandlerException, DependencyManagementException, GdrException {
        // create installer carb
        ComponentArchiveSplitter splitter = new ComponentArchiveSplitter(c, installRepo, RepositoryService.getVersionQualifier()) {
            @Override
            protected Component getComponent(File stageDir, Reference compRef) throws IOException, DataHandlerException, GdrException {
                return super.getComponent(stageDir, compRef);
            }
        };
        
        boolean targetedCarbs;
        // the TARGETED_CARBS variable, when set, overrides the default of true
        targetedCarbs = true;
        // TARGETED_CARBS defaults to true. When it is defined its value is parsed, so any value
        // other than "true" (ignoring case) turns targeted carbs off.
        if (VariableResolverService.getVariableResolverService().getVariable("TARGETED_CARBS") != null) {
            targetedCarbs=Boolean.parseBoolean(VariableResolverService.getVariableResolverService().get("TARGETED_CARBS"));
        }

        splitter.setOutputDirRepositoryLayout(true);
        splitter.setCreateCarbPoms(true);
        splitter.setCreateComponentInfo(true);
        splitter.setCreateTargetedCarbs(targetedCarbs);
        return splitter.split();
    }
    
    /**
     * Removes the components from a shiphome structure
     * @param components a collection of Components
     * @param metaDataRoot the directory where the shiphome structure exists
     */
    public void removeComponents(Collection<Component> components, File metaDataRoot) {
        removeComponents(components, NioHelper.getInstance().getPath(metaDataRoot));
    }

    /**
     * Removes the components from a shiphome structure
     * @param components a collection of Components
     * @param metaDataRoot the directory where the shiphome structure exists
     */
    public void removeComponents(Collection<Component> components, Path metaDataRoot) {
        for (Component c: components) {
            Path compDir = getComponentArchiveDir(metaDataRoot, c.getName(), c.getVersion());
            // remove all files
            if (Files.exists(compDir)) {
                Path componentFile = compDir.resolve(getComponentDefFileName());
                try {
                    // A file still present after delete, or a failed delete, is scheduled for
                    // deletion at exit instead of failing the removal.
                    if (Files.exists(componentFile)) {
                        Files.delete(componentFile);
                        if (Files.exists(componentFile)) {
                            _log.warning("Unable to delete component file " + componentFile);
                            NioDeleteOnExitHook.add(componentFile);
                        }
                    }
                }
                catch (IOException ioe) {
                    // schedule for deletion on exit instead
                    _log.warning("Unable to delete component file " + componentFile);
                    NioDeleteOnExitHook.add(componentFile);
                }
                
                // delete resources directory
                Path resourcesDir = compDir.resolve("resources");
                if (Files.exists(resourcesDir)) {
                    NioDelete.delete(resourcesDir);
                }
            }
            
            // delete tree if empty
            try {
                // The version, name and Components directories are each removed if empty, from the
                // bottom up.
                if (Files.exists(compDir) && FileUtils.isDirectoryEmpty(compDir)) {
                    Files.delete(compDir);
                }
                compDir = compDir.getParent();
                if (compDir != null) {
                    if (Files.exists(compDir) && FileUtils.isDirectoryEmpty(compDir)) {
                        Files.delete(compDir);
                    }
                    compDir = compDir.getParent();
                    if (compDir != null && Files.exists(compDir) && FileUtils.isDirectoryEmpty(compDir)) {
                        Files.delete(compDir);
                    }
                }
            }
            catch(IOException ioe) {
                // A delete failure falls back to a recursive delete of the level being handled.
                _log.warning("Unable to delete component file " + compDir);
                NioDelete.delete(compDir);
            }
        }
    }

    public String getComponentName(Component component) {
        return getComponentName(component.getName(), component.getVersion());
    }
    
    public String getComponentName(String component, String version) {
        // Example: "c" and "1.0" give "c_1.0".
        return component + "_" + version;
    }
    
    private boolean expandFileGroup(FileGroup fileGroup, ServiceHolder serviceHolder) throws GdrException {
        // Duplicate checks are on unless DISABLE_COMPONENT_DUPCHECKS resolves to "true". Checksums
        // are off unless COMPONENT_FILE_CHECKSUMS resolves to "true". An unset variable parses as
        // false.
        boolean fileDupChecks = !Boolean.valueOf(serviceHolder.getVariableResolverService().get(serviceHolder.getNamespace(),
                "DISABLE_COMPONENT_DUPCHECKS"));
        boolean fileChecksums = Boolean.valueOf(serviceHolder.getVariableResolverService().get(serviceHolder.getNamespace(),
                "COMPONENT_FILE_CHECKSUMS"));
        // One cache serves the whole recursive expansion, so duplicate detection spans every
        // directory of the group. It is only created when one of the two features is on.
        ChecksumCache checksumCache = null;
        if (fileDupChecks || fileChecksums) {
            checksumCache = new ChecksumCache();
        }
        return expandFileGroup(fileGroup, null, null, checksumCache, serviceHolder, fileDupChecks, fileChecksums);
    }






    /**
     * Expands the file groups in a component into a locations to their
     * source and destination locations. This includes expanding the directory
     * entries as well as the actual file entries.
     *
     * <p>The expansion is recursive and will remove any directory or file
     * entry that is excluded by its rules.</p>
     *
     * @param fileGroup The file group to expand.
     * @param parent The directory that is the parent of this file group. If
     * the fileGroup is a top level element in the component, then this
     * directory should be null.
     * @param parentFilter The StagingFileFilter of the FileGroup's parent
     * FileGroup.
     * @param checksumCache File to file group cache.
     * @param serviceHolder The ServiceHolder that encapsulates all of the
     * services that may be required to obtain data for this ComponentRegistry.
     * @param fileDupChecks Enables file duplicate checks. If true then file
     * duplicate checks will be performed.
     * @param fileChecksums Enables file checksums to be computed.
     * @throws GdrException This is thrown in the event of an error
     * while expanding the file group.
     *
     * @return True if the FileGroup is still part of the ComponentRegistry,
     * false if the FileGroup has been excluded by the targeting rules.
     */
    private boolean expandFileGroup(FileGroup fileGroup, Directory parent,
        StagingFileFilter parentFilter, ChecksumCache checksumCache,
        ServiceHolder serviceHolder, boolean fileDupChecks,
        boolean fileChecksums) throws GdrException {

        // Evaluate the rules to see if this file group is valid, if not
        // return false.
        if (!serviceHolder.getRuleEvaluationService().evaluateRules(
            fileGroup.getRules(), RuleEvaluationService.Mode.BUILD))
        {
            // A false result makes the caller drop this group. At the top level,
            // getFilesForPackaging clears the whole file map instead.
            return false;
        }

        // If the fileGroup is a Directory, and both the source and destination
        // locations are not specified then this may be a phantom placeholder.
        Directory directory =
            (fileGroup instanceof Directory) ? (Directory)fileGroup : null;
        // An entry with neither source nor dest can be neither placed nor filled, so it is
        // rejected rather than silently dropped.
        if (directory != null &&
            StringUtil.isNullOrEmpty(directory.getSource(), true) &&
            StringUtil.isNullOrEmpty(directory.getDest(), true))
        {
            GdrException ex = new GdrException(
                "Directory entry has no source or dest defined: " +
                directory + " parent: " + parent);
            _log.throwing(
                ComponentHelper.class.getName(), "expandFileGroup", ex);
            throw ex;
        }

        // Initialize the file filter
        StagingFileFilter filter = getStagingFileFilter(parentFilter,
            (directory != null) ? getSourceLocation(directory, parent,
            serviceHolder) : null, fileGroup.getIncludes(),
            fileGroup.getExcludes());

        // Obtain the directories and files
        List<Directory> dirs = fileGroup.getDirectories();
        List<com.oracle.cie.gdr.dao.cpd.File> files = fileGroup.getFiles();

        // Expand the child directories
        if (dirs != null && !dirs.isEmpty()) {
            // Child directories are expanded with this group's filter as their parent filter,
            // before this entry's own dest is split below.
            boolean dirsRemoved = false;
            Iterator<Directory> it = dirs.iterator();
            while (it.hasNext()) {
                Directory dir = it.next();
                if(!expandFileGroup(dir, directory, filter, checksumCache,
                        serviceHolder, fileDupChecks, fileChecksums))
                {
                    // Child Directory not valid, need to remove it
                    it.remove();
                    dirsRemoved = true;
                }
            }

            // Set the directories back on the file group
            if (dirsRemoved) {
                fileGroup.setDirectories(dirs);
            }
        }

        // Update the source and destination for the directory
        if (directory != null) {

            // The location to the source
            Path srcDir = getSourceLocation(directory, parent, serviceHolder);
            // A null source is allowed. It means neither this entry nor its parent defined one,
            // and nothing is scanned on disk.
            if (srcDir != null) {
                if (!Files.isDirectory(srcDir)) {
                    GdrException ex = new GdrException(
                        "Location did not exist or was not a directory: " +
                        srcDir);
                    _log.throwing(ComponentHelper.class.getName(),
                        "expandFileGroup", ex);
                    throw ex;
                }

                // Update the directory
                directory.setSource(srcDir.toString());
            }

            // Validate the destination
            validateMappingDestination(directory, serviceHolder);

            // Retrieve destination and ensure that destination isn't an
            // absolute path, ., or ..
            String dest = directory.getDest();

            // If dest is null here then it must be a top level directory
            // entry. Setup a virtual destination as it anyway is the
            // base of the location.
            if (dest == null) {
                // Only a top-level directory may omit its dest; it then gets the empty dest and
                // acts as the base location. A nested entry without a dest is rejected.
                if (parent != null) {
                    GdrException ex = new GdrException(
                        "Child directory entry did not define destination: " +
                         directory);
                    _log.throwing(ComponentHelper.class.getName(),
                        "expandFileGroup", ex);
                    throw ex;
                }
                dest = "";
                directory.setDest(dest);
            }

            // Initialize the current directory to the original directory.
            Directory destDir = directory;

            // Split the string by the / delimeter - backslashes are
            // treated as / as well
            dest = dest.trim().replaceAll("\\\\", "/");
            // The dest may span several levels. For dest "a/b/c", this entry keeps dest "a", and
            // new child entries "b" and then "c" are chained below it. Children and files gathered
            // so far move down to "c", and so does the id. A dest that has no slash gives a single
            // element and leaves the entry as it is.
            String[] path = dest.split("/");
            if (path.length > 0) {

                // The first component <might> be a reference to a directory
                // so set the destination <regardless> of needing to create
                // another directory.
                destDir.setDest(path[0]);

                // The id moves to the last directory of the chain, so clear
                // it on this one for now.
                String id = destDir.getId();
                // The id belongs to the deepest entry of the chain. It is cleared here and set
                // again after the loop, so for "a/b/c" the id ends up on "c".
                if (!StringUtil.isNullOrEmpty(id, true)) {
                    destDir.setId(null);
                }

                // Now process all of the directories to build the chain.
                for (int x = 1; x < path.length; x++) {

                    // Get the existing directories and files
                    List<Directory> childDirs = destDir.getDirectories();
                    List<com.oracle.cie.gdr.dao.cpd.File> childFiles = destDir.getFiles();

                    // Remove the values on the original directory if needed
                    if (!childDirs.isEmpty()) {
                        destDir.setDirectories(null);
                    }
                    if (!childFiles.isEmpty()) {
                        destDir.setFiles(null);
                    }

                    // Add the directory
                    Directory newDir = destDir.addDirectory();
                    newDir.setDest(path[x]);
                    // A source of "/" marks a chain level with no source of its own.
                    // getDirectoryTargetMode treats "/" as no source, so no permissions are read
                    // from disk for it.
                    newDir.setSource("/");
                    // Chain levels inherit the recursion, empty-dir and symlink flags of the entry
                    // they were split from.
                    newDir.setRecursive(destDir.isRecursive());
                    newDir.setIncludeEmptyDirs(destDir.isIncludeEmptyDirs());
                    newDir.setPreserveSymlinks(destDir.isPreserveSymlinks());

                    // Set back the directories and files
                    if (!childDirs.isEmpty()) {
                        newDir.setDirectories(childDirs);
                    }
                    if (!childFiles.isEmpty()) {
                        newDir.setFiles(childFiles);
                    }

                    // Set the current directory now to the new one
                    destDir = newDir;
                }

                // Set the id on the last directory.
                if (!StringUtil.isNullOrEmpty(id, true)) {
                    destDir.setId(id);
                }
            }

            // From here on fileGroup is the deepest chain level. allFiles below is read from the
            // entry the files were moved to, while files still holds the list captured before the
            // split.
            if (fileGroup != destDir) {
                fileGroup = destDir;
            }

            // Expand the directory information - only if we have a valid source
            // directory. In the case where we do not have a source directory then
            // simply doing nothing should be fine.
            if (srcDir != null) {
                // Only entries with a resolved source are scanned on disk. Entries without one
                // keep just their explicit children.
                expandDirectory(destDir, srcDir, filter, checksumCache,
                    fileDupChecks, fileChecksums);
            }
        }



        // Expand the individual files and resolve their final locations.
        // If there are no files here then there is nothing to expand.

        if (files != null && !files.isEmpty()) {

            // If we are filtering the files for a directory we may be
            // directly updating the list. At the end of the
            // loop we will set the files if anything changed.
            List<com.oracle.cie.gdr.dao.cpd.File> allFiles =
                fileGroup.getFiles();
            boolean filesChanged = false;

            for (com.oracle.cie.gdr.dao.cpd.File file : files) {

                // If we have rules we need to evaluate before expanding this
                // file (for the directory we basically wait to expand the rule
                // until the expandDirectory method).
                if (!serviceHolder.getRuleEvaluationService().evaluateRules(
                    file.getRules(), RuleEvaluationService.Mode.BUILD))
                {
                    allFiles.remove(file);
                    filesChanged = true;
                } else {
                    // Now that the rules have been satisfied, we can normalize
                    // everything about the file.
                    Path srcFile = null;

                    // Expand the Source for the File.
                    // Set the size of the File
                    // Setup the checksum (if requested).
                    Long size = 0L;

                    // Symlink and zero-byte entries are never read from disk. Their source need
                    // not exist, and no size, packing, duplicate or checksum work is done for
                    // them.
                    boolean islink = !StringUtil.isNullOrEmpty(file.getSymlink());
                    boolean zeroByte = false;

                    //Determine if FileModier of 'zero-byte' exists
                    for (FileModifier modifier : file.getModifiers())
                    {
                        if (FileTarget.COPY_AS_ZERO_BYTE_MODIFIER.equals(modifier.getType()))
                        {
                            zeroByte = true;
                        }
                    }

                    // If we have a symlink then don't mess with a source
                    // that may not exist. We'll also want to check the file
                    // modifiers for the "copy-as-zero-bytes" modifier.
                    if (!islink && !zeroByte) {

                        srcFile = this.getSourceLocation(
                            file, directory, serviceHolder);

                        // If we have no source for the file entry then it
                        // isn't valid
                        if (srcFile == null) {
                            GdrException ex = new GdrException(
                                "Unable to determine source for file entry: " + file +
                                " parent: " + fileGroup);
                            _log.throwing(ComponentHelper.class.getName(),
                                "expandFileGroup", ex);
                            throw ex;
                        }

                        // Otherwise, we'd best have an actual file
                        //However if the file has action of delete then the source does not
                        //have to be present
                        if ((!Files.exists(srcFile) || !Files.isRegularFile(
                            srcFile)) && (file.getAction() == null ||
                            (file.getAction() != null &&
                                !file.getAction().equalsIgnoreCase(
                                    Strategy.Delete.name())))) {
                            // Reached when the source is missing or not a regular file and the
                            // action is not Delete (compared ignoring case). Only a Delete action
                            // lets a missing source through.
                            GdrException ex = new GdrException(
                                "Location did not exist or was not a file: " + srcFile);
                            _log.throwing(ComponentHelper.class.getName(),
                                "expandFileGroup", ex);
                            throw ex;
                        }


                        // Look up the size
                        try {
                            // Size comes from the original source. When packing succeeds it is
                            // replaced below by the unpacked jar size, so the recorded size is
                            // never the packed size.
                            size = Files.size(srcFile);
                        }
                        catch (IOException e) {
                            throw new GdrException(e);
                        }

                        // Pack the file if requested; on failed verification the
                        // file is used unpacked.

                        if (file.isPack()) {
                            try {
                                // On success the packed copy becomes the source and is deleted
                                // when the JVM exits. A SecurityException from verification leaves
                                // the original source and size in place.
                                PackedFile packedFile =
                                        Pack200Helper.getInstance().packAndVerify(
                                                srcFile.toFile());
                                srcFile = packedFile.getPackedFile().toPath();
                                NioDeleteOnExitHook.add(srcFile);
                                size = packedFile.getUnpackedJarSize();
                            } catch (SecurityException e) {
                                _log.finest(
                                        "Verification failed. Pack200 compression will be " +
                                                "ommited for File " + file.getDest());
                            }
                        }


                        // Set the location on the file after the duplicate
                        // check operations are performed.
                        srcFile = fileDupChecks ? dupCheck(srcFile, checksumCache) : srcFile;
                        // srcFile is taken after packing and the duplicate check. The recorded
                        // source may be the packed copy or an earlier identical file returned by
                        // the checksum cache.
                        file.setSource(srcFile.toString());
                        file.setSize(size);

                        // Compute the checksum if requested.
                        if (fileChecksums && checksumCache != null) {
                            try {
                                // The checksum is computed on the final source, which after
                                // packing is the packed file.
                                file.setChecksum(checksumCache.getChecksum(srcFile));
                            } catch (IOException e) {
                                throw new GdrException(
                                    "Failed to get checksum for file: " + srcFile, e);
                            }
                        }

                        // Jar-version rules are completed only after the source is final, because
                        // they read the jar at file.getSource().
                        expandRules(file);
                    }

                    // Validate the destination
                    validateMappingDestination(file, serviceHolder);

                    // Normalize the destination of the file
                    String dest = file.getDest();

                    //be sure dest isn't null before trying to trim
                    //a) allow if the file is a link
                    //b) allow if the file is marked for 'zero-byte'
                    if (islink || zeroByte ||
                            !StringUtil.isNullOrEmpty(dest)){
                        // A dest such as "x/y/f.jar" leaves the file named "f.jar" and moves it
                        // into the chain x/y under this group. Existing entries found by
                        // locateDirectory are reused, and missing ones are created with source
                        // "/".
                        dest = dest.trim().replaceAll("\\\\", "/");
                        String[] path = dest.split("/");

                        // If the directories exist in the destination, we need to
                        // relocate a folder if it is not present
                        if (path.length > 1) {

                            // Process each of the directory entries
                            FileGroup destDir = fileGroup;
                            file.setDest(path[path.length - 1]);

                            for (int x = 0; x < path.length - 1; x++) {
                                // Retrieve the Directory if it exists
                                Directory locatedDir = locateDirectory(destDir, path[x]);
                                if (locatedDir == null) {

                                    // Add the directory if not found
                                    destDir = destDir.addDirectory();
                                    ((Directory)destDir).setDest(path[x]);
                                    ((Directory)destDir).setSource("/");
                                } else {
                                    // Otherwise we found the matching directory
                                    destDir = locatedDir;
                                }
                            }

                            // Now we have the directory to place the file into.
                            // Snag the list of files and ensure the file isn't
                            // currently part of the list
                            List<com.oracle.cie.gdr.dao.cpd.File> destDirFiles = destDir.getFiles();
                            // indexOf relies on File equality. An equal entry without rules is
                            // replaced by this one; an equal entry with rules is kept alongside
                            // it, so both rule-guarded variants stay.
                            int index = destDirFiles.indexOf(file);
                            if (index > -1) {
                                com.oracle.cie.gdr.dao.cpd.File existingFile = destDirFiles.get(index);

                                // The file is already present. If the existing file has rules then
                                // we add the new file, otherwise we remove the first.
                                if (existingFile.getRules().isEmpty()) {
                                    destDirFiles.remove(file);
                                }
                            }

                            // Now add the file and update the directory
                            destDirFiles.add(file);
                            destDir.setFiles(destDirFiles);

                            // And we need to now remove the file from the list of all files
                            allFiles.remove(file);
                            filesChanged = true;
                        }

                        // Otherwise the file stays at this directory. Since we
                        // are retrieving the files into a list, we can safely
                        // remove the file and add it onto the end.
                        else {
                            // Removing and re-adding moves the file to the end, so files end up in
                            // the order they were processed.
                            allFiles.remove(file);
                            allFiles.add(file);
                            filesChanged = true;
                        }
                    }

                    //if file is:
                    //1) not a symlink
                    //2) not marked as zero byte
                    //3) no destination assigned
                         //Assign the srcFile name
                        // to the 'dest' attribute.
                        else {
                        // Reached only for plain files with no dest, where srcFile was resolved
                        // above. The dest becomes the source file name, e.g. source
                        // ".../lib/a.jar" gives dest "a.jar".
                        file.setDest(srcFile.getFileName().toString());
                    }
                }
            }

            // If the files were updated then set the files back on the fileGroup
            if (filesChanged) {
                fileGroup.setFiles(allFiles);
            }
        }

        // After expansion every file is explicit, so pruning empty entries and dropping the
        // include and exclude patterns here loses no file. The top-level entry itself is pruned
        // only of its children.
        if (directory != null) {

            // At the end of expansion, if we do not allow empty
            // directories then remove empty directories.
            removeEmptyDirectories(directory);

            // All files are individually accounted for at this point, so the
            // includes and excludes on the directory are no longer needed.
            directory.setIncludes(null);
            directory.setExcludes(null);
        }

        return true;
    }

    private void expandRules(com.oracle.cie.gdr.dao.cpd.File file) {
        // At this point all rules have been satisified so we
        // need to go through the files and see if the rule has
        // jar_version. If it does then retrieve the version and
        // build it into the CPD model.
        List<Rule> rules = file.getRules();
        if (rules != null && !rules.isEmpty()) {
            for (Rule rule : rules) {
                // Only jar-version rules without a second argument are filled, using the version
                // read from the file's source. If no version can be read, the rule stays as it is.
                if (RuleEvaluationService.isJarVersionEval(rule.getEval())
                    && StringUtil.isNullOrEmpty(rule.getArg2(), true)) {

                    // The jar version is read with prepatch set to false
                    Version v = RuleEvaluationService.getJarVersion(new File(file
                        .getSource()), false);
                    if (v != null) {
                        rule.setArg2(v.toString());
                    }
                }
            }
        }
    }


    public void expandLibrary(Component component) throws GdrException {

        HashMap<String,FileTarget> dests = new HashMap<>();

        //Include extension libraries
        List<Library> libraries = component.getLibraries();

        if(component.getComponentExtensions() != null) {
            for(Component extComp : component.getComponentExtensions()) {
                libraries.addAll(extComp.getLibraries());
            }
        }

        // Only file targets with a source are candidates, keyed by dest. Duplicate dests of a
        // target are keyed too, so entries can match them.
        if (!libraries.isEmpty()) {
            for (ComponentTarget target : component.getComponentTargets()) {
                List<FileTarget> fileTargets = target.getFileTargets();
                if (fileTargets != null && !fileTargets.isEmpty()) {
                    for (FileTarget fileTarget : fileTargets) {
                        if(fileTarget.getSource() != null) {
                            dests.put(fileTarget.getDest(), fileTarget);

                            //puts any file  dup check paths as well
                            if(fileTarget.hasDuplicateDests()) {
                                dests.putAll(fileTarget.getDuplicateDestsMap());
                            }

                        }
                    }
                }
            }
        }



        for (Library library : libraries) {
            // Runtime libraries are rejected outright.
            if (LibraryType.getLibraryType(library.getType()).isRuntime()) {
                GdrException ex = new LibraryHandlerException(
                        "runtime libraries are no longer supported. " +
                                "Please use \"manifest\" type libraries instead");
                _log.throwing(getClass().getName(), "expandLibrary", ex);
                throw ex;
            }

            String name = library.getName();
            // The name, the version and the entry patterns are substituted in the component's
            // namespace before matching.
            if (!StringUtil.isNullOrEmpty(name, true)) {
                String subName = VariableResolverService.getVariableResolverService().
                        substitute(component.getNamespace(), name, true);
                if (!name.equals(subName)) {
                    library.setName(subName);
                }
            }

            String version = library.getVersion();
            if (!StringUtil.isNullOrEmpty(version, true)) {
                String subVersion = VariableResolverService.getVariableResolverService().
                        substitute(component.getNamespace(), version, true);
                if (!version.equals(subVersion)) {
                    library.setVersion(subVersion);
                }
            }

            final List<LibraryEntry> allExpandedEntries = new ArrayList<>();
            long librarySize = 0;
            for (LibraryEntry entry : library.getEntries()) {
                if (entry.isEmpty()) {
                    GdrException ex = new LibraryHandlerException(
                            "Empty name, wildcard, regex, pathmatcher or refid value for " +
                                    "<entry> element in library: " + library.getName());
                    _log.throwing(getClass().getName(), "expandLibrary", ex);
                    throw ex;
                }
                entry.setName(resolveVariables(entry.getName(), component.getNamespace()));
                entry.setWildcard(resolveVariables(entry.getWildcard(), component.getNamespace()));
                entry.setRegex(resolveVariables(entry.getRegex(), component.getNamespace()));
                entry.setPathMatcher(resolveVariables(entry.getPathMatcher(), component.getNamespace()));
                entry.setRefId(resolveVariables(entry.getRefId(), component.getNamespace()));

                List<LibraryEntry> expandedEntries = new ArrayList<>();
                for (Map.Entry<String, FileTarget> dest : dests.entrySet()) {

                    // Each entry is matched against every candidate dest and id.
                    if (entry.matches(dest.getKey(), dest.getValue().getId())) {

                        List<Selection> expandedIncludes = entry.expandIncludes(dest.getValue().getSource());

                        // A non-null empty result skips this file. A null result adds it without
                        // include selections.
                        if (expandedIncludes != null && expandedIncludes.isEmpty()) {
                            continue;
                        } else {
                            LibraryEntry partialPathEntry = new LibraryEntry();
                            partialPathEntry.setName(dest.getKey());
                            partialPathEntry.setExplode(entry.getExplode());
                            partialPathEntry.setIncludeParent(entry.getIncludeParent());

                            //Just add expanded selections to entry.
                            if (expandedIncludes != null &&
                                    !expandedIncludes.isEmpty()) {
                                partialPathEntry.setIncludes(expandedIncludes);
                            }
                            // The library size is the sum of the sizes of the matched files.
                            librarySize += dest.getValue().getSize();
                            _log.fine("Adding file " + dest + " to library entries for " +
                                    library.getName() + " library.");
                            expandedEntries.add(partialPathEntry);
                        }
                    }
                }


                // If the expanded entries is empty then we did not match a single item for
                // the library which is an error condition.
                if (expandedEntries.isEmpty()) {
                    // Every entry must match at least one file, otherwise the library is rejected.
                    String errMsg = "Unable to locate any file corresponding to lib" +
                            "rary entry " + entry + " in library " + library.getName() +
                            " from component " + component;
                    throw new LibraryHandlerException(errMsg);
                }

                for (LibraryEntry libraryEntry : expandedEntries) {
                    int index;
                    // An entry already present (by LibraryEntry equality) is replaced and moved to
                    // the end, so the last matching entry's settings win.
                    if ((index = allExpandedEntries.indexOf(libraryEntry)) != -1) {
                        //the file already exists so remove old one and re-add to overwrite refid
                        allExpandedEntries.remove(index);
                    }
                    allExpandedEntries.add(libraryEntry);
                }
            }
            library.setEntries(allExpandedEntries);
            // Size is recorded only for libraries that are neither manifest nor runtime.
            if (!LibraryType.getLibraryType(library.getType()).isManifest() &&
                    !LibraryType.getLibraryType(library.getType()).isRuntime()) {
                library.setSize(librarySize);
            }
        }
    }

    private String resolveVariables(String value, String nameSpace) {
        if (!StringUtil.isNullOrEmpty(value, true)) {
            String subVars = VariableResolverService.getVariableResolverService().
                    substitute(nameSpace, value);
            if (!value.equals(subVars)) {
                return subVars;
            }
        }
        return value;
    }

    /**
     * Removes directory entries that should not be included in the component
     * registry because there are no files that will make their way here.
     *
     * @param directory The directory to check for empty status.
     * @return true if the directory was empty, false if there was content.
     */
    private boolean removeEmptyDirectories(Directory directory) {

        // With include-empty-dirs set, neither this entry nor anything below it is pruned.
        if (!directory.isIncludeEmptyDirs()) {

            // Check child directories first
            List<Directory> dirs = directory.getDirectories();
            if (dirs != null && !dirs.isEmpty()) {
                int size = dirs.size();
                Iterator<Directory> it = dirs.iterator();
                while (it.hasNext()) {
                    Directory dir = it.next();
                    if (removeEmptyDirectories(dir)) {
                        it.remove();
                    }
                }
                if (dirs.size() != size) {
                    directory.setDirectories(dirs);
                }
            }

            List<com.oracle.cie.gdr.dao.cpd.File> files = directory.getFiles();
            // A directory is empty when it has no files and no child directories left after
            // pruning. A true result makes the caller remove it.
            if ((files == null || files.isEmpty()) &&
                (dirs == null || dirs.isEmpty())) {
                return true;
            }
        }
        return false;
    }

    private void expandDirectory(Directory directory, Path srcFile,
        StagingFileFilter filter, ChecksumCache checksumCache,
        boolean fileDupChecks, boolean fileChecksums) throws GdrException {
        // Entries are read through the staging filter, so excluded names never become file
        // entries.
        try (DirectoryStream<Path> paths =
                 Files.newDirectoryStream(srcFile, filter)) {
            for (Path f : paths) {

                // Check for symlink here (getSymlink always
                // returns null if we are on Windows)
                String symlink =
                    directory.isPreserveSymlinks() ? getSymlink(f) : null;

                // If this is a directory not the symlink, then recurse
                if (symlink == null && Files.isDirectory(f)) {

                    // Locate the directory
                    Directory d = locateDirectory(directory,
                        f.getFileName().toString());
                    // An existing child entry with the same dest is reused, so an explicit
                    // definition keeps its settings and gets the scanned content merged in.
                    if (d == null) {
                        d = directory.addDirectory();
                        d.setDest(f.getFileName().toString());
                        d.setSource(f.toString());
                    }

                    // Only expand if recursive
                    if (directory.isRecursive()) {
                        // Without recursion, the subdirectory entry is still added but its content
                        // is not scanned.
                        expandDirectory(d, f, filter, checksumCache,
                            fileDupChecks, fileChecksums);
                    }
                    continue;
                }

                // Look for existing file entry by dest (which is the
                // filename). Only if it doesn't exist should we add ourselves.
                com.oracle.cie.gdr.dao.cpd.File file =
                    new com.oracle.cie.gdr.dao.cpd.File();
                file.setDest(f.getFileName().toString());

                // An explicit entry already listed under this name is left as defined, and the
                // scanned file is not added.
                if (!directory.getFiles().contains(file)) {
                    // If the symlink is still null now then we
                    // have a regular file.

                    // Duplicate checks may replace the source of the file.

                    if (symlink == null) {

                        // The size is read from the file the duplicate check returned, which may
                        // be an earlier identical file.
                        Path dupFile = fileDupChecks ? dupCheck(f, checksumCache) : f;
                        file.setSource(dupFile.toString());

                        long size = 0;
                        try {
                            size = Files.size(dupFile);
                        } catch (IOException e) {
                            throw new GdrException("An error occurred while " +
                                "getting size of " + dupFile, e);
                        }
                        file.setSize(size);
                        if (fileChecksums && checksumCache != null) {
                            file.setChecksum(checksumCache.getChecksum(f));
                        }
                    } else {
                        file.setSymlink(symlink);
                    }

                    // Set the osFamily from the path match if there was a
                    // pattern.
                    String osFamily = filter.getOsFamily(f);
                    // An os family is only set when a filter pattern matched this path.
                    if (!StringUtil.isNullOrEmpty(osFamily)) {
                        file.setOsFamily(osFamily);
                    }

                    directory.addFile(file);
                }
            }
        } catch (IOException e) {
            throw new GdrException("An error occurred while " +
                "reading files of dir " + srcFile, e);
        }
    }

    public String getSymlink(File file) throws GdrException {
        return getSymlink(NioHelper.getInstance().getPath(file));
    }

    public String getSymlink(Path path) throws GdrException {
        // Symlinks are only read outside Windows; on Windows every path is treated as a plain
        // entry. A path that is not a link gives null, and other read failures are wrapped.
        if (!ComdevHelper.cIsWin32) {
            try {
                return Files.readSymbolicLink(path).toString();
            } catch (NotLinkException e) {
                return null;
            } catch (IOException e) {
                throw new GdrException(e);
            }
        }
        return null;
    }

    private Directory locateDirectory(FileGroup directory, String name) {
        Directory dir = null;
        List<Directory> dirs = directory.getDirectories();
        if (dirs != null && !dirs.isEmpty()) {
            for (Directory d : dirs) {
                // Entries with an empty dest add no path level. They are searched through as if
                // their children sat directly in this group.
                if ("".equals(d.getDest())) {
                    dir = locateDirectory(d, name);
                    if (dir != null) {
                        return dir;
                    }
                } else if (name.equals(d.getDest())) {
                    return (dir = d);
                }
            }
        }
        return dir;
    }

    /**
     * Checks to see if the path is a duplicate file according to the
     * checksum cache.
     *
     * @param path The file path.
     * @param checksumCache The cache used for the check; no check is done if null.
     * @return The same path or a different path if duplicate file
     *         checking was enabled and the file isn't empty.
     * @throws GdrException If an I/O error occurred while performing
     *         the duplication check.
     */
    private static Path dupCheck(
        Path path, ChecksumCache checksumCache) throws GdrException {

        // Immediate fail if cache is null
        if (checksumCache == null) {
            return path;
        }

        if (path != null && Files.exists(path)) {

            long size = 0;
            try {
                size = Files.size(path);
            }
            catch (IOException e) {
                throw new GdrException(e);
            }

            // Don't perform dup checks on zero byte files
            if (size < 1) {
                // All zero-byte files have identical content, so they keep their own path and are
                // never merged.
                return path;
            }

            // Now perform the checking against the dup check dir
            try {
                // A non-null result is an earlier file with the same content. Returning it lets
                // duplicates share one source.
                Path dupPath = checksumCache.getDupCheckPath(path);
                return (dupPath != null) ? dupPath : path;
            } catch (IOException e) {
                throw new GdrException("Dup check failed for path: " + path, e);
            }
        } else {
            return path;
        }
    }




    private void validateMappingDestination(Mapping mapping,
        ServiceHolder serviceHolder) throws GdrException {

        // Substitute the mapping destination if necessary
        substituteMappingDest(mapping, serviceHolder, true);

        String dest = mapping.getDest();
        // Checks run on the substituted dest with backslashes turned into slashes. Rejected are a
        // leading "/", a leading "~", a drive prefix such as "C:/", and any "." or ".." segment,
        // e.g. "a/../b". Empty segments as in "a//b" pass. The normalized form is only used for
        // checking; the mapping keeps its own dest.
        if (!StringUtil.isNullOrEmpty(dest, true)) {

            // Now normalize the destination strings destination
            dest = dest.trim().replace("\\", "/");

            // Absolute paths are NOT allowed for destinations inside the CPD
            if (dest.startsWith("/") || dest.startsWith("~") || dest.matches("^.:/.*")) {
                GdrException ex = new GdrException(
                    "Encountered absolute path in destination string of: " +
                    mapping);
                _log.throwing(ComponentHelper.class.getName(),
                    "validateMapping", ex);
               throw ex;
            }

            // Split the string and walk each portion and determine if it is valid.
            String[] split = dest.split("/");
            for (String value : INVALID_DEST_VALUES) {
                for (String s : split) {
                    if (value.equals(s)) {
                        GdrException ex = new GdrException(
                            "Encountered invalid value of \"" + value +
                            "\" in destination string of: " + mapping);
                        _log.throwing(ComponentHelper.class.getName(),
                            "validateMapping", ex);
                        throw ex;

                    }
                }
            }
        }
    }

    /**
     * Attempts to substitute any variables in the destination of the mapping.
     *
     * @param mapping The mapping to substitute any variable destinations.
     * @param serviceHolder The ServiceHolder that encapsulates all of the
     * services that may be required to obtain data for a DistributionRegistry.
     * @param validate Passed on to the variable substitution.
     */
    private void substituteMappingDest(
        Mapping mapping, ServiceHolder serviceHolder, boolean validate) {

        // MSID-tagged dests keep their tag here. They are substituted during installation, after
        // the pointer-file check.
        String dest = mapping.getDest();
        if (!StringUtil.isNullOrEmpty(dest, true)) {

            // MSID tagged destinations are left untouched here.
            if (!MsidUtil.isMSIDTagged(dest)) {

                // Attempt the substitution
                String subDest = serviceHolder.getVariableResolverService().
                    substitute(serviceHolder.getNamespace(), dest, validate);
                if (!dest.equals(subDest)) {
                    mapping.setDest(subDest);
                }
            }
        }
    }




    private boolean compactFileGroup(FileGroup fileGroup,
                                     ServiceHolder serviceHolder) throws GdrException
    {
        // This is the runtime pass over an expanded group. Rules are evaluated in RUNTIME mode,
        // and files are also dropped when the platform service does not accept their os family. It
        // returns false only when this group's own rules fail.
        if (!serviceHolder.getRuleEvaluationService().evaluateRules(fileGroup.getRules(), RuleEvaluationService.Mode.RUNTIME))
            return false;

        List<Directory> dirs = fileGroup.getDirectories();
        List<com.oracle.cie.gdr.dao.cpd.File> files = fileGroup.getFiles();
        if (dirs != null && !dirs.isEmpty()) {
            Directory dir;
            boolean dirsRemoved = false;
            for (Iterator<Directory> it = dirs.iterator(); it.hasNext();) {
                dir = it.next();
                if (!compactFileGroup(dir, serviceHolder)) {
                    it.remove();
                    dirsRemoved = true;
                }
            }
            if (dirsRemoved)
                fileGroup.setDirectories(dirs);
        }

        if (files != null && !files.isEmpty()) {
            com.oracle.cie.gdr.dao.cpd.File file;
            boolean filesRemoved = false;
            for (Iterator<com.oracle.cie.gdr.dao.cpd.File> it = files.iterator(); it.hasNext();) {
                file = it.next();
                if (!serviceHolder.getRuleEvaluationService().evaluateRules(file.getRules(), RuleEvaluationService.Mode.RUNTIME) ||
                    !serviceHolder.getPlatformService().hasOsFamily(file.getOsFamily()))
                {
                    it.remove();
                    filesRemoved = true;
                }
            }
            if (filesRemoved)
                fileGroup.setFiles(files);
        }

        return true;
    }

    public List<FileTarget> getFilesForPackaging(ComponentTarget target,
                                                 Mode packagingMode) throws GdrException
    {
        List<FileTarget> fileTargets = null;
        if (target != null) {
            FileMap fileMap = target.getComponentFileMap();
            // Expansion changes the file map in place and happens once; the expanded flag makes
            // later calls reuse the result.
            if (!fileMap.isExpanded()) {
                if (_log.isLoggable(Level.FINE))
                    _log.fine("Expanding file-map with symbol " + fileMap.getSymbol() + " from component " + target.getComponent());
                // Repo entries are first turned into plain file and directory entries, because
                // expandFileGroup handles only those. A map excluded by its own rules is cleared
                // rather than removed.
                expandRepoEntries(fileMap, target.getServicesHolder(), target);
                // if it was empty, remove all the sub-directories, etc. to make the fileMap empty
                if (!expandFileGroup(fileMap, target.getServicesHolder()))
                    fileMap.clear();
                fileMap.setExpanded(true);
            }
            
            fileTargets = getFilesForPackaging(target.getComponentFileMap(),
                                               target.getGlobalPermissions(),
                                               packagingMode);
        }
        return fileTargets;
    }

    private void expandRepoEntries(FileGroup fileGroup,
                                   ServiceHolder serviceHolder,
                                   ComponentTarget target) throws GdrException
    {
        if (fileGroup == null) {
            GdrException ex = new GdrException("The file-group provided was null.");
            _log.throwing(ComponentHelper.class.getName(), "expandRepoEntries", ex);
            throw ex;
        }

        if (target == null) {
            GdrException ex = new GdrException("The component target provided was null.");
            _log.throwing(ComponentHelper.class.getName(), "expandRepoEntries", ex);
            throw ex;
        }

        // retrieve the variable resolver service from the services holder
        VariableResolverService variableResolverService = serviceHolder.getVariableResolverService();

        // create the repository service object from the variable resolver service
        // or retrieve the one that is already stored in the component
        RepositoryService repositoryService = target.getComponent().getRepositoryService();        
        // The repository service is cached on the component, so all file maps of the component
        // share one.
        if (repositoryService == null) {
            repositoryService = new RepositoryService(variableResolverService);
            target.getComponent().setRepositoryService(repositoryService);
        }

        // we need to put the values of the component's properties
        // into an object store so we can perform variable substitution using
        // the variable resolver
        IObjectStore objectStore = ObjectStoreManager.getObjectStore("repo-artifact-namespace");
        // The "repo-artifact-namespace" store falls back to the component's namespace store. Dests
        // substituted in that namespace below can therefore use the component's variables.
        objectStore.setBackingStore(serviceHolder.getVariableResolverService().getObjectStore(target.getComponent().getNamespace()));

        // Convert each repo-file-set entry into a directory entry holding
        // its repo-file entries.
        List<RepoFileSet> repoFileSets = fileGroup.getRepoFileSet();
        if (repoFileSets != null && !repoFileSets.isEmpty()) {
            for (RepoFileSet repoFileSet : repoFileSets) {
                // check to make sure we have repo-files
                List<RepoFile> repoFileSetRepoFiles = repoFileSet.getRepoFiles();
                if (repoFileSetRepoFiles != null && !repoFileSetRepoFiles.isEmpty()) {
                    // A repo-file-set needs both dest-dir and fileNameMapping. Each set becomes
                    // one directory entry holding its repo-files, with the set's modifiers and
                    // permissions.
                    String repoFileSetDestDir = repoFileSet.getDestDir();
                    if (StringUtil.isNullOrEmpty(repoFileSetDestDir, true)) {
                        GdrException ex = new GdrException("The required \"dest-dir\" attribute is missing a value for the repo-file-set [" + repoFileSet + "] in the component [" + target.getComponent() + "]");
                        _log.throwing(ComponentHelper.class.getName(), "expandRepoEntries", ex);
                        throw ex;
                    }

                    // make sure we have a fileNameMapping value
                    String fileNameMapping = repoFileSet.getFileNameMapping();
                    if (StringUtil.isNullOrEmpty(fileNameMapping, true)) {
                        GdrException ex = new GdrException("The required \"fileNameMapping\" attribute is missing a value for the repo-file-set [" + repoFileSet + "] in the component [" + target.getComponent() + "]");
                        _log.throwing(ComponentHelper.class.getName(), "expandRepoEntries", ex);
                        throw ex;
                    }

                    // retrieve some attributes in preparation for building a Directory object
                    String repoFileSetGroup = repoFileSet.getGroup();
                    String repoFileSetType  = repoFileSet.getType();
                    String repoFileSetMode  = repoFileSet.getMode();

                    // build a directory objects which will come in under the file group
                    Directory directory = fileGroup.addDirectory();
                    directory.setDest(repoFileSetDestDir);
                    directory.setFileModifiers(repoFileSet.getModifiers());
                    directory.setPermissions(repoFileSet.getPermissions());

                    // the id of the repo-file-set is inherited by repo-files without one
                    String repoFileSetId = repoFileSet.getId();

                    for (RepoFile repoFile : repoFileSetRepoFiles) {
                        // Values on the repo-file win, and blank ones are filled from the set.
                        // Group has no fallback beyond the set, so a repo-file without a group in
                        // a set without one is rejected.
                        String group = repoFile.getGroup();
                        if (StringUtil.isNullOrEmpty(group, true)) {
                            if (StringUtil.isNullOrEmpty(repoFileSetGroup, true)) {
                                GdrException ex = new GdrException("Unable to determine \"group\" value for repo-file [" + repoFile + "] in the the repo-file-set [" + repoFileSet + "] in the component [" + target.getComponent() + "]");
                                _log.throwing(ComponentHelper.class.getName(), "expandRepoEntries", ex);
                                throw ex;
                            }
                            repoFile.setGroup(repoFileSetGroup);
                        }

                        String type = repoFile.getType();
                        if (StringUtil.isNullOrEmpty(type, true) && !StringUtil.isNullOrEmpty(repoFileSetType, true))
                            repoFile.setType(repoFileSetType);

                        String mode = repoFile.getMode();
                        if (StringUtil.isNullOrEmpty(mode, true) && !StringUtil.isNullOrEmpty(repoFileSetMode, true))
                            repoFile.setMode(repoFileSetMode);

                        // determine the destination value for the repo-file
                        String dest = repoFile.getDest();
                        // A repo-file without a dest uses the set's fileNameMapping. It is
                        // substituted in the repo artifact namespace when the file entry is
                        // created in the recursion below.
                        if (StringUtil.isNullOrEmpty(dest, true)) {
                            // fall back to the fileNameMapping of the repo-file-set
                            repoFile.setDest(fileNameMapping);
                            dest = fileNameMapping;
                        }
                        repoFile.setDest(dest);

                        // set the id if not set on the repo-file
                        String id = repoFile.getId();
                        if (StringUtil.isNullOrEmpty(id, true) && !StringUtil.isNullOrEmpty(repoFileSetId, true))
                            repoFile.setId(repoFileSetId);
                    }

                    // Add the list of repo-file objects to the instantiated Directory objects
                    directory.setRepoFiles(repoFileSetRepoFiles);
                }
            }

            // remove the repo-file-set entries from the file group
            fileGroup.setRepoFileSets(null);
        }

        // expand the repo-file entries into file entries
        List<Directory> directories = fileGroup.getDirectories();
        List<RepoFile> repoFiles = fileGroup.getRepoFiles();
        if (repoFiles != null && !repoFiles.isEmpty()) {
            try {
                for (RepoFile repoFile : repoFiles) {
                    // validate we have a destination value first
                    String dest = repoFile.getDest();
                    if (StringUtil.isNullOrEmpty(dest, true)) {
                        GdrException ex = new GdrException("The required \"dest\" attribute is missing for the repo-file [" + repoFile + "] in the component [" + target.getComponent() + "]");
                        _log.throwing(ComponentHelper.class.getName(), "expandRepoEntries", ex);
                        throw ex;
                    }

                    // validate we have a group
                    String group = repoFile.getGroup();
                    if (StringUtil.isNullOrEmpty(group, true)) {
                        GdrException ex = new GdrException("The required \"group\" attribute is missing for the repo-file [" + repoFile + "] in the component [" + target.getComponent() + "]");
                        _log.throwing(ComponentHelper.class.getName(), "expandRepoEntries", ex);
                        throw ex;
                    }

                    // retrieve the archive for the repo-file
                    File artifactFile = repositoryService.retrieveRepositoryArtifact(repoFile);

                    // map the retrieved repo file into a file whose source is the
                    // location of the artifact on the filesystem.
                    com.oracle.cie.gdr.dao.cpd.File file = repoFile.createFile();
                    // The dest is resolved against the repo artifact store set up above, and the
                    // source is the retrieved artifact's absolute path.
                    file.setDest(variableResolverService.substitute("repo-artifact-namespace", file.getDest(), true));
                    file.setSource(artifactFile.getAbsolutePath());
                    // Patchable falls back to the enclosing directory's value, then to true.
                    file.setPatchable(isPatchable(fileGroup, repoFile.getPatchable()));
                    fileGroup.addFile(file);
                }

                // remove the repo-file entries
                fileGroup.setRepoFiles(null);
            } catch (GdrException ge) {
                throw ge;
            } catch (Exception e) {
                // Any other failure while retrieving is wrapped as a GdrException; a GdrException
                // itself is rethrown unchanged.
                throw new GdrException(e);
            }
        }

        List<RepoDirectory> repoDirs = fileGroup.getRepoDirectories();
        if (repoDirs != null && !repoDirs.isEmpty()) {
            try {
                for (RepoDirectory repoDir : repoDirs) {
                    // retrieve the archive
                    File artifactFile = repositoryService.retrieveRepositoryArtifact(repoDir);

                    // Each archive is expanded into an "expanded" directory beside it. A verified
                    // expansion is reused; an unverified one is deleted and extracted again.
                    File expansionDir   = new File(artifactFile.getParentFile(), "expanded");
                    DirectoryVerifier directoryVerifier = new DirectoryVerifier(expansionDir);
                    if (!directoryVerifier.verify()) {
                        // clear the old directory if it still exists
                        if (expansionDir.exists()) {
                            // The existence check after deleting stops the method, because
                            // extracting into a leftover directory would mix old content with new.
                            Delete.delete(expansionDir, false);
                            if (expansionDir.exists()) {
                                GdrException ex = new GdrException("Unable to delete existing expansion directory " + expansionDir);
                                _log.throwing(ComponentHelper.class.getName(), "expandRepoEntries", ex);
                                throw ex;
                            }
                        }

                        // we need to extract the contents of the artifact file
                        expansionDir.mkdirs();
                        JarHelper jarHelper = new JarHelper(artifactFile);
                        // skip the META-INF entries of the archive
                        jarHelper.extract(expansionDir, new FileFilter() {
                            @Override
                            public boolean accept(File pathname) {
                                // The path relative to expansionDir is taken by cutting that
                                // prefix plus one separator. Entries under META-INF at the top of
                                // the archive are skipped.
                                return !pathname.getPath().substring(expansionDir.getPath().length() + 1).startsWith("META-INF");
                            }
                        });
                        jarHelper.close();
                        directoryVerifier.save();
                    }
                    DeInstallerShutdownHook.add(expansionDir, true);
                    DeInstallerShutdownHook.add(directoryVerifier.getVerifyFile(), true);

                    // point the source of the directory at the expanded archive.
                    Directory directory = repoDir.createDirectory();
                    directory.setDest(variableResolverService.substitute("repo-artifact-namespace", directory.getDest(), true));
                    String source = repoDir.getSource();
                    // A repo-dir source is relative to the expansion root. Without one, the whole
                    // expansion is the source.
                    if (StringUtil.isNullOrEmpty(source, true)) {
                        source = expansionDir.getAbsolutePath();
                    }
                    else {
                        source = expansionDir.getAbsolutePath() + "/" + source;
                    }
                    directory.setSource(source);
                    directory.setPatchable(isPatchable(fileGroup, repoDir.getPatchable()));
                    fileGroup.addDirectory(directory);
                }

                // remove the repo-dir entries
                fileGroup.setRepoDirectories(null);
            } catch (GdrException ge) {
                throw ge;
            } catch (Exception e) {
                throw new GdrException(e);
            }
        }

        // directories was read after the repo-file-set conversion. Directories built from sets are
        // therefore recursed into here, and their repo-files are expanded.
        if (directories != null && !directories.isEmpty()) {
            for (Directory directory : directories)
                expandRepoEntries(directory, serviceHolder, target);
        }
    }

    private List<FileTarget> getFilesForPackaging(FileMap fileMap,
                                                  List<Permission> globalPermissions,
                                                  Mode packagingMode) throws GdrException
    {
        // Duplicate sharing is turned off when the file map already has duplicates or is a
        // bootstrap map.
        List<FileTarget> fileTargets = new ArrayList<FileTarget>();

        // we can't use duplicates if we are bootstrapping either
        getFilesForPackaging(fileMap, null, fileMap.getModifiers(), globalPermissions, fileTargets, fileMap.hasDuplicates() || fileMap.isBootstrap(), packagingMode);

        return fileTargets;
    }

    private void getFilesForPackaging(FileGroup fileGroup,
                                      String parentPath,
                                      List<Modifier> parentModifiers,
                                      List<Permission> parentPermissions,
                                      List<FileTarget> fileTargets,
                                      boolean disableDupChecks,
                                      Mode packagingMode) throws GdrException
    {
        // validate the mode
        if (packagingMode != Mode.PACKAGE_COMPONENT &&
            packagingMode != Mode.PACKAGE_SHIPHOME)
        {
            GdrException ex = new GdrException("Only the " + Mode.PACKAGE_COMPONENT + " and " + Mode.PACKAGE_SHIPHOME + " modes are supported by this method.");
            _log.throwing(ComponentHelper.class.getName(), "getFilesForPackaging", ex);
            throw ex;
        }

        if (fileGroup != null) {
            // initialize the path prefix
            String prefix = "";
            if (!StringUtil.isNullOrEmpty(parentPath)) {
                prefix = parentPath;
                if (!prefix.endsWith("/"))
                    prefix += "/";
            }

            // collect the permissions of the file group and its parents
            List<Permission> perms = new ArrayList<Permission>();
            // This group's own permissions are placed before the inherited ones. getTargetMode
            // takes the first match, so the nearest definition wins.
            List<Permission> fgPerms = fileGroup.getPermissions();
            if (fgPerms != null && !fgPerms.isEmpty())
                perms.addAll(fgPerms);
            if (parentPermissions != null && !parentPermissions.isEmpty())
                perms.addAll(parentPermissions);

            // first, walk all the directory entries
            List<Directory> dirs = fileGroup.getDirectories();
            for (Directory dir : dirs) {
                String dest = dir.getDest();

                // Modifiers are the other way round: inherited first, then the directory's own.
                // Order does not matter here, because they are collected into a set.
                List<Modifier> mods = new ArrayList<Modifier>();
                if (parentModifiers != null && !parentModifiers.isEmpty())
                    mods.addAll(parentModifiers);
                List<Modifier> dirMods = dir.getModifiers();
                if (dirMods != null && !dirMods.isEmpty())
                    mods.addAll(dirMods);

                // A directory with an empty dest adds no packaging entry of its own but is still
                // walked, with the prefix unchanged.
                if (!StringUtil.isNullOrEmpty(dest)) {
                    String fullDest = prefix + dest;
                    Set<String> modifiers = getModifierTypes(fullDest, dir.getId(), mods, true);
                    String mode = getDirectoryTargetMode(dir, fullDest, perms);
                    FileTarget dirTarget = new FileTarget(fullDest,
                                                          dir.getSource(),
                                                          true,
                                                          mode,
                                                          dir.getId(),
                                                          modifiers,
                                                          dir.getGroup(),
                                                          dir.getArtifact(),
                                                          dir.getVersion(),
                                                          dir.isIgnoreVersionKeywords(),
                                                          dir.getBaseVersion(),
                                                          dir.getClassifier(),
                                                          dir.getType());
                    // contains relies on FileTarget equality, so the same directory reached twice
                    // gives a single entry.
                    if (!fileTargets.contains(dirTarget))
                        fileTargets.add(dirTarget);
                }

                // Patchable and force are resolved onto the directory itself, so its children
                // inherit the resolved values.
                dir.setPatchable(isPatchable(fileGroup, dir.getPatchable()));
                dir.setForce(isForced(fileGroup, dir.getForce()));
                getFilesForPackaging(dir, prefix + dest, mods, perms, fileTargets, disableDupChecks, packagingMode);
            }

            // walk all the file entries under the file group, adding new ones to the list
            List<com.oracle.cie.gdr.dao.cpd.File> files = fileGroup.getFiles();
            for (com.oracle.cie.gdr.dao.cpd.File file : files) {
                // file entries with a symlink attribute are not packaged
                if (!StringUtil.isNullOrEmpty(file.getSymlink())) {
                    _log.finest("Not adding file entry to packaging list since it is a symbolic link: " + file);
                    continue;
                }

                String fullDest = prefix + file.getDest();
                // Files get parentModifiers, the modifiers accumulated from their ancestors. A
                // file's own modifiers replace these entirely (see getModifierTypes).
                Set<String> modifiers = getModifierTypes(fullDest, file.getId(), parentModifiers, file.getModifiers(), false);
                String source = file.getSource();
                String jarEntry = null;

                // In component packaging a file needs a source unless it is copied as zero bytes.
                // Shiphome packaging allows a null source, which is resolved to a jar entry below.
                if (packagingMode == Mode.PACKAGE_COMPONENT && source == null &&
                    !modifiers.contains(FileTarget.COPY_AS_ZERO_BYTE_MODIFIER))
                {
                    GdrException ex = new GdrException("File entry missing source value for " + file);
                    _log.throwing(ComponentHelper.class.getName(), "getFilesForPackaging", ex);
                    throw ex;
                }

                String mode = getFileTargetMode(file, fullDest, perms);
                FileTarget fileTarget = new FileTarget(fullDest,
                                                       source,
                                                       mode,
                                                       file.getId(),
                                                       modifiers,
                                                       file.getGroup(),
                                                       file.getArtifact(),
                                                       file.getVersion(),
                                                       file.isIgnoreVersionKeywords(),
                                                       file.getBaseVersion(),
                                                       file.getClassifier(),
                                                       file.getType());
                fileTarget.setAction(file.getAction());
                fileTarget.setSize(file.getSize());
                fileTarget.setPatchable(isPatchable(fileGroup, file.getPatchable()));
                fileTarget.setForced(isForced(fileGroup, file.getForce()));

                if (source != null) {
                    // check for a duplicate
                    boolean dup = false;
                    // The first target with a given source keeps the content. Later ones are
                    // recorded as its duplicate dests, and their file entries point at it through
                    // jarEntry. Bootstrap targets are always packaged on their own.
                    if (!disableDupChecks && !fileTarget.isBootstrap()) {
                        for (FileTarget target : fileTargets) {
                            if (source.equals(target.getSource())) {
                                // update the file entry to refer to the first
                                // entry that had the duplicate source reference
                                file.setJarEntry(target.getDest());
                                target.addDuplicateDest(fullDest, fileTarget);
                                dup = true;
                                break;
                            }
                        }
                    }
                    if (!dup) {
                        // A file that is not a duplicate carries no jar entry reference.
                        file.setJarEntry(null);
                        fileTargets.add(fileTarget);
                    }
                }
                else {
                    // get the jar entry
                    jarEntry = file.getJarEntry();
                    // Without a source, the file refers to content already inside an archive. An
                    // explicit jar entry turns it into an injection; otherwise its own full dest
                    // is used as the entry name.
                    if (StringUtil.isNullOrEmpty(jarEntry, true)) {
                        // if we don't have a jar entry id, we'll use the destination
                        jarEntry = fullDest;
                    }
                    else {
                        // a file entry referring to a jar entry is treated as an injection
                        fileTarget.setAction(Strategy.Injection.getXmlName());
                    }

                    // set the source target 'id'
                    fileTarget.setSource(jarEntry);
                    fileTargets.add(fileTarget);
                }
            }
        }
    }

    public List<FileTarget> getFilesForInstallation(ComponentTarget target) throws GdrException
    {
        List<FileTarget> fileTargets = new ArrayList<FileTarget>();

        // check for a null target
        if (target != null) {
            FileMap fileMap = target.getComponentFileMap();
            MsidUtil.initMsidVariables(target);
            // Installation works on a file map expanded earlier. An unexpanded map is an error
            // here rather than being expanded.
            if (!fileMap.isExpanded()) {
                GdrException ex = new GdrException("Component definition file map was not expanded: " + target.getComponent() + "->" + target.getSymbol());
                _log.throwing(ComponentHelper.class.getName(), "getFilesForInstallation", ex);
                throw ex;
            }
            // Compaction applies runtime rules and platform filters once, and the compacted flag
            // stops later calls from filtering again. Repo entries must already have been expanded
            // by then.
            if (!fileMap.isCompacted()) {
                List<RepoFile> repoFiles = fileMap.getRepoFiles();
                if (repoFiles != null && !repoFiles.isEmpty()) {
                    GdrException ex = new GdrException("Component definition file map contains repo-file entries:" + target.getComponent() + "->" + target.getSymbol());
                    _log.throwing(ComponentHelper.class.getName(), "getFilesForInstallation", ex);
                    throw ex;
                }

                // clear the file-map if its rules don't apply
                if (!compactFileGroup(fileMap, target.getServicesHolder()))
                    fileMap.clear();

                // remove any empty directories
                List<Directory> dirs = fileMap.getDirectories();
                if (dirs != null && !dirs.isEmpty()) {
                    for (Directory dir : dirs)
                        removeEmptyDirectories(dir);
                }
                fileMap.setCompacted(true);
            }

            // the component location is added as a created directory
            String componentRootDir = target.getLocation();

            fileTargets = getFilesForInstallation(target, target.getComponentFileMap(), componentRootDir);
            // The component root is added last, as a directory with source "/" and the target's
            // location mode. An empty root adds nothing.
            if (componentRootDir != null && componentRootDir.length() > 0) {
                Set<String> modifiers = getModifierTypes(componentRootDir, null, fileMap.getModifiers(), null, true);
                fileTargets.add(new FileTarget(componentRootDir, "/", true, target.getLocationMode(), modifiers));
            }
        }

        return fileTargets;
    }

    private List<FileTarget> getFilesForInstallation(ComponentTarget target,
                                                     FileMap     fileMap,
                                                     String      componentRootDir) throws GdrException
    {
        List<FileTarget> fileTargets = new ArrayList<FileTarget>();

        // invoke the recursive method
        getFilesForInstallation(target,
                                fileMap,
                                componentRootDir,
                                null,
                                null,
                                fileMap.getModifiers(),
                                fileTargets);

        return fileTargets;
    }


    /**
     * Creates a flattened list of files and directories that need to be
     * installed.
     *
     * @param target The target the component will be deployed to.
     * @throws GdrException
     */
    private void getFilesForInstallation(ComponentTarget target, FileGroup fileGroup, String componentRootDir,
            String parentPath, String srcPath, List<Modifier> parentModifiers, List<FileTarget> fileTargets)
        throws GdrException {
        if (fileGroup != null) {

            VariableResolverService variableResolverService = target.getServicesHolder().getVariableResolverService();

            String rootDir = "";
            if (!StringUtil.isNullOrEmpty(componentRootDir)) {
                rootDir += componentRootDir + "/";
            }
            String parent = "";
            if (!StringUtil.isNullOrEmpty(parentPath)) {
                parent += parentPath + "/";
            }
            String srcParent = "";
            if (!StringUtil.isNullOrEmpty(srcPath)) {
                srcParent += srcPath + "/";
            }

            List<com.oracle.cie.gdr.dao.cpd.File> files = fileGroup.getFiles();
            for (com.oracle.cie.gdr.dao.cpd.File file : files) {
                boolean msidPointerFilePresent = false;
                final String originalDest = file.getDest();
                // An MSID-tagged dest is checked against its pointer file before substitution.
                // When a pointer file is present the entry is skipped, but its dest is still
                // substituted in the model.
                if (!StringUtil.isNullOrEmpty(originalDest) &&
                    MsidUtil.isMSIDTagged(originalDest)) {
                    msidPointerFilePresent =
                        MsidUtil.getMsidTimestampFromPointerFile(target,
                                                                 rootDir +
                                                                 parent,
                                                                 originalDest);
                }

                final String dest = variableResolverService.substitute(
                        target.getServicesHolder().getNamespace(),
                        originalDest);
                file.setDest(dest);
                if(msidPointerFilePresent){
                    continue;
                }
                String source = file.getSymlink();
                boolean symlink = false;
                if (!StringUtil.isNullOrEmpty(source, true)) {
                    symlink = true;
                } else {
                    // Unstaged components install from the original source, staged ones from the
                    // jar entry recorded at packaging. With neither, the source is rebuilt from
                    // the parent source path and the unsubstituted dest.
                    source = (target.getComponent().isUnstaged()) ? file.
                            getSource() : file.getJarEntry();
                    if (StringUtil.isNullOrEmpty(source)) {
                        source = srcParent + originalDest;
                    }
                }
                String fullDest = rootDir + parent + dest;
                Set<String> modifiers = getModifierTypes(fullDest, file.getId(), parentModifiers, file
                    .getModifiers(), false);
                FileTarget fileTarget = new FileTarget(fullDest, source, false, file
                                                       .getMode(), file
                                                       .getId(), modifiers, symlink, file
                                                       .getGroup(), file
                                                       .getArtifact(), file
                                                       .getVersion(), file
                                                       .isIgnoreVersionKeywords(), file
                                                       .getBaseVersion(), file
                                                       .getClassifier(), file
                                                       .getType(), file
                                                       .isPack());
                fileTarget.setAction(file.getAction());
                fileTarget.setPatchable(isPatchable(fileGroup, file.getPatchable()));
                fileTarget.setChecksum(file.getChecksum());
                fileTargets.add(fileTarget);
            }

            List<Directory> dirs = fileGroup.getDirectories();
            for (Directory dir : dirs) {
                final String originalDest = dir.getDest();
                final String dest = variableResolverService.substitute(
                        target.getServicesHolder().getNamespace(),
                        originalDest);
                dir.setDest(dest);

                List<Modifier> mods = new ArrayList<Modifier>();
                if (parentModifiers != null && !parentModifiers.isEmpty()) {
                    mods.addAll(parentModifiers);
                }
                List<Modifier> dirMods = dir.getModifiers();
                if (dirMods != null && !dirMods.isEmpty()) {
                    mods.addAll(dirMods);
                }

                String fullDest = rootDir + parent + dest;
                // Modifier types are computed for every directory, but only directories with a
                // non-empty dest produce a target.
                Set<String> modifiers = getModifierTypes(fullDest, dir.getId(), mods, true);
                if (!StringUtil.isNullOrEmpty(dest)) {
                    FileTarget dirTarget = new FileTarget(fullDest, "/", true, dir.getMode(), 
                            dir.getId(), modifiers, dir.getGroup(), 
                            dir.getArtifact(), dir.getVersion(), 
                            dir.isIgnoreVersionKeywords(), dir.getBaseVersion(),
                            dir.getClassifier(), dir.getType());
                    if (!fileTargets.contains(dirTarget)) {
                        fileTargets.add(dirTarget);
                    }
                }
                // Children get the substituted dest for install paths and the original dest for
                // source paths. Install locations follow the resolved names, while sources follow
                // the names as written.
                getFilesForInstallation(target, dir, componentRootDir, parent +
                                        dest, srcParent + originalDest, mods,
                                        fileTargets);
            }
        }
    }

    /**
     * Get the patchable state for a file of the fileGroup being processed. The
     * file's own patchable state takes precedence; otherwise the state of the
     * parent directory is used, and if that is unspecified too, it defaults to
     * true.
     */
    public boolean isPatchable(FileGroup fileGroup, Boolean childPatchable) {
        // Only a Directory parent contributes; directly under a file map the default applies.
        // Example: child null and parent FALSE give false, and child TRUE wins over parent FALSE.
        Boolean parentPatchable = null;
        if (fileGroup instanceof Directory) {
            parentPatchable = ((Directory)fileGroup).getPatchable();
        }
        
        if (childPatchable == null) {
            if (parentPatchable == null){
                return true;
            }
            return parentPatchable;
        } else {
            return childPatchable;
        } 
    }
    
    public boolean isForced(FileGroup fileGroup, Boolean childPatchable) {
        // Same precedence as isPatchable, but the default is false: the child's value, else the
        // parent directory's, else false.
        Boolean parentForced = null;
        if (fileGroup instanceof Directory) {
            parentForced = ((Directory)fileGroup).getForce();
        }
        
        if (childPatchable == null) {
            if (parentForced == null){
                return false;
            }
            return parentForced;
        } else {
            return childPatchable;
        } 
    }

    private Set<String> getModifierTypes(String path, String id, List<Modifier> modifiers,
                                         boolean directory) {
        return getModifierTypes(path, id, modifiers, null, directory);
    }

    private Set<String> getModifierTypes(String path, String id, List<Modifier> modifiers,
                                         List<FileModifier> fileModifiers, boolean isDirectory) {
        Set<String> modifierTypes = null;
        // A non-empty list of the entry's own modifiers replaces the inherited ones outright,
        // without selection matching. Inherited modifiers apply only when their selection matches
        // this path or id. The result is null, not an empty set, when neither list has entries.
        if (fileModifiers != null && !fileModifiers.isEmpty()) {
            modifierTypes = new HashSet<String>();
            for (FileModifier mod : fileModifiers) {
                modifierTypes.add(mod.getType());
            }
        } else if (modifiers != null && !modifiers.isEmpty()) {
            modifierTypes = new HashSet<String>();
            for (Modifier mod : modifiers) {
                if (isSelectionMatch(mod, path, id, isDirectory)) {
                    modifierTypes.add(mod.getType());
                }
            }
        }
        return modifierTypes;
    }

    public boolean isSelectionMatch(SelectionRefId selection, String value,
                                    String id, boolean isDirectory) {
        // The selection must be enabled for this kind of entry (directories or files) and then
        // match the value or id.
        return (((isDirectory && selection.isMatchDirs()) ||
                 (!isDirectory && selection.isMatchFiles())) &&
                selection.matches(value, id));
    }

    private Path getSourceLocation(Mapping mapping, Directory parent, ServiceHolder serviceHolder) throws GdrException {
        final String definedSrc = mapping.getSource();
        final boolean srcDefined = !StringUtil.isNullOrEmpty(definedSrc, true);
        final String parentSource = (parent != null) ? parent.getSource() : null;
        // Returns null only when neither the mapping nor its parent has a source. Callers treat
        // null as nothing to read from disk.
        if (!srcDefined && StringUtil.isNullOrEmpty(parentSource, true)) {
            return null;
        }

        // Without its own source, a mapping uses its dest as the name under the parent source.
        // Relative values are joined to the parent source; values starting with "%", "/" (or "\")
        // or a drive such as "C:/" are used as given. Example: parent "/s/lib" and dest "x.jar"
        // give "/s/lib/x.jar".
        String src = (srcDefined) ? definedSrc : mapping.getDest();
        if (!src.startsWith("%")
            && !src.replaceAll("\\\\", "/").startsWith("/")
            && !src.matches("^.:/.*")
            && !StringUtil.isNullOrEmpty(parentSource, true)) {
            src = parentSource + "/" + src;
        }
        try {
            // Variables are substituted after joining, so variables in the parent source are
            // resolved together with the child part.
            src = serviceHolder.getVariableResolverService().substitute(serviceHolder.getNamespace(), src, true);
        } catch (ObjectStoreValueNotFoundException e) {
            GdrException ex = new GdrException("Unable to resolve variables in source location: " + src +
                                               " of mapping: " + mapping, e);
            _log.throwing(ComponentHelper.class.getName(), "getSourceLocation", ex);
            throw ex;
        }
        Path srcPath = null;
        try {
            // The path is made absolute, so a relative result resolves against the working
            // directory.
            srcPath = NioHelper.getInstance().getPath(src, new String[0]).toAbsolutePath();
        } catch(InvalidPathException e) {
            GdrException ex = new GdrException("Invalid source location: " + src, e);
            _log.throwing(ComponentHelper.class.getName(), "getSourceLocation", ex);
            throw ex;
        }
        return srcPath;
    }

    public String getFileTargetMode(com.oracle.cie.gdr.dao.cpd.File file, String destPath,
                                List<Permission> perms) throws GdrException {
        String mode = file.getMode();
        // An explicit mode wins. Otherwise the computed mode is stored back on the file, so later
        // calls reuse it.
        if (StringUtil.isNullOrEmpty(mode, true)) {
            mode = getTargetMode(file.getSource(), destPath, file.getId(), false, perms);
            if (mode != null) {
                file.setMode(mode);
            }
        }
        return mode;
    }

    public String getDirectoryTargetMode(Directory directory, String destPath,
                                      List<Permission> perms) throws GdrException {
        String mode = directory.getMode();
        if (StringUtil.isNullOrEmpty(mode, true)) {
            String src = directory.getSource();
            // A source of "/" marks a directory created without a source, so there is nothing to
            // stat.
            if ("/".equals(src)) {
                src = null;
            }
            mode = getTargetMode(src, destPath, directory.getId(), true, perms);
            if (mode != null) {
                directory.setMode(mode);
            }
        }
        return mode;
    }

    private String getTargetMode(String srcPath, String destPath, String id, boolean isDirectory,
                                 List<Permission> perms) throws GdrException {
        Permission matchedPerm = null;
        if (destPath != null && perms != null && !perms.isEmpty()) {
            // Matching uses only the last path element. Both "a/b/" and "a\b" become name "b".
            destPath = destPath.replaceAll("\\\\", "/");
            while (destPath.endsWith("/") && destPath.length() > 0) {
                destPath = destPath.substring(0, destPath.length() - 1);
            }

            int slash = destPath.lastIndexOf('/');

            String name = (slash > -1 && destPath.length() > slash + 1) ?
                            destPath.substring(slash + 1) :
                            destPath;

            for (Permission perm : perms) {
                // A permission with no mode must take its mode from the source, otherwise it is
                // rejected. This check only reaches permissions examined before the first match.
                if (perm.getMode() == null && !perm.isSourcePerms()) {
                    GdrException ex = new GdrException("The permission element is required to define a mode if " +
                                                       "source-perms attribute is false: " + perm);
                    _log.throwing(ComponentHelper.class.getName(), "getTargetMode", ex);
                    throw ex;
                }
                // Permissions flagged for directories are skipped for files. The first permission
                // that matches the name or id wins, so list order decides.
                if (!perm.isMatchDirs() || isDirectory) {
                    if (isSelectionMatch(perm, name, id, isDirectory)) {
                        matchedPerm = perm;
                        break;
                    }
                }

            }
        }

        String mode = null;
        // Source permissions are read with stat -L -c %a, following links. Only a three-digit
        // numeric result such as "755" is used. Other output, e.g. "4755", falls back to the
        // permission's own mode. On Windows, when the command fails, or when the output is not
        // exactly one line, no mode is taken from the matched permission at all.
        if (matchedPerm != null && matchedPerm.isSourcePerms() && srcPath != null) {
            if (!System.getProperty("os.name").startsWith("Win")) {
                try {
                    List<String> output =
                        TopLevelDirectoryService.getCommandOutput(new String[] { "stat", "-L", "-c", "%a", srcPath });
                    if (output != null && output.size() == 1) {
                        mode = output.get(0).trim();
                        if (mode.length() == 3) {
                            try {
                                Integer.parseInt(mode);
                            } catch (NumberFormatException e) {
                                mode = null;
                            }
                        } else {
                            mode = null;
                        }
                        if (mode == null) {
                            _log.log(Level.FINEST,
                                     "Unable to detect mode, stat command output was incorrect " +
                                     output.get(0));
                            mode = matchedPerm.getMode();
                        }
                    }
                } catch (IOException e) {
                    _log.log(Level.FINEST, "Unable to detect mode.", e);
                }
            }
        } else if (matchedPerm != null) {
            mode = matchedPerm.getMode();
        }
        // Directories always end with a mode, defaulting to 750 (the same value as
        // DEFAULT_DIRECTORY_MODE). Files may get null.
        if (mode == null && isDirectory) {
            mode = "750";
        }
        return mode;
    }

    public void clearSourceFields(Component component) {
        List<FileMap> fileMaps = component.getFileMaps();
        if (fileMaps != null && !fileMaps.isEmpty()) {
            for (FileMap fileMap : fileMaps) {
                // Only expanded file maps are cleared.
                if (fileMap.isExpanded()) {
                    clearSourceFields(fileMap);
                }
            }
        }
    }

    public void clearSourceFields(FileGroup fileGroup) {
        List<com.oracle.cie.gdr.dao.cpd.File> files = fileGroup.getFiles();
        for (com.oracle.cie.gdr.dao.cpd.File f : files) {
            f.setSource(null);
        }
        if (fileGroup instanceof Directory) {
            ((Directory)fileGroup).setSource(null);
        }
        for (Directory dir : fileGroup.getDirectories()) {
            clearSourceFields(dir);
        }
    }

    public long getFileGroupSize(FileGroup fileGroup) {
        // Sums the file sizes recorded during expansion, recursing into directories. Directories
        // add nothing themselves.
        long size = 0;
        List<com.oracle.cie.gdr.dao.cpd.File> files = fileGroup.getFiles();
        if (files != null && !files.isEmpty()) {
            for (com.oracle.cie.gdr.dao.cpd.File file : files) {
                size += file.getSize();
            }
        }
        List<Directory> dirs = fileGroup.getDirectories();
        if (dirs != null && !dirs.isEmpty()) {
            for (Directory dir : dirs) {
                size += getFileGroupSize(dir);
            }
        }
        return size;
    }
    
    /**
     * Calculate the disk space used by the component's libraries
     * @param component the component to calculate libraries size of
     * @return the total size
     */
    public long getLibrariesSize(Component component) {
        long size = 0;
        List<Library> libraries = component.getLibraries();

        if (component.getComponentExtensions() != null) {
            for (Component extComp : component.getComponentExtensions()) {
                libraries.addAll(extComp.getLibraries());
            }
        }

        if (libraries != null && !libraries.isEmpty()) {
            for (Library library : libraries) {
                // Do not count manifest, none type or none visibility
                if (!LibraryType.getLibraryType(library.getType()).isManifest() &&
                    !LibraryType.getLibraryType(library.getType()).isNone() && 
                    LibraryVisibility.getLibraryVisibility(library.getVisibility()) != LibraryVisibility.none){
                    
                    Set<String> locations = library.getLocation();
                    // A library counts once per install location, and once when it has no
                    // locations. Example: size 100 with 3 locations adds 300.
                    if (locations.isEmpty()) {
                        size += library.getSize();
                    } else {
                        size += library.getSize() * locations.size();
                    }
                }
            }
        }
        return size;
    }
    
    public void initComponentVariables(Collection<Component> components, VariableResolverService variableService) 
        throws GdrException { 
        
        for (Component component : components) {
            List<Variable> variables = component.getVariables(); 
            for (Variable variable : variables) {
                // Global variables are shared by all components. The first definition is
                // registered, and later ones must be equal to it. Non-global variables go into the
                // component's own namespace.
                if (variable.isGlobal()) { 
                    Variable var = variableService.getVariable(variable.getName());
                    if (var == null) {
                        variableService.addVariable(variable);
                    } else {
                        if (!var.isVariableEqual(variable)) {
                            GdrException ex = new GdrException("The component \"" + getComponentName(component) + 
                                                               "\" contains a conflicting definition for the " + 
                                                               "global variable \"" + variable.getName() + "\".");
                            _log.throwing(ComponentHelper.class.getName(), "getGlobalVariables", ex);
                            throw ex;
                        }
                    }
                } else { 
                    variableService.addVariable(component.getNamespace(), variable);
                }
            }
        }
    }
    
    public StagingFileFilter getStagingFileFilter(StagingFileFilter parentFilter, Path sourceDir, 
            List<IncludeExclude> includes, List<IncludeExclude> excludes) { 
        Collection<String> globalExcludes = getGlobalExcludes(); 
        if (globalExcludes != null && !globalExcludes.isEmpty()) {
            // The caller's excludes list is extended in place. Each global exclude is inserted at
            // the front as a regex that also matches directories, so for globals "g1,g2" the list
            // starts with g2, then g1.
            if (excludes == null) {
                excludes = new ArrayList<IncludeExclude>();
            } 
            for (String exclude : globalExcludes) {
                IncludeExclude inex = new IncludeExclude();
                inex.setRegex(exclude);
                inex.setMatchDirs(true);
                excludes.add(0, inex);
            }
        }
        
        // If this is the top of a staged component, need to make match-path patterns
        // absolute
        if (sourceDir != null) { 
            String sourcePath = sourceDir.toAbsolutePath().toString().replace("\\", "/");
            for (IncludeExclude exclude : excludes) { 
                if(exclude.isMatchPath()) {
                    String wildcard = exclude.getWildcard();
                    String regex = exclude.getRegex();
                    if (!StringUtil.isNullOrEmpty(wildcard, true) && !wildcard.startsWith("*")) {
                        exclude.setWildcard(sourcePath + "/" + wildcard);
                    }
                    if (!StringUtil.isNullOrEmpty(regex, true) && !regex.startsWith(".*")) {
                        exclude.setRegex(sourcePath + "/" + regex);
                    }
                }
            }
            for (IncludeExclude include : includes) { 
                if(include.isMatchPath()) {
                    String wildcard = include.getWildcard();
                    String regex = include.getRegex();
                    if (!StringUtil.isNullOrEmpty(wildcard, true) && !wildcard.startsWith("*")) {
                        include.setWildcard(sourcePath + "/" + wildcard);
                    }
                    if (!StringUtil.isNullOrEmpty(regex, true) && !regex.startsWith(".*")) {
                        include.setRegex(sourcePath + "/" + regex);
                    }
                }
            }
        }
        
        return new StagingFileFilter(parentFilter, includes, excludes);
    }
    
    public Set<Reference> findComponents(File installDir, boolean unexpanded, boolean staged) 
        throws IOException, DataHandlerException, GdrException { 
        return findComponents(NioHelper.getInstance().getPath(installDir), unexpanded, staged);
    }
    
    public Set<Reference> findComponents(Path installDir, boolean unexpanded, boolean staged) 
        throws IOException, DataHandlerException, GdrException { 
        Collection<String> globalExcludes = getGlobalExcludes();
        globalExcludes.add("\\..*");
        
        Set<Reference> componentRefs = new HashSet<Reference>();
        if (staged) {
            // installDir may itself be the stage directory; otherwise the stage directory is
            // resolved under it, or taken from the override property.
            Path stageDir = (getStageDir().equals(installDir.getFileName().toString())) ? 
                                installDir : getStageDir(installDir);
            Path shipHomeCompDir = stageDir.resolve(getShipHomePath());
            // Staged components must sit in version directories. Label components may also sit
            // directly in their component directory.
            componentRefs.addAll(findComponents(shipHomeCompDir, true));
        }
        if (unexpanded) {
            Path labelCompDir = installDir.resolve(getPath());
            componentRefs.addAll(findComponents(labelCompDir, false));
        }
        return componentRefs; 
    }
    


  private Set<Reference> findComponents(Path compsDir, boolean requireVersionDir) throws IOException, DataHandlerException, GdrException {
    // getGlobalExcludes returns a fresh list, so the added pattern affects only this search. Names
    // starting with "." are skipped along with the configured excludes.
    final Collection<String> globalExcludes = getGlobalExcludes();
    globalExcludes.add("\\..*");
    if (_log.isLoggable(Level.FINEST))
      _log.finest("Searching " + compsDir + " for components...");
    Set<Reference> componentRefs = new HashSet<Reference>();
    if (Files.exists(compsDir)) {
      List<Path> compDirs = new ArrayList<Path>();
      try (DirectoryStream<Path> stream = Files.newDirectoryStream(compsDir, new DirectoryStream.Filter<Path>() {
          @Override
          public boolean accept(Path entry) throws IOException {
            return Files.isDirectory(entry) && !isGloballyExcluded(entry, globalExcludes);
          }
        })) {
        for (Path dir : stream)
          compDirs.add(dir);
      }

      if (compDirs.size() > 0) {
        if (_log.isLoggable(Level.FINEST))
          _log.finest("Found " + compDirs.size() + " directories under component directory " + compsDir);
        for (Path compDir : compDirs) {
          if (_log.isLoggable(Level.FINEST))
            _log.finest("Searching for component definitions under " + compDir);
          // Each version directory under the component directory may hold a component definition.
          List<Path> verDirs = new ArrayList<Path>();
          try (DirectoryStream<Path> stream = Files.newDirectoryStream(compDir, new DirectoryStream.Filter<Path>() {
              @Override
              public boolean accept(Path entry) throws IOException {
                String fileName = entry.getFileName().toString();
                // The extensions and resources subdirectories are not version directories.
                return Files.isDirectory(entry) && !isGloballyExcluded(entry, globalExcludes)
                        && !getExtensionsDir().equals(fileName) && !"resources".equals(fileName);
              }
            })) {
            for (Path dir : stream)
              verDirs.add(dir);
          }

          if (verDirs.size() > 0) {
            for (Path verDir : verDirs) {
              Path compXml = verDir.resolve(getComponentDefFileName());
              Path extCompXml = verDir.resolve(getExtensionsDir() +  File.separator + getComponentDefFileName());
              
              // A version directory qualifies through its own compDef.xml or one under extensions.
              // The base file is preferred when both exist.
              if (Files.exists(compXml) || Files.exists(extCompXml)) {
                Path p = (Files.exists(compXml)) ? compXml: extCompXml;
                // The tree parser does not go through getRootWrapper, so neither the file-perms
                // transform nor the compDef location is applied.
                Component component = getComponentUsingTreeParser(p);
                
                // Replace the version token with the actual release version, if applicable.
                component.setVersion(RepositoryReleaseVersionResolver.getInstance().replaceVersionToken(component.getVersion()));
                
                // The definition must match its directories. The component directory name must
                // equal the component name, and the version directory name must equal the version
                // after token replacement.
                validateComponent(compDir.getFileName().toString(), verDir.getFileName().toString(), component, p);
                Reference ref = new ComponentReference(component.getName(), component.getVersion());
                componentRefs.add(ref);
                if (_log.isLoggable(Level.FINE))
                  _log.fine("Found component " + ref + " at " + compXml);
              } else if (_log.isLoggable(Level.FINEST))
                _log.finest("No component definition exists at " + compXml);
            }
          } else if (_log.isLoggable(Level.FINEST))
            _log.finest("No component version directories found under " + compDir);

          // Unversioned definitions are validated by name only. A reference already found in a
          // version directory wins, and this one is logged as a duplicate.
          if (!requireVersionDir) {
            Path compXml = compDir.resolve(getComponentDefFileName());
            Path extCompXml = compDir.resolve(getExtensionsDir() +  File.separator + getComponentDefFileName());
            if (Files.exists(compXml) || Files.exists(extCompXml)) {
              Path p = (Files.exists(compXml)) ? compXml: extCompXml;
              Component component = getComponentUsingTreeParser(p);
              // Replace the version token with the actual release version, if applicable.
              component.setVersion(RepositoryReleaseVersionResolver.getInstance().replaceVersionToken(component.getVersion()));
              validateComponent(compDir.getFileName().toString(), null, component, p);
              Reference ref = new ComponentReference(component.getName(), component.getVersion());
              if (!componentRefs.contains(ref)) {
                componentRefs.add(ref);
                if (_log.isLoggable(Level.FINE))
                  _log.fine("Found component " + ref + " at " + compXml);
              } else {
                if (_log.isLoggable(Level.WARNING))
                  _log.warning("Ignored duplicate component " + ref + " at " + compXml);
              }
            } else if (_log.isLoggable(Level.FINEST))
              _log.finest("No component definition exists at " + compXml);
          }
        }
      } else if (_log.isLoggable(Level.FINEST))
        _log.finest("Found no component directories under " + compsDir);
    }
    else if (_log.isLoggable(Level.FINEST))
      _log.finest("The components directory " + compsDir + " did not exist.");

    return componentRefs;
  }

  public Component getComponentUsingTreeParser (File compXml) throws DataHandlerException {
    return getComponentUsingTreeParser(NioHelper.getInstance().getPath(compXml));
  }

  public Component getComponentUsingTreeParser (Path compXml) 
    throws DataHandlerException
  {
    try (InputStream input = Files.newInputStream(compXml)) {
      // The namespace and root element are the same values as NAMESPACE and COMPONENT_DEF.
      IDataHandler dataHandler = 
        new TreeDataHandlerSpiImpl().create("http://xmlns.oracle.com/cie/gdr/cpd", "component-def", input);
      Component component = new Component (dataHandler);
      return component;
    } catch (IOException ioEx) {
      throw new DataHandlerException("Failed to read path " + compXml, ioEx);
    }
  }

  public long getRequiredSpace (Home home, Set<Component> selectedComps) {
    long size = 0;
    if (selectedComps == null || selectedComps.isEmpty())
      return size;

    for (Component component : selectedComps) {
      // Only count targets not yet installed under home, if replicable.
      if (component.isReplicable()) {
        // Replicable components count only targets not yet referenced in home. Other components
        // count every target, even one already installed.
        Collection<ComponentTarget> targets = component.getComponentTargets();
        for (ComponentTarget target : targets) {
          if (!isComponentTargetInstalled(home, target))
            size += target.getSize();
        }
      } else {
        Collection<ComponentTarget> targets = component.getComponentTargets();
        for (ComponentTarget target : targets)
          size += target.getSize();
      }
    }

    return size;
  }

  public boolean isComponentTargetInstalled(Home home, ComponentTarget target) {
    Component component = target.getComponent();
    // Replicable components are tracked per target, so the reference qualifier is part of the
    // lookup. Other components are looked up by name and version only. Any count above zero means
    // installed.
    String qualifier = (component.isReplicable()) ? target.getReferenceQualifier(): null;
    int refCount = ReferenceCounter.getReferenceCount(home.getHomePath(), ReferenceCounter.RefType.components,
                                          component.getName(), component.getVersion(), qualifier);
    return refCount > 0;
  }

  public MetaDataHome findMetaDataHome (File rootDir) throws GdrException, FileNotFoundException {
    return findMetaDataHome(rootDir, true);
  }

  public MetaDataHome findMetaDataHome (File rootDir, boolean gdrLabelRequired) throws GdrException, FileNotFoundException {
    if (rootDir == null) {
      GdrException ex = new GdrException ("The rootDir directory was null.");
      _log.throwing(ComponentHelper.class.getName(), "findMetaDataHome", ex);
      throw ex;
    }
    if (!rootDir.exists()) {
      GdrException ex = new GdrException("The rootDir directory did not exist: " + rootDir);
      _log.throwing(ComponentHelper.class.getName(), "findMetaDataHome", ex);
      throw ex;
    }
    boolean shiphome = true;

    //Check first for a local repository structure.
    File localRepoCarbsPath = new File (rootDir, "install-repo" + File.separator + "com.oracle.cie.gdr.carb".replace(".", File.separator));
    File localRepoPath = new File (rootDir, "com.oracle.cie.gdr.carb".replace(".", File.separator));
    // A local repository layout is checked first, either under install-repo or directly under
    // rootDir, recognized by the carb group directory. Such a home is served by a repository
    // service over that single repository.
    if (localRepoCarbsPath.isDirectory() || localRepoPath.isDirectory()) {
      //Local repository structure.
      _log.finer ("Located component meta-data home at " + rootDir + ", assumed local repository structure.");
      try {
        // For the install-repo layout, that subdirectory is used as the cache repository.
        RestFactory.getRestHandlerConfig().setDefaultCacheRepository(new File(rootDir, localRepoCarbsPath.isDirectory() ? "install-repo" : ""));
        Repository localRepo = RestFactory.getRestHandlerConfig().getDefaultCacheRepository();
        RepositoryVersionResolver repositoryVersionResolver = new RepositoryVersionResolver(RepositoryService.getNextGenHelper(), new Repository[]{localRepo}, null, true);
        RepositoryService repositoryService = new RepositoryService(VariableResolverService.getVariableResolverService(), repositoryVersionResolver);
        return new MetaDataHome(repositoryService);
      } catch (RestException | RepositoryVersionResolverException failure) {
        throw new GdrException ("Failed to create local repository and version resolver.", failure);
      }
    }

    // Next comes a shiphome layout: a stage directory under Disk1, or the stage override.
    File componentMetaDataHome = getStageDir(new File (rootDir, "Disk1"));
    File gdrMetaDataHome;

    if (componentMetaDataHome.exists()) {
      //First, check to see if the structure is an install-repo structure.
      Repository installRepo =  RepositoryService.getInstallRepo(componentMetaDataHome); 
      // A stage directory holding an install repository is treated as a repository home and also
      // becomes the local cache repository.
      if (installRepo.getCacheLocation().isDirectory()) {
        RepositoryVersionResolver repositoryVersionResolver;
        try {
          repositoryVersionResolver = new RepositoryVersionResolver(RepositoryService.getNextGenHelper(), 
                                                                    new Repository[]{installRepo}, null, true);
        } catch (RepositoryVersionResolverException resolverEx) {
          throw new GdrException ("Failed to create version resolver.", resolverEx);
        }
        RepositoryService repositoryService = new RepositoryService(VariableResolverService.getVariableResolverService(), repositoryVersionResolver);
        RepositoryService.setLocalCacheRepository(installRepo);

        return new MetaDataHome(repositoryService);
      }

      // The current directory has the shiphome Disk1 stage layout.
      // So use the stage directory as the component meta data home and also
      // as the gdr meta data home.
      gdrMetaDataHome = componentMetaDataHome;
      _log.finer ("Located component meta-data home at " + componentMetaDataHome + ", assumed shiphome structure and set gdr meta-data home to the same location.");
    } else {
      // Otherwise the label layout is tried: an install directory under rootDir.
      shiphome = false;
      // Try to locate directories compatible with the "label" topology.
      File installDir = getInstallDir(rootDir);
      if (installDir.exists()) {
        // The current directory contains the install directory.
        File stageDir = getStageDir(installDir);
        if (!stageDir.exists()) {
          // The install dir exists under the root directory, but no stage dir,
          // so set the component meta data home to the root directory.
          _log.finer ("The current root directory contains the " + installDir.getName() + " directory, but no " + stageDir.getName() + " directory.  Setting component meta-data home to root dir " + rootDir);
          componentMetaDataHome = rootDir;
        } else {
          // Use the parent of the install dir as the component meta data home.
          componentMetaDataHome = installDir.getParentFile();
        }

        // Look for the gdr label top-level directory under the root directory's parent.
        try {
          // The gdr label is looked for under rootDir's parent. When it is not required, its
          // absence falls back to the component meta-data home.
          gdrMetaDataHome = TopLevelDirectoryService.getGdrLabelTopLevelDirectory(rootDir.getParentFile());
        } catch (FileNotFoundException notFound) {
          if (gdrLabelRequired) {
            // A gdr label is required but was not found.
            throw notFound;
          }
          // Set the gdr metadata home to the same location as the component metadata home.
          gdrMetaDataHome = componentMetaDataHome;
          _log.finest("Failed to locate gdr meta-data home due to \"" + notFound.getMessage() + "\", set gdr meta-data home to " + gdrMetaDataHome);
        }

        _log.finer ("Located component meta-data home at " + componentMetaDataHome + ", assumed label structure and set gdr meta-data home to " + gdrMetaDataHome);
      } else {
        componentMetaDataHome = rootDir;
        gdrMetaDataHome = rootDir;
        String path = rootDir.getPath().replace ("\\", "/");
        if (path.endsWith("/"))
          path = path.substring(0, path.length()-1);
        // If neither layout is recognized, both homes are rootDir. It still counts as a shiphome
        // when its path ends in Disk1/stage or it holds install.jar. Example: "/x/Disk1/stage/"
        // counts once the trailing slash is dropped.
        shiphome = path.endsWith("Disk1/stage") || (new File(rootDir, "install.jar").exists());
        _log.finer ("Unable to determine component or gdr meta-data home, setting both to root dir " + rootDir);
      }

    }

    return new MetaDataHome(gdrMetaDataHome, componentMetaDataHome, shiphome);
  }

  //Name patterns excluded when scanning directories.
  public Collection<String> getGlobalExcludes() {
    // The property holds comma-separated regexes and defaults to DEFAULT_FILE_EXCLUDES; an empty
    // value yields no excludes. Each call returns a new mutable list.
    String globalExcludes = System.getProperty("ComponentHelper.default.file.excludes", "\\.ade_path");
    return (globalExcludes == null || globalExcludes.length() <= 0) ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(globalExcludes.split(",")));
  }

  public boolean isGloballyExcluded(File file) {
    return isGloballyExcluded(file, getGlobalExcludes());
  }

  public boolean isGloballyExcluded(Path path) {
    return isGloballyExcluded(path, getGlobalExcludes());
  }

  public boolean isGloballyExcluded(File file, Collection<String> globalExcludes) {
    return isGloballyExcluded(NioHelper.getInstance().getPath(file), globalExcludes);
  }

  public boolean isGloballyExcluded(Path file, Collection<String> globalExcludes) {
    if (globalExcludes != null && !globalExcludes.isEmpty()) {
      for (String exclude : globalExcludes) {
        // Only the file name is tested, and String.matches requires the whole name to match. For
        // example, regex \..* matches ".hidden" but not "a.hidden".
        if (file.getFileName().toString().matches(exclude))
          return true;
      }
    }
    return false;
  }

  public FileFilter getGlobalExcludeFileFilter() {
    FileFilter filter  = new FileFilter() {
      @Override
      public boolean accept(File pathname) {
        return !isGloballyExcluded(pathname);
      }
    };
    return filter;
  }

  public DirectoryStream.Filter<Path> getGlobalExcludeFilter() {
    DirectoryStream.Filter<Path> filter  = new DirectoryStream.Filter<Path>() {
      @Override
      public boolean accept(Path pathname) {
        return !isGloballyExcluded(pathname);
      }
    };
    return filter;
  }

  public Component getComponent (MetaDataHome metaDataHome, ComponentReference ref, Mode mode)
    throws GdrException, IOException, DataHandlerException
  {
    return getComponent (metaDataHome, null, ref, null, mode);
  }

  public Component getComponent (MetaDataHome metaDataHome, ComponentReference ref, InstallerComponentInfo cinfo, Mode mode)
    throws GdrException, IOException, DataHandlerException
  {
    return getComponent (metaDataHome, null, ref, cinfo, mode);
  }




    public Component getComponent(MetaDataHome metaDataHome, LabelMap labelMap, ComponentReference ref,
            InstallerComponentInfo cinfo, Mode mode) throws GdrException, IOException, DataHandlerException {
        if (metaDataHome == null) {
            GdrException ex = new GdrException("The meta-date home provided was null.");
            _log.throwing(ComponentHelper.class.getName(), "getComponent", ex);

            throw ex;
        }

        if (ref == null) {
            GdrException ex = new GdrException("The component reference provided was null.");
            _log.throwing(ComponentHelper.class.getName(), "getComponent", ex);

            throw ex;
        }

        if (mode == null) {
            GdrException ex = new GdrException("The mode provided was null.");
            _log.throwing(ComponentHelper.class.getName(), "getComponent", ex);

            throw ex;
        }

        Component component = null;

        // Repository and archive homes have their own lookups and skip the base and extension
        // handling below.
        if (metaDataHome.isRepository()) {
            return getComponentArchiveFromRepository(metaDataHome, ref, mode);
        } else if (metaDataHome.isArchive()) {
            component = getComponentArchiveFromArchive(metaDataHome.getComponentMetaDataHome(), ref, metaDataHome, null);

            if (component == null) {
                FileNotFoundException ex =
                        new FileNotFoundException("Unable to locate component definition for \"" + ref + "\" in archive "
                                + metaDataHome.getComponentMetaDataHome());
                _log.throwing(ComponentHelper.class.getName(), "getComponent", ex);

                throw ex;
            }

            return component;
        }

        boolean baseRequired = false;
        Path baseInstallDir = null;
        Path baseStageDir = null;

        // A base top-level directory is only looked up in the label map for install and shiphome
        // packaging outside a shiphome. The first directory holding the component's archive or
        // label definition is used; if none does, the last one tried remains.
        if (labelMap != null && (mode.isInstallMode() || mode.isShiphomePackagingMode()) && !metaDataHome.isShiphome()) {
            // see if there is a base component top level directory for the
            // component

            Collection<Path> baseTopLevelDirs =
                    LabelMapHelper.getInstance(getClassLoader()).getBaseTopLevelDir(metaDataHome.getSrchomePath(),
                            labelMap, ref);

            if (baseTopLevelDirs != null) {
                if (_log.isLoggable(Level.FINE)) {
                    _log.fine("Base top level directories are " + baseTopLevelDirs);
                }

                for (Path baseTopLevelDir : baseTopLevelDirs) {
                    baseInstallDir = getInstallDir(baseTopLevelDir);
                    baseStageDir = getStageDir(baseInstallDir);

                    if (Files.exists(getComponentArchiveDefinitionLocation(baseStageDir, ref))
                            || Files.exists(getComponentDefinitionLabelLocation(baseInstallDir, ref))) {
                        break;
                    }
                }
            } else {
                if (_log.isLoggable(Level.FINE)) {
                    _log.fine("No base top level directory could not be located in the label map for component: " + ref);
                }
            }

            // Once the label map supplied a base directory, a missing base definition is an error
            // below rather than falling through to extensions.
            baseRequired = baseInstallDir != null;
        }

        if (baseInstallDir == null) {
            // default to the meta-data home if we could not locate a base
            // directory for the component

            baseInstallDir = metaDataHome.getInstallDirPath();

            if (_log.isLoggable(Level.FINEST)) {
                _log.finest("No base install directory found, defaulting to " + baseInstallDir);
            }
        }

        if (baseStageDir == null) {
            baseStageDir = metaDataHome.getStageDirPath();
        }

        if (_log.isLoggable(Level.FINE)) {
            _log.fine("Base install directory is " + baseInstallDir);
            _log.fine("Base stage directory is " + baseStageDir);
        }

        // attempt to get base component
        try {
            if (mode.isShiphomePackagingMode() || mode.isInstallMode() || mode.isDeInstallMode()) {
                // Deinstall and shiphome homes read the definition from the shiphome. Otherwise
                // the expanded archive copy under the base stage directory is tried, which yields
                // null when absent.
                if ((mode.isDeInstallMode()) || (metaDataHome.isShiphome())) {
                    component =
                            getComponentArchiveFromShipHome(metaDataHome.getComponentMetaDataHomePath(), ref, cinfo);
                } else {
                    component = getComponentArchiveFromLabel(baseStageDir, ref);
                }
            }
            // && binds tighter than ||. Component packaging always falls back to the label
            // definition. Shiphome packaging does so only when the
            // SHIPHOME_LOAD_UNEXPANDED_PROPERTY system property is true.
            if (component == null &&
                    (mode.isComponentPackagingMode() || mode.isShiphomePackagingMode() &&
                    Boolean.getBoolean("ComponentHelper.shiphome.packaging.load.unexpanded.components"))) {
                try {
                    component = getComponentFromLabel(baseInstallDir, ref);
                } catch (FileNotFoundException fne) {
                    // a missing definition is reported later if no component
                    // definition is found by the end of the method

                    if (_log.isLoggable(Level.FINEST)) {
                        _log.log(Level.FINEST, "Unable to locate base component definition for \"" + ref
                                + "\" under directory: " + baseInstallDir);
                    }
                }

                // in packaging mode try to fall back onto the carb
                if (component == null && mode.isComponentPackagingMode()) {
                    // Component packaging then tries the expanded archive copy under the stage
                    // directory.
                    component = getComponentArchiveFromLabel(baseStageDir, ref);
                }
            }

            if (component != null) {
                if (_log.isLoggable(Level.FINE)) {
                    _log.fine("Located component definition for \"" + ref + "\" at "
                            + component.getCompDefLocationPath());
                }
            }
        } catch (FileNotFoundException fne) {
            // a missing definition is reported later if no component
            // definition is found by the end of the method

            if (_log.isLoggable(Level.FINEST)) {
                _log.log(Level.FINEST, "Unable to locate base component definition for \"" + ref
                        + "\" under directory: " + baseInstallDir);
            }
        }

        if (baseRequired && component == null) {
            // if a base component was expected but we could not locate one then
            // throw an exception

            FileNotFoundException ex =
                    new FileNotFoundException("Unable to locate base component definition for \"" + ref
                            + "\" under the directory " + baseInstallDir);
            _log.throwing(ComponentHelper.class.getName(), "getComponent", ex);

            throw ex;
        }

        Collection<Path> extInstallDirs = new ArrayList<>();

        // attempt to get any extensions
        if ((mode.isPackagingMode() || mode.isInstallMode()) && !metaDataHome.isShiphome()) {

            // Extensions are gathered for packaging and install outside a shiphome. Component
            // packaging reads the extensions directory beside the label definition. Shiphome
            // packaging and install read the stage copies under the label map's extension
            // top-level directories. A copy at the base definition's own location is not treated
            // as an extension.
            ArrayList<Component> extensions = new ArrayList<Component>();

            if (mode.isComponentPackagingMode()) {
                Component extension = getComponentExtensionsFromLabel(baseInstallDir, ref);

                if (extension != null) {
                    extensions.add(extension);
                }
            } else if (mode.isShiphomePackagingMode() || mode.isInstallMode()) {
                if (labelMap != null) {
                    Collection<Path> extTopLevelDirs =
                            LabelMapHelper.getInstance(getClassLoader()).getExtensionTopLevelDirs(
                                    metaDataHome.getSrchomePath(), labelMap, ref);

                    for (Path extTopLevelDir : extTopLevelDirs) {
                        extInstallDirs.add(getInstallDir(extTopLevelDir));
                    }
                }

                if (!extInstallDirs.isEmpty()) {
                    for (Path extInstallDir : extInstallDirs) {
                        Component extension = getComponentArchiveFromLabel(getStageDir(extInstallDir), ref);

                        if (extension != null) {
                            if (component == null || !extension.getCompDefLocationPath().equals(component.getCompDefLocationPath())) {
                                extension.setExtension(true);
                                extensions.add(extension);
                            }
                        }
                    }
                }
            }

            if (!extensions.isEmpty()) {
                // every extension file map must be targeted at a platform
                // and/or locale
                for (Component extComp : extensions) {
                    List<FileMap> filemaps = extComp.getFileMaps();

                    if (filemaps != null && !filemaps.isEmpty()) {
                        for (FileMap filemap : filemaps) {
                            Set<String> platforms = filemap.getPlatforms();
                            Set<String> locales = filemap.getLocales();

                            // Every extension file map must target at least one platform or
                            // locale.
                            if ((locales == null || locales.isEmpty())
                                    && (platforms == null || platforms.isEmpty())) {
                                GdrException ex =
                                        new GdrException(
                                                "Component extensions may not contain generic file-maps, "
                                                        + "all file-maps must have at least one platform and/or locale defined: "
                                                        + extComp);
                                _log.throwing(FeatureSetHelper.class.getName(), "getComponent", ex);

                                throw ex;
                            }
                        }
                    }
                }

                // if no base definition was found then the first extension
                // becomes the base definition
                if (component == null) {
                    // With no base definition, the first extension found is promoted to base.
                    component = extensions.remove(0);
                }

                if (!extensions.isEmpty()) {
                    // validate the extensions against the base definition
                    for (Component extComp : extensions) {
                        // All remaining extensions must carry exactly the base name and version.
                        if (!extComp.getName().equals(component.getName())
                                || !extComp.getVersion().equals(component.getVersion())) {
                            GdrException ex =
                                    new GdrException(
                                            "Component extension's name and version did not match. Expected: "
                                                    + component.getName() + " " + component.getVersion() + " Found: "
                                                    + extComp.getName() + " " + extComp.getVersion());
                            _log.throwing(FeatureSetHelper.class.getName(), "getComponent", ex);

                            throw ex;
                        }
                    }

                    // check if we are creating the component archive and if we are
                    // then we should only have generic file maps (no target
                    // specific file maps)

                    if (mode.isComponentPackagingMode() && component.isComponentArchive()) {
                        // When packaging a component archive, a base file map is dropped if an
                        // extension has one with the same symbol whose platforms (or locales) are
                        // all contained in the base map's set. The targeted content then comes
                        // only from the extension.
                        List<FileMap> baseFileMaps = component.getFileMaps();

                        boolean modified = false;

                        for (Component extComp : extensions) {
                            List<FileMap> extFileMaps = extComp.getFileMaps();

                            if (extFileMaps != null && !extFileMaps.isEmpty()) {
                                for (FileMap extFileMap : extFileMaps) {
                                    Set<String> extPlatforms = extFileMap.getPlatforms();
                                    Set<String> extLocales = extFileMap.getLocales();
                                    String extSymbol = extFileMap.getSymbol();

                                    for (Iterator<FileMap> it = baseFileMaps.iterator(); it.hasNext();) {
                                        FileMap baseFileMap = it.next();

                                        // see if we have a match for the current file
                                        // map symbol and the current component fileMap
                                        // then determine if an extension has any
                                        // target specific platforms or locales that
                                        // overlap and if so remove the target specific
                                        // file map
                                        if (extSymbol.equals(baseFileMap.getSymbol())
                                                && (!extPlatforms.isEmpty() && baseFileMap.getPlatforms().containsAll(
                                                        extPlatforms)
                                                        || !extLocales.isEmpty()
                                                        && baseFileMap.getLocales().containsAll(extLocales))) {
                                            // The condition reads as (extension platforms
                                            // non-empty and all in the base map's platforms) or
                                            // (extension locales non-empty and all in the base
                                            // map's locales). Example: extension platforms {p1}
                                            // against base {p1, p2} removes the base map.
                                            it.remove();
                                            modified = true;
                                        }
                                    }
                                }
                            }
                        }

                        // if the component file maps were modified then we need to
                        // set the new list
                        if (modified) {
                            component.setFileMaps(baseFileMaps);
                        }
                    }
                }

                // Only the remaining extensions are attached; one promoted to base is not among
                // them.
                component.setComponentExtensions(extensions);
            }
        }

        if (component == null) {
            if (extInstallDirs.isEmpty()) {
                extInstallDirs.add(baseInstallDir);
            }

            Collection<String> compDirs = new ArrayList<String>();

            for (Path installDir : extInstallDirs) {
                compDirs.add(installDir + File.separator + getComponentLabelDir() + File.separator
                        + getFormattedName(ref.getName()) + File.separator + "...");
            }

            FileNotFoundException ex =
                    new FileNotFoundException(
                            "Unable to locate a component definition (compDef.xml) for \"" + ref
                                    + "\" under the following area(s) " + compDirs);
            _log.throwing(ComponentHelper.class.getName(), "getComponent", ex);

            throw ex;
        }

        if (mode.isPackagingMode()) {
            // Packaging validates the platforms and locales of the base and of its extensions
            // before returning.
            validateComponentFileMapTargets(component);
        }

        return component;
    }

    public Component getComponentArchiveFromRepository(MetaDataHome metaDataHome, ComponentReference ref, Mode mode)
            throws GdrException, IOException, DataHandlerException {
        if (metaDataHome == null) {
            throw new GdrException("The meta-data home specified was null.");
        }

        if (ref == null) {
            throw new GdrException("The component reference specified was null.");
        }

        if (!metaDataHome.isRepository()) {
            throw new GdrException("The meta-data home specified was not a repository meta-data home");
        }

        Component baseComponent = null;
        RepositoryService repositoryService = metaDataHome.getRepositoryService();
        RepositoryVersionResolver versionResolver = repositoryService.getRepositoryVersionResolver();

        String compName = ref.getName();

        com.oracle.cie.dependency.mgmt.Version compVersion;

        DependencyManagementFactory dmf = DependencyManagementFactory.getInstance();
        // Component info is looked up by the base version, carbs by the full version.
        compVersion = dmf.getVersion(ref.getVersion());

        try {
            Artifact componentInfoArtifact = null;
            File compInfoFile = null;

            /* Look up the component info, falling back to the patch component info. */
            try {
                componentInfoArtifact =
                        versionResolver.getComponentInfoArtifact(compName, compVersion.getBaseVersion());
            } catch (RepositoryVersionResolverException e) {
                _log.finer("Unable to locate component info for component " + ref);
            }

            // Falls back to the patch component info when no regular one resolved.
            if (componentInfoArtifact == null) {
                try {
                    componentInfoArtifact =
                            versionResolver.getPatchComponentInfoArtifact(compName, compVersion.getBaseVersion());
                } catch (RepositoryVersionResolverException e) {
                    _log.finer("Unable to locate component info for patch component " + ref);
                }
            }

            List<Artifact> carbArtifacts = new ArrayList<>();
            ComponentInfo compInfo = null;

            if (componentInfoArtifact != null) {
                compInfoFile = repositoryService.getArtifactLocation(componentInfoArtifact);

                // An info artifact whose file is not in the repository counts as absent, and no
                // info is attached to the components.
                if (!compInfoFile.exists()) {
                    // if the component info file did not exist then reset
                    // the variable so that we don't have a dangling reference
                    componentInfoArtifact = null;
                    compInfoFile = null;

                    _log.finer("Unable to locate component info for component " + ref);
                } else {
                    compInfo = ComponentInfoHelper.getInstance().getComponentInfo(compInfoFile, false);
                }
            }

            // With no info, or with generic info, one generic carb is used. When its file is
            // absent, the patch carb group for the current patch id is tried instead. That carb's
            // existence is only checked later, when the carbs are read.
            if (compInfo == null || compInfo.isGeneric()) {
                /* Generic carb. */
                Artifact carbArtifact =
                        versionResolver.getComponentArchiveArtifact("com.oracle.cie.gdr.carb", compName,
                                compVersion.getVersion());
                File carbFile = repositoryService.getArtifactLocation(carbArtifact);

                // if we didn't find a base component then try a patch associated
                // with the component
                if (!carbFile.exists()) {
                    carbArtifact =
                            versionResolver.getComponentArchiveArtifact("com.oracle.cie.gdr.patch.carb." + _patchId,
                                    compName, compVersion.getVersion());
                }

                carbArtifacts.add(carbArtifact);
            }

            Set<PlatformInfoHolder> targetPlatforms = null;
            Set<LocaleInfoHolder> targetLocales = null;

            if (compInfo != null) {
                // In install mode only targets matching the current platform are used, with no
                // locale restriction. Other modes load every targeted carb.
                if (mode.isInstallMode()) {

                    targetPlatforms =
                            PlatformInfoHelper.getInstance().getPlatformInfoHolders(
                                    PlatformInfoHelper.getInstance().getCurrentPlatformId());
                    targetLocales = null;
                }

                /* Retrieve targeted platform carbs. */
                List<FileMapTarget> fileMapTargets = compInfo.getFileMapTargets();

                if (fileMapTargets != null && !fileMapTargets.isEmpty()) {
                    for (FileMapTarget fileMapTarget : fileMapTargets) {
                        List<Artifact> targetedCarbArtifacts = new ArrayList<>();
                        Set<String> platforms = fileMapTarget.getPlatforms();
                        Set<String> locales = fileMapTarget.getLocales();

                        // Targets with neither platforms nor locales have no targeted carb and are
                        // skipped.
                        if (platforms.isEmpty() && locales.isEmpty()) {
                            continue;
                        }

                        // if we're in install mode then see if the current
                        // target matches
                        // the platform and/or locale that matched the platform
                        // we
                        // are working with

                        if (mode.isInstallMode()
                                && !ComponentArchiveUtils.matchesTarget(platforms, locales, targetPlatforms,
                                        targetLocales)) {
                            continue;
                        }

                        _log.finest("Processing matching target for component " + ref + " platforms " + platforms
                                + " locales " + locales);

                        String targetString = ComponentArchiveUtils.getTargetIdentifier(platforms, locales);

                        if (StringUtil.isNullOrEmpty(targetString, true)) {
                            GdrException ex =
                                    new GdrException(
                                            "Encountered unexpected empty target identifier for component " + ref
                                                    + " and component info target " + fileMapTarget);
                            _log.throwing(ComponentHelper.class.getName(), "getComponentArchiveFromRepository", ex);

                            throw ex;
                        }

                        _log.finest("Using target identifier " + targetString + " for component " + ref + " platforms "
                                + platforms + " locales " + locales);

                        // Targeted carbs live in a group named after the target identifier. When
                        // none resolves, one carb per platform is tried, using the lower-cased
                        // platform as the group suffix. Missing carbs are only logged.
                        String carbGroupId = "com.oracle.cie.gdr.carb." + targetString;

                        try {
                            targetedCarbArtifacts.add(versionResolver.getComponentArchiveArtifact(carbGroupId, compName,
                                    compVersion.getVersion()));
                        } catch (RepositoryVersionResolverException e) {
                            _log.finer("Unable to locate targeted carb for component " + ref + " and group id "
                                    + carbGroupId);
                        }

                        // fall back to one carb per platform of the target
                        if (targetedCarbArtifacts.isEmpty()) {
                            for (String platform : platforms) {
                                _log.finest("Using target identifier " + targetString + " for component " + ref
                                        + " platform " + platform);

                                carbGroupId = "com.oracle.cie.gdr.carb." + platform.toLowerCase();

                                try {
                                    targetedCarbArtifacts.add(versionResolver.getComponentArchiveArtifact(carbGroupId,
                                            compName, compVersion.getVersion()));
                                } catch (RepositoryVersionResolverException e) {
                                    _log.finer("Unable to locate targeted carb for component " + ref + " and group id "
                                            + carbGroupId);
                                }
                            }
                        }

                        carbArtifacts.addAll(targetedCarbArtifacts);
                    }
                }
            }

            if (!carbArtifacts.isEmpty()) {
                Collection<Component> extensions = new ArrayList<Component>();

                for (Artifact carbArtifact : carbArtifacts) {
                    File carbFile = repositoryService.getArtifactLocation(carbArtifact);

                    // Every listed carb must exist. The first one read becomes the base definition
                    // and the rest become extensions.
                    if (!carbFile.exists()) {
                        FileNotFoundException ex = new FileNotFoundException("The carb file did not exist " + carbFile);
                        _log.throwing(ComponentHelper.class.getName(), "getComponentArchiveFromRepository", ex);

                        throw ex;
                    }

                    Component component = getComponentArchiveFromArchive(carbFile, ref, metaDataHome, carbArtifact);

                    if (component == null) {
                        FileNotFoundException ex =
                                new FileNotFoundException("Unable to locate component definition for \"" + ref
                                        + "\" in archive " + carbFile);
                        _log.throwing(ComponentHelper.class.getName(), "getComponentArchiveFromRepository", ex);

                        throw ex;
                    }

                    // A non-flattened carb is converted when the repository service asks for it.
                    // Its stage content is extracted two levels above the carb file, a flattened
                    // carb is built into the local cache, and the lookup is repeated with the
                    // cache's version qualifier. The result of that repeated lookup is returned.
                    if (repositoryService.isConvertLegacyCarbs() && !component.isFlattenedCarb()) {
                        // convert a legacy carb to a flattened carb

                        JarHelper jar = new JarHelper(carbFile);
                        final String stageDir = getInstallDir() + "/" + getStageDir() + "/";

                        try {
                            Path extractionBaseDir =
                                    new File(carbFile.getParent(), "../..").getCanonicalFile().toPath();

                            for (JarEntry entry : Collections.list(jar.getJar().entries())) {
                                // if we have an entry in one of those locations
                                // then
                                // extract it to the appropriate location within
                                // the
                                // flat "carb" directory structure

                                if (entry.getName().startsWith(stageDir + "Components")
                                        || entry.getName().startsWith(stageDir + "Queries")
                                        || entry.getName().startsWith(stageDir + "Actions")
                                        || entry.getName().startsWith(stageDir + "libs.xml")) {
                                    // The "nginstall/stage" prefix is dropped from the entry name.
                                    // For example, "nginstall/stage/Components/c/1/compDef.xml"
                                    // lands at "<carb dir>/../../Components/c/1/compDef.xml".
                                    File extractionFile =
                                            new File(carbFile.getParent(), "../../"
                                                    + entry.getName().replaceFirst("nginstall/stage", ""));

                                    // Entries whose canonical location falls outside
                                    // extractionBaseDir, such as names with ".." segments, stop
                                    // the conversion with an IOException.
                                    if (!extractionFile.getCanonicalFile().toPath().startsWith(extractionBaseDir)) {
                                        IOException ex =
                                                new IOException("The carb entry \"" + entry.getName()
                                                        + "\" resolves outside of the directory " + extractionBaseDir);
                                        _log.throwing(ComponentHelper.class.getName(),
                                                "getComponentArchiveFromRepository", ex);

                                        throw ex;
                                    }

                                    jar.extract(entry, extractionFile);
                                }
                            }
                        } finally {
                            jar.close();
                        }

                        // install the flattened carb into the local cache
                        // repository and then re-attempt to find the carb that
                        // was flattened.
                        createCarbs(component, repositoryService.getLocalCacheRepositoryLocation());

                        // ref is changed in place, so the caller's reference now carries the
                        // qualified version used for the repeated lookup.
                        ref.setVersion(compVersion.getBaseVersion() + "-" + RepositoryService.getVersionQualifier());

                        // The extracted content was only needed to build the flattened carb. It is
                        // removed before the repeated lookup.
                        Delete.delete(new File(carbFile.getParent(), "../../Components"));
                        Delete.delete(new File(carbFile.getParent(), "../../Queries"));
                        Delete.delete(new File(carbFile.getParent(), "../../Actions"));
                        Delete.delete(new File(carbFile.getParent(), "../../libs.xml"));

                        final Component comp = getComponentArchiveFromRepository(metaDataHome, ref, mode);

                        // At exit, the directory holding the re-read archive and its direct
                        // children are marked for deletion.
                        Runtime.getRuntime().addShutdownHook(new Thread() {
                            @Override
                            public void run() {
                                File parentDir = comp.getArchiveLocation().getParentFile();

                                if (parentDir.exists()) {
                                    parentDir.deleteOnExit();

                                    File[] files = parentDir.listFiles();

                                    if (files != null) {
                                        for (File child : files) {
                                            child.deleteOnExit();
                                        }
                                    }
                                }
                            }
                        });

                        return comp;
                    }

                    component.setCarbArtifact(carbArtifact);
                    component.setComponentInfoArtifact(componentInfoArtifact);
                    component.setComponentInfoFile(compInfoFile);

                    // The first carb read becomes the base and later ones are flagged as
                    // extensions. Artifact and info references are attached to every component.
                    if (baseComponent == null) {
                        baseComponent = component;
                    } else {
                        component.setExtension(true);
                        extensions.add(component);
                    }
                }

                if (!extensions.isEmpty()) {
                    baseComponent.setComponentExtensions(extensions);
                }

                return baseComponent;
            } else {
                FileNotFoundException ex =
                        new FileNotFoundException("Unable to locate a component definition (compDef.xml) for \"" + ref
                                + "\" under the following area(s) " + repositoryService.getLocalCacheRepository());
                _log.throwing(ComponentHelper.class.getName(), "getComponentArchiveFromRepository", ex);

                throw ex;
            }
        } catch (RepositoryVersionResolverException e) {
            // Resolver failures surface as FileNotFoundException, so callers treat them like a
            // missing definition.
            throw new FileNotFoundException(e.getMessage());
        } catch (RestException | DependencyManagementException e) {
            throw new GdrException(e);
        }
    }

    public Component getComponentArchiveFromPatch(MetaDataHome metaDataHome, Reference ref, Path carbPath)
            throws GdrException, IOException, DataHandlerException {
        if (metaDataHome == null) {
            throw new GdrException("The meta-data home specified was null.");
        }

        if (ref == null) {
            throw new GdrException("The component reference specified was null.");
        }

        if (!metaDataHome.isPatch()) {
            throw new GdrException("The meta-data home specified was not a patch meta-data home");
        }

        // A patch home needs an explicit carb path; a null path is reported as a missing
        // definition.
        if (carbPath != null) {
            if (!Files.exists(carbPath)) {
                FileNotFoundException ex = new FileNotFoundException("The carb file did not exist " + carbPath);
                _log.throwing(ComponentHelper.class.getName(), "getComponentArchiveFromPath", ex);

                throw ex;
            }

            Component component = getComponentArchiveFromArchive(carbPath.toFile(), ref, metaDataHome, null);

            if (component == null) {
                FileNotFoundException ex =
                        new FileNotFoundException("Unable to locate component definition for \"" + ref
                                + "\" in archive " + carbPath);
                _log.throwing(ComponentHelper.class.getName(), "getComponentArchiveFromPath", ex);

                throw ex;
            }

            return component;
        } else {
            FileNotFoundException ex =
                    new FileNotFoundException("Unable to locate a component definition (compDef.xml) for \"" + ref
                            + "\" under the following area(s) " + metaDataHome.getComponentMetaDataHome()
                            + ". The provided CARB path was null.");
            _log.throwing(ComponentHelper.class.getName(), "getComponentArchiveFromPatch", ex);

            throw ex;
        }
    }


  /**
   * This method iterates through the file maps of the provided Component and its extensions and if it finds an
   * unsupported platform or locale it will throw a GdrException explaining the particular issue. The code does not
   * check if the component xml file is valid or not.
   * 
   * @param component The component you would like to check.
   * @throws GdrException The exception that describes the problem.
   */
  public void validateComponentFileMapTargets(Component component) throws GdrException {
    if (component != null) {
      List<Component> components = new ArrayList<Component>();
      components.add(component);
      if (component.hasComponentExtensions()) {
        components.addAll(component.getComponentExtensions());
      }
      for (Component c : components) {
        List<FileMap> fileMaps = c.getFileMaps();
        if (fileMaps != null && !fileMaps.isEmpty()) {
          for (FileMap fileMap : fileMaps) {
            try {
              // Called for the GdrException it raises on an unsupported platform; the returned set
              // is not used.
              fileMap.getPlatforms(true, true);
            } catch (GdrException e) {
              GdrException ex = new GdrException("Encountered unsupported platform value in component " + c, e);
              _log.throwing(ComponentInfoHelper.class.getName(), "validateComponentFileMapTargets", ex);
              throw ex;
            }
            Set<String> locales = fileMap.getLocales();
            if (locales != null && !locales.isEmpty()) {
              for (String l : locales) {
                if (!LocaleInfoHelper.getInstance().isSupportedLocale(l)) {
                  GdrException ex = new GdrException("Encountered unsupported locale value " + l + " in component "
                      + c);
                  _log.throwing(ComponentInfoHelper.class.getName(), "validateComponentFileMapTargets", ex);
                  throw ex;
                }
              }
            }
          }
        }
      }
    }
  }

  public void setPatchId(String patch) {
    // The patch id is static, so setting it through any instance affects the patch carb lookups of
    // all instances.
    ComponentHelper._patchId = patch;
  }

  /**
   * Execute the string substitutions for the component using the variable resolver.
   * 
   * @param component The component.
   * @param variableResolver The variable resolver to use in the string substitutions.
   * @throws GdrException Something went wrong in the process.
   */
  public void stringsub(Component component, VariableResolverService variableResolver) throws GdrException {
    stringsub(component, variableResolver, (Path) null, (String) null);
  }

  /**
   * Execute the string substitutions for the component using the variable resolver and collect the backup files for
   * reporting.
   * 
   * @param component The component.
   * @param variableResolver The variable resolver to use in the string substitutions.
   * @param backupLocation Place where the backup files will be stored.
   * @param backupPrefix Backup prefix passed to the string substitution engine.
   * @throws GdrException Something went wrong in the process.
   */
  public Map<String, String> stringsub(Component component, VariableResolverService variableResolver,
      File backupLocation, String backupPrefix) throws GdrException {
    return stringsub(component, variableResolver, NioHelper.getInstance().getPath(backupLocation), backupPrefix);
  }

  public Map<String, String> stringsub(Component component, VariableResolverService variableResolver, Path backupLocation,
      String backupPrefix) throws GdrException {
    Map<String, String> backupFiles = null;
    if (component != null) {
      // The disable property short-circuits before any work and returns null. A component without
      // stringsubs or groups also yields null.
      if (Boolean.getBoolean("ComponentHelper.disable.stringsubs")) {
        _log.finer("Skipping string subs of component " + component
            + " due to \"ComponentHelper.disable.stringsubs\" system property being set.");
        return null;
      }
      if (variableResolver == null) {
        // A null resolver falls back to the global service.
        variableResolver = VariableResolverService.getVariableResolverService();
      }
      Stringsubs stringsubs = component.getStringsubs();
      if (stringsubs != null) {
        try {
          StringsubsDefinition subsDef = this.getStringsubsDefinition(component);
          if (subsDef != null) {
            // Substitutions resolve variables from the component's namespace store.
            backupFiles = this.stringsub(subsDef, variableResolver.getObjectStore(component.getNamespace()),
                backupLocation, backupPrefix);
          }
        } catch (StringsubsEngine.StringsubsEngineException e) {
          throw new GdrException(e);
        }
      }
    }
    if (backupFiles == null || backupFiles.size() == 0) {
      _log.fine("The templates map is null or empty.");
    }
    return backupFiles;
  }

  /**
   * Get the StringsubsDefinition encapsulating a component's string substitutions.
   * 
   * @param component The component.
   * @return The StringsubsDefinition for the component.
   */
  public StringsubsDefinition getStringsubsDefinition(Component component) {
    return getStringsubsDefinition(component, null);
  }

  /**
   * Get the StringsubsDefinition encapsulating a component's string substitutions.
   * 
   * @param component The component.
   * @param groups The string substitution groups to execute.
   * @return The StringsubsDefinition for the component.
   */
  public StringsubsDefinition getStringsubsDefinition(Component component, List<StringsubsGroup> groups) {
    StringsubsDefinition subsDef = null;
    if (component != null) {
      Stringsubs stringsubs = component.getStringsubs();
      if (stringsubs != null) {
        // Null or empty groups mean all groups of the component.
        if (groups == null || groups.isEmpty()) {
          groups = stringsubs.getGroups();
        }
        if (groups != null && !groups.isEmpty()) {
          // The definition holds one component entry, named by component.toString(), that refers
          // to each group by its id.
          List<StringsubsGroupRef> groupRefs = new ArrayList<StringsubsGroupRef>();
          for (StringsubsGroup group : groups) {
            groupRefs.add(new StringsubsGroupRef(group.getId()));
          }
          StringsubsComponent subsComp = new StringsubsComponent(component.toString());
          subsComp.setGroupRefs(groupRefs);
          List<StringsubsComponent> subsComps = new ArrayList<StringsubsComponent>();
          subsComps.add(subsComp);
          subsDef = new StringsubsDefinition(component.getName(), component.getVersion());
          subsDef.setComponents(subsComps);
          subsDef.setGroups(groups);
          subsDef.setChangePairs(stringsubs.getChangePairs());
        }
      }
    }
    return subsDef;
  }

  /**
   * Execute the string substitutions for the component using the object store.
   * 
   * @param stringsubsDefinition The string substitutions definition.
   * @param ojectStore The object store to use in the string substitutions.
   * @param backupLocation Place where the backup files will be stored.
   * @param backupPrefix Backup prefix passed to the string substitution engine.
   * @throws StringsubsEngine.StringsubsEngineException Something went wrong in the process.
   */
  public Map<String, String> stringsub(StringsubsDefinition stringsubsDefinition, IObjectStore ojectStore,
      File backupLocation, String backupPrefix) throws StringsubsEngine.StringsubsEngineException {
    return stringsub(stringsubsDefinition, ojectStore, NioHelper.getInstance().getPath(backupLocation), backupPrefix);
  }

  public Map<String, String> stringsub(StringsubsDefinition stringsubsDefinition, IObjectStore ojectStore, Path backupLocation,
      String backupPrefix) throws StringsubsEngine.StringsubsEngineException {
    Map<String, String> backupFiles = null;
    if (stringsubsDefinition != null) {
      // The engine works on the stringsubs object held by the definition's data handler, with file
      // access through NioBridge.
      StringsubsEngine engine = new StringsubsEngine((com.oracle.cie.common.xml.stringsubs.StringsubsDefinition) stringsubsDefinition
          .getDataHandler().getObject(), new NioBridge());
      // Backups are only configured when a backup location was given
      if (backupLocation != null) {
        engine.setFileBackups(backupLocation.toString(), backupPrefix);
      }
      engine.execute(ojectStore);
      backupFiles = engine.getBackupFiles();
    }
    return backupFiles;
  }

  /**
   * Get all symbolic variables defined for the specified component, along with its name and version.
   * 
   * @param component The target component.
   * @param varService The variable resolver used to look up ORACLE_HOME.
   * @return Map of the component's symbol variables, their ".path" forms, and its name and version.
   */
  public Map<String, String> getComponentVariables(Component component, VariableResolverService varService) {
    Map<String, String> variables = getComponentSymbolVariables(component, varService);
    if (component != null) {
      String componentVersion = component.getVersion();
      // Adds the version as given and its shortened x.y.z form, e.g. "12.2.1-q" gives "12.2.1".
      variables.put("component.version", componentVersion);
      variables.put("component.releaseVersion", getShortenedVersion(componentVersion));
      variables.put("component.name", component.getName());
    }
    return variables;
  }

  public Map<String, String> getComponentSymbolVariables(Component component, VariableResolverService varService) {
    Map<String, String> variables = new HashMap<String, String>();
    if (component != null) {
      Collection<ComponentTarget> targets = component.getComponentTargets();
      if (targets != null && !targets.isEmpty()) {
        for (ComponentTarget target : targets) {
          String location = target.getLocation();
          if (!StringUtil.isNullOrEmpty(location, true)) {
            String symbol = target.getSymbol();
            variables.put(symbol, location);
            // For each target with a location, the symbol maps to the location, and
            // "<symbol>.path" maps to the home value plus the location, with a separator inserted
            // when the home does not end in a slash. Example: home "/h" and location "lib" give
            // "/h/lib" on Unix. A missing home gives the location with a leading separator.
            String oh = varService.get("ORACLE_HOME");
            if (oh == null) {
              oh = "";
            }
            if (!oh.replace("\\", "/").endsWith("/")) {
              location = File.separator + location;
            }
            variables.put(symbol + ".path", oh + location);
          }
        }
      }
    }
    return variables;
  }

  /**
   * Get the component identified by the specified reference.
   * 
   * @param components The collection of components to search.
   * @param compRef The reference to match.
   * @return The component or null if it could not be found.
   */
  public Component getComponent(Collection<Component> components, Reference compRef) {
    if (compRef != null) {
      return getComponent(components, compRef.getName(), compRef.getVersion());
    }
    return null;
  }

  /**
   * Get the component identified by the specified name and version.
   * 
   * @param components The collection of components to search.
   * @param compName The name of the component to match.
   * @param compVer The version of the component to match.
   * @return The component or null if it could not be found.
   */
  public Component getComponent(Collection<Component> components, String compName, String compVer) {
    if (components != null) {
      for (Component comp : components) {
        if (comp.getName().equals(compName) && comp.getVersion().equals(compVer)) {
          return comp;
        }
      }
    }
    return null;
  }

  public Collection<Component> getSortedByDiskOrder(Collection<Component> components) {
    if (components != null && !components.isEmpty()) {
      Map<Integer, List<Component>> map = new HashMap<Integer, List<Component>>();
      for (Component component : components) {
        int disk = component.getDisk();
        // Disk numbers below 1 count as disk 1.
        if (disk < 1) {
          disk = 1;
        }
        List<Component> comps = map.get(disk);
        if (comps == null) {
          comps = new ArrayList<Component>();
          map.put(disk, comps);
        }
        comps.add(component);
      }
      // Components are ordered by disk number and keep their input order within a disk. Equal
      // components appear only once.
      Set<Component> ordered = new LinkedHashSet<Component>();
      TreeSet<Integer> sortedSet = new TreeSet<Integer>(map.keySet());
      for (Integer i : sortedSet) {
        ordered.addAll(map.get(i));
      }
      return ordered;
    }
    // Null or empty input is returned as given.
    return components;
  }

  public Collection<ComponentTarget> getBootstrapComponentTargets(Set<Component> components) throws GdrException {
    Collection<ComponentTarget> bootstrapTargets = new ArrayList<ComponentTarget>();
    if (components != null && !components.isEmpty()) {
      for (Component component : components) {
        Collection<ComponentTarget> targets = component.getComponentTargets();
        if (targets != null && !targets.isEmpty()) {
          for (ComponentTarget target : targets) {
            if (target.isBootstrap() || target.hasBootstrapFileTargets()) {
              bootstrapTargets.add(target);
            }
          }
        }
      }
    }
    return bootstrapTargets;
  }

  public Set<Component> getBootstrapComponents(Set<Component> components) throws GdrException {
    Set<Component> bootstrapComponents = new LinkedHashSet<Component>();
    Collection<ComponentTarget> targets = getBootstrapComponentTargets(components);
    if (targets != null && !targets.isEmpty()) {
      for (ComponentTarget target : targets) {
        bootstrapComponents.add(target.getComponent());
      }
    }
    return bootstrapComponents;
  }

  public void createLauncherProperties(File dir, Set<Component> components, DirectoryMap directoryMap) throws IOException,
      GdrException {
    if (dir != null && components != null && !components.isEmpty() && directoryMap != null) {
      Collection<ComponentTarget> bootstrapTargets = getBootstrapComponentTargets(components);
      if (!bootstrapTargets.isEmpty()) {
        Map<String, String> platformMap = new HashMap<String, String>();
        for (ComponentTarget target : bootstrapTargets) {
          String bootstrapJarPath = "";
          // Flattened carbs point into the carb inside install-repo, then through "!/" to the
          // component's extracted data. Other components point at DataFiles under the stage
          // Components directory.
          if (target.getComponent().isFlattenedCarb()) {
            Artifact carbArtifact = target.getComponent().getCarbArtifact();
            if (target instanceof PackagerComponentTarget) {
              carbArtifact = ((PackagerComponentTarget) target).getFileMapComponent().getCarbArtifact();
            }
            bootstrapJarPath = getStageDir() + "/" + "install-repo" + "/" + carbArtifact.getGroupIdNameVersionRepoPath() + "/"
                + target.getArchiveLocation().getName();
            bootstrapJarPath += "!/" + getInstallDir() + "/" + getStageDir() + "/" + getShipHomePath() + "/"
                + target.getComponent().getName() + "/" + target.getComponent().getVersion() + "/"
                + getDataFilesExtractedDir() + "/" + target.getSource() + "/";

          }
          else {
            bootstrapJarPath = getStageDir() + "/" + getShipHomePath() + "/" + target.getComponent().getName() + "/"
                + target.getComponent().getVersion() + "/" + getDataFilesDir() + "/" + target.getSource();
          }
          List<String> entries = new ArrayList<String>();
          // A bootstrap target lists its whole path. Otherwise there is one entry per bootstrap
          // file target, appended after "!/".
          if (target.isBootstrap()) {
            entries.add(bootstrapJarPath);
          }
          else if (target.hasBootstrapFileTargets()) {
            for (FileTarget fileTarget : target.getBootstrapFileTargets()) {
              entries.add(bootstrapJarPath + "!/" + fileTarget.getDest());
            }
          }
          String location = target.getLocation();
          if (location == null) {
            GdrException ex = new GdrException("The location was not set for the component target: " + target);
            _log.throwing(getClass().getName(), "createLauncherProperties", ex);
            throw ex;
          }
          else if (location.trim().isEmpty()) {
            // An empty location is written as "."; a null location is an error.
            location = ".";
          }
          String boostrapEntry = null;
          // Each entry is followed by ":" and the location, and entries are joined by commas, e.g.
          // "e1:lib,e2:lib".
          for (String entry : entries) {
            if (boostrapEntry == null) {
              boostrapEntry = entry;
            }
            else {
              boostrapEntry += "," + entry;
            }
            boostrapEntry += ":" + location;
          }
          Set<String> platforms = target.getPlatforms();
          if (platforms == null) {
            platforms = new HashSet<String>();
          }
          // Targets without platforms go under ALL_PLATFORMS, written as the
          // LAUNCHER_BOOTSTRAP_PROPERTY key itself. Other targets append "." and the platform to
          // that key. Entries for the same platform are comma-joined.
          if (platforms.isEmpty()) {
            platforms.add("ALL_PLATFORMS");
          }
          for (String platform : platforms) {
            String bootstrapEntries = platformMap.get(platform);
            if (bootstrapEntries != null) {
              bootstrapEntries += ",";
            }
            else {
              bootstrapEntries = "";
            }
            bootstrapEntries += boostrapEntry;
            platformMap.put(platform, bootstrapEntries);
          }
        }
        File propertiesFile = new File(dir, "launcher.properties");
        Properties properties = new Properties();
        // Existing properties are loaded first, so other keys survive. Keys written here are
        // replaced, not merged with their old values.
        if (propertiesFile.exists()) {
          FileReader fr = new FileReader(propertiesFile);
          properties.load(fr);
          fr.close();
        }
        for (String platform : platformMap.keySet()) {
          String bootstrapEntries = platformMap.get(platform);
          if ("ALL_PLATFORMS".equals(platform)) {
            properties.setProperty("oracle.launcher.bootstrap", bootstrapEntries);
          }
          else {
            properties.setProperty("oracle.launcher.bootstrap." + platform, bootstrapEntries);
          }
        }
        dir.mkdirs();
        FileWriter fw = new FileWriter(propertiesFile);
        properties.store(fw, null);
        fw.close();
      }
    }
  }

  public void createJavaCarbsFile(String[] jdkComps, Set<Component> components, String parentDir) throws GdrException,
      IOException {
    if (jdkComps != null && jdkComps.length > 0) {
      String javaCarbsProperty = "";
      Set<Component> javaComponents = new HashSet<Component>();
      Set<String> javaComponentNames = new HashSet<String>(Arrays.asList(jdkComps));
      // Only components whose name is listed in jdkComps are written.
      for (Component component : components) {
        if (javaComponentNames.contains(component.getName())) {
          javaComponents.add(component);
        }
      }
      for (Component javaComp : javaComponents) {
        for (ComponentTarget target : javaComp.getComponentTargets()) {
          Artifact carbArtifact = target.getComponent().getCarbArtifact();
          if (target instanceof PackagerComponentTarget) {
            carbArtifact = ((PackagerComponentTarget) target).getFileMapComponent().getCarbArtifact();
          }
          // Each value is the carb path under Disk1/stage/install-repo, then "!" and the extracted
          // data path inside the carb. Values are comma-joined and written without a key.
          String value = "Disk1/" + getStageDir() + "/" + "install-repo" + "/" + carbArtifact.getGroupIdNameVersionRepoPath() + "/"
              + target.getArchiveLocation().getName();
          value += "!" + getInstallDir() + "/" + getStageDir() + "/" + getShipHomePath() + "/" + target.getComponent().getName()
              + "/" + target.getComponent().getVersion() + "/" + getDataFilesExtractedDir() + "/" + target.getSource();
          if (StringUtil.isNullOrEmpty(javaCarbsProperty)) {
            javaCarbsProperty = value;
          }
          else {
            javaCarbsProperty += "," + value;
          }
        }
      }
      if (!StringUtil.isNullOrEmpty(javaCarbsProperty)) {
        File propertiesFile = new File(parentDir, "java_carbs.properties");
        FileWriter fw = null;
        try {
          fw = new FileWriter(propertiesFile);
          fw.write(javaCarbsProperty);
          fw.flush();
        } catch (Exception e) {
          // Write failures are only logged; the method does not fail.
          _log.warning(e.getMessage());
        } finally {
          if (fw != null)
            fw.close();
        }
      }
    }
  }

  /**
   * Returns the shortened version for a component, dropping anything after the first '-' and returning x.y.z format.
   * 
   * @param version The component version to shorten
   * @return shortened component version in x.y.z format.
   */
  public static String getShortenedVersion(String version) {
    String shortVersion = "";
    if (version != null) {
      int index = version.indexOf("-");
      if (index > -1) {
        version = version.substring(0, index);
      }
    }
    String[] split = version != null ? version.split("\\.") : new String[] {};
    for (int x = 0; x < 3; x++) {
      if (x > 0) {
        shortVersion += ".";
      }
      if (split.length > x) {
        shortVersion += split[x];
      }
      else {
        shortVersion += "0";
      }
    }
    return shortVersion;
  }

  /*
   * Generate a map of the file targets of the given component file map, keyed by their destination.
   */

  public Map<String, FileTarget> getCarbDiffFileTargets(Component component, FileMap fileMap) throws CarbDiffException {
    Map<String, FileTarget> fileTargetMap = new HashMap<String, FileTarget>();
    try {
      // File targets come from a packager target in shiphome packaging mode with a fresh
      // ServiceHolder. A later target with the same dest replaces an earlier one.
      List<FileTarget> fileTargets = new PackagerComponentTarget(component, fileMap, new ServiceHolder(),
          Mode.PACKAGE_SHIPHOME).getFileTargets();
      if (fileTargets != null && !fileTargets.isEmpty()) {
        for (FileTarget ft : fileTargets) {
          fileTargetMap.put(ft.getDest(), ft);
        }
      }
      return fileTargetMap;
    } catch (GdrException e) {
      throw new CarbDiffException(e);
    }
  }

  public boolean hasLanguageToInstall(Component comp, Home home) {
    boolean res = false;
    // get components installed on home
    com.oracle.cie.gdr.dao.rgy.ComponentInfo cInfo = home.getRegistryHelper().getComponentInfoFromDist(
        home.getRegistry().getDistributions(), comp.getName(), comp.getVersion());
    Iterator<ComponentTarget> targets = comp.getComponentTargets().iterator();
    // Components not registered in the home give false. Otherwise the result is true when some
    // target whose source matches no installed target has locales.
    if (cInfo != null) {
      while (targets.hasNext()) {
        com.oracle.cie.gdr.ComponentTarget target = targets.next();
        boolean installed = false;
        for (TargetInfo installedTarget : cInfo.getTargets()) {
          if (target.getSource().equals(installedTarget.getSource())) {
            installed = true;
          }
        }
        if (!installed && target.getLocales() != null && !target.getLocales().isEmpty()) {
          res = true;
        }
      }
    }
    return res;
  }

  /**
   * Get the default XML diff tree filter, unless disabled by the "ComponentHelper.disable.default.diff.tree.filter"
   * system property.
   * 
   * @param existingFilter Existing diff tree filter to add rules to or null.
   * @return The filter with the default rules added.
   * @throws GdrException If the default rules could not be created.
   */
  public XmlDiffTreeFilter getDefaultXmlDiffTreeFilter(XmlDiffTreeFilter existingFilter) throws GdrException {
    XmlDiffTreeFilter xmlDiffFilter = (existingFilter != null) ? existingFilter : new XmlDiffTreeFilter();
    // Rules are added to the given filter when one is passed. The system property suppresses them,
    // but the filter is still returned.
    if (!Boolean.getBoolean("ComponentHelper.disable.default.diff.tree.filter")) {
      try {
        // Ignore any differences between file-map elements
        xmlDiffFilter.addExclude(new XmlDiffRule("file-map"));
        // Ignore differences in the "size" attribute of "library" elements
        XmlDiffRuleType ruleType = new ObjectFactory().createXmlDiffRuleType();
        Element ruleElement = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
            .createElement("library");
        ruleElement.setAttribute("size", "");
        ruleType.setAny(ruleElement);
        xmlDiffFilter.addAttributeExclude(new XmlDiffRule(ruleType));
        // Ignore differences in the "patch-level" attribute of "component-def" elements
        ruleType = new ObjectFactory().createXmlDiffRuleType();
        ruleElement = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
            .createElement("component-def");
        ruleElement.setAttribute("patch-level", "");
        ruleType.setAny(ruleElement);
        xmlDiffFilter.addAttributeExclude(new XmlDiffRule(ruleType));
      } catch (Exception e) {
        throw new GdrException("Failed to populate XML Diff Tree Filter.", e);
      }
    }
    return xmlDiffFilter;
  }

  /**
   * Get the ArtifactType associated with files for the specified component.
   * 
   * @param component The component to check for file ArtifactType entries.
   * @return Map of file destinations to their specific ArtifactType.
   * @throws GdrException Something went wrong in the process.
   */
  public Map<String, ArtifactType> getFileTypeMapping(Component component) throws GdrException {
    Map<String, ArtifactType> fileMapping = new HashMap<String, ArtifactType>();
    List<ArtifactFile> fileTypes = component.getFileTypeMapping();
    // Every file target dest is checked against every recorded type. When several types match one
    // dest, the last one wins.
    if (!fileTypes.isEmpty()) {
      for (ComponentTarget targets : component.getComponentTargets()) {
        for (FileTarget fileTarget : targets.getFileTargets()) {
          String dest = fileTarget.getDest();
          for (ArtifactFile fileType : fileTypes) {
            if (fileType.matches(dest)) {
              fileMapping.put(fileTarget.getDest(), ArtifactType.getArtifactType(fileType.getType()));
            }
          }
        }
      }
    }
    return fileMapping;
  }
}
