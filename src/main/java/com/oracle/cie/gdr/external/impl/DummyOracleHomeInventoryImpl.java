/*
 * Presents an Oracle home inventory built from the bootstrap components cached for a home, not
 * from an installed registry. The constructor does all setup. It loads the metadata home from the
 * stage directory near the installer startup location and wraps the cached components in one
 * synthetic feature set. It then picks the distribution whose feature sets cover those components
 * and records the distribution, feature set and components as installed in the home's registry.
 * Query methods answer from the fields set there and from the patches cached for the home,
 * wrapping results through InventoryCache keyed by the metadata home.
 */
package com.oracle.cie.gdr.external.impl;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.DistributionLoader;
import com.oracle.cie.gdr.DistributionLoaderFactory;
import com.oracle.cie.gdr.DistributionTarget;
import com.oracle.cie.gdr.DummyHome;
import com.oracle.cie.gdr.FeatureLoader;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.Version;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.dbd.FeatureSetGroup;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.rgy.ComponentInfo;
import com.oracle.cie.gdr.dao.rgy.DistributionInfo;
import com.oracle.cie.gdr.dao.rgy.FeatureInfo;
import com.oracle.cie.gdr.dao.rgy.Registry;
import com.oracle.cie.gdr.dao.rgy.SessionInfo;
import com.oracle.cie.gdr.external.Component;
import com.oracle.cie.gdr.external.FederatedRelationship;
import com.oracle.cie.gdr.external.FederatedSorting;
import com.oracle.cie.gdr.external.InventoryException;
import com.oracle.cie.gdr.external.OracleHomeInventory;
import com.oracle.cie.gdr.external.Patch;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.helpers.DistributionHelper;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.selection.Status;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Oracle Home inventory backed by a dummy home built from the cached bootstrap components.
 */
public class DummyOracleHomeInventoryImpl extends BaseInventoryImpl implements OracleHomeInventory
{
  /**
   * The logger is registered under OracleHomeInventoryImpl's name, so records from this class
   * follow that logger's name and level settings.
   */
  private static final Logger _log = Logger.getLogger(OracleHomeInventoryImpl.class.getName());

  /**
   * Set once in the constructor and never null or empty after a successful construction, because
   * the constructor throws in that case. It drives the component queries and the registry entries.
   */
  private Set<ComponentReference> _componentReferences;
  /**
   * Receives the synthetic feature set in the constructor; the feature-set and distribution
   * queries read their feature sets from it.
   */
  private FeatureLoader _featureLoader;
  /**
   * Chosen in the constructor as the distribution whose feature sets cover every cached component;
   * getInstalledDistributions wraps it.
   */
  private Distribution _distribution;

  /**
   * Key passed to DummyHome when fetching cached components and patches and when storing the
   * registry.
   */
  private File _homeDir;

