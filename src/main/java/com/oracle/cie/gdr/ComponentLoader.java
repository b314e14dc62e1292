package com.oracle.cie.gdr;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.dbd.DirectoryMap;
import com.oracle.cie.gdr.dao.dei.DeInstallInfo;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.lbm.LabelMap;
import com.oracle.cie.gdr.dao.nfo.InstallerDistributionInfo;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.nio.NioHelper;
import com.oracle.cie.gdr.services.ServiceHolder;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.rest.Repository;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Class to load components from the GDR based on the components specified
 * within feature sets.
 */
public class ComponentLoader
{
  private static final Logger _log = Logger.getLogger(ComponentLoader.class.getName());
  
  /**
   * The meta data home for this loader instance.
   */
  private MetaDataHome _metaDataHome;
  
  /**
   * The service holder for this loader instance.
   */
  protected ServiceHolder _serviceHolder;
  
  /**
   * The mode for this loader instance.
   */
  private Mode _mode;
  
  /**
   * The directory map for this loader instance.
   */
  protected DirectoryMap _directoryMap;
  
  /**
   * The label map for this loader instance.
   */
  private LabelMap _labelMap;
  
  /**
   * The distribution info for this loader instance.
   */
  private InstallerDistributionInfo _distributionInfo;
  
  /**
   * The de-installation info for this loader instance.
   */
  private DeInstallInfo _deInstallInfo;
  
  /**
   * A map defining the components per feature.
   */
  protected Map<FeatureSet, Collection<Component>> _components;
  
  /**
   * A map defining the previously loaded components.
   */
  protected Map<Reference, Component> _previouslyLoadedComponents;

  /**
   * Constructor.
   * 
   * @param metaDataHome The meta data home for these components.
   * @param serviceHolder The service holder to be used for resolving variables
   *                      within components.
   * @param mode The mode we are running in ({@link Mode}).
   * @param featureSets The feature sets to get the components for.
   * @param directoryMap The directory map used to map components to an
   *                     install location.
   * @param labelMap The label map.
   * 
   * @throws GdrException If we encounter any error while loading.
   * @throws IOException If we encounter any error while loading.
   * @throws DataHandlerException If we encounter any error while loading.
   */
  public ComponentLoader(MetaDataHome metaDataHome, ServiceHolder serviceHolder,
                         Mode mode, Set<FeatureSet> featureSets,
                         DirectoryMap directoryMap, LabelMap labelMap) 
    throws GdrException, IOException, DataHandlerException
  {
    // A null label map is accepted only in the modes where init does not require one.
    init(metaDataHome, serviceHolder, mode, featureSets, directoryMap, labelMap, null, null, null);    
  }
  
  /**
   * Constructor.
   * 
   * @param metaDataHome The meta data home for these components.
   * @param serviceHolder The service holder to be used for resolving variables
   *                      within components.
   * @param mode The mode we are running in ({@link Mode}).
   * @param featureSets The feature sets to get the components for.
   * @param directoryMap The directory map used to map components to an
   *                     install location.
   * 
   * @throws GdrException If we encounter any error while loading.
   * @throws IOException If we encounter any error while loading.
   * @throws DataHandlerException If we encounter any error while loading.
   */
  public ComponentLoader(MetaDataHome metaDataHome, ServiceHolder serviceHolder,
                         Mode mode, Set<FeatureSet> featureSets,
                         DirectoryMap directoryMap) 
    throws GdrException, IOException, DataHandlerException
  {
    // No label map is passed, so this constructor succeeds only in modes where init accepts a null
    // label map.
    init(metaDataHome, serviceHolder, mode, featureSets, directoryMap, (LabelMap)null, null, null, null);    
  }
  
