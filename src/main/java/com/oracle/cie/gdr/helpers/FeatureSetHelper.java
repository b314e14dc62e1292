package com.oracle.cie.gdr.helpers;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.dependency.dao.Dependency;
import com.oracle.cie.dependency.dao.DependencyRef;
import com.oracle.cie.dependency.mgmt.Artifact;
import com.oracle.cie.dependency.mgmt.DependencyManagementFactory;
import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.FileTarget;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cmn.ResourceBundleInfo;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.FileMap;
import com.oracle.cie.gdr.dao.dbd.DirectoryMap;
import com.oracle.cie.gdr.dao.dbd.FeatureSetReference;
import com.oracle.cie.gdr.dao.dbd.Mapping;
import com.oracle.cie.gdr.dao.dei.DeInstallInfo;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.lbm.LabelMap;
import com.oracle.cie.gdr.dao.nfo.InstallerComponentInfo;
import com.oracle.cie.gdr.dao.nfo.InstallerDistributionInfo;
import com.oracle.cie.gdr.nio.NioCopy;
import com.oracle.cie.gdr.packaging.PackagerComponentTarget;
import com.oracle.cie.gdr.services.RepositoryService;
import com.oracle.cie.gdr.services.ServiceHolder;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.rest.Repository;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Reads and writes feature set definitions ({@link FeatureSet}), kept in the
 * {@value #FEATURE_SETS_DIR} directory of a meta-data home as {@code <name>_<version>.xml} or in
 * an artifact repository; orders feature sets by their dependencies; and loads the components
 * of feature sets for installation, removal or packaging.
 */
public class FeatureSetHelper extends GdrHelper<FeatureSet>
{
   private static final Logger _log = Logger.getLogger(FeatureSetHelper.class.getName());

   /** The namespace of the feature set definitions. */
   public static final String NAMESPACE = "http://xmlns.oracle.com/cie/gdr/ftr";

   /** The root element of a feature set definition. */
   public static final String FEATURE_SET_DEF = "feature-set-def";

   /** The directory of the feature set definitions under a meta-data home. */
   public static final String FEATURE_SETS_DIR = "featuresets";

   /** The repository group of the feature set definitions. */
   public static final String FEATURE_SET_GROUP = "com.oracle.cie.gdr.featureset";

   /** The directory of the feature set artifacts under the GDR meta-data of a repository. */
   private static final String REPOSITORY_FEATURE_SETS_DIR = "featureset";

   private static FeatureSetHelper _instance;

   private FeatureSetHelper(ClassLoader classLoader)
   {
      super(FeatureSet.class, classLoader);
   }

   /**
    * @return the helper for GDR's own data objects
    */
   public static synchronized FeatureSetHelper getInstance()
   {
      if (_instance == null)
      {
         _instance = new FeatureSetHelper(null);
      }
      return _instance;
   }

   /**
    * @param classLoader the class loader of the data objects, may be null
    * @return a helper for that class loader, or the shared one for null
    */
   public static FeatureSetHelper getInstance(ClassLoader classLoader)
   {
      return classLoader == null ? getInstance() : new FeatureSetHelper(classLoader);
   }

   @Override
   public String getNamespace()
   {
      return NAMESPACE;
   }

   @Override
   public String getRootElement()
   {
      return FEATURE_SET_DEF;
   }

   @Override
   public String getPath()
   {
      return FEATURE_SETS_DIR;
   }

   /**
    * @param name the feature set name
    * @param version the feature set version
    * @return the file name of the feature set's definition
    */
   public String getFeatureSetFileName(String name, String version)
   {
      return getFormattedNameVersion(name, version) + ".xml";
   }

   /**
    * Reads every feature set definition of a meta-data home.
    *
    * @param metaDataHome the meta-data home
    * @return the feature sets, in file name order
    * @throws IOException a definition cannot be read
    * @throws DataHandlerException a definition is not a feature set document
    * @throws GdrException the meta-data home is null
    */
   public Set<FeatureSet> getFeatureSets(MetaDataHome metaDataHome)
      throws IOException, DataHandlerException, GdrException
   {
      if (metaDataHome == null)
      {
         GdrException ex = new GdrException("The meta-data home provided was null.");
         _log.throwing(FeatureSetHelper.class.getName(), "getFeatureSets", ex);
         throw ex;
      }
      Path root = metaDataHome.getGdrMetaDataHomePath();
      Set<FeatureSet> featureSets = new LinkedHashSet<FeatureSet>();
      if (root == null)
      {
         return featureSets;
      }
      List<Path> files;
      if (metaDataHome.isRepository())
      {
         // <group dir>/<name>/<version>/<artifact file>
         Path dir = root.resolve(REPOSITORY_FEATURE_SETS_DIR);
         files = new ArrayList<Path>();
         if (Files.isDirectory(dir))
         {
            try (Stream<Path> walk = Files.walk(dir, 3))
            {
               files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
            }
         }
      }
      else
      {
         files = getFileLocatorService(root).getPathsUnderPath(getPath());
      }
      for (Path file : files)
      {
         if (file.getFileName().toString().endsWith(".xml"))
         {
            featureSets.add(readFeatureSet(file, metaDataHome.isRepository() ? null : root));
         }
      }
      return featureSets;
   }

   /**
    * Reads the feature set a distribution references, and gives it the reference's attributes
    * (required, visible, selected, ...).
    *
    * @param metaDataHome the meta-data home
    * @param featureRef the reference
    * @return the feature set
    * @throws IOException the definition cannot be found or read
    * @throws DataHandlerException the definition is not a feature set document
    * @throws GdrException the arguments are invalid, or the definition names another feature set
    */
   public FeatureSet getFeatureSet(MetaDataHome metaDataHome, FeatureSetReference featureRef)
      throws IOException, DataHandlerException, GdrException
   {
      if (featureRef == null)
      {
         GdrException ex = new GdrException("The feature set reference provided was null.");
         _log.throwing(FeatureSetHelper.class.getName(), "getFeatureSet", ex);
         throw ex;
      }
      FeatureSet featureSet = getFeatureSet(metaDataHome, featureRef.getName(), featureRef.getVersion());
      featureSet.setFeatureRefAttributes(featureRef);
      return featureSet;
   }

   /**
    * Reads a feature set: {@code featuresets/<name>_<version>.xml} of the meta-data home, or the
    * artifact of group {@value #FEATURE_SET_GROUP} of its repository.
    *
    * @param metaDataHome the meta-data home
    * @param name the feature set name
    * @param version the feature set version
    * @return the feature set
    * @throws IOException the definition cannot be found or read
    * @throws DataHandlerException the definition is not a feature set document
    * @throws GdrException the arguments are invalid, or the definition names another feature set
    */
   public FeatureSet getFeatureSet(MetaDataHome metaDataHome, String name, String version)
      throws IOException, DataHandlerException, GdrException
   {
      if (metaDataHome == null)
      {
         GdrException ex = new GdrException("The meta-data home provided was null.");
         _log.throwing(FeatureSetHelper.class.getName(), "getFeatureSet", ex);
         throw ex;
      }
      if (StringUtil.isNullOrEmpty(name, true) || StringUtil.isNullOrEmpty(version, true))
      {
         GdrException ex = new GdrException("The feature set name and version must be given: " + name + " "
                                            + version);
         _log.throwing(FeatureSetHelper.class.getName(), "getFeatureSet", ex);
         throw ex;
      }

      FeatureSet featureSet;
      if (metaDataHome.isRepository())
      {
         Artifact artifact = getFeatureSetArtifact(name, version);
         File file = metaDataHome.getRepositoryService().getArtifactLocation(artifact);
         if (file == null || !file.isFile())
         {
            throw new FileNotFoundException("The feature set " + name + " " + version
                                            + " is not in the repository: " + file);
         }
         featureSet = readFeatureSet(file.toPath(), null);
         featureSet.setFeatureSetArtifact(artifact);
      }
      else
      {
         Path root = metaDataHome.getGdrMetaDataHomePath();
         Path file = getFileLocatorService(root).getPath(getPath(), getFeatureSetFileName(name, version));
         if (!Files.isRegularFile(file))
         {
            throw new FileNotFoundException("The feature set " + name + " " + version + " does not exist: " + file);
         }
         featureSet = readFeatureSet(file, root);
      }

      if (!name.equals(featureSet.getName()) || !version.equals(featureSet.getVersion()))
      {
         GdrException ex = new GdrException("The definition of the feature set " + name + " " + version
                                            + " names the feature set " + featureSet.getName() + " "
                                            + featureSet.getVersion() + ": " + featureSet.getFeatureSetLocation());
         _log.throwing(FeatureSetHelper.class.getName(), "getFeatureSet", ex);
         throw ex;
      }
      return featureSet;
   }

   /**
    * @param featureSet a feature set
    * @return the feature sets it depends on, as its dependencies element lists them; empty if it
    *         has none
    */
   public Set<DependencyRef> getFeatureDependencies(FeatureSet featureSet)
   {
      Set<DependencyRef> refs = new LinkedHashSet<DependencyRef>();
      Dependency dependency = featureSet.getDependency();
      if (dependency != null)
      {
         refs.addAll(dependency.getDependencyRefs());
      }
      return refs;
   }

   /**
    * @param ref a dependency of a feature set
    * @param featureSets the feature sets to search
    * @return the first of the feature sets that meets the dependency, or null
    */
   public FeatureSet getFeatureDependency(DependencyRef ref, Collection<FeatureSet> featureSets)
   {
      if (ref != null && featureSets != null)
      {
         DistributionHelper distributionHelper = DistributionHelper.getInstance(getClassLoader());
         for (FeatureSet featureSet : featureSets)
         {
            if (distributionHelper.isMatchingDependencyReference(featureSet.getName(), featureSet.getVersion(), ref))
            {
               return featureSet;
            }
         }
      }
      return null;
   }

   /**
    * Orders feature sets so that each comes after the feature sets of the set it depends on,
    * keeping the given order otherwise. Dependency cycles are broken where they are met.
    *
    * @param featureSets the feature sets
    * @return the ordered feature sets
    */
   public Set<FeatureSet> getSortedByReverseDependencyOrder(Set<FeatureSet> featureSets)
   {
      Set<FeatureSet> sorted = new LinkedHashSet<FeatureSet>();
      Set<FeatureSet> visiting = new HashSet<FeatureSet>();
      for (FeatureSet featureSet : featureSets)
      {
         addAfterDependencies(featureSet, featureSets, sorted, visiting);
      }
      return sorted;
   }

   /**
    * Writes feature set definitions, with their resource jars, into a directory.
    *
    * @param featureSets the feature sets
    * @param dir the directory (e.g. the featuresets directory of a ship home)
    * @throws DataHandlerException a definition cannot be written
    * @throws IOException a resource jar cannot be copied, or the directory cannot be created
    * @throws GdrException the directory is null or not a directory
    */
   public void saveFeatureSets(Set<FeatureSet> featureSets, Path dir)
      throws DataHandlerException, IOException, GdrException
   {
      if (dir == null)
      {
         GdrException ex = new GdrException("The directory specified was null.");
         _log.throwing(FeatureSetHelper.class.getName(), "saveFeatureSets", ex);
         throw ex;
      }
      if (Files.exists(dir) && !Files.isDirectory(dir))
      {
         GdrException ex = new GdrException("The directory specified was not a directory: " + dir);
         _log.throwing(FeatureSetHelper.class.getName(), "saveFeatureSets", ex);
         throw ex;
      }
      Files.createDirectories(dir);
      for (FeatureSet featureSet : featureSets)
      {
         save(featureSet, dir.resolve(getFeatureSetFileName(featureSet.getName(), featureSet.getVersion())));

         ResourceBundleInfo rbi = featureSet.getResourceBundleInfo();
         Path resourceLocation = rbi != null ? rbi.getResourceLocationPath() : null;
         if (resourceLocation != null && Files.isRegularFile(resourceLocation))
         {
            Path dest = dir.resolve(getResourceLocation(featureSet.getName(), featureSet.getVersion()));
            if (!resourceLocation.toAbsolutePath().normalize().equals(dest.toAbsolutePath().normalize()))
            {
               clearResourceBundleCache();
               NioCopy.copyFile(resourceLocation, dest);
            }
         }
      }
   }

   /**
    * Writes feature set definitions, with their resource jars, into the cache of a repository,
    * as artifacts of group {@value #FEATURE_SET_GROUP}.
    *
    * @param featureSets the feature sets
    * @param repository the repository, of the cache type
    * @throws DataHandlerException a definition cannot be written
    * @throws IOException a resource jar cannot be copied
    * @throws GdrException the repository is null or not a cache
    */
   public void saveFeatureSets(Set<FeatureSet> featureSets, Repository repository)
      throws DataHandlerException, IOException, GdrException
   {
      if (repository == null)
      {
         GdrException ex = new GdrException("The repository specified was null.");
         _log.throwing(FeatureSetHelper.class.getName(), "saveFeatureSets", ex);
         throw ex;
      }
      if (!repository.getType().isCache())
      {
         GdrException ex = new GdrException("Cannot save feature sets in a repository of type "
                                            + repository.getType());
         _log.throwing(FeatureSetHelper.class.getName(), "saveFeatureSets", ex);
         throw ex;
      }
      File cache = repository.getCacheLocation();
      for (FeatureSet featureSet : featureSets)
      {
         Artifact artifact = featureSet.getFeatureSetArtifact();
         if (artifact == null)
         {
            artifact = getFeatureSetArtifact(featureSet.getName(), featureSet.getVersion());
         }
         save(featureSet, artifact.getLocalLocation(cache));

         ResourceBundleInfo rbi = featureSet.getResourceBundleInfo();
         if (rbi != null && rbi.getResourceArtifact() != null && rbi.getResourceLocationPath() != null
             && Files.isRegularFile(rbi.getResourceLocationPath()))
         {
            clearResourceBundleCache();
            NioCopy.copyFile(rbi.getResourceLocationPath(), rbi.getResourceArtifact().getLocalLocation(cache).toPath());
         }
      }
   }

   /**
    * Loads the components of feature sets for packaging: each component with one
    * {@link PackagerComponentTarget} per file map of it and of its extensions.
    *
    * @param mode the packaging mode
    * @param featureSets the feature sets
    * @param labelMap the label map of the source home, may be null for a ship home or repository
    * @param directoryMap the directory map, may be null
    * @param distributionInfo the installer information of the distribution, may be null
    * @param serviceHolder the services
    * @param metaDataHome the meta-data home the components are read from
    * @param componentsFilter the only components to load, or null for all
    * @return the components of each feature set, in feature set order; a component shared by
    *         feature sets is loaded once
    * @throws IOException a component definition cannot be found or read
    * @throws DataHandlerException a component definition is not valid
    * @throws GdrException a component cannot be loaded
    */
   public Map<FeatureSet, Collection<Component>> getPackagerComponentMap(Mode mode, Set<FeatureSet> featureSets,
                                                                         LabelMap labelMap,
                                                                         DirectoryMap directoryMap,
                                                                         InstallerDistributionInfo distributionInfo,
                                                                         ServiceHolder serviceHolder,
                                                                         MetaDataHome metaDataHome,
                                                                         Set<Reference> componentsFilter)
      throws IOException, DataHandlerException, GdrException
   {
      return getComponentMap(mode, featureSets, labelMap, directoryMap, distributionInfo, serviceHolder,
                             metaDataHome, componentsFilter, null);
   }

   /**
    * Loads the components of feature sets for installation: each component with one target per
    * file map of it and of its extensions and per directory its symbol maps to.
    *
    * @param mode the installation mode
    * @param featureSets the feature sets
    * @param labelMap the label map of a source home installed from, may be null
    * @param directoryMap the directory map; may be null for a query installation
    * @param distributionInfo the installer information of the distribution, may be null
    * @param serviceHolder the services
    * @param metaDataHome the meta-data home the components are read from
    * @param componentsFilter the only components to load, or null for all
    * @param previouslyLoadedComponents components already loaded (with their targets), which are
    *           used as they are; may be null
    * @return the components of each feature set, in feature set order; a component shared by
    *         feature sets is loaded once
    * @throws IOException a component definition cannot be found or read
    * @throws DataHandlerException a component definition is not valid
    * @throws GdrException a component cannot be loaded, or a symbol is not in the directory map
    */
   public Map<FeatureSet, Collection<Component>> getInstallerComponentMap(Mode mode, Set<FeatureSet> featureSets,
                                                                          LabelMap labelMap,
                                                                          DirectoryMap directoryMap,
                                                                          InstallerDistributionInfo distributionInfo,
                                                                          ServiceHolder serviceHolder,
                                                                          MetaDataHome metaDataHome,
                                                                          Set<Reference> componentsFilter,
                                                                          Map<Reference, Component> previouslyLoadedComponents)
      throws IOException, DataHandlerException, GdrException
   {
      return getComponentMap(mode, featureSets, labelMap, directoryMap, distributionInfo, serviceHolder,
                             metaDataHome, componentsFilter, previouslyLoadedComponents);
   }

   /**
    * Loads the installed components of feature sets for removal, from the component definitions
    * the installation kept in the home: each component with one target per file map and per
    * directory its symbol maps to.
    *
    * @param featureSets the feature sets
    * @param directoryMap the directory map the home was installed with
    * @param serviceHolder the services
    * @param deInstallInfo the removal information of the home, may be null
    * @param metaDataHome the meta-data home (the home's inventory)
    * @param componentsFilter the only components to load, or null for all
    * @return the components of each feature set, in feature set order; a component shared by
    *         feature sets is loaded once
    * @throws IOException a component definition cannot be found or read
    * @throws DataHandlerException a component definition is not valid
    * @throws GdrException a component cannot be loaded, or a symbol is not in the directory map
    */
   public Map<FeatureSet, Collection<Component>> getDeInstallerComponentMap(Set<FeatureSet> featureSets,
                                                                            DirectoryMap directoryMap,
                                                                            ServiceHolder serviceHolder,
                                                                            DeInstallInfo deInstallInfo,
                                                                            MetaDataHome metaDataHome,
                                                                            Set<Reference> componentsFilter)
      throws IOException, DataHandlerException, GdrException
   {
      // The removal information only adjusts reference counts when the targets are removed
      return getComponentMap(Mode.DEINSTALL, featureSets, null, directoryMap, null, serviceHolder, metaDataHome,
                             componentsFilter, null);
   }

   private Map<FeatureSet, Collection<Component>> getComponentMap(Mode mode, Set<FeatureSet> featureSets,
                                                                  LabelMap labelMap, DirectoryMap directoryMap,
                                                                  InstallerDistributionInfo distributionInfo,
                                                                  ServiceHolder serviceHolder,
                                                                  MetaDataHome metaDataHome,
                                                                  Set<Reference> componentsFilter,
                                                                  Map<Reference, Component> previouslyLoadedComponents)
      throws IOException, DataHandlerException, GdrException
   {
      ComponentHelper componentHelper = ComponentHelper.getInstance(metaDataHome.getClassLoader());
      Map<FeatureSet, Collection<Component>> componentMap = new LinkedHashMap<FeatureSet, Collection<Component>>();
      Map<Reference, Component> loaded = new HashMap<Reference, Component>();
      for (FeatureSet featureSet : featureSets)
      {
         Collection<Component> components = new ArrayList<Component>();
         for (ComponentReference ref : featureSet.getComponentReferences())
         {
            if (componentsFilter != null && !componentsFilter.contains(ref))
            {
               continue;
            }
            Component component = loaded.get(ref);
            if (component == null && previouslyLoadedComponents != null)
            {
               component = previouslyLoadedComponents.get(ref);
            }
            if (component == null)
            {
               InstallerComponentInfo cinfo =
                  distributionInfo != null ? distributionInfo.getComponentInfo(ref.getName(), ref.getVersion()) : null;
               component = componentHelper.getComponent(metaDataHome, labelMap, ref, cinfo, mode);
               component.setComponentTargets(createComponentTargets(mode, component, directoryMap, serviceHolder,
                                                                    metaDataHome));
               if (_log.isLoggable(Level.FINER))
               {
                  _log.finer("Loaded component " + ref + " of feature set " + featureSet.toString(false));
               }
            }
            loaded.put(ref, component);
            if (!components.contains(component))
            {
               components.add(component);
            }
         }
         componentMap.put(featureSet, components);
      }
      return componentMap;
   }

   private Collection<ComponentTarget> createComponentTargets(Mode mode, Component component,
                                                              DirectoryMap directoryMap,
                                                              ServiceHolder serviceHolder,
                                                              MetaDataHome metaDataHome)
      throws GdrException
   {
      // The file maps come from the component and from its extensions
      List<Component> definitions = new ArrayList<Component>();
      definitions.add(component);
      if (component.hasComponentExtensions())
      {
         definitions.addAll(component.getComponentExtensions());
      }

      List<ComponentTarget> targets = new ArrayList<ComponentTarget>();
      for (Component definition : definitions)
      {
         for (FileMap fileMap : definition.getFileMaps())
         {
            if (mode.isPackagingMode())
            {
               targets.add(new PackagerComponentTarget(component, fileMap, serviceHolder, mode, definition));
            }
            else if (directoryMap == null || StringUtil.isNullOrEmpty(fileMap.getSymbol(), true))
            {
               targets.add(new InstalledComponentTarget(component, fileMap, serviceHolder, null));
            }
            else
            {
               Collection<Mapping> mappings = DistributionHelper.getInstance(metaDataHome.getClassLoader())
                                                                .getRootDirsMappingsForSymbol(directoryMap,
                                                                                              fileMap.getSymbol());
               if (mappings.isEmpty())
               {
                  GdrException ex = new GdrException("The symbol " + fileMap.getSymbol() + " of the component "
                                                     + component + " is not in the directory map.");
                  _log.throwing(FeatureSetHelper.class.getName(), "createComponentTargets", ex);
                  throw ex;
               }
               for (Mapping mapping : mappings)
               {
                  targets.add(new InstalledComponentTarget(component, fileMap, serviceHolder, mapping));
               }
            }
         }
      }
      return targets;
   }

   private Artifact getFeatureSetArtifact(String name, String version)
   {
      return DependencyManagementFactory.getInstance().getArtifact(FEATURE_SET_GROUP, name, version, "xml",
                                                                   RepositoryService.getVersionQualifier());
   }

   private FeatureSet readFeatureSet(Path file, Path metaDataRoot)
      throws IOException, DataHandlerException, GdrException
   {
      FeatureSet featureSet = getRootWrapper(file);
      featureSet.setFeatureSetLocation(file.toUri().toURL());
      setResourcesBundleInfo(featureSet, metaDataRoot);
      return featureSet;
   }

   private void addAfterDependencies(FeatureSet featureSet, Set<FeatureSet> featureSets, Set<FeatureSet> sorted,
                                     Set<FeatureSet> visiting)
   {
      if (sorted.contains(featureSet) || !visiting.add(featureSet))
      {
         return;
      }
      DistributionHelper distributionHelper = DistributionHelper.getInstance(getClassLoader());
      for (DependencyRef ref : getFeatureDependencies(featureSet))
      {
         for (FeatureSet candidate : featureSets)
         {
            if (!candidate.equals(featureSet)
                && distributionHelper.isMatchingDependencyReference(candidate.getName(), candidate.getVersion(), ref))
            {
               addAfterDependencies(candidate, featureSets, sorted, visiting);
            }
         }
      }
      sorted.add(featureSet);
   }

   /**
    * A component's file map as it is installed into (or removed from) a home: its file targets
    * are the files in the directory the file map's symbol maps to.
    */
   private static class InstalledComponentTarget extends ComponentTarget
   {
      private List<FileTarget> _fileTargets;

      InstalledComponentTarget(Component component, FileMap fileMap, ServiceHolder serviceHolder, Mapping location)
      {
         super(component, fileMap, serviceHolder, location);
      }

      @Override
      public synchronized List<FileTarget> getFileTargets() throws GdrException
      {
         if (_fileTargets == null)
         {
            _fileTargets = ComponentHelper.getInstance().getFilesForInstallation(this);
         }
         return _fileTargets;
      }
   }
}