  /**
   * Creates a new <code>DummyOracleHomeInventoryImpl</code>.
   *
   * @param oracleHomeDir
   *          the Oracle home directory.
   * @throws InventoryException
   *           when there is a problem creating the inventory.
   */
  DummyOracleHomeInventoryImpl(File oracleHomeDir) 
  	throws InventoryException 
  {
    super();

    _homeDir = oracleHomeDir;
    
    // The startup location must be set, because new File(null) throws NullPointerException, which
    // the catch below does not handle. Its grandparent directory is treated as the media root.
    // Example: "/media/Disk1/install/linux64" gives "/media/Disk1".
    String startupLocation = System.getProperty("oracle.installer.startup_location");

    File Disk1 = new File(startupLocation).getParentFile().getParentFile();

    FeatureSet dummyFeatureSet = null;

    try {
    	
      // _metaDataHome is inherited and assigned first, because the feature loader, the
      // distribution search and every InventoryCache key use it.
      _metaDataHome = new MetaDataHome(new File(Disk1, ComponentHelper.getStageDir()), false);

      _componentReferences = DummyHome.getInstance().getCachedBootstrapComponents(_homeDir);
      Set<FeatureSet>   dummyFeature = null;

      // Null and empty are treated alike: with no cached components there is nothing to build, so
      // construction fails with InventoryException.
      if ((_componentReferences!=null) && !(_componentReferences.isEmpty()))
      {
        dummyFeature = new HashSet<FeatureSet>();
        // All cached references go into one feature set named "DummyFeature" at the current
        // Version. The one-element set dummyFeature is what the feature-set group references.
        dummyFeatureSet = FeatureSetHelper.getInstance().createFeatureSet("DummyFeature", Version.getVersion(), _componentReferences);
        dummyFeature.add(dummyFeatureSet);
      }
      else
      {
        throw new InventoryException("No cached bootstrap components were found for the dummy home.");
      }

      // The loader must hold the synthetic feature set, because getInstalledFeatureSets,
      // getInstalledDistributions and getDistributionsTargets read it from here.
      _featureLoader = new FeatureLoader(_metaDataHome);
      _featureLoader.addFeatureSet(dummyFeatureSet );

      FeatureSetGroup fsg = new FeatureSetGroup("DummyFeatureSetGroup");
      fsg.setFeatures(DistributionHelper.getInstance().getFeatureSetReferences(dummyFeature));

      List<FeatureSetGroup> fsgs = new ArrayList<FeatureSetGroup>();
      fsgs.add(fsg);
      
      Home home = Home.getHome(_homeDir);

      Registry registry =  home.getRegistry();
      // The session is opened in INSTALL mode and is attached to the distribution entry whether
      // that entry is new or already present.
      SessionInfo registrySession = home.getRegistryHelper().getRegistrySession(registry, com.oracle.cie.gdr.Mode.INSTALL);
      
      // Find the distribution whose feature sets hold the cached bootstrap components
      // before creating the DistributionInfo for it.
      Set<Distribution> distributions = DistributionHelper.getInstance().getDistributions(_metaDataHome.getGdrMetaDataHomePath());
      // Every distribution in the metadata home is checked and the loop does not stop at a match,
      // so if several qualify, the last one iterated wins. Example: with cached {A,B}, a
      // distribution whose feature sets hold only A collects {A} and is skipped; one holding A, B
      // and C collects {A,B} and is chosen.
      for (Distribution distribution : distributions)
      {
        DistributionLoader distLoader = DistributionLoaderFactory.getDistributionLoader(_metaDataHome, distribution);
        Set<Reference> components = new HashSet<Reference>();
        for (FeatureSet featureSet : distLoader.getFeatureSets())
        {
          for (Reference compRef : _componentReferences)
          {
            // A reference counts once even when several feature sets list it, because components
            // is a set.
            if (featureSet.getComponentReferences().contains(compRef))
            {
              components.add(compRef);
            }
          }
        }      
        // If the reference components are the same as the cached bootstrap reference components
        // then we have found the distribution that we need to use.
        if (components.equals(_componentReferences))
        {
          // Set.equals compares elements only, so the differing declared element types of the two
          // sets do not matter. Equality means every cached reference appears somewhere in this
          // distribution.
          _distribution = distribution;
        }
      }
      
      // An existing registry entry with the same distribution name and version is reused instead
      // of being added a second time.
      DistributionInfo dinfo = home.getRegistryHelper().getDistributionInfo(registry, _distribution.getName(),_distribution.getVersion() );
      
      if (dinfo == null)
      {
        // A new entry is flagged dynamic, as are the feature and component entries created below.
        dinfo = registry.addDistribution(_distribution, registrySession, true);
        dinfo.setDynamic(true);        
      }
      else
      {
        dinfo.addSession(registrySession);
      }
      
      // Set in both branches, so an entry that was already recorded is also marked installed.
      dinfo.setStatus(Status.installed);

      // The feature entry mirrors the synthetic feature set by name and version and, like each
      // component entry, uses the home's class loader.
      FeatureInfo finfo = new FeatureInfo(home.getClassLoader(), dummyFeatureSet.getName(), dummyFeatureSet.getVersion());

      finfo.setDynamic(true);
      dinfo.addFeature(finfo);
      finfo.setStatus(Status.installed);
      
      // One installed ComponentInfo is created per cached reference and placed under the feature
      // entry, so the registry reads distribution, then feature, then components.
      for (Reference compRef : _componentReferences)
      {
        ComponentInfo cinfo = new ComponentInfo(home.getClassLoader(), compRef.getName(), compRef.getVersion());
        cinfo.setDynamic(true);
        finfo.addComponent(cinfo);
        cinfo.setStatus(Status.installed);
      }
      
      // The populated registry is stored in DummyHome under the same home directory used to fetch
      // the cached components.
      DummyHome.getInstance().setRegistry(_homeDir, registry);
    }
    catch (final IOException|DataHandlerException|GdrException anyException)
    {
      // Logged, then rethrown wrapped, so callers see these three failure types only as
      // InventoryException.
      _log.log(Level.SEVERE, "A problem occurred while creating dummy home.", anyException);
      throw new InventoryException(anyException);
    }
  }