  /**
   * Constructor.
   * 
   * @param metaDataHome The meta data home for these components.
   * @param serviceHolder The service holder to be used for resolving variables
   *                      within components.
   * @param mode The mode we are running in ({@link Mode}).
   * @param featureSets The feature sets to get the components for.
   * @param directoryMap The directory map used to map components to an
   *                     install location.
   * @param distributionInfo The installer distribution information ({@link InstallerDistributionInfo}).
   * @param labelMap The label map.
   * 
   * @throws GdrException If we encounter any issues initializing this feature set loader.
   * @throws IOException If we encounter any issues initializing this feature set loader.
   * @throws DataHandlerException If we encounter any error while loading.
   */
  public ComponentLoader(MetaDataHome metaDataHome, ServiceHolder serviceHolder,
                         Mode mode, Set<FeatureSet> featureSets,
                         DirectoryMap directoryMap,
                         InstallerDistributionInfo distributionInfo, LabelMap labelMap)
    throws GdrException, IOException, DataHandlerException
  {
    this(metaDataHome, serviceHolder, mode, featureSets, directoryMap, distributionInfo, labelMap, null);
  }
  
  /**
   * Constructor.
   * 
   * @param metaDataHome The meta data home for these components.
   * @param serviceHolder The service holder to be used for resolving variables
   *                      within components.
   * @param mode The mode we are running in ({@link Mode}).
   * @param featureSets The feature sets to get the components for.
   * @param directoryMap The directory map used to map components to an
   *                     install location.
   * @param distributionInfo The installer distribution information ({@link InstallerDistributionInfo}).
   * @param labelMap The label map.
   * @param previouslyLoadedComponents A map of components previously loaded.
   * 
   * @throws GdrException If we encounter any issues initializing this feature set loader.
   * @throws IOException If we encounter any issues initializing this feature set loader.
   * @throws DataHandlerException If we encounter any error while loading.
   */
  public ComponentLoader(MetaDataHome metaDataHome, ServiceHolder serviceHolder,
                         Mode mode, Set<FeatureSet> featureSets,
                         DirectoryMap directoryMap,
                         InstallerDistributionInfo distributionInfo,
                         LabelMap labelMap, Map<Reference, Component> previouslyLoadedComponents)
    throws GdrException, IOException, DataHandlerException
  {
    // No de-install info or filter is passed. The previously loaded map reaches the helper only in
    // install mode.
    init(metaDataHome, serviceHolder, mode, featureSets, directoryMap, labelMap, distributionInfo, null,
         null, previouslyLoadedComponents);
  }

  /**
   * Constructor.
   * 
   * @param metaDataHome The meta data home for these components.
   * @param serviceHolder The service holder to be used for resolving variables
   *                      within components.
   * @param mode The mode we are running in ({@link Mode}).
   * @param featureSets The feature sets to get the components for.
   * @param directoryMap The directory map used to map components to an
   *                     install location.
   * @param deInstallInfo The de-installation information ({@link DeInstallInfo}).
   * 
   * @throws GdrException If we encounter any issues initializing this feature set loader.
   * @throws IOException If we encounter any issues initializing this feature set loader.
   * @throws DataHandlerException If we encounter any error while loading.
   */
  public ComponentLoader(MetaDataHome metaDataHome, ServiceHolder serviceHolder,
                         Mode mode, Set<FeatureSet> featureSets,
                         DirectoryMap directoryMap,
                         DeInstallInfo deInstallInfo)
    throws GdrException, IOException, DataHandlerException
  {
    // The de-install constructors pass no label map or distribution info; the de-install branch of
    // buildComponentsMap does not use them.
    init(metaDataHome, serviceHolder, mode, featureSets, directoryMap, null, null, deInstallInfo, null);
  }

  /**
   * Constructor.
   * 
   * @param metaDataHome The meta data home for these components.
   * @param serviceHolder The service holder to be used for resolving variables
   *                      within components.
   * @param mode The mode we are running in ({@link Mode}).
   * @param featureSets The feature sets to get the components for.
   * @param directoryMap The directory map used to map components to an
   *                     install location.
   * @param deInstallInfo The de-installation information ({@link DeInstallInfo}).
   * @param componentFilter Optional: A filter used to select only components in this set of references
   *                        {@link Reference} by component name and version.
   * 
   * @throws GdrException If we encounter any issues initializing this feature set loader.
   * @throws IOException If we encounter any issues initializing this feature set loader.
   * @throws DataHandlerException If we encounter any error while loading.
   */
  public ComponentLoader(MetaDataHome metaDataHome, ServiceHolder serviceHolder,
                         Mode mode, Set<FeatureSet> featureSets,
                         DirectoryMap directoryMap,
                         DeInstallInfo deInstallInfo, Set<Reference> componentFilter)
    throws GdrException, IOException, DataHandlerException
  {
    // Same as the de-install constructor above, with the optional filter passed through; a null
    // filter is forwarded unchanged.
    init(metaDataHome, serviceHolder, mode, featureSets, directoryMap, null, null, deInstallInfo,
         componentFilter);
  }

