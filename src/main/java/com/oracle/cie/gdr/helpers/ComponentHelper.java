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
      if (override != null) {
         stageDir = NioHelper.getInstance().getPath(override);
      }

      // If the vm property is not set the use getStageDir()
      if (stageDir == null) {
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
      if(Boolean.getBoolean(ENABLE_FILE_PERMS_FIX))
      {
        component = super.getRootWrapper(getComponentWithFilePermsFixed(input));
      }
    else
    {
      component =super.getRootWrapper(input);
    }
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

      if (Files.exists(expandedCompDef))
      {
         if (_log.isLoggable(Level.FINER))_log.finer("Creating root wrapper from stageDir=" + stageDir + " for " + expandedCompDef);

         component = getRootWrapper(expandedCompDef);
         validateComponent(ref, component, expandedCompDef);
         

         component.setArchiveLocation(expandedCompDef.getParent());
 
         // Create a resource bundle info object for the location
      Path shippedComponentsDir = stageDir.resolve(getShipHomePath());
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
         if(jarFile.getJarEntry(compDefEntry) == null && ref.getVersion().contains("-"))
         {
          ref.setVersion(ref.getVersion().split("-")[0]);
          entryPath = getComponentArchiveCarbPath(ref.getName(), ref.getVersion());
          compDefEntry = entryPath + "/" + getComponentDefFileName();
         }
   
         if (_log.isLoggable(Level.FINER))_log.finer("Creating root wrapper from archive=" + archive + " for " + entryPath);
   
         String dataFilesExtractedEntry = entryPath + "/" + getDataFilesExtractedDir(); 
   
         JarEntry compDefjarEntry = jarFile.getJarEntry(compDefEntry);
         if (compDefjarEntry == null)
            throw new FileNotFoundException("Unable to locate component definition " + entryPath + " in archive " + archive);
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

      validateComponent(ref, component, archive);

      component.setArchiveLocation(archive);

      String stagePath = getInstallDir() +"/" + getStageDir()+ "/" + getShipHomePath();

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
         ref.setVersion(RepositoryReleaseVersionResolver.getInstance().replaceVersionToken(ref.getVersion()));
      }
      catch (GdrException e)
      {
         throw new GdrException(e);
      }
      Path f = componentsDir.resolve(getFormattedName(ref.getName()) + File.separator + ref.getVersion() + File.separator + getComponentDefFileName());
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
   
}
