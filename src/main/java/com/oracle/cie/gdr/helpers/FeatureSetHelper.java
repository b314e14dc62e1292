package com.oracle.cie.gdr.helpers;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.dependency.dao.Dependency;
import com.oracle.cie.dependency.dao.DependencyRef;
import com.oracle.cie.dependency.mgmt.Artifact;
import com.oracle.cie.dependency.mgmt.DependencyManagementFactory;
import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.FileTarget;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cmn.ResourceBundleInfo;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.FileMap;
import com.oracle.cie.gdr.dao.cpd.Library;
import com.oracle.cie.gdr.dao.dbd.DirectoryMap;
import com.oracle.cie.gdr.dao.dbd.FeatureSetReference;
import com.oracle.cie.gdr.dao.dbd.Mapping;
import com.oracle.cie.gdr.dao.dbd.MappingSymbol;
import com.oracle.cie.gdr.dao.dei.DeInstallInfo;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.ftr.Components;
import com.oracle.cie.gdr.dao.ftr.FeatureLibrary;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.lbm.LabelMap;
import com.oracle.cie.gdr.dao.nfo.InstallerComponentInfo;
import com.oracle.cie.gdr.dao.nfo.InstallerDistributionInfo;
import com.oracle.cie.gdr.deinstallation.DeInstallerComponentTarget;
import com.oracle.cie.gdr.libraries.LibraryTargetHolder;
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
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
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
    * Creates a feature set that is not read from a definition file.
    *
    * @param name the feature set name
    * @param version the feature set version
    * @param components the references to its components
    * @return the feature set
    */
   public FeatureSet createFeatureSet(String name, String version, Set<ComponentReference> components)
   {
      FeatureSet featureSet = new FeatureSet(name, version, getClassLoader());
      featureSet.setComponentReferences(new ArrayList<ComponentReference>(components));
      return featureSet;
   }

   /**
    * @param featureSets feature sets of other homes
    * @return a copy of each feature set, marked external
    * @throws GdrException a feature set cannot be copied
    */
   public Set<FeatureSet> getClonedExternalFeatures(Set<FeatureSet> featureSets) throws GdrException
   {
      Set<FeatureSet> clones = new LinkedHashSet<FeatureSet>();
      for (FeatureSet featureSet : featureSets)
      {
         FeatureSet clone = featureSet.copy();
         clone.setExternal(true);
         clones.add(clone);
      }
      return clones;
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
                             metaDataHome, componentsFilter, null, null);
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
                             metaDataHome, componentsFilter, previouslyLoadedComponents, null);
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
      return getComponentMap(Mode.DEINSTALL, featureSets, null, directoryMap, null, serviceHolder, metaDataHome,
                             componentsFilter, null, deInstallInfo);
   }

   /**
    * Loads an installed component for removal, from the component definition the installation
    * kept in the home, with one target per file map and per directory its symbol maps to.
    *
    * @param componentReference the installed component
    * @param directoryMap the directory map the home was installed with
    * @param serviceHolder the services
    * @param deInstallInfo the removal information of the home, may be null
    * @param metaDataHome the meta-data home (the home's inventory)
    * @return the component
    * @throws IOException the component definition cannot be found or read
    * @throws DataHandlerException the component definition is not valid
    * @throws GdrException the component cannot be loaded, or a symbol is not in the directory map
    */
   public Component getDeInstallerComponent(ComponentReference componentReference, DirectoryMap directoryMap,
                                            ServiceHolder serviceHolder, DeInstallInfo deInstallInfo,
                                            MetaDataHome metaDataHome)
      throws IOException, DataHandlerException, GdrException
   {
      Component component = ComponentHelper.getInstance(metaDataHome.getClassLoader())
                                           .getComponent(metaDataHome, null, componentReference, null, Mode.DEINSTALL);
      component.setComponentReference(componentReference);
      component.setComponentTargets(createComponentTargets(Mode.DEINSTALL, component, directoryMap, serviceHolder,
                                                           metaDataHome, deInstallInfo));
      return component;
   }

   private Map<FeatureSet, Collection<Component>> getComponentMap(Mode mode, Set<FeatureSet> featureSets,
                                                                  LabelMap labelMap, DirectoryMap directoryMap,
                                                                  InstallerDistributionInfo distributionInfo,
                                                                  ServiceHolder serviceHolder,
                                                                  MetaDataHome metaDataHome,
                                                                  Set<Reference> componentsFilter,
                                                                  Map<Reference, Component> previouslyLoadedComponents,
                                                                  DeInstallInfo deInstallInfo)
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
               if (component != null && component.getComponentTargets().isEmpty())
               {
                  // e.g. read from a component archive of a patch: not yet placed in the home
                  component.setComponentTargets(createComponentTargets(mode, component, directoryMap, serviceHolder,
                                                                       metaDataHome, deInstallInfo));
               }
            }
            if (component == null)
            {
               InstallerComponentInfo cinfo =
                  distributionInfo != null ? distributionInfo.getComponentInfo(ref.getName(), ref.getVersion()) : null;
               component = componentHelper.getComponent(metaDataHome, labelMap, ref, cinfo, mode);
               component.setComponentReference(ref);
               component.setComponentTargets(createComponentTargets(mode, component, directoryMap, serviceHolder,
                                                                    metaDataHome, deInstallInfo));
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

   /**
    * Computes the targets of a component: one per file map of it and of its extensions and per
    * directory its symbol maps to.
    *
    * @param mode the installation mode
    * @param component the component
    * @param directoryMap the directory map, may be null
    * @param serviceHolder the services
    * @return the targets
    * @throws GdrException a symbol of the component is not in the directory map
    */
   public Collection<ComponentTarget> getComponentTargets(Mode mode, Component component, DirectoryMap directoryMap,
                                                          ServiceHolder serviceHolder)
      throws GdrException
   {
      return getComponentTargets(mode, component, directoryMap, serviceHolder, null);
   }

   /**
    * Computes the targets of a component: one per file map of it and of its extensions and per
    * directory its symbol maps to. Targets for removal carry no reference counts.
    *
    * @param mode the installation mode
    * @param component the component
    * @param directoryMap the directory map, may be null
    * @param serviceHolder the services
    * @param metaDataHome the meta-data home of the component, or null if it is not known
    * @return the targets
    * @throws GdrException a symbol of the component is not in the directory map
    */
   public Collection<ComponentTarget> getComponentTargets(Mode mode, Component component, DirectoryMap directoryMap,
                                                          ServiceHolder serviceHolder, MetaDataHome metaDataHome)
      throws GdrException
   {
      return createComponentTargets(mode, component, directoryMap, serviceHolder, metaDataHome, null);
   }

   /**
    * @param name a component name
    * @param componentRefs the components to search, e.g. the installed ones
    * @return the components of that name, whatever their versions, in the order of the set
    */
   public List<ComponentReference> getMatchingComponentRefs(String name, Set<ComponentReference> componentRefs)
   {
      List<ComponentReference> matching = new ArrayList<ComponentReference>();
      for (ComponentReference componentRef : componentRefs)
      {
         if (componentRef.getName().equals(name))
         {
            matching.add(componentRef);
         }
      }
      return matching;
   }

   /**
    * Reads a feature set definition file; its resource jar is looked for in the meta-data root
    * two levels above the file, as for the files of {@code <root>/featuresets}.
    *
    * @param featureSetFile the definition file
    * @return the feature set
    * @throws IOException the file cannot be read
    * @throws DataHandlerException the file is not a feature set document
    * @throws GdrException the resource jar cannot be set up
    */
   public FeatureSet getFeatureSet(Path featureSetFile)
      throws IOException, DataHandlerException, GdrException
   {
      Path parent = featureSetFile.toAbsolutePath().getParent();
      return readFeatureSet(featureSetFile, parent != null ? parent.getParent() : null);
   }

   /**
    * @param name the feature set name
    * @param version the feature set version
    * @param metaDataRoot a GDR meta-data root
    * @return where the resource jar of the feature set is kept under the root
    */
   public Path getResourceBundleFilePath(String name, String version, Path metaDataRoot)
   {
      return metaDataRoot.resolve(getPath()).resolve(getResourceLocation(name, version));
   }

   private Collection<ComponentTarget> createComponentTargets(Mode mode, Component component,
                                                              DirectoryMap directoryMap,
                                                              ServiceHolder serviceHolder,
                                                              MetaDataHome metaDataHome,
                                                              DeInstallInfo deInstallInfo)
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
               // a packaged target knows the directory its files go to (e.g. for launcher.properties)
               Collection<Mapping> mappings = directoryMap == null || StringUtil.isNullOrEmpty(fileMap.getSymbol(), true)
                  ? Collections.<Mapping>emptyList()
                  : DistributionHelper.getInstance(getClassLoader()).getRootDirsMappingsForSymbol(directoryMap,
                                                                                                  fileMap.getSymbol());
               targets.add(new PackagerComponentTarget(component, fileMap, serviceHolder, mode, definition,
                                                       mappings.isEmpty() ? null : mappings.iterator().next()));
            }
            else if (directoryMap == null || StringUtil.isNullOrEmpty(fileMap.getSymbol(), true))
            {
               targets.add(createInstalledComponentTarget(mode, component, fileMap, serviceHolder, null,
                                                          metaDataHome, deInstallInfo));
            }
            else
            {
               Collection<Mapping> mappings = DistributionHelper.getInstance(metaDataHome != null
                                                                                ? metaDataHome.getClassLoader()
                                                                                : getClassLoader())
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
                  targets.add(createInstalledComponentTarget(mode, component, fileMap, serviceHolder, mapping,
                                                             metaDataHome, deInstallInfo));
               }
            }
         }
      }
      return targets;
   }

   /**
    * A target removed from a home keeps the reference counts its removal affects; the home's
    * meta-data home is its inventory directory, directly under the home.
    */
   private ComponentTarget createInstalledComponentTarget(Mode mode, Component component, FileMap fileMap,
                                                          ServiceHolder serviceHolder, Mapping location,
                                                          MetaDataHome metaDataHome, DeInstallInfo deInstallInfo)
   {
      if (mode.isDeInstallMode())
      {
         return new DeInstallerComponentTarget(component, fileMap, serviceHolder, location, deInstallInfo,
                                               metaDataHome != null
                                                  ? metaDataHome.getComponentMetaDataHomePath().getParent() : null);
      }
      return new InstalledComponentTarget(component, fileMap, serviceHolder, location);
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
    * @param references references to feature sets
    * @return a new set of feature set references with the same names and versions
    */
   public Set<FeatureSetReference> convertReferences(Set<Reference> references)
   {
      Set<FeatureSetReference> featureRefs = new LinkedHashSet<FeatureSetReference>();
      for (Reference reference : references)
      {
         featureRefs.add(new FeatureSetReference(reference.getName(), reference.getVersion(), getClassLoader()));
      }
      return featureRefs;
   }

   /**
    * Resolves the feature sets a feature set depends on, directly or through other feature sets,
    * and keeps those of a filter. A dependency is met by one of the candidates, else by one of the
    * installed feature sets.
    *
    * @param featureSet the feature set
    * @param candidates the feature sets that can meet dependencies
    * @param installed the installed feature sets, which can meet dependencies too; may be null
    * @param filter the only feature sets to return, or null for all
    * @return a new set of the feature set itself and the feature sets it depends on that are in the
    *         filter
    */
   public Set<FeatureSet> getResolvedFeatureSetDependenciesFiltered(FeatureSet featureSet, Set<FeatureSet> candidates,
                                                                   Set<FeatureSet> installed,
                                                                   Collection<FeatureSet> filter)
   {
      Set<FeatureSet> resolved = new LinkedHashSet<FeatureSet>();
      List<FeatureSet> toVisit = new ArrayList<FeatureSet>();
      toVisit.add(featureSet);
      while (!toVisit.isEmpty())
      {
         FeatureSet current = toVisit.remove(0);
         if (!resolved.add(current))
         {
            continue;
         }
         for (DependencyRef ref : getFeatureDependencies(current))
         {
            FeatureSet dependency = getFeatureDependency(ref, candidates);
            if (dependency == null)
            {
               dependency = getFeatureDependency(ref, installed);
            }
            if (dependency != null && !resolved.contains(dependency))
            {
               toVisit.add(dependency);
            }
         }
      }
      if (filter != null)
      {
         resolved.retainAll(filter);
      }
      return resolved;
   }

   /**
    * Orders feature sets by the first ship-home disk their components are on (disk 1 when not
    * known), keeping the given order among feature sets on the same disk.
    *
    * @param featureSets the feature sets
    * @param componentsMap the components of each feature set
    * @return a new set of the ordered feature sets
    */
   public Set<FeatureSet> getSortedByDiskOrder(Set<FeatureSet> featureSets,
                                               Map<FeatureSet, Collection<Component>> componentsMap)
   {
      List<FeatureSet> sorted = new ArrayList<FeatureSet>(featureSets);
      final Map<FeatureSet, Integer> disks = new HashMap<FeatureSet, Integer>();
      for (FeatureSet featureSet : featureSets)
      {
         int disk = Integer.MAX_VALUE;
         Collection<Component> components = componentsMap.get(featureSet);
         if (components != null)
         {
            for (Component component : components)
            {
               disk = Math.min(disk, Math.max(component.getDisk(), 1));
            }
         }
         disks.put(featureSet, disk == Integer.MAX_VALUE ? 1 : disk);
      }
      sorted.sort((first, second) -> Integer.compare(disks.get(first), disks.get(second)));
      return new LinkedHashSet<FeatureSet>(sorted);
   }

   /**
    * The disk space the libraries of feature sets need: a library of a feature set that is not
    * installed in the home yet is made of the libraries of its selected components.
    *
    * @param home the Oracle home
    * @param featureSets the selected feature sets
    * @param selectedComponents the components selected for installation
    * @return the space in bytes
    */
   public long getRequiredSpace(Home home, Set<FeatureSet> featureSets, Set<Component> selectedComponents)
   {
      long size = 0;
      ComponentHelper componentHelper = ComponentHelper.getInstance();
      Set<FeatureSet> installed = home.getInstalledFeatures();
      for (FeatureSet featureSet : featureSets)
      {
         int libraries = featureSet.getLibraries().size();
         if (libraries == 0 || installed.contains(featureSet))
         {
            continue;
         }
         for (ComponentReference ref : featureSet.getComponentReferences())
         {
            Component component = componentHelper.getComponent(selectedComponents, ref);
            if (component != null)
            {
               size += libraries * componentHelper.getLibrariesSize(component);
            }
         }
      }
      return size;
   }

   /**
    * Deletes the definitions of feature sets, and their resource jars, from a meta-data home.
    * A file that cannot be deleted is logged.
    *
    * @param featureSets the feature sets
    * @param metaDataRoot the meta-data home (e.g. a home's inventory)
    */
   public void removeFeatureSets(Collection<FeatureSet> featureSets, Path metaDataRoot)
   {
      Path dir = metaDataRoot.resolve(getPath());
      for (FeatureSet featureSet : featureSets)
      {
         for (Path file : new Path[] { dir.resolve(getFeatureSetFileName(featureSet.getName(), featureSet.getVersion())),
                                       dir.resolve(getResourceLocation(featureSet.getName(), featureSet.getVersion())) })
         {
            try
            {
               Files.deleteIfExists(file);
            }
            catch (IOException e)
            {
               _log.log(Level.WARNING, "Unable to delete the feature set file " + file, e);
            }
         }
      }
   }

   /**
    * A component's file map as it is installed into a home: its file targets are the files in
    * the directory the file map's symbol maps to.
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

   /**
    * Finds the symbols of a directory map that none of the packaged components installs files
    * under, and logs them: their directories would stay empty.
    *
    * @param featureSets the packaged feature sets
    * @param directoryMap the directory map of the distribution
    * @param componentsMap the packaged feature sets with their components
    * @return the unused symbols (regular expression symbols are not checked)
    */
   public Set<String> findUnusedSymbols(Set<FeatureSet> featureSets, DirectoryMap directoryMap,
                                        Map<FeatureSet, Collection<Component>> componentsMap)
   {
      Set<String> unused = new LinkedHashSet<String>();
      if (directoryMap == null)
      {
         return unused;
      }
      for (Mapping mapping : directoryMap.getMappings())
      {
         for (MappingSymbol symbol : mapping.getMappingSymbols())
         {
            if (!symbol.isRegex())
            {
               unused.add(symbol.getSymbol());
            }
         }
      }
      for (FeatureSet featureSet : featureSets)
      {
         Collection<Component> components = componentsMap.get(featureSet);
         if (components != null)
         {
            for (Component component : components)
            {
               for (FileMap fileMap : component.getFileMaps())
               {
                  unused.remove(fileMap.getSymbol());
               }
            }
         }
      }
      for (String symbol : unused)
      {
         _log.warning("No packaged component installs files under the directory map symbol " + symbol);
      }
      return unused;
   }

   /**
    * Checks the component groups ({@code components} elements) the packaged feature sets include:
    * a group must not be empty and each component it references must be packaged.
    *
    * @param featureSets the packaged feature sets
    * @param components the packaged components
    * @throws GdrException a group is empty or references a component that is not packaged
    */
   public void validateFeatureInclude(Set<FeatureSet> featureSets, Set<Component> components) throws GdrException
   {
      Set<String> packaged = new HashSet<String>();
      for (Component component : components)
      {
         packaged.add(component.getName() + '\u0000' + component.getVersion());
      }
      for (FeatureSet featureSet : featureSets)
      {
         if (featureSet.isDummy())
         {
            continue;
         }
         for (Components group : featureSet.getComponents())
         {
            List<ComponentReference> refs = group.getComponentReferences();
            if (refs.isEmpty())
            {
               throw new GdrException("The feature set " + featureSet + " includes an empty group of components.");
            }
            for (ComponentReference ref : refs)
            {
               if (!packaged.contains(ref.getName() + '\u0000' + ref.getVersion()))
               {
                  throw new GdrException("The feature set " + featureSet + " includes the component " + ref.getName()
                                         + " " + ref.getVersion() + ", which is not packaged.");
               }
            }
         }
      }
   }

   /**
    * Works out the libraries of feature sets (see {@link #getLibraryTargets(Set, Set, Home, Map,
    * ServiceHolder, DirectoryMap)}).
    *
    * @param featureSets the feature sets
    * @param home the home the libraries are generated in
    * @param componentsMap the components (with their targets) of each feature set
    * @param serviceHolder the services
    * @param directoryMap the directory map the components are installed with
    * @return the library targets of each feature set
    * @throws GdrException a library entry selects none of its component's files
    */
   public Map<FeatureSet, LibraryTargetHolder> getLibraryTargets(Set<FeatureSet> featureSets, Home home,
                                                                 Map<FeatureSet, Collection<Component>> componentsMap,
                                                                 ServiceHolder serviceHolder, DirectoryMap directoryMap)
      throws GdrException
   {
      return getLibraryTargets(featureSets, null, home, componentsMap, serviceHolder, directoryMap);
   }

   /**
    * Works out the libraries of feature sets: for each feature set, the libraries of its
    * components, whose entries are first expanded to the components' files, and its own
    * libraries. The external feature sets of a federated home hold none of this home's
    * components: they get no library targets here.
    *
    * @param featureSets the feature sets
    * @param externalDummyFeatures the feature sets standing for those of the other homes of a
    *           federated home, may be null
    * @param home the home the libraries are generated in
    * @param componentsMap the components (with their targets) of each feature set; a feature set
    *           without an entry has no components
    * @param serviceHolder the services
    * @param directoryMap the directory map the components are installed with
    * @return the library targets of each feature set, in feature set order
    * @throws GdrException a library entry selects none of its component's files
    */
   public Map<FeatureSet, LibraryTargetHolder> getLibraryTargets(Set<FeatureSet> featureSets,
                                                                 Set<FeatureSet> externalDummyFeatures, Home home,
                                                                 Map<FeatureSet, Collection<Component>> componentsMap,
                                                                 ServiceHolder serviceHolder, DirectoryMap directoryMap)
      throws GdrException
   {
      ComponentHelper componentHelper = ComponentHelper.getInstance(getClassLoader());
      Set<Component> expanded = Collections.newSetFromMap(new IdentityHashMap<Component, Boolean>());
      Map<FeatureSet, LibraryTargetHolder> libraryTargets = new LinkedHashMap<FeatureSet, LibraryTargetHolder>();
      for (FeatureSet featureSet : featureSets)
      {
         if (externalDummyFeatures != null && externalDummyFeatures.contains(featureSet))
         {
            continue;
         }
         Collection<Component> components = componentsMap.get(featureSet);
         if (components == null)
         {
            components = new ArrayList<Component>();
         }
         for (Component component : components)
         {
            if (expanded.add(component))
            {
               componentHelper.expandLibrary(component);
            }
         }
         libraryTargets.put(featureSet, new LibraryTargetHolder(featureSet, components, home));
      }
      return libraryTargets;
   }

   /**
    * Checks the libraries of the packaged components: a library location must be a path relative to
    * the home that stays inside it, and the file maps of a component with libraries (whose files the
    * libraries are built from) must be mapped by the directory map.
    *
    * @param featureSets the packaged feature sets
    * @param components the packaged components
    * @param directoryMap the directory map of the distribution
    * @param mode the packaging mode
    * @throws GdrException a library location or a file map symbol is not valid
    */
   public void validateLibraryLocations(Set<FeatureSet> featureSets, Set<Component> components,
                                        DirectoryMap directoryMap, Mode mode)
      throws GdrException
   {
      DistributionHelper distributionHelper = DistributionHelper.getInstance(getClassLoader());
      for (FeatureSet featureSet : featureSets)
      {
         for (Component component : getComponents(featureSet, components))
         {
            List<Library> libraries = component.getLibraries();
            if (libraries.isEmpty())
            {
               continue;
            }
            for (Library library : libraries)
            {
               for (String location : library.getLocation())
               {
                  Path path = Paths.get(location).normalize();
                  if (path.isAbsolute() || path.startsWith(".."))
                  {
                     throw new GdrException("The location " + location + " of the library " + library.getName()
                                            + " of the component " + component + " (feature set " + featureSet
                                            + ") is not inside the home (" + mode + ").");
                  }
               }
            }
            for (FileMap fileMap : component.getFileMaps())
            {
               Collection<String> dirs = distributionHelper.getRootDirsForSymbol(directoryMap, fileMap.getSymbol());
               if (dirs == null || dirs.isEmpty())
               {
                  throw new GdrException("The symbol " + fileMap.getSymbol() + " of the component " + component
                                         + " (feature set " + featureSet + "), which has libraries, is not mapped ("
                                         + mode + ").");
               }
            }
         }
      }
   }

   /**
    * Sets the size of each library of the packaged feature sets: the sum of the sizes of the
    * libraries of the same name (and version, when the feature library gives one) of its components.
    *
    * @param featureSets the packaged feature sets
    * @param components the packaged components
    */
   public void setFeatureLibrariesSize(Set<FeatureSet> featureSets, Set<Component> components)
   {
      for (FeatureSet featureSet : featureSets)
      {
         List<FeatureLibrary> featureLibraries = featureSet.getLibraries();
         if (featureLibraries.isEmpty())
         {
            continue;
         }
         Set<Component> featureComponents = getComponents(featureSet, components);
         for (FeatureLibrary featureLibrary : featureLibraries)
         {
            long size = 0;
            for (Component component : featureComponents)
            {
               for (Library library : component.getLibraries())
               {
                  if (library.getName() != null && library.getName().equals(featureLibrary.getName())
                      && (featureLibrary.getVersion() == null
                          || featureLibrary.getVersion().equals(library.getVersion())))
                  {
                     size += library.getSize();
                  }
               }
            }
            featureLibrary.setSize(size);
         }
      }
   }

   /**
    * @return the components among those given that the feature set references
    */
   private static Set<Component> getComponents(FeatureSet featureSet, Set<Component> components)
   {
      Set<String> refs = new HashSet<String>();
      for (ComponentReference ref : featureSet.getComponentReferences())
      {
         refs.add(ref.getName() + '\u0000' + ref.getVersion());
      }
      Set<Component> featureComponents = new LinkedHashSet<Component>();
      for (Component component : components)
      {
         if (refs.contains(component.getName() + '\u0000' + component.getVersion()))
         {
            featureComponents.add(component);
         }
      }
      return featureComponents;
   }
}