  /**
   * Constructor.
   * 
   * @param metaDataHome The meta data home for these components.
   * @param serviceHolder The service holder to be used for resolving variables
   *                      within components.
   * @param mode The mode we are running in ({@link Mode}).
   * @param featureSet The feature set to get the components for.
   * @param directoryMap The directory map used to map components to an
   *                     install location.
   * @param deInstallInfo The de-installation information ({@link DeInstallInfo}).
   * @param componentFilter Optional: A filter used to select only components in this set of references
   *                        {@link Reference} by component name and version.
   * 
   * @throws GdrException If we encounter any issues initializing this feature set loader.
   * @throws IOException If we encounter any issues initializing this feature set loader.
   * @throws DataHandlerException If we encounter any error while loading.
   */
  public ComponentLoader(MetaDataHome metaDataHome, ServiceHolder serviceHolder,
                         Mode mode, FeatureSet featureSet,
                         DirectoryMap directoryMap,
                         DeInstallInfo deInstallInfo, Set<Reference> componentFilter)
    throws GdrException, IOException, DataHandlerException
  {
    // A single-element LinkedHashSet lets one feature set take the same path as the multi-set
    // constructors.
    Set<FeatureSet> featureSets = new LinkedHashSet<FeatureSet>();
    featureSets.add(featureSet);
    init(metaDataHome, serviceHolder, mode, featureSets, directoryMap, null, null, deInstallInfo,
         componentFilter);
  }
  
  /**
   * Retrieve the meta data home for this loader instance.
   * 
   * @return The meta data home for this loader instance.
   */
  public MetaDataHome getMetaDataHome()
  {
    return _metaDataHome;
  }
  
  /**
   * Retrieve the service holder for this loader instance.
   * 
   * @return The service holder for this loader instance.
   */
  public ServiceHolder getServiceHolder()
  {
    return _serviceHolder;
  }

  /**
   * Retrieve the mode for this loader instance.
   * 
   * @return The mode for this loader instance.
   */
  public Mode getMode()
  {
    return _mode;
  }

  /**
   * Retrieve the directory map for this loader instance.
   * 
   * @return The directory map for this loader instance.
   */
  public DirectoryMap getDirectoryMap()
  {
    return _directoryMap;
  }

  /**
   * Retrieve the label map for this loader instance.
   * 
   * @return The label map for this loader instance.
   */
  public LabelMap getLabelMap()
  {
    return _labelMap;
  }

  /**
   * Retrieve the distribution info for this loader instance.
   * 
   * @return The distribution info for this loader instance.
   */
  public InstallerDistributionInfo getDistributionInfo()
  {
    return _distributionInfo;
  }
  
  /**
   * Retrieve the de-installation info for this loader instance.
   * 
   * @return The de-installation info for this loader instance.
   */
  public DeInstallInfo getDeInstallInfo()
  {
    return _deInstallInfo;
  }
  
  /**
   * Perform initialization.
   * 
   * @param metaDataHome The meta data home for this feature set loader.
   * @param serviceHolder The service holder for this feature set loader.
   * @param mode The mode we are running in ({@link Mode}).
   * @param featureSets The feature sets to get the components.
   * @param directoryMap The directory map used to map components to an
   *                     install location.
   * @param labelMap The label map.
   * @param distributionInfo The installer distribution information ({@link InstallerDistributionInfo}).
   * @param deInstallInfo The de-installation information ({@link DeInstallInfo}).
   * @param componentFilter Optional: A filter used to select only components in this set of references
   *                        {@link Reference} by component name and version.
   * 
   * @throws GdrException If we encounter any issues initializing this feature set loader.
   * @throws IOException If we encounter any issues initializing this feature set loader.
   * @throws DataHandlerException If we encounter any error while loading.
   */
  protected void init(MetaDataHome metaDataHome, ServiceHolder serviceHolder,
                      Mode mode, Set<FeatureSet> featureSets,
                      DirectoryMap directoryMap, LabelMap labelMap, InstallerDistributionInfo distributionInfo, DeInstallInfo deInstallInfo,
                      Set<Reference> componentFilter)
    throws GdrException, IOException, DataHandlerException
  {
    // Delegates with no previously loaded components.
    init(metaDataHome, serviceHolder, mode, featureSets, directoryMap, labelMap, distributionInfo, deInstallInfo,
         componentFilter, null);
  }
  