  /**
   * Builds a new ComponentImpl for every cached reference on each call, without consulting
   * InventoryCache first, and stores each wrapper in the cache. The HashSet result has no order.
   * getComponents(Collection) instead reuses cached wrappers.
   */
  @Override
  public Collection<Component> getComponents() throws InventoryException
  {
    Collection<Component> components = new HashSet<Component>();
    
    Component cachedComponent = null;
    
    for (ComponentReference componentReference : _componentReferences)
    {
      cachedComponent = ComponentImpl.newInstance(componentReference.getName(), componentReference.getVersion(), _metaDataHome, _mode);
      InventoryCache.getInstance().putComponent(_metaDataHome, cachedComponent);
      
      components.add(cachedComponent);
    }

    return components;
  }

  /**
   * Linear search over a freshly built getComponents result that returns null when nothing
   * matches. Null arguments are not rejected: equals(null) is false, so they simply yield null.
   */
  @Override
  public Component getComponent(String name, String version) throws InventoryException
  {
    for (Component component : getComponents())
    {
      if (component.getName().equals(name) && component.getVersion().equals(version))
      {
        return component;
      }
    }

    return null;
  }
  
  @Override
  public File getHomeDir()
  {
    return _homeDir;  
  }

  /**
   * A feature set already cached for this metadata home under the same name and version is reused;
   * otherwise a DEINSTALL-mode wrapper is created and cached. The LinkedHashSet keeps the loader's
   * order.
   */
  @Override
  public Collection<com.oracle.cie.gdr.external.FeatureSet> getInstalledFeatureSets() throws InventoryException
  {
    Collection<com.oracle.cie.gdr.external.FeatureSet> featureSetsWrappers = new LinkedHashSet<com.oracle.cie.gdr.external.FeatureSet>();
    com.oracle.cie.gdr.external.FeatureSet cachedFeatureSet = null;
    for (com.oracle.cie.gdr.dao.ftr.FeatureSet featureSet : _featureLoader.getFeatureSets())
    {
      cachedFeatureSet = InventoryCache.getInstance().getFeatureSet(_metaDataHome, featureSet.getName(), featureSet.getVersion());
      
      if ( null == cachedFeatureSet )
      {
        cachedFeatureSet = new FeatureSetImpl(featureSet, _metaDataHome, Mode.DEINSTALL);
        InventoryCache.getInstance().putFeatureSet(_metaDataHome, cachedFeatureSet);
      }

      featureSetsWrappers.add(cachedFeatureSet);
    }

    return featureSetsWrappers;
  }

  /**
   * Returns the same content as getComponents, but any exception, including an unchecked one,
   * comes back as InventoryException.
   */
  @Override
  public Collection<Component> getInstalledComponents() throws InventoryException
  {
    try
    {
      return getComponents();
    }
    catch (final Exception exception)
    {
      throw new InventoryException(exception);
    }
  }
  
  /**
   * Looks up each reference in the cache by name and version; missing wrappers are created with
   * the inherited _mode and cached, so repeated calls return the same instances.
   */
  @Override
  Collection<Component> getComponents(Collection<ComponentReference> componentsReferences) throws InventoryException
  {
    Collection<Component> components = new HashSet<Component>();

    Component cachedComponent = null;

    for (ComponentReference componentReference : componentsReferences)
    {
      cachedComponent = InventoryCache.getInstance().getComponent(_metaDataHome, componentReference.getName(), componentReference.getVersion());
      
      if ( null == cachedComponent )
      {
        cachedComponent = ComponentImpl.newInstance(componentReference.getName(), componentReference.getVersion(), _metaDataHome, _mode);
        InventoryCache.getInstance().putComponent(_metaDataHome, cachedComponent);
      }
      
      components.add(cachedComponent);
    }
    return components;
  }