  /**
   * Perform initialization.
   * 
   * @param metaDataHome The meta data home for this feature set loader.
   * @param serviceHolder The service holder for this feature set loader.
   * @param mode The mode we are running in ({@link Mode}).
   * @param featureSets The feature sets to get the components.
   * @param directoryMap The directory map used to map components to an
   *                     install location.
   * @param labelMap The label map.
   * @param distributionInfo The installer distribution information ({@link InstallerDistributionInfo}).
   * @param deInstallInfo The de-installation information ({@link DeInstallInfo}).
   * @param componentFilter Optional: A filter used to select only components in this set of references
   *                        {@link Reference} by component name and version.
   * @param previouslyLoadedComponents A map to previously loaded components.
   * 
   * @throws GdrException If we encounter any issues initializing this feature set loader.
   * @throws IOException If we encounter any issues initializing this feature set loader.
   * @throws DataHandlerException If we encounter any error while loading.
   */
  protected void init(MetaDataHome metaDataHome, ServiceHolder serviceHolder,
                      Mode mode, Set<FeatureSet> featureSets,
                      DirectoryMap directoryMap, LabelMap labelMap, InstallerDistributionInfo distributionInfo, DeInstallInfo deInstallInfo,
                      Set<Reference> componentFilter, Map<Reference, Component> previouslyLoadedComponents)
    throws GdrException, IOException, DataHandlerException
  {
    // The arguments are checked in this order, and each field is set only after its own check. The
    // first null among meta data home, service holder and mode is the one reported.
    if (metaDataHome == null)
    {
      GdrException ex = new GdrException("The meta-data home provided was null.");
      _log.throwing(ComponentLoader.class.getName(), "init", ex);
      throw ex;
    }
    
    _metaDataHome = metaDataHome;
    
    if (serviceHolder == null)
    {
      GdrException ex = new GdrException("The service holder provided was null.");
      _log.throwing(ComponentLoader.class.getName(), "init", ex);
      throw ex;
    }
    
    _serviceHolder = serviceHolder;
    
    if (mode == null)
    {
      GdrException ex = new GdrException("The mode provided was null.");
      _log.throwing(ComponentLoader.class.getName(), "init", ex);
      throw ex;
    }
    
    // _mode must be set before the checks below, which read it through getMode(). Likewise
    // _metaDataHome must be set before the label map check reads it.
    _mode = mode;

    // An empty set is rejected as well as null, so construction always loads at least one feature
    // set.
    if (featureSets == null || featureSets.isEmpty())
    {
      GdrException ex = new GdrException("The feature sets provided were null or empty.");
      _log.throwing(ComponentLoader.class.getName(), "init", ex);
      throw ex;
    }
    
    // The directory map may be null only in packaging or query-install mode. Every other mode
    // needs it to map components to install locations.
    if (directoryMap == null && (!getMode().isPackagingMode() && !getMode().isQueryInstallMode()))
    {
      GdrException ex = new GdrException("The directory map provided was null and is required for " + getMode() + " mode.");
      _log.throwing(ComponentLoader.class.getName(), "init", ex);
      throw ex;
    }
    
    _directoryMap = directoryMap;

    // The label map is required only in packaging mode, and even then not when the meta data home
    // is a shiphome or a repository. Every other mode accepts null.
    if (labelMap == null && getMode().isPackagingMode() && (!getMetaDataHome().isShiphome() && !getMetaDataHome().isRepository()))
    {
      GdrException ex = new GdrException("The label map was null and is required for " + getMode() + " mode.");
      _log.throwing(ComponentLoader.class.getName(), "init", ex);
      throw ex;
    }

    _labelMap = labelMap;
    
    _distributionInfo = distributionInfo;
    
    _deInstallInfo = deInstallInfo;
 
    // All fields must be assigned before loading, because buildComponentsMap reads them back
    // through the getters. The previously loaded map in particular is handed on in install mode.
    _previouslyLoadedComponents = previouslyLoadedComponents;
    
    // Loading runs during construction, so any failure while reading components makes the
    // constructor throw.
    loadFeatures(featureSets, componentFilter);
  }