  /**
   * Always yields one distribution, the one chosen in the constructor. It is either taken from the
   * cache or built from a DistributionTarget that pairs it with the loader's feature sets, then
   * cached.
   */
  @Override
  public Collection<com.oracle.cie.gdr.external.Distribution> getInstalledDistributions() throws InventoryException
  {
    Collection<com.oracle.cie.gdr.external.Distribution> distributions = new LinkedHashSet<com.oracle.cie.gdr.external.Distribution>();

    //distribution cached?
    com.oracle.cie.gdr.external.Distribution cachedDistribution = InventoryCache.getInstance().getDistribution(_metaDataHome, 
                                                                                                        _distribution.getName(), 
                                                                                                        _distribution.getVersion());
    if ( null == cachedDistribution )
    {
      DistributionTarget distributionTarget = new DistributionTarget(_distribution, _featureLoader.getFeatureSets());
      cachedDistribution = new DistributionImpl(distributionTarget,  _metaDataHome);
      
      InventoryCache.getInstance().putDistribution(_metaDataHome, cachedDistribution); 
    }
    
    distributions.add(cachedDistribution);

    return distributions;
  }

  /**
   * Rejects a null name or version, then searches getInstalledFeatureSets linearly; returns null
   * when no name and version pair matches.
   */
  @Override
  public com.oracle.cie.gdr.external.FeatureSet getInstalledFeatureSet(String name, String version) throws InventoryException
  {
    if (null == name || null == version)
    {
      throw new InventoryException("The name and version are required to retrieve the installed feature set.");
    }

    for (com.oracle.cie.gdr.external.FeatureSet featureSet : getInstalledFeatureSets())
    {
      if (name.equals(featureSet.getName()) && version.equals(featureSet.getVersion()))
      {
        return featureSet;
      }
    }
    return null;
  }

  /**
   * Same validation and linear search as getInstalledFeatureSet, run over getInstalledComponents.
   */
  @Override
  public Component getInstalledComponent(String name, String version) throws InventoryException
  {
    if (null == name || null == version)
    {
      throw new InventoryException("The name and version are required for retrieving an installed component.");
    }

    for (Component component : getInstalledComponents())
    {
      if (name.equals(component.getName()) && version.equals(component.getVersion()))
      {
        return component;
      }
    }
    return null;
  }

  /**
   * Same validation and search, run over the single installed distribution, so only the
   * constructor's choice can match.
   */
  @Override
  public com.oracle.cie.gdr.external.Distribution getInstalledDistribution(String name, String version) throws InventoryException
  {
    if (null == name || null == version)
    {
      throw new InventoryException("The name and version are required for retrieving an installed distribution.");
    }

    for (com.oracle.cie.gdr.external.Distribution distribution : getInstalledDistributions())
    {
      if (name.equals(distribution.getName()) && version.equals(distribution.getVersion()))
      {
        return distribution;
      }
    }
    return null;
  }

  /**
   * Each target from getDistributionsTargets is replaced by the cached distribution with the same
   * name and version when one exists; otherwise the target itself is cached. Any failure,
   * GdrException included, is logged and wrapped.
   */
  @Override
  public Collection<com.oracle.cie.gdr.external.Distribution> getInstalledDistributions(com.oracle.cie.gdr.external.FeatureSet featureSet) throws InventoryException
  {
    if (null == featureSet)
    {
      throw new InventoryException("The feature set is required for retrieving the installed distributions.");
    }

    try
    {
      Collection<com.oracle.cie.gdr.external.Distribution> distributionsTargets = getDistributionsTargets(featureSet);

  	  Collection<com.oracle.cie.gdr.external.Distribution> distributions = new LinkedHashSet<com.oracle.cie.gdr.external.Distribution>();

  	  com.oracle.cie.gdr.external.Distribution cachedDistribution = null;

  	  for(com.oracle.cie.gdr.external.Distribution distributionTarget : distributionsTargets)
  	  {
  	    cachedDistribution = InventoryCache.getInstance().getDistribution(_metaDataHome, 
  	    																							distributionTarget.getName(), 
  	    																							distributionTarget.getVersion());
  	    if ( null == cachedDistribution )
  	    {
  	      cachedDistribution = distributionTarget;
  	      InventoryCache.getInstance().putDistribution(_metaDataHome, cachedDistribution);
  	    }

  	    distributions.add(cachedDistribution);
  	  }
  	    
      return distributions;
    }
    catch (final Exception anyException)
    {
      _log.log(Level.SEVERE, "A problem occurred when retrieving the installed distributions.", anyException);
      throw new InventoryException(anyException);
    }
  }

  @Override
  public Collection<com.oracle.cie.gdr.external.Distribution> getInstalledDistributions(Component component) throws InventoryException
  {
    return null;
  }
  
  /**
   * Returns each installed distribution whose loader holds a feature set matching the argument by
   * name and version. Example: the synthetic "DummyFeature" at the current version returns the
   * constructor's distribution, and any other name gives an empty set. A null argument raises
   * GdrException, logged as thrown under Home's class name.
   */
  public Collection<com.oracle.cie.gdr.external.Distribution> getDistributionsTargets(com.oracle.cie.gdr.external.FeatureSet featureSet) 
      throws GdrException
      {
        if (null==featureSet)
        {
          GdrException ex =  new GdrException("Method Argument featureSet is Null");        
          _log.throwing(Home.class.getName(),"getInstalledDistributions",ex);
          throw ex;
        }

        Collection<com.oracle.cie.gdr.external.Distribution> parentDistributions = new HashSet<com.oracle.cie.gdr.external.Distribution>();
        
        for (com.oracle.cie.gdr.external.Distribution installedDistribution : getInstalledDistributions())
        {
          for (FeatureSet installedFeatureSet:_featureLoader.getFeatureSets())
          {
            if (featureSet.getName().equals(installedFeatureSet.getName()) 
                &&
                featureSet.getVersion().equals(installedFeatureSet.getVersion()))
            {
              // The HashSet absorbs repeat adds when several loader feature sets match.
              parentDistributions.add(installedDistribution);
            }
          }
        }
        
        return parentDistributions;
      }  

  @Override
  public Collection<com.oracle.cie.gdr.external.FeatureSet> getInstalledFeatureSets(Component component) throws InventoryException
  {
    return null;
  }

  /**
   * Scans this home's cached patches and passes the first with an equal id to getPatch, which
   * builds a new PatchImpl without using InventoryCache. An unknown id gives null, and lookup
   * failures are logged and wrapped.
   */
  @Override
  public Patch getInstalledPatch(String patchId) throws InventoryException
  {
    // Validate parameters.
    if (StringUtil.isNullOrEmpty(patchId))
    {
      throw new InventoryException("The patch Id is required.");
    }

    // Return the installed patch corresponding to the specified patch id.
    try
    {
      Collection<com.oracle.cie.gdr.dao.pch.Patch> patches = DummyHome.getInstance().getCachedPatches(_homeDir);
      
      for (com.oracle.cie.gdr.dao.pch.Patch patch : patches)
      {
        if (patch.getPatchId().equals(patchId))
        {
          return getPatch(patch);
        }
      }
      
      return null;
    }
    catch (final Exception anyException)
    {
      _log.log(Level.SEVERE, "A problem occurred when loading installed patch.", anyException);
      throw new InventoryException(anyException);
    }
  }

  /**
   * Wraps the patch in DEINSTALL mode; a null patch gives null.
   */
  Patch getPatch(com.oracle.cie.gdr.dao.pch.Patch patch)
  {
    if (null != patch)
    {
      return new PatchImpl(patch, _metaDataHome, Mode.DEINSTALL);
    }
    
    return null;
  }

  /**
   * Loads this home's cached patches and wraps them through getPatches; failures are logged and
   * wrapped.
   */
  @Override
  public Collection<Patch> getInstalledPatches() throws InventoryException
  {
    // Return the installed patches.
    try
    {
      Collection<com.oracle.cie.gdr.dao.pch.Patch> patches = DummyHome.getInstance().getCachedPatches(_homeDir);

      return getPatches(patches);
    }
    catch (final Exception anyException)
    {
      _log.log(Level.SEVERE, "A problem occurred when loading installed patches.", anyException);
      throw new InventoryException(anyException);
    }
  }