  /**
   * Load the components for the feature set specified.
   * 
   * @param featureSet The feature set to be loaded.
   * @param componentFilter Optional: A filter used to select only components in this set of references
   *                        {@link Reference} by component name and version.
   *                        
   * @throws IOException If we encounter any error while loading components.
   * @throws DataHandlerException If we encounter any error while loading components.
   * @throws GdrException If we encounter any error while loading components.
   */
  public void loadFeature(FeatureSet featureSet, Set<Reference> componentFilter)
    throws IOException, DataHandlerException, GdrException
  {
    // Wraps the single feature set so it merges into the loader's map through loadFeatures, like
    // any other load.
    Set<FeatureSet> featureSets = new LinkedHashSet<FeatureSet>();
    featureSets.add(featureSet);
    loadFeatures(featureSets, componentFilter);
  }
  
  /**
   * Load the components for the feature sets specified. Components will be consolidated by feature or child
   * feature set.
   * 
   * @param featureSets The feature sets to be loaded.
   * @param componentFilter Optional: A filter used to select only components in this set of references
   *                        {@link Reference} by component name and version.
   *                        
   * @throws GdrException If we encounter any error while loading components.
   * @throws IOException If we encounter any error while loading components.
   * @throws DataHandlerException If we encounter any error while loading components.
   */
  public void loadFeatures(Set<FeatureSet> featureSets, Set<Reference> componentFilter)
    throws GdrException, IOException, DataHandlerException
  {
    // Created once and kept across calls, so each later loadFeature or loadFeatures call merges
    // into the same map. Features keep the order in which they were first added.
    if (_components == null)
    {
      _components = new LinkedHashMap<FeatureSet, Collection<Component>>();
    }
    
    // Only the newly built map has its variables initialized here. Components already held from
    // earlier calls are not passed again.
    Map<FeatureSet, Collection<Component>> componentsMap = buildComponentsMap(featureSets, componentFilter);
    
    // initialize the variables used in the components so they can be subsequently resolved
    ComponentHelper.getInstance(getMetaDataHome().getClassLoader()).initComponentVariables(getComponents(componentsMap), getServiceHolder().getVariableResolverService());

    if (componentsMap != null && !componentsMap.isEmpty())
    {
      for (FeatureSet feature : componentsMap.keySet())
      {
        Collection<Component> components = componentsMap.get(feature);
        
        // A feature seen in an earlier call keeps its existing collection, and only components not
        // already in it are appended, judged by Component.equals. Loading the same feature set
        // twice therefore adds no duplicates.
        if (_components.containsKey(feature))
        {
          Collection<Component> currentComponents = _components.get(feature);
          for (Component component : components)
          {
            if (!currentComponents.contains(component))
            {
              currentComponents.add(component);
            }
          }
        }
        else
        {
          // The collection returned by the helper is stored as is, not copied, so later merges for
          // this feature add into that same collection.
          _components.put(feature, components);
        }
      }
    }
  }

  /**
   * Load the components based on the mode we are running in (e.g., packager or
   * installer mode). Components will be consolidated by feature or child
   * feature set.
   * 
   * @param featureSets The feature sets we want to load the components for.
   * @param componentsFilter Optional: A filter used to select only components in this set of references
   *                        {@link Reference} by component name and version.
   *                        
   * @return The components specified. Components will be consolidated by feature or child
   * feature set.
   * 
   * @throws GdrException If we encounter any error while loading components.
   * @throws IOException If we encounter any error while loading components.
   * @throws DataHandlerException If we encounter any error while loading components.
   */
  protected Map<FeatureSet, Collection<Component>> buildComponentsMap(Set<FeatureSet> featureSets,
                                                                      Set<Reference> componentsFilter)
    throws IOException, DataHandlerException, GdrException
  {
    // The mode checks run in this order, so a mode that reports packaging takes the packaging
    // branch even if it also reports install or de-install. Only the install branch passes the
    // previously loaded components on.
    if (getMode().isPackagingMode())
    {
      return FeatureSetHelper.getInstance(getMetaDataHome().getClassLoader()).getPackagerComponentMap(getMode(), featureSets, getLabelMap(), getDirectoryMap(), getDistributionInfo(), getServiceHolder(), getMetaDataHome(), componentsFilter);
    }
    else if (getMode().isInstallMode())
    {
      // Pass in map of previously loaded components
      return FeatureSetHelper.getInstance(getMetaDataHome().getClassLoader()).getInstallerComponentMap(getMode(), featureSets, getLabelMap(), getDirectoryMap(), getDistributionInfo(), getServiceHolder(), getMetaDataHome(), componentsFilter, getPreviouslyLoadedComponents());
    }
    else if (getMode().isDeInstallMode())
    {
      return FeatureSetHelper.getInstance(getMetaDataHome().getClassLoader()).getDeInstallerComponentMap(featureSets, getDirectoryMap(), getServiceHolder(), getDeInstallInfo(),
                                                                                                        getMetaDataHome(), componentsFilter);
    }
    else
    {
      // Any mode that is neither packaging, install nor de-install fails the load here.
      GdrException ex = new GdrException("Unknown mode encountered: " + getMode());
      _log.throwing(ComponentLoader.class.getName(), "buildComponentsMap", ex);
      throw ex;
    }
  }
  
  /**
   * Retrieve the components loaded by this set loader Components will be consolidated by feature or child
   * feature set.
   * 
   * @return The components for this set loader.
   */
  public Set<Component> getComponents()
  {
    // Flattens every feature into one set, so a component shared by several features appears once.
    return getComponents(getComponentsMap());
  }
  
  /**
   * For the components map, retrieve all of the distinct components.
   * 
   * @param componentsMap The components map you want the distinct set of components for.
   * 
   * @return The set of all distinct components for the component map provided.
   */
  protected Set<Component> getComponents(Map<FeatureSet, Collection<Component>> componentsMap)
  {
    // The LinkedHashSet drops duplicates by equals and keeps first-seen order across features.
    // Example: features A {c1, c2} and B {c2, c3} give c1, c2, c3.
    Set<Component> components = new LinkedHashSet<Component>();
    for (Collection<Component> comps : componentsMap.values())
    {
      components.addAll(comps);
    }
    
    return components;
  }
  
  /**
   * Retrieve the set of components for the feature, the set will be
   * empty if there are no components.
   * 
   * @param feature The feature we want the components for.
   *            
   * @return The components for the feature, an empty set of components
   * if the feature does not have any components or cannot be found.
   */
  public Set<Component> getComponents(FeatureSet feature)
  {
    // Returns a fresh copy, so callers can change it without touching the loader's map. An unknown
    // feature yields an empty set rather than null.
    Set<Component> components = new LinkedHashSet<Component>();
    
    Map<FeatureSet, Collection<Component>> componentsMap = getComponentsMap();
    
    Collection<Component> allComps = componentsMap.get(feature);
    
    if (allComps != null)
    {
      components.addAll(allComps);
    }
    
    return components;
  }
  
  /**
   * Gets a loaded component by its name and version.
   * @param name The component name.
   * @param version The component version.
   * @return The matching component, or null if none is loaded.
   */
  public Component getComponent(String name, String version)
  {
    Component retVal = null;
    
    // A null name or version matches nothing. The scan returns the first match in getComponents
    // order, comparing name and version exactly.
    if(name != null && version != null)
    {
      for(Component comp : getComponents())
      {
        if(name.equals(comp.getName()) && version.equals(comp.getVersion()))
        {
          retVal = comp;
          break;
        }
      }
    }
    
    return retVal;
  }
  
  /**
   * Retrieve the components for this set loader instance per feature.
   * 
   * @return The components per feature for this component loader instance.
   *         Components will be consolidated by feature or child feature set.
   */
  public Map<FeatureSet, Collection<Component>> getComponentsMap()
  {
    // The live map is returned, not a copy. Changes made through it affect later getComponents
    // calls and saves.
    return _components;
  }
  