  /**
   * Looks up each patch in the cache by id before creating and caching a wrapper. The ArrayList
   * keeps input order and, unlike the set-based methods, keeps duplicates.
   */
  Collection<Patch> getPatches(Collection<com.oracle.cie.gdr.dao.pch.Patch> patches) throws InventoryException
  {
    Collection<Patch> patchesWrappers = new ArrayList<Patch>();
    Patch cachedPatch = null;

    for (com.oracle.cie.gdr.dao.pch.Patch patch : patches)
    {
      cachedPatch = InventoryCache.getInstance().getPatch(_metaDataHome, patch.getPatchId());
      
      if ( null == cachedPatch )
      {
        cachedPatch = new PatchImpl(patch, _metaDataHome, Mode.DEINSTALL);
        InventoryCache.getInstance().putPatch(_metaDataHome, cachedPatch);
      }
      
      patchesWrappers.add(cachedPatch);
    }

    return patchesWrappers;
  }

  @Override
  public Collection<Patch> getInstalledPatches(com.oracle.cie.gdr.external.Distribution distribution) throws InventoryException
  {
    return null;
  }

  /**
   * Same scan as getInstalledPatch, but it answers with a boolean and creates no wrapper.
   */
  @Override
  public boolean isPatchInstalled(String patchId) throws InventoryException
  {
    // Validate parameters.
    if (StringUtil.isNullOrEmpty(patchId))
    {
      throw new InventoryException("The name and version parameters are required.");
    }

    // Return true if the specified patch is installed.
    try
    {
      Collection<com.oracle.cie.gdr.dao.pch.Patch> patches = DummyHome.getInstance().getCachedPatches(_homeDir);
      
      for (com.oracle.cie.gdr.dao.pch.Patch patch : patches)
      {
        if (patch.getPatchId().equals(patchId))
        {
          return true;
        }
      }
      
      return false;
    }
    catch (final Exception anyException)
    {
      _log.log(Level.SEVERE, "A problem occurred when loading installed patch.", anyException);
      throw new InventoryException(anyException);
    }
  }

  @Override
  public boolean isFeatureSetinstalled(String name, String version) throws InventoryException
  {
    return false;
  }

  /**
   * Rejects a null name or version, then looks for an exact name and version match in
   * getInstalledComponents, which rebuilds the component wrappers on every call.
   */
  @Override
  public boolean isComponentInstalled(String name, String version) throws InventoryException
  {
    if (null == name || null == version)
    {
      throw new InventoryException("The name and version are required for verifying if the component is installed.");
    }

    for (Component component : getInstalledComponents())
    {
      if (name.equals(component.getName()) && version.equals(component.getVersion()))
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean isDistributionInstalled(String name, String version) throws InventoryException
  {
    return false;
  }

  @Override
  public void refresh() throws InventoryException
  {
    //nothing to do
  }

  @Override
  public Collection<com.oracle.cie.gdr.external.FeatureSet> getInstalledFeatureSets(String type, String subtype) throws InventoryException
  {
      return null;
  }

  @Override
  public Collection<com.oracle.cie.gdr.external.FeatureSet> getInstalledFeatureSets(String type) throws InventoryException
  {
      return null;
  }

  @Override
  public String getGlobalUniqueID() throws InventoryException
  {
    return null;
  }

  @Override
  public boolean isFederatedHome() throws InventoryException
  {
      return false;
  }

  @Override
  public Collection<OracleHomeInventory> getFederatedOracleHomeInventories(FederatedRelationship relationship, boolean includeSelf) throws InventoryException
  {
      return null;
  }

  @Override
  public Collection<OracleHomeInventory> getFederatedOracleHomeInventories(FederatedRelationship relationship, FederatedSorting sorting, boolean includeSelf) throws InventoryException
  {
      return null;
  }
  
  @Override
  public Collection<Patch> getInstalledPatches(Component component) throws InventoryException
  {
      return null;
  }

  @Override
  public Collection<Patch> getInstalledPatches(com.oracle.cie.gdr.external.FeatureSet featureSet) throws InventoryException
  {
      return null;
  }

  @Override
  protected MetaDataHome loadMetaDataHome( File metaDataHome ) throws InventoryException
  {
      return null;
  } 
}