  /**
   * Retrieve the previously loaded components for this loader instance.
   * 
   * @return The previously loaded components for this loader instance.
   * 
   * @see #_previouslyLoadedComponents
   */
  public Map<Reference, Component> getPreviouslyLoadedComponents()
  {
    return _previouslyLoadedComponents;
  }
  
  /**
   * Persist the components loaded into the directory specified in the ShipHome structure.
   * 
   * @param dir The directory to save the components in.
   * 
   * @throws GdrException If we encounter any issues persisting the components.
   * @throws IOException If we encounter any issues persisting the components.
   * @throws DataHandlerException  If we encounter any issues persisting the components.
   */
  public void saveComponents(File dir)
    throws GdrException, IOException, DataHandlerException
  {
    saveComponents(NioHelper.getInstance().getPath(dir));
  }

  /**
   * Persist the components loaded into the directory specified in the ShipHome structure.
   * 
   * @param dir The directory to save the components in.
   * 
   * @throws GdrException If we encounter any issues persisting the components.
   * @throws IOException If we encounter any issues persisting the components.
   * @throws DataHandlerException  If we encounter any issues persisting the components.
   */
  public void saveComponents(Path dir)
    throws GdrException, IOException, DataHandlerException
  {
    // Saving through this overload keeps the source fields of each file group.
    saveComponents(dir, false);
  }

  /**
   * Persist the components loaded into the directory specified in the ShipHome structure.
   * 
   * @param dir The directory to save the components in.
   * @param clearSourceFields True if you'd like to clear the source and source
   *                          path fields for each file group is being saved. This
   *                          might be needed so that subsequent loads do not contain source
   *                          and/or source path information from a previous load.
   * 
   * @throws GdrException If we encounter any issues persisting the components.
   * @throws IOException If we encounter any issues persisting the components.
   * @throws DataHandlerException  If we encounter any issues persisting the components.
   */
  public void saveComponents(File dir, boolean clearSourceFields)
    throws GdrException, IOException, DataHandlerException
  {
    saveComponents(NioHelper.getInstance().getPath(dir), clearSourceFields);
  }

  /**
   * Persist the components loaded into the directory specified in the ShipHome structure.
   * 
   * @param dir The directory to save the components in.
   * @param clearSourceFields True if you'd like to clear the source and source
   *                          path fields for each file group is being saved. This
   *                          might be needed so that subsequent loads do not contain source
   *                          and/or source path information from a previous load.
   * 
   * @throws GdrException If we encounter any issues persisting the components.
   * @throws IOException If we encounter any issues persisting the components.
   * @throws DataHandlerException  If we encounter any issues persisting the components.
   */
  public void saveComponents(Path dir, boolean clearSourceFields)
    throws GdrException, IOException, DataHandlerException
  {
    // make sure the directory exists and that it is indeed a directory
    if (!Files.exists(dir))
    {
      // create the directory if it is missing
      Files.createDirectories(dir);
      
      if (!Files.exists(dir))
      {
        // could not create the directory
        GdrException ex = new GdrException("Directory specified did not exist and could not be created: " + dir);
        _log.throwing(ComponentLoader.class.getName(), "saveComponents", ex);
        throw ex;
      }
    }
    else if (!Files.isDirectory(dir))
    {
      // not a directory
      GdrException ex = new GdrException("Directory specified was not a directory: " + dir);
      _log.throwing(ComponentLoader.class.getName(), "saveComponents", ex);
      throw ex;
    }
    
    // Reached only once dir exists and is a directory. All distinct loaded components are written,
    // whatever feature they came from.
    ComponentHelper.getInstance().saveComponentsInShipHomeStructure(dir, clearSourceFields, getComponents());
  }
  
  /**
   * Persist the components loaded into the directory specified in the Repository structure.
   * 
   * @param repository The top level of the repository structure to save the components in.
   * 
   * @throws GdrException If we encounter any issues persisting the components.
   * @throws IOException If we encounter any issues persisting the components.
   * @throws DataHandlerException  If we encounter any issues persisting the components.
   */
  public void saveComponents(Repository repository)
    throws GdrException, IOException, DataHandlerException
  {
    // Writes the same distinct set of components as the ShipHome save, but in the repository
    // layout.
    ComponentHelper.getInstance().saveComponentsInRepositoryStructure(repository, getComponents());
  }
}
