package com.oracle.cie.gdr;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.dependency.graph.DefaultEdge;
import com.oracle.cie.dependency.graph.DefaultVertex;
import com.oracle.cie.dependency.graph.DirectedGraph;
import com.oracle.cie.dependency.graph.DirectedGraphHelper;
import com.oracle.cie.dependency.graph.EdgeFactory;
import com.oracle.cie.dependency.graph.EdgeFilter;
import com.oracle.cie.dependency.graph.VertexFactory;
import com.oracle.cie.dependency.graph.VisitorAdaptor;
import com.oracle.cie.gdr.dao.cmn.QuickReference;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.dbd.AuxiliaryDirectoryMap;
import com.oracle.cie.gdr.dao.dbd.DirectoryMap;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.pch.Patch;
import com.oracle.cie.gdr.dao.rgy.ComponentInfo;
import com.oracle.cie.gdr.dao.rgy.DistributionInfo;
import com.oracle.cie.gdr.dao.rgy.FeatureInfo;
import com.oracle.cie.gdr.dao.rgy.PatchInfo;
import com.oracle.cie.gdr.dao.rgy.ProductFamily;
import com.oracle.cie.gdr.dao.rgy.Registry;
import com.oracle.cie.gdr.dao.rgy.TargetInfo;
import com.oracle.cie.gdr.external.FederatedRelationship;
import com.oracle.cie.gdr.external.FederatedSorting;
import com.oracle.cie.gdr.helpers.DistributionHelper;
import com.oracle.cie.gdr.helpers.PatchHelper;
import com.oracle.cie.gdr.helpers.PlatformInfoHelper;
import com.oracle.cie.gdr.helpers.RegistryHelper;
import com.oracle.cie.gdr.nio.NioDelete;
import com.oracle.cie.gdr.nio.NioFileLockService;
import com.oracle.cie.gdr.nio.NioHelper;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Represents an Oracle installation home, including <code>Installation</code>
 * meta-data such as installed <code>Components</code>, <code>Features</code>, and
 * <code>Distributions</code>.
 */
public class Home  {
  private final static Logger _log = Logger.getLogger(Home.class.getName());

  public static final String INVENTORY_DIRECTORY = "inventory";
    public static final String LOCKS_DIRECTORY     = "locks";
    public static final String LOCK_FILE           = "oh.lock";
    private static final String FEDERATED_MARKER = "federated";

  private Path _home;
  private Path _registryFilePath;

  private FileTime _registryFileTimeStamp = null;
  private FileChannel _registryFC;

  private Registry _registry;
  private Collection<DistributionTarget> _installedDistributions;
  private Collection<Patch> _installedPatches;

  private static Map<Path, Home> _cache = new HashMap<Path, Home>();

  private RegistryHelper _registryHelper;
  private MetaDataHome _metaDataHome;
  private boolean _metaDataLoaded;

  private Collection<Path> _sessionFederatedHomes;
  private Set<FederatedHomeWrapper> _federatedHomes = new LinkedHashSet<FederatedHomeWrapper>();
  private FederatedHomeWrapper _selfFederatedHomeWrapper;

  private DirectedGraph<FederatedHomeWrapper, DefaultVertex<FederatedHomeWrapper>,
      String, DefaultEdge<DefaultVertex<FederatedHomeWrapper>, String>>
      _federatedHomesGraph;

  //if enabled, the breakdown of installed data is not loaded until needed,
  //only the registry is read.
  private boolean _lazyLoad = false;

  /**
   * Factory method to create or retrieve a cached Home object for the specified
   * home directory.
   * @param homeDir The home directory represented by this Home object.
   * @return Home object for specified home directory
   * @throws IOException
   * @throws DataHandlerException
   * @throws GdrException
   */
  public static Home getHome(File homeDir) throws IOException,
          DataHandlerException, GdrException {
    return getHome(homeDir, false);
  }

  /**
   * Factory method to create or retrieve a cached Home object for the specified
   * home directory.
   * @param homePath The home directory represented by this Home object.
   * @return Home object for specified home directory
   * @throws IOException
   * @throws DataHandlerException
   * @throws GdrException
   */
  public static Home getHome(Path homePath) throws IOException,
          DataHandlerException, GdrException {
    return getHome(homePath, false);
  }


  /**
   * Factory method to create or retrieve a cached Home object for the specified
   * home directory.
   * @param homeDir The home directory represented by this Home object.
   * @param lazyLoad if <code>true</code> non-essential data will only 
   * loaded when needed and will only be loaded for the selected home itself.
   * @return Home object for specified home directory
   * @throws IOException
   * @throws DataHandlerException
   * @throws GdrException
   */
  public static Home getHome(File homeDir, boolean lazyLoad) throws IOException,
          DataHandlerException, GdrException {
    return getHome(NioHelper.getInstance().getPath(homeDir), lazyLoad);
  }

  /**
   * Factory method to create or retrieve a cached Home object for the specified
   * home directory.
   * @param homeDir The home directory represented by this Home object.
   * @param lazyLoad if <code>true</code> non-essential data will only 
   * loaded when needed and will only be loaded for the selected home itself.
   * @return Home object for specified home directory
   * @throws IOException
   * @throws DataHandlerException
   * @throws GdrException
   */
  public static Home getHome(Path homeDir, boolean lazyLoad) throws IOException,
          DataHandlerException, GdrException{
        if (homeDir == null) {
            GdrException ex = new GdrException("The home directory provided was null.");
            _log.throwing(Home.class.getName(), "getHome", ex);
            throw ex;
        }

        Home home = _cache.get(homeDir);
        if (home == null) {
            home = new Home(homeDir, lazyLoad);
            _cache.put(homeDir, home);
        } else {
            boolean registryExists = Files.exists(home._registryFilePath);
            if ((home._registryFileTimeStamp == null && registryExists) ||
                    (home._registryFileTimeStamp != null &&
                     (!registryExists ||
                      !home._registryFileTimeStamp.equals(Files.getLastModifiedTime(home._registryFilePath))))) {
              //registry updated, so we will also reload loading
                if(!lazyLoad)
                  home.setLazyLoad(false);
                home.refresh();
            } else {
              //our cached copy is not yet loaded, but we do now need it.
              if(home.isLazyLoad() && !lazyLoad)
                home.disableLazyLoad();
            }
           
        }
        return home;
    }

  /**
   * Clears the local cache of Home instances specified home directory.
   */
  public static void clearCache() {
        _cache.clear();
  }

  /**
   * Constructs a Home object to represent an installation at the specified location.
   * @param home The <code>Home</code> directory that this object represents.
   */
  private Home(Path home) throws IOException, DataHandlerException, GdrException {
    this(home, false /* lazyLoad */);
  }
    
  private Home(Path home, boolean lazyLoad) throws IOException, DataHandlerException, GdrException {
    _lazyLoad = lazyLoad;
    setHome(home);
  }

    public void setHome(Path home) throws GdrException, IOException, DataHandlerException {
        if (home == null) {
            GdrException ex = new GdrException("The home directory provided was null.");
            _log.throwing(Home.class.getName(), "setHome", ex);
            throw ex;
        }
        _home = home;
        if (_log.isLoggable(Level.FINER))
            _log.finer("Using home: " + _home);
        _registryHelper = getRegistryHelper(_home);
        _registryFilePath = getInventoryDirectoryPath().resolve("registry.xml");
        refresh();
    }

    /**
     * Get instance of RegistryHelper.  Allows injection of specifics of OH version in subclass.
     * @param home the home
     * @return registry helper
     */
    protected RegistryHelper getRegistryHelper(File home) {
      return getRegistryHelper(NioHelper.getInstance().getPath(home));
    }

    protected RegistryHelper getRegistryHelper(Path home) {
        return RegistryHelper.getInstance(RegistryHelper.getConfiguredClassLoader(home.resolve(System.getProperty("HOME_MODULES_PATH",
                "oui/modules"))));
    }

    /**
     * Gets the home directory of this Home object.
     * @return The home directory
     */
  public File getHome() {
    return _home != null ? _home.toFile() : null;
  }
    
  /**
   * Gets the home directory of this Home object.
   * @return The home directory
   */
  public Path getHomePath() {
    return _home;
  }

  /**
   * Gets the <code>Registry</code> associated with this <code>Home</code>.
   * @return The <code>Registry</code> associated with the <code>Home</code>.
   */
  public Registry getRegistry() {
    return _registry;
  }

  /**
   * Gets the inventory directory of <code>Home</code> directory of this <code>Home</code> object.
   * @return The inventory directory.
   */
    public File getInventoryDirectory() {
        return getInventoryDirectory(_home).toFile();
    }

    public Path getInventoryDirectoryPath() {
        return getInventoryDirectory(_home);
    }

    /**
     * Gets the inventory directory for the specified <code>Oracle</code> home.
     * @param home Home
     * @return inventory directory
     */
    public static File getInventoryDirectory(File home) {
        return getInventoryDirectory(NioHelper.getInstance().getPath(home)).toFile();
    }

    public static Path getInventoryDirectory(Path home) {
        return home.resolve(INVENTORY_DIRECTORY);
    }

  /**
   * Gets the file associated with the Registry being used by this Home object.
   * @return The registry file
   */
  public File getRegistryFile() {
    return _registryFilePath.toFile();
  }

  /**
   * Gets the file associated with the Registry being used by this Home object.
   * @return The registry file
   */
    public Path getRegistryFilePath() {
        return _registryFilePath;
    }

    public ClassLoader getClassLoader() {
      return _registryHelper.getClassLoader();
    }

    public RegistryHelper getRegistryHelper() {
        return _registryHelper;
    }

  
  /**
   * Whether or not this home will delay loading sub-component item until needed.  This
   * is generally done at it can be time consuming to load all inventory information
   * for each home.
   */
  public boolean isLazyLoad() {
    return _lazyLoad;
  }

  /**
   * Whether or not this home will delay loading sub-component item until needed.  This
   * is generally done at it can be time consuming to load all inventory information
   * for each home.
   * @param lazyLoad
   */
  void setLazyLoad(boolean lazyLoad) {
    _lazyLoad = lazyLoad;
  }

  /**
   * Completely loads the data for this home, if it is lazy.
   * @throws GdrException
   * @throws IOException
   * @throws DataHandlerException
   */
  public void disableLazyLoad() 
    throws GdrException, IOException, DataHandlerException
  {
    if(isLazyLoad())
    {
      setLazyLoad(false);
      loadInstalledMetaData();
    }
  }

  public Set<Home> getDirectDependencyFederatedHomes(boolean includeSelf){
    return getFederatedHomes(FederatedRelationship.DIRECT_DEPENDENCY, includeSelf);
  }

  public Set<Home> getChainedFederatedHomes(boolean includeSelf){
    return getFederatedHomes(FederatedRelationship.CHAINED_DEPENDENCY, includeSelf);
  }

  public Set<Home> getAffiliateFederatedHomes(boolean includeSelf){
    return getFederatedHomes(FederatedRelationship.AFFILIATE, includeSelf);
  }

  public Set<Home> getAllFederatedHomes(boolean includeSelf){
    return getFederatedHomes(FederatedRelationship.ALL, includeSelf);
  }

  /**
   * Returns the federated homes matching the relationship, sorted with
   * direct homes first.
   */
  public Set<Home> getFederatedHomes(FederatedRelationship relationship, boolean includeSelf) {
    return getFederatedHomes(relationship, FederatedSorting.DIRECT_FIRST, includeSelf);
  }

  /**
   * Returns a sorted set of federated homes, including this home, that belong to this Home
   * according to the specified sorting method.  The set of homes may be filtered according to the relationship
   * provided and are sorted according to the FederatedSorting passed in.  A home marked as
   * direct belongs to this home, meaning that it is referenced in this home's registry.  A home
   * marked as chained is one that belongs to another home referenced by this home
   * or another chained home.
   *
   * Note that the direct property and chained property are not mutually exclusive,
   * as a direct home may also be a chained home.
   */
  public Set<Home> getFederatedHomes(FederatedRelationship relationship, FederatedSorting sorting, boolean includeSelf) {
    Set<Home> homes = new LinkedHashSet<Home>();

    //filter & sort picks up all relevante homes
    final Set<FederatedHomeWrapper> federatedHomes = new LinkedHashSet<FederatedHomeWrapper>();
    if(sorting == null || sorting.isDirect())
      federatedHomes.addAll(_federatedHomes); /* already sorted by direct */
    else
      federatedHomes.addAll(getSortedFederatedHomes(sorting));

    for (FederatedHomeWrapper federatedHome : federatedHomes) {
      if (federatedHome.isSelf()) {
        if(includeSelf)
          homes.add(federatedHome.getHome()); //include self
        continue;
      }

      //all
      if (relationship.isAll()) {
        //add home
      } else if ((relationship.isDirectDependency() && federatedHome.isDirect()) ||
                 (relationship.isChainedDependency() && federatedHome.isChained()) ||
                 (relationship.isIncomingDirect() && federatedHome.isIncomingDirect()) ||
                 (relationship.isIncomingChained() && federatedHome.isIncomingChained()) ||
                 (relationship.isBidirectionalChained() && (federatedHome.isChained() || federatedHome.isIncomingChained())) ||
                 //affiliate: neither direct nor chained
                 (relationship.isAffiliate() && !(federatedHome.isDirect() || federatedHome.isChained()))) {
        //add home
      } else {
        //ignore
        continue;
      }
      homes.add(federatedHome.getHome());
    }

    return homes;
  }

    /**
     * <code>Collection</code> of home directories to treat as federated for operations such as <code>isInstalled</code>.
     * These home directories are not recorded in the <code>Registry</code>.
     * @return A copy of the <code>Collection</code> of federated home directories.
     */
    public Collection<Path> getSessionFederatedHomes() {
        //protect against direct change of collection, since
        //that could invalidate internal state, which really just uses it for initial load
        //which will be done on demand when needed
        return _sessionFederatedHomes != null ? new LinkedHashSet<Path>(_sessionFederatedHomes) : null;
    }

    /**
     * Sets the home directories to treat as federated for operations such as <code>isInstalled</code>.
     * These home directories are not recorded in the <code>Registry</code>.
     * @param homes Home directories to treat as federated.
     */
  public void setSessionFederatedHomes(Collection<Path> homes)
    throws DataHandlerException, GdrException, IOException
  {
      if (homes != null && !homes.isEmpty()) {
          for (Path home : homes) {
              if (home == null) {
                  GdrException ex = new GdrException("The federated home directory provided was null.");
                  _log.throwing(Home.class.getName(), "addFederatedHomes", ex);
                  throw ex;
              }

              if (!Files.isDirectory(home)) {
                  GdrException ex = new GdrException("Federated home does not exist: " + home);
                  _log.throwing(Home.class.getName(), "addFederatedHomes", ex);
                  throw ex;
              } else if (home.equals(getHomePath())) {
                  GdrException ex = new GdrException("Cannot add home to itself as a federated home: " + home);
                  _log.throwing(Home.class.getName(), "addFederatedHomes", ex);
                  throw ex;
              }
          }
      }
      _sessionFederatedHomes = homes == null ? null : new LinkedHashSet<Path>(homes);
      loadFederatedHomes();
  }

    /**
     * Returns whether any federated homes have been defined.
     * @return True if federated homes have been defined.
     */
  public boolean isFederatedHome() {
    return !getFederatedHomes(FederatedRelationship.ALL, false).isEmpty();
  }

    private boolean hasFederatedHome(Path homeDir) {
        if (homeDir != null && isFederatedHome()) {
            for (FederatedHomeWrapper federatedHome : _federatedHomes) {
                if (homeDir.equals(federatedHome.getHome().getHomePath())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Gets the <code>MetaDataHome</code> for the inventory directory of this <code>Home</code>.
     * @return The meta-data home.
     */
    public MetaDataHome getMetaDataHome() throws GdrException {
        if (_metaDataHome == null) {
            _metaDataHome = new MetaDataHome(getInventoryDirectoryPath());
            _metaDataHome.setClassLoader(getClassLoader());
        }
        return _metaDataHome;
    }
    
    /**
     * Gets the <code>Collection</code> of <code>DistributionTargets</code>
     * for the specified home directory.
     * @return <code>Collection</code> of <code>DistributionTargets</code>
     */
    public Collection<DistributionTarget> getInstalledDistributions() {
      if(isLazyLoad())
        throw new IllegalStateException("Home meta-data has not been loaded. "
          + "Call getHome with lazy loading disable to get home meta-data loaded.");
        return new ArrayList<DistributionTarget>(_installedDistributions);
    }

    /**
     * Gets the <code>Collection</code> of <code>DistributionTargets</code>
     * for the specified home directory.  Includes distributions from federated homes.
     * @return <code>Collection</code> of <code>DistributionTargets</code>
     */
    public Collection<DistributionTarget> getFederatedInstalledDistributions(FederatedRelationship relationship)
      throws GdrException, IOException, DataHandlerException
    {
      return getFederatedInstalledDistributions(relationship, true);
    }

    /**
     * Gets the <code>Collection</code> of <code>DistributionTargets</code>
     * for the specified home directory.  Includes distributions from the federated homes
     * matching the relationship.
     * @param relationship Relationship of the federated homes to include.
     * @param includeSelf To include distributions in this home.
     * @return <code>Collection</code> of <code>DistributionTargets</code>
     */
    public Collection<DistributionTarget> getFederatedInstalledDistributions(FederatedRelationship relationship, boolean includeSelf)
      throws GdrException, IOException, DataHandlerException
    {

        Collection<DistributionTarget> installed = includeSelf ?
                getInstalledDistributions() :
                new ArrayList<DistributionTarget>();
        if (isFederatedHome()) {
            for (Home federatedHome : getFederatedHomes(relationship, false)) {
              if(federatedHome.isLazyLoad())
                federatedHome.disableLazyLoad();

              installed.addAll(federatedHome.getInstalledDistributions());
            }

        }
        return installed;
    }
    
    /**
     * Gets the <code>DistributionTarget</code> of name and version, if the
     * <code>Distribution</code> is installed.
     * @return <code>DistributionTarget</code> or null
     */
    public DistributionTarget getInstalledDistribution(String name, String version) {
        if (!StringUtil.isNullOrEmpty(name,true) && !StringUtil.isNullOrEmpty(version,true)) {
            Collection<DistributionTarget> installedDistributions = getInstalledDistributions();
            if (installedDistributions != null && !installedDistributions.isEmpty()) {
                for (DistributionTarget installedDistribution : installedDistributions) {
                    if (name.equals(installedDistribution.getDistributionName()) &&
                            version.equals(installedDistribution.getDistributionVersion())) {
                        return installedDistribution;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Gets the <code>Collection</code> of installed <code>DistributionTargets</code>
     * that contain the specified FeatureSet.
     * @return <code>collection</code> of DistributionTargets.
     */
    public Collection<DistributionTarget> getInstalledDistributions(FeatureSet featureSet)
            throws GdrException {
        if(null == featureSet){
            GdrException ex = new GdrException("Method Argument featureSet is Null");
            _log.throwing(Home.class.getName(), "getInstalledDistributions", ex);
            throw ex;
        } else {
            Collection<DistributionTarget> parentDistributions = new HashSet<DistributionTarget>();
            for(DistributionTarget installedDistribution : getInstalledDistributions()){
                for(FeatureSet installedFeatureSet : installedDistribution.getFeatureSets()){
                    if(featureSet.equals(installedFeatureSet))
                        parentDistributions.add(installedDistribution);
                }
            }
            return parentDistributions;
        }
    }

    /**
     * Gets the <code>Collection</code> of <code>DistributionTargets</code>
     * that contein the specified component reference
     * @return <code>Collection</code> of DistributionTargets.
     */
    public Collection<DistributionTarget> getInstalledDistributions(ComponentReference component)
            throws GdrException {
        if(null == component){
            GdrException ex = new GdrException("Method Argument Component is Null");
            _log.throwing(Home.class.getName(), "getInstalledDistributions", ex);
            throw ex;
        } else {
            Collection<DistributionTarget> parentDistributions = new HashSet<DistributionTarget>();
            for(FeatureSet installedFeatureSet : getInstalledFeatureSets(component)){
                parentDistributions.addAll(getInstalledDistributions(installedFeatureSet));
            }
            return parentDistributions;
        }
    }

    /**
     * Gets the <code>Collection</code> of <code>FeatureSets</code>
     * for the specified home directory.
     * @return <code>collection</code> of FeatureSets.
     */
    public Set<FeatureSet> getInstalledFeatures() {
        Set<FeatureSet> installed = new HashSet<FeatureSet>();
        Collection<DistributionTarget> installedDists = getInstalledDistributions();
        if (installedDists != null && !installedDists.isEmpty()) {
            for (DistributionTarget target : installedDists) {
                installed.addAll(target.getInstalledFeatureSets());
            }
        }
        return installed;
    }

  /**
   * Gets the <code>Collection</code> of <code>FeatureSets</code>
   * for the specified home directory.  Includes features from federated homes (depending on relationship).
   * @return <code>collection</code> of FeatureSets.
   */
  public Set<FeatureSet> getFederatedInstalledFeatures(FederatedRelationship relationship)
    throws GdrException, IOException, DataHandlerException 
  {
    return getFederatedInstalledFeatures(relationship, true); /* includeSelf */
  }

  /**
   * Gets the <code>Collection</code> of <code>FeatureSets</code>
   * for the specified home directory.  Includes features from federated homes (depending on relationship).
   * @return <code>collection</code> of FeatureSets.
   */
  public Set<FeatureSet> getFederatedInstalledFeatures(FederatedRelationship relationship, boolean includeSelf)
    throws GdrException, IOException, DataHandlerException 
  {
    Set<FeatureSet> installed = new HashSet<FeatureSet>();

    if(includeSelf)
    {
      installed.addAll(getInstalledFeatures());
    }

    if (isFederatedHome()) {
      for (Home federatedHome : getFederatedHomes(relationship, false)) {
        if(federatedHome.isLazyLoad())
          federatedHome.disableLazyLoad();

        installed.addAll(federatedHome.getInstalledFeatures());
      }
    }
    return installed;
  }

  /**
   * Returns the home that installed a specific <code>FeatureSet</code>.  Hopefully,
   * if a <code>FeatureSet</code> is installed multiple times, it is the same exact
   * <code>FeatureSet</code>, if not, this method may not return the expected value.
   * @param featureSet The <code>FeatureSet</code> should be checked for
   * @param relationship Relationship of the federated <code>Homes</code> that should be checked
   * @return <code>Home</code> where the specified feature set is installed
   */
    public Home getFeatureSetFederatedHome(FeatureSet featureSet, FederatedRelationship relationship)
    throws GdrException, IOException, DataHandlerException
    {
        if (featureSet != null && isFederatedHome()) {
            for (Home federatedHome : getFederatedHomes(relationship, false)) {
                if(federatedHome.isLazyLoad())
                    federatedHome.disableLazyLoad();

                if (federatedHome.isFeatureInstalled(featureSet.getName(), featureSet.getVersion())) {
                    return federatedHome;
                }
            }
        }
        return null;
    }

    /**
     * Gets the <code>FeatureSet</code> associated with the specified <code>Reference</code>.
     * For an installed <code>FeatureSet</code> to be associated with the reference, it
     * simply needs to have the same name and version.
     * @param reference The reference used to determine the relevant <code>Feature</code>
     * @return The <code>FeatireSet</code> associated with the specified FeatureSet.
     */
  public FeatureSet getInstalledFeature(Reference reference) {
    FeatureSet feature = null;
    Set<FeatureSet> installedFeatureSets = getInstalledFeatures();
    if (installedFeatureSets != null && !installedFeatureSets.isEmpty()) {
      for (FeatureSet installedFeatureSet : installedFeatureSets) {
        if (installedFeatureSet.getName().equals(reference.getName()) &&
                installedFeatureSet.getVersion().equals(reference.getVersion())) {
          feature = installedFeatureSet;
          break;
        }
      }
    }
    return feature;
  }

    /**
     * Checks if a <code>Feature</code> is installed.
     * @param reference The <code>Feature</code> to check for installation.
     * @return <code>true</code> if the <code>Feature</code> is installed,
     * <code>false</code> otherwise.
     */
    public boolean isFeatureInstalled(Reference reference) {
        return getInstalledFeature(reference) != null;
    }

    /**
     * Checks if a <code>Feature</code> is installed with the specified name and version.
     * @param name The name of the <code>Feature</code> to check for installation.
     * @param version The version of the <code>Feature</code> to check for installation.
     * @return <code>true</code> if the <code>Feature</code> is installed,
     * <code>false</code> otherwise.
     */
    public boolean isFeatureInstalled(String name, String version) {
        return isFeatureInstalled(new QuickReference(name, version));
    }

    /**
     * Gets the <code>Collection</code> of <code>FeatureSets</code>
     * for the specified component reference if they are installed.
     * @return <code>collection</code> of FeatureSets.
     */
    public Set<FeatureSet> getInstalledFeatureSets(ComponentReference component)
            throws GdrException {
        if(null == component){
            GdrException ex = new GdrException("Method Argument component is Null");
            _log.throwing(Home.class.getName(), "getInstalledFeatureSets", ex);
            throw ex;
        } else {
            Set<FeatureSet> parentFeatureSet = new HashSet<FeatureSet>();
            for (FeatureSet installedFeatureSet : getInstalledFeatures()){
                for(ComponentReference compRef : installedFeatureSet.getComponentReferences()){
                    if(component.equals(compRef))
                        parentFeatureSet.add(installedFeatureSet);
                }
            }
            return parentFeatureSet;
        }
    }

    /**
     * Gets the <code>Collection</code> of <code>ComponentReference</code>s
     * for the specified home directory.
     * @return <code>collection</code> of Components.
     */
    public Set<ComponentReference> getInstalledComponents() {
        Set<ComponentReference> installed = new HashSet<ComponentReference>();
        Collection<DistributionTarget> installedDists = getInstalledDistributions();
        if (installedDists != null && !installedDists.isEmpty()) {
            for (DistributionTarget target : installedDists) {
                installed.addAll(target.getInstalledComponents());
            }
        }
        return installed;
    }

    public ComponentReference getInstalledComponent(String name, String version) throws GdrException {
        return getInstalledComponent(name, version, null);
    }

    /**
     * Returns the ComponentReference with the specified name and version that is installed in this home.
     *
     * @param name name of component
     * @param version version of compoennt
     * @return null if component not installed
     * @throws GdrException if either name or version is null
     */
    public ComponentReference getInstalledComponent(String name, String version, String patchLevel) throws GdrException {
        if (null != name  && null != version) {
            for (ComponentReference component : getInstalledComponents()) {
                if (name.equals(component.getName()) && version.equals(component.getVersion())
                    && (patchLevel == null || patchLevel.equals(component.getPatchLevel())) )
                {
                    return component;
                }
            }
            return null;
        } else {
            GdrException ex = new GdrException("Method Argument Name is " + name +
                    " and method argument Version is " + version + "  One of these is null");
            _log.throwing(Home.class.getName(), "getInstalledComponent", ex);
            throw ex;
        }
    }

    /**
     * Checks if a <code>Component</code> is installed.
     * @param name The <code>Name</code> of the <code>Component</code> to check for installation.
     * @param version The <code>Version</code> of the <code>Component</code> to check for installation.
     * @return <code>true</code> if the <code>Compnent</code> is installed,
     * <code>false</code> otherwise.
     */
    public boolean isComponentInstalled(String name, String version) {
        return isComponentInstalled(name, version, null);
    }

    /**
     * Checks if a <code>Component</code> is installed.
     * @param name The <code>Name</code> of the <code>Component</code> to check for installation.
     * @param version The <code>Version</code> of the <code>Component</code> to check for installation.
     * @return <code>true</code> if the <code>Compnent</code> is installed,
     * <code>false</code> otherwise.
     */
    public boolean isComponentInstalled(String name, String version, String patchLevel) {
        try {
            return getInstalledComponent(name, version, patchLevel) != null;
        } catch (GdrException e) {
            return false;
        }
    }

    /**
     * Gets the <code>Collection</code> of <code>DistributionTargets</code>
     * for the specified FeatureSet.
     * @param feature contains the FeatureSet object for Validation .
     * @return <code>Collection</code> of <code>DistributionTargets</code>.
     */
    public Collection<DistributionTarget> getDistributionTargetsForFeature(FeatureSet feature) {
        Collection<DistributionTarget> targets = new ArrayList<DistributionTarget>();
        Collection<DistributionTarget> installedDists = getInstalledDistributions();
        if (installedDists != null && !installedDists.isEmpty()) {
            for (DistributionTarget target : installedDists) {
                // depending on how many dist targets and features there are, this could be bad
                if (target.getInstalledFeatureSets().contains(feature)) {
                    targets.add(target);
                }
            }
        }
        return targets;
    }

    /**
     * Gets the <code>Collection</code> of <code>DistributionTargets</code>
     * for the specified FeatureSet.
     * @param feature contains the FeatureSet object for Validation .
     * @return <code>Collection</code> of <code>DistributionTargets</code>.
     */
    public Collection<DistributionTarget> getAllDistributionTargetsForFeature(FeatureSet feature) {
        Collection<DistributionTarget> targets = new ArrayList<DistributionTarget>();
        Collection<DistributionTarget> installedDists = getInstalledDistributions();
        if (installedDists != null && !installedDists.isEmpty()) {
            for (DistributionTarget target : installedDists) {
                // depending on how many dist targets and features there are, this could be bad
                if (target.getFeatureSets().contains(feature)) {
                    targets.add(target);
                }
            }
        }
        return targets;
    }

    /**
     * Gets the <code>Collection</code> of <code>DistributionTargets</code>
     * that reference the specified FeatureSet, but have not actually
     * installed the FeatureSet.
     * @param feature contains the FeatureSet object for Validation .
     * @return <code>Collection</code> of <code>DistributionTargets</code>.
     */
    public Collection<DistributionTarget> getReferencingDistributionTargets(FeatureSet feature) {
        Collection<DistributionTarget> targetsWithInstalledReference = getDistributionTargetsForFeature(feature);
        Collection<DistributionTarget> targets = getAllDistributionTargetsForFeature(feature);
        for (DistributionTarget target : targetsWithInstalledReference) {
            if (targets.contains(target)) {
                targets.remove(target);
            }
        }
        return targets;
    }

    /**
     * Reloads the meta-data from the registry file.
     * @throws IOException
     * @throws DataHandlerException
     * @throws GdrException
     */
  public void refresh() throws IOException, DataHandlerException, GdrException {
    if (_metaDataHome != null) {
      //drop all cached meta-data for this installation
      DistributionLoaderFactory.clearCache(_metaDataHome);
      _metaDataHome = null;
    }

    if(_metaDataLoaded) {
      _installedDistributions = null;
      _installedPatches = null;
      _metaDataLoaded = false;
    }

    loadHomeMetaData();
  }

    /**
     * Loads all the installation meta data for this home directory including distributions and patches.
     * @throws GdrException
     * @throws IOException
     * @throws DataHandlerException
     */
    protected synchronized void loadHomeMetaData()
            throws GdrException, IOException, DataHandlerException {
        _registry = null;

        Path registryPath = getRegistryFilePath();
        if (Files.exists(registryPath)) {
            _registryFileTimeStamp = Files.getLastModifiedTime(registryPath);
        } else {
            _registryFileTimeStamp = null;
        }
        
        if (Files.exists(_home)) {
            Path registryDir = getInventoryDirectoryPath();
            if (Files.exists(registryDir) && Files.exists(registryPath)) {
                _registry = _registryHelper.getRegistry(getRegistryFilePath());
            }
        }
        if (_registry == null) {
            _registry = _registryHelper.getRootWrapper();
            _registry.setHome(_home.toString());
            _registry.setPlatform(PlatformInfoHelper.getInstance().getCurrentPlatformId());
        }

      
      if( ! isLazyLoad())
        loadInstalledMetaData();
    }

  /**
   * Loads all the virtualized meta-data for this home.  This will include
   * "virtual federated homes", so that even when an instance is not federated
   * the instance  will think it is until the "virtual federated homes" are removed
   * using setSessionFederatedHomes
   * @throws DataHandlerException
   * @throws GdrException
   * @throws IOException
   */
    protected void loadInstalledMetaData()
    throws GdrException, IOException, DataHandlerException
    {
      if(!_metaDataLoaded) {
        loadFederatedHomes();
        loadInstalledDistributions();
        loadInstalledPatches();
        _metaDataLoaded = true;
      }
    }

    protected void loadFederatedHomes() throws DataHandlerException, GdrException, IOException {
        _federatedHomes.clear();

        //build a new graph
        _federatedHomesGraph =
            new OrderedDirectedGraph(
                new DefaultVertex.DefaultVertexFactory(),
                new DefaultEdge.DefaultEdgeFactory());


        //add self, first, so everything else hangs off of it
        _selfFederatedHomeWrapper = new FederatedHomeWrapper(this, false /* direct */, true /* self */);
        DefaultVertex<FederatedHomeWrapper> currentHomeVertex = _federatedHomesGraph.insertVertex(_selfFederatedHomeWrapper);
        _federatedHomes.add(_selfFederatedHomeWrapper);

        //load registry relationships
        if (_registry != null) {
            for (String federatedHome : _registry.getFederatedHomes()) {
                Path federatedHomePath = NioHelper.getInstance().getPath(federatedHome);
                if (isValidHome(federatedHomePath)) {
                    addDirectFederatedHome(federatedHomePath);
                } else {
                    throw new GdrException("The federated home " + federatedHomePath + " referenced by home " +
                            getHomePath() + " is not a valid home.");
                }
            }
        }

        //load session federated homes
        if (_sessionFederatedHomes != null) {
            for (Path sessionFederatedHome : _sessionFederatedHomes)
                addDirectFederatedHome(sessionFederatedHome);
        }

        //Load peer Homes
        Path homeParent = getHomeParent();
        if (homeParent != null && Files.isDirectory(homeParent)) {
            //Note that the home parent directory might not be due to nesting, likely via a symlink
            //This is expected and has not problem.
            List<Path> peerDirs = new ArrayList<Path>();
            try (DirectoryStream<Path> files = Files.newDirectoryStream(homeParent)) {
                for (Path path : files)
                    if (Files.isDirectory(path))
                        peerDirs.add(path);
            }
            Map<Path, Home> peerHomes = new LinkedHashMap<Path, Home>();

            if (!peerDirs.isEmpty()) {
                Collections.sort(peerDirs, new Comparator<Path>() {
                            public int compare(Path o1, Path o2) {
                                return o1.getFileName().toString().compareTo(o2.getFileName().toString());
                            }
                        });

                //get all known "peer" homes
                for (Path peerDir : peerDirs) {
                  Path peerDirPath = NioHelper.getInstance().getPath(peerDir.toString());
                    if (!peerDirPath.equals(getHomePath()) && !hasFederatedHome(peerDirPath) && isFederatedHome(peerDirPath)) {
                        //go ahead and load and cache "peer" home so we don't have to double load
                        //note that peer has not relationship to this home by logic (marked as direct or not), since this is just peer knowledge
                        peerHomes.put(peerDirPath, Home.getHome(peerDirPath, true));
                    }
                }
            }

          for (Map.Entry<Path, Home> entry : peerHomes.entrySet()) {
                  //ensure path of found peer matches where physically found
                  Path registryHomeLocation = NioHelper.getInstance().getPath(entry.getValue().getRegistry().getHome());
                  if (!entry.getKey().equals(registryHomeLocation)) {
                      if (_log.isLoggable(Level.FINE))
                          _log.fine("Ignoring peer federated oracle home whose physical location (" +
                                  entry.getKey() + ") does not match its " +
                                  "registry's home location (" + registryHomeLocation + ").");
                      continue;
                  }

                  FederatedHomeWrapper federatedHome =
                          new FederatedHomeWrapper(entry.getValue(), false /* direct */, false /* self */);
                  DefaultVertex<FederatedHomeWrapper> vertex = _federatedHomesGraph.getVertex(federatedHome);
                  if (vertex == null) {
                      if (_log.isLoggable(Level.FINE))
                          _log.fine("Adding peer federated home: " + federatedHome);
                      vertex = _federatedHomesGraph.insertVertex(federatedHome);
                  }
                  addChildFederatedHomes(vertex);
              }        

            //mark chained direct peers of this home
            FederatedHomeVisitor visitor = new FederatedHomeVisitor(null);
            visitor.setMarkChained(true);
            DirectedGraphHelper.depthFirstEdgeTraversal(_federatedHomesGraph, visitor, currentHomeVertex, true);

            //now see if they have anything that we should be aware of as well
            //process copy, since we're going to add home to the origional set
            visitor.setMarkChained(false);
            for (FederatedHomeWrapper chain : new LinkedHashSet<FederatedHomeWrapper>(visitor.getVisited())) {
                DefaultVertex<FederatedHomeWrapper> chainVertex = _federatedHomesGraph.getVertex(chain);
                DirectedGraphHelper.depthFirstEdgeTraversal(_federatedHomesGraph, visitor, chainVertex, false);
            }

            //we now have a good concept of how "peer" homes are related and what they belong to
            //remove any other homes that are not relevant
            _federatedHomes.addAll(visitor.getVisited());
            for (DefaultVertex<FederatedHomeWrapper> vertex : _federatedHomesGraph.getVertices())
                if (!_federatedHomes.contains(vertex.getKey())) {
                    if (_log.isLoggable(Level.FINE))
                        _log.fine("Removing unrelated federated home: " + vertex.getKey());
                    _federatedHomesGraph.removeVertex(vertex.getKey());
                }

            DefaultVertex<FederatedHomeWrapper> selfVertex = _federatedHomesGraph.getVertex(_selfFederatedHomeWrapper);
            List<DefaultEdge<DefaultVertex<FederatedHomeWrapper>, String>> incoming =
                      _federatedHomesGraph.getIncomingEdges(selfVertex);
            setFederatedIncoming(incoming, true); //true - top level incoming are edges, all others incoming are chains
            _federatedHomes = getSortedFederatedHomes(FederatedSorting.DIRECT_FIRST);
        }
    }

  private void setFederatedIncoming(List<DefaultEdge<DefaultVertex<FederatedHomeWrapper>, String>> incoming, boolean direct)
  {
    if(incoming != null)
    {
      for(DefaultEdge<DefaultVertex<FederatedHomeWrapper>, String> incomingEdge : incoming)
      {
        DefaultVertex<FederatedHomeWrapper> incomingVertex = incomingEdge.getSource();
        if(direct)
          incomingVertex.getKey().setIncomingDirect(true);

        //a home already marked has had its incoming homes marked, as homes may name each other
        if(!incomingVertex.getKey().isIncomingChained()) {
          incomingVertex.getKey().setIncomingChained(true);
          setFederatedIncoming(_federatedHomesGraph.getIncomingEdges(incomingVertex), false);
        }
      }
    }
  }

  /**
   * Adds the specified federated home to the set of federated homes
   * @param home Federated home of directory.
   * @throws DataHandlerException
   * @throws GdrException
   * @throws IOException
   */
    private void addDirectFederatedHome(Path home)
            throws DataHandlerException, GdrException, IOException {

        //lets make sure we're not adding ourselves as a federated home
        //and ignore it if we are
        if(getHomePath().equals(home))
        {
            if(_log.isLoggable(Level.FINE))
                _log.fine("Ignoring attempt to add self as a federated home: " + home);
            return;
        }

        FederatedHomeWrapper existingFederatedHome  = null;

        //see if we already know this home
        for (FederatedHomeWrapper federatedHome: _federatedHomes) {
            if (federatedHome.getHome().getHomePath().equals(home)) {
                existingFederatedHome = federatedHome;
                break;
            }
        }

        DefaultVertex<FederatedHomeWrapper> childVertex = null;
        if (existingFederatedHome == null) {
            if (_log.isLoggable(Level.FINE))
                _log.fine("Adding federated home: " + home);
            //not found, so create it and mark it as direct
            existingFederatedHome = new FederatedHomeWrapper(Home.getHome(home, true /* lazyLoad */),
                    true /* direct */, false /* self */);
            _federatedHomes.add(existingFederatedHome);
            childVertex = _federatedHomesGraph.insertVertex(existingFederatedHome);
        } else if (!existingFederatedHome.isDirect()) {
            //mark the peer home as now being a direct federated home
            //it is obviously chained also now too
            if (_log.isLoggable(Level.FINE))
                _log.fine("Updating existing federated home to be direct: " + home);
            existingFederatedHome.setDirect(true);
            existingFederatedHome.setChained(true);
            childVertex = _federatedHomesGraph.getVertex(existingFederatedHome);
        }

        if (childVertex != null) {
            //edge should now be from self to new home
            DefaultVertex<FederatedHomeWrapper> vertex = _federatedHomesGraph.getVertex(_selfFederatedHomeWrapper);
            String edgeKey = getFederatedGraphEdgeKey(vertex, childVertex);
            if(_federatedHomesGraph.getEdge(edgeKey) == null) {
                //don't create dup edges
                if (_log.isLoggable(Level.FINE))
                    _log.fine("Inserting federated home edge: " + edgeKey);
                _federatedHomesGraph.insertDirectedEdge(vertex, childVertex, edgeKey);
            }

            //now add homes to the child
            addChildFederatedHomes(childVertex);
        }
    }

  /**
   * Adds the children of the specified vertex if not already present in the graph
   * @param vertex Reference vertex
   * @throws DataHandlerException
   * @throws GdrException
   * @throws IOException
   */
    private void addChildFederatedHomes(DefaultVertex<FederatedHomeWrapper> vertex) throws
            DataHandlerException, GdrException, IOException {
      if (vertex != null) {
        for (String child : vertex.getKey().getHome().getRegistry().getFederatedHomes()) {
        	Path childHome = NioHelper.getInstance().getPath(child);
          FederatedHomeWrapper childFederatedHome;
          //reuse the original self instance instead of creating a new one
          if (childHome.equals(getHomePath())) {
            childFederatedHome = _selfFederatedHomeWrapper;
          } else {
            childFederatedHome = new FederatedHomeWrapper(Home.getHome(childHome, true),  false /* direct */, false /* self */);
          }

          DefaultVertex<FederatedHomeWrapper> childVertex = _federatedHomesGraph.getVertex(childFederatedHome);
          if (childVertex == null) {
            childVertex = _federatedHomesGraph.insertVertex(childFederatedHome);
          }

          String edgeKey = getFederatedGraphEdgeKey(vertex, childVertex);
          if(_federatedHomesGraph.getEdge(edgeKey) == null) {
            //don't create dup edges
            if (_log.isLoggable(Level.FINE))
              _log.fine("Inserting federated home edge: " + edgeKey);
            _federatedHomesGraph.insertDirectedEdge(vertex, childVertex, edgeKey);

            //recursive, once for each edge, as homes may name each other
            addChildFederatedHomes(childVertex);
          }
        }
      }
    }

    /**
     * Creates a key that can be used for an edge, this edge goes from the
     * parent to the child.
     * @param vertex Reference vertex
     * @param childVertex The child of the parent vertex
     * @return Key to a specific relationship between vertices
     */
    private String getFederatedGraphEdgeKey (DefaultVertex<FederatedHomeWrapper> vertex,
                                             DefaultVertex<FederatedHomeWrapper> childVertex) {
        return vertex.getKey() +  "->" + childVertex.getKey();
    }

    /**
     * Returns a copy of the set of federated homes specifying the order.
     * @param sorting Sorting to apply to federated home collection
     * @return Copy of federated home set, appropriately sorted
     */
    private Set<FederatedHomeWrapper> getSortedFederatedHomes(FederatedSorting sorting) {
        final Set<FederatedHomeWrapper> federatedHomes = new LinkedHashSet<FederatedHomeWrapper>();
        if (_federatedHomesGraph.getNumberOfVertices() > 1) {
            if (sorting == null || sorting.isDirect()) {
                //Default, direct homes first
                //Perform a depth first traversal of the graph.
                DefaultVertex<FederatedHomeWrapper> startVertex = _federatedHomesGraph.getVertex(_selfFederatedHomeWrapper);
                FederatedHomeVisitor visitor = new FederatedHomeVisitor(null);

                //direct children
                DirectedGraphHelper.depthFirstEdgeTraversal(_federatedHomesGraph, visitor, startVertex, true, new ReverseEdgeFilter());
                federatedHomes.addAll(visitor.getVisited());

                //indirect chains
                //process copy, since the visitor is cleared for each chain
                for (FederatedHomeWrapper wrapper : new ArrayList<FederatedHomeWrapper>(visitor.getVisited())) {
                    visitor.clearVisited();
                    startVertex = _federatedHomesGraph.getVertex(wrapper);
                    DirectedGraphHelper.depthFirstEdgeTraversal(_federatedHomesGraph, visitor, startVertex, false, new ReverseEdgeFilter());
                    federatedHomes.addAll(visitor.getVisited());
                }
            }
            else if (sorting.isCommonFirst()) {
                //Common homes first
                List<DefaultVertex<FederatedHomeWrapper>> vertices = new ArrayList<DefaultVertex<FederatedHomeWrapper>>(_federatedHomesGraph.getVertices());
                Collections.sort(vertices, new Comparator<DefaultVertex<FederatedHomeWrapper>>() {
                    public int compare(DefaultVertex<FederatedHomeWrapper> vertex1, DefaultVertex<FederatedHomeWrapper> vertex2) {
                        //fewest outgoing, most incoming, alphabetical ID
                        int result = _federatedHomesGraph.getOutgoingEdges(vertex1).size() - _federatedHomesGraph.getOutgoingEdges(vertex2).size();
                        if (result == 0) {
                            result = _federatedHomesGraph.getIncomingEdges(vertex2).size() - _federatedHomesGraph.getIncomingEdges(vertex1).size();
                            if (result == 0)
                                result = vertex1.getKey().getHomeDir().getFileName().compareTo(vertex2.getKey().getHomeDir().getFileName());
                        }
                        return result;
                    }
                });
                for (DefaultVertex<FederatedHomeWrapper> vertex : vertices)
                    federatedHomes.add(vertex.getKey());

            } else {
                IllegalArgumentException ex = new IllegalArgumentException("The FederatedSorting specified is not supported:" + sorting);
                _log.throwing(Home.class.getName(), "getSortedFederatedHomes", ex);
                throw ex;
            }

        } else {
            //home has no federated homes, so add just add it.
            federatedHomes.addAll(_federatedHomes);
        }
        return federatedHomes;
    }

    /**
     * Determines if the directory specified is an Oracle home (contains an Oracle Installation meta-data, not
     * necessarily installed <code>Distributions</code>.  This is indicated by the presence of a registry.xml file
     * in the "inventory" subdirectory.
     *
     * @param directory the directory to check
     * @return true if directory is an Oracle home
     */
  public static boolean isHome(File directory) {
        return isHome(NioHelper.getInstance().getPath(directory));
    }

  /**
   * Determines if the directory specified is an Oracle home (contains an Oracle Installation meta-data, not
   * necessarily installed <code>Distributions</code>.  This is indicated by the presence of a registry.xml file
   * in the "inventory" subdirectory.
   *
   * @param directory the directory to check
   * @return true if directory is an Oracle home
   */
  public static boolean isHome(Path directory) {
    return directory != null && Files.isDirectory(directory) && Files.exists(getRegistryFilePath(directory));
  }

    /**
     * Determines if the specified directory is a federated Oracle Home.
     * @param directory the directory to check
     * @return true the directory is a federated Oracle Home
     */
    private boolean isFederatedHome(Path directory) {
        return isHome(directory) && Files.exists(getFederatedMarker(directory));
    }

    /**
     * Return the correspoding registry file for the given home.
     * @param homeDir the home to find inventory for.
     * @return the registry file
     */
  public static File getRegistryFile(File homeDir) {
        return getRegistryFilePath(NioHelper.getInstance().getPath(homeDir)).toFile();
  }

  /**
   * Return the correspoding registry file for the given home.
   * @param homeDir the home to find inventory for.
   * @return the registry file
   */
  public static Path getRegistryFilePath(Path homeDir) {
    return getInventoryDirectory(homeDir).resolve("registry.xml");
  }

    /**
     * Return the federated marker file that indicates that the home is federated.
     * @param homeDir The home to check
     * @return the marker file.
     */
  public static File getFederatedMarker(File homeDir) {
        return getFederatedMarker(NioHelper.getInstance().getPath(homeDir)).toFile();
  }

  /**
   * Return the federated marker file that indicates that the home is federated.
   * @param homeDir The home to check
   * @return the marker file.
   */
    public static Path getFederatedMarker(Path homeDir) {
        return getInventoryDirectory(homeDir).resolve(FEDERATED_MARKER);
    }

    /**
     * Return true if the home is a valid Oracle home and the inventory is 
     * consistent with it.
     * @param homeDir the home to check
     * @return valid status
     */
  public static boolean isValidHome(File homeDir) {
      return isValidHome(NioHelper.getInstance().getPath(homeDir));  
  }

  /**
   * Return true if the home is a valid Oracle home and the inventory is
   * consistent with it.
   * @param homeDir the home to check
   * @return valid status
   */
  public static boolean isValidHome(Path homeDir) {
    if (homeDir != null &&
          Files.isDirectory(homeDir) &&
          Files.exists(getRegistryFilePath(homeDir))) {
      return true;
    }
    return false;
  }

    public Path getHomeParent() throws IOException {
        Path homeParentDir = getHomePath().getParent();
        //relative path without parent, try the absolute path
        if (homeParentDir == null) {
            homeParentDir = getHomePath().toAbsolutePath().getParent();
            //still no parent, try the real path
            if (homeParentDir == null) {
                homeParentDir = getHomePath().toRealPath().getParent();
            }

        }
        return homeParentDir;
    }

    /**
     * Loads all the <code>Distributions</code> installed for the home directory
     * specified.
     * @throws GdrException
     * @throws IOException
     * @throws DataHandlerException
     */
    protected void loadInstalledDistributions()
            throws GdrException, IOException, DataHandlerException {
            _installedDistributions = new ArrayList<DistributionTarget>();

        if (_registry != null) {
            List<DistributionInfo> distributions = _registry.getDistributions();
            if (distributions != null && !distributions.isEmpty()) {
                MetaDataHome metaDataHome = getMetaDataHome();
                for (DistributionInfo distInfo : distributions) {
                    if (distInfo.getStatus().isInstalled()) {
                        DistributionLoader distLoader = DistributionLoaderFactory.getDistributionLoader(metaDataHome,
                                distInfo.getName(), distInfo.getVersion());

                      _registryHelper.setInstallationStatus(this, distLoader);

                        DistributionTarget target = distLoader.getDistributionTarget();
                        target.setDynamicFeatureSets(_registryHelper.getDynamicFeatureSets(distInfo, metaDataHome));
                        target.setOverrideDirectoryMap(getMergedDirectoryMap(target, distInfo));
                        target.getDistribution().setProductFamilies(getProductFamilies(distInfo));
                        _installedDistributions.add(target);
                    }
                }
            }
        }
    }

    /**
     * See if specified target has an override directory map, if so go ahead and merge
     * and return back a override.
     *
     * @param distributionTarget the distribution target
     * @param distInfo the meta-data about the home
     * @return the combined directorymap to use, <code>null</code> if none
     */
    public DirectoryMap getMergedDirectoryMap(DistributionTarget distributionTarget, DistributionInfo distInfo) {
        DirectoryMap directoryMap = null;
        Collection<ComponentInfo> installedComponentInfos = _registryHelper.getInstalledComponentInfos(distInfo);
        if (installedComponentInfos != null && !installedComponentInfos.isEmpty()) {
            boolean includeDefault = false;
            Set<String> directoryMapNames = new HashSet<String>();
            Map<String, Set<String>> dynamicMappings = new HashMap<String, Set<String>>();
            for (ComponentInfo componentInfo : installedComponentInfos) {
                boolean dynamic = componentInfo.isDynamic();
                List<TargetInfo> targetInfos = componentInfo.getTargets();
                if (targetInfos != null && !targetInfos.isEmpty()) {
                    for (TargetInfo targetInfo : targetInfos) {
                        String directoryMapName = targetInfo.getDirectoryMapName();
                        if (!StringUtil.isNullOrEmpty(directoryMapName, true)) {
                            directoryMapNames.add(directoryMapName);
                        } else {
                            includeDefault = true;
                        }

                        if (dynamic) {
                            String location = targetInfo.getLocation();
                            String symbol = targetInfo.getSymbol();

                            //TODO: Log warning on missing configuration
                            if (!StringUtil.isNullOrEmpty(location,true) && !StringUtil.isNullOrEmpty(symbol,true)) {
                                Set<String> symbols = dynamicMappings.get(location);
                                if (symbols == null) {
                                    symbols = new HashSet<String>();
                                    dynamicMappings.put(location, symbols);
                                }
                                symbols.add(symbol);
                            }
                        }
                    }
                }
            }

            List<DirectoryMap> directoryMaps = new ArrayList<DirectoryMap>();

            if (!directoryMapNames.isEmpty()) {
                if (includeDefault) {
                    directoryMaps.add(distributionTarget.getDistribution().getDirectoryMap());
                }
                List<AuxiliaryDirectoryMap> auxiliaryDirectoryMaps = distributionTarget.getDistribution().getAuxiliaryDirectoryMaps();
                for (String directoryMapName : directoryMapNames) {
                    for (AuxiliaryDirectoryMap auxiliaryDirectoryMap : auxiliaryDirectoryMaps) {
                        if (auxiliaryDirectoryMap.getName().equals(directoryMapName)) {
                            directoryMaps.add(auxiliaryDirectoryMap);
                            break;
                        }
                    }
                }
            }
            if (!dynamicMappings.isEmpty()) {
                if (directoryMaps.isEmpty()) {
                    directoryMaps.add(distributionTarget.getDistribution().getDirectoryMap());
                }
                directoryMaps.add(DistributionHelper.getInstance(getClassLoader()).
                        createDirectoryMap(dynamicMappings));
            }

            if (!directoryMaps.isEmpty()) {
                directoryMap = DistributionHelper.getInstance(getClassLoader()).
                        mergeDirectoryMaps(directoryMaps);
            }
        }

        return directoryMap;
    }


    /**
     * Loads all the <code>Patches</code> installed for the specified home directory.
     * @throws GdrException
     * @throws IOException
     * @throws DataHandlerException
     */
    protected void loadInstalledPatches()
            throws GdrException, IOException, DataHandlerException {
      _installedPatches = new LinkedHashSet<Patch>();

      Collection<DistributionTarget> installedDistributions = getInstalledDistributions();
      if (installedDistributions != null && !installedDistributions.isEmpty()) {
        MetaDataHome metaDataHome = getMetaDataHome();
        for (DistributionTarget distTarget : installedDistributions) {
          DistributionLoader distLoader = DistributionLoaderFactory.getDistributionLoader(metaDataHome,
                                                                                          distTarget.getDistributionName(),
                                                                                          distTarget.getDistributionVersion());
          PatchLoader pchLoader = distLoader.getPatchLoader();
          pchLoader.refresh();
          _registryHelper.setInstallationStatus(this, distLoader);
          _installedPatches.addAll(pchLoader.getPatches());
          List<ComponentReference> components = new ArrayList<ComponentReference>();
          for (FeatureSet dinamicFeature : distTarget.getDynamicFeatureSets()) {
              components.addAll(dinamicFeature.getComponentReferences());
          }

          Set<Patch> patches = PatchHelper.getInstance(getClassLoader()).getPatches(getMetaDataHome().getGdrMetaDataHomePath());
          for(Patch patch: patches){
              List<ComponentReference> patchComponents = patch.getComponents();
              for(ComponentReference componentRef : patchComponents){
                  if(components.contains(componentRef) && !_installedPatches.contains(patch)){//TODO matching component reference is hit and miss
                      _installedPatches.add(patch);
                  }
              }
          }
        }
      }

        //the status and install date of each installed Patch are set from the values stored in the registry
        if (_registry != null) {
            List<PatchInfo> patchInfos = new ArrayList<PatchInfo>();

            for (DistributionInfo distInfo : _registry.getDistributions()) {
                for (FeatureInfo featureInfo : distInfo.getFeatures()) {
                    for (ComponentInfo compInfo : featureInfo.getComponents()) {
                        for (PatchInfo patchInfo : compInfo.getPatches()) {
                            patchInfos.add(patchInfo);
                        }

                    }
                }
            }

            for (Patch patch : _installedPatches) {
                for (PatchInfo patchInfo : patchInfos) {
                    if(patchInfo.getPatchId().equals(patch.getPatchId())){
                        patch.setStatus(patchInfo.getStatus());
                        patch.setInstallDate(patchInfo.getInstallDate());
                    }
                }
            }
        }
    }

    /**
     * Locks the registry file for the home for this object and returns the registry it contains.
     * @return The <code>Registry</code> that can be used for modification.
     * @throws IOException
     * @throws DataHandlerException
     * @throws GdrException
     */
    public Registry lockRegistry() throws IOException, DataHandlerException, GdrException {
        if (!NioFileLockService.getFileLock(getRegistryFilePath())) {
            GdrException ex = new GdrException("Unable to obtain lock on registry.");
            _log.throwing(Home.class.getName(), "lockRegistry", ex);
            throw ex;
        }

        _registryFC = NioFileLockService.getFileChannel(getRegistryFilePath());
        if (_registryFC.size() > 0) {
            _registry = _registryHelper.getRegistry(_registryFC);
        }
        loadInstalledDistributions();
        return _registry;
    }

    /**
     * Releases the lock on the registry file for this object.
     * @throws IOException
     * @throws DataHandlerException
     * @throws GdrException
     */
    public void unlockRegistry() throws IOException, DataHandlerException, GdrException {
        if (_registryFC == null) {
            GdrException ex = new GdrException("Registry is not locked.");
            _log.throwing(Home.class.getName(), "unlockRegistry", ex);
            throw ex;
        } else if (_registry.isEmpty()) {
            Path registryFile = getRegistryFilePath();
            _log.fine("Registry is empty, deleting registry file " + registryFile);
            NioFileLockService.releaseFileLock(registryFile);
            _registryFC = null;
            if (!NioDelete.delete(registryFile, false)) {
                _log.warning("Unable to delete registry file " + registryFile);
            }
        } else {
            if (_sessionFederatedHomes != null && !_sessionFederatedHomes.isEmpty()) {
                Path federatedMarker = getFederatedMarker(getHomePath());
                if (!Files.exists(federatedMarker))
                    Files.createFile(federatedMarker);
                _sessionFederatedHomes = null;
            }
            _registryHelper.save(_registry, _registryFC);
            NioFileLockService.releaseFileLock(getRegistryFilePath());
            _registryFC = null;
        }
        refresh();
    }

    /**
     * Releases the lock on the registry file for this object without saving the object.
     * @throws IOException
     * @throws DataHandlerException
     * @throws GdrException
     */
    public void releaseRegistryLock() throws IOException, DataHandlerException, GdrException {
        if (_registryFC == null) {
            GdrException ex = new GdrException("Registry is not locked.");
            _log.throwing(Home.class.getName(), "releaseRegistryLock", ex);
            throw ex;
        } else {
            NioFileLockService.releaseFileLock(getRegistryFilePath());
            _registryFC = null;
        }
        refresh();
    }

    /**
     * Checks if registry is locked by this object.
     * @return <code>true</code> if the registry is locked by this object,
     * otherwise, <code>false</code>.
     */
    public boolean isRegistryLocked() {
        return _registryFC != null;
    }

    /**
     * Gets the installed <code>Patch</code> with the specified id for the specified home directory.
     * @param patchId Id of <code>Patch</code>
     * @return The installed <code>Patch</code> with the ID specified
     * @throws GdrException
     */
    public Patch getInstalledPatch(String patchId) throws GdrException {
        if (null == patchId) {
            GdrException ex = new GdrException("The patch id specified was null.");
            _log.throwing(Home.class.getName(), "getInstalledPatch", ex);
            throw ex;
        } else {
            for (Patch installedPatch : getInstalledPatches()) {
                if (patchId.equals(installedPatch.getPatchId())) {
                    return installedPatch;
                }
            }
        }
        return null;
    }

    /**
     * Gets the installed <code>Patches</code> for the specified home directory.
     * For this method, the only benefit of using the Home API is the fact that the
     * returned <code>Patches</code> should have their patchTypes cast and discern
     * appropriately.
     * @return <code>Collection</code> of installed patches.
     * @throws GdrException
     */
    public Collection<Patch> getInstalledPatches()
            throws GdrException {

        return new LinkedHashSet<Patch>(_installedPatches);
    }

    /**
     * Gets the installed <code>Patches</code> that apply to the specified <code>Component</code>.
     * @return <code>Collection</code> of installed patches.
     * @throws GdrException
     */
    public Collection<Patch> getInstalledPatches(Component component)
            throws GdrException {

        Collection<Patch> componentInstalledPatches = new LinkedHashSet<Patch>();
        for (Patch installedPatch : _installedPatches)
        {
            for (ComponentReference componentRef : installedPatch.getComponents()) {
                if (component.getName().equals(componentRef.getName())
                        && component.getVersion().equals(componentRef.getVersion())) {
                    componentInstalledPatches.add(installedPatch);
                    break;
                }
            }
        }

        return  componentInstalledPatches;
    }

    public Collection<Patch> getInstalledPatches(FeatureSet featureSet)
            throws GdrException {
        Collection<Patch> componentInstalledPatches = new LinkedHashSet<Patch>();
        if (featureSet != null) {
            for (ComponentReference componentRef : featureSet.getComponentReferences()) {
                componentInstalledPatches.addAll(getInstalledPatches(new Component(componentRef.getDataHandler())));
            }
        }
        return componentInstalledPatches;
    }

    public Collection<Patch> getInstalledPatches(Distribution distribution) throws GdrException {
        Collection<Patch> componentInstalledPatches = new LinkedHashSet<Patch>();
        for (DistributionTarget distTarget : getInstalledDistributions()) {
            if (!distribution.equals(distTarget.getDistribution())) {
                continue;
            }

            for (ComponentReference componentRef : distTarget.getComponents()) {
                componentInstalledPatches.addAll(getInstalledPatches(new Component(componentRef.getDataHandler())));
            }
            break;
        }
        return componentInstalledPatches;
    }

    /**
     * Checks if the specified patchId is the installed patches for the specified
     * home directory.
     * @see #getInstalledPatches()
     * @param patchId Id of <code>Patch</code> to check for.
     * @return <code>true</code> the specified patch is installed,
     * <code>false</code> otherwise.
     * @throws GdrException
     */
    public boolean isPatchInstalled(String patchId) throws GdrException {
        Collection<Patch> installedPatches = getInstalledPatches();

        for (Patch installedPatch :  installedPatches) {
            if (patchId.equals(installedPatch.getPatchId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the <code>Collection</code> of product families installed in for the specified home directory.
     * @return <code>Collection</code> of product families
     */
    public Collection<String> getProductFamilies() {
        Set<String> productFamilies = new LinkedHashSet<String>();
        for (DistributionInfo dist : getRegistry().getDistributions()) {
            if (dist.getStatus().isInstalled()) {
                productFamilies.addAll(getProductFamilies(dist));
            }
        }
        return productFamilies;
    }

    private List<String> getProductFamilies(DistributionInfo distributionInfo) {
        List<String> productFamilies = new ArrayList<String>();
        for (ProductFamily prodFamily : distributionInfo.getProductFamilies()) {
            productFamilies.add(prodFamily.getName());
        }
        return productFamilies;
    }

  public boolean lockInventory(boolean block, int attempts, int waitTime, boolean shared) throws IOException {
    Path p = getInventoryLockFile();
    if (block) {
      if(shared) {
        if(!NioFileLockService.getSharedLock(p, true)) {
          _log.warning("Unable to obtain shared lock on Oracle Home inventory.");
          return false;
        }
      } else {
       if(!NioFileLockService.getFileLock(p, true)) {
         _log.warning("Unable to obtain exclusive lock on Oracle Home inventory.");
         return false;
       }
      }
    } else {
      //not blocking
      if(shared) {
        if(!NioFileLockService.getSharedLockWithLimitedWait(p, attempts, waitTime)) {
          _log.warning("Unable to obtain shared lock on Oracle Home inventory.");
          return false;
        }
      } else {
        if(!NioFileLockService.getFileLockWithLimitedWait(p, attempts, waitTime)) {
          _log.warning("Unable to obtain exclusive lock on Oracle Home inventory.");
          return false;
        }
      }
    }

    return true;
  }

  public void unlockInventory() throws IOException {
    NioFileLockService.releaseFileLock(getInventoryLockFile());
  }

  public Path getInventoryLockFile() {
    Path f = getInventoryDirectoryPath().resolve(LOCKS_DIRECTORY).resolve(LOCK_FILE);
    try {
      return f.toRealPath();
    } catch (IOException e) {
      return f.toAbsolutePath();
    }
  }

  public String toString() {
    return _home.toString();
  }

    /**
     * A wrapper to capture both the <code>Home</code> and the federated relationship with the current <code>Home</code>.
     */
  class FederatedHomeWrapper {
    Home _home;
    Path _homeDir;
    boolean _direct;
    boolean _chained;
    boolean _self;
    private boolean _incomingDirect;
    private boolean _incomingChained;

    public FederatedHomeWrapper(Home home, boolean direct, boolean self) {
      _home = home;
      _homeDir = home.getHomePath();
      _direct = direct;
      _self = self;
    }

    public Home getHome() {
      return _home;
    }

    public Path getHomeDir() {
      return _homeDir;
    }

    public boolean isDirect() {
      return _direct;
    }

    public void setDirect(boolean direct) {
      _direct = direct;
    }

    public boolean isChained() {
      return _chained;
    }

    public void setChained(boolean chained) {
      _chained = chained;
    }

    public boolean isIncomingDirect() {
      return _incomingDirect;
    }

    public void setIncomingDirect(boolean incomingDirect) {
      _incomingDirect = incomingDirect;
    }

    public boolean isIncomingChained() {
      return _incomingChained;
    }

    public void setIncomingChained(boolean incomingChained) {
      _incomingChained = incomingChained;
    }

    public boolean isSelf() {
      return _self;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof FederatedHomeWrapper)) return false;

      FederatedHomeWrapper that = (FederatedHomeWrapper)o;

      return _homeDir.equals(that._homeDir);
    }

    @Override
    public int hashCode() {
      return _homeDir.hashCode();
    }

    @Override
    public String toString() {
      return _homeDir.toString();
    }
  }

    /**
   * used to create graph with expected sorting.
   */
  class OrderedDirectedGraph
      extends  DirectedGraph<FederatedHomeWrapper, DefaultVertex<FederatedHomeWrapper>,
      String, DefaultEdge<DefaultVertex<FederatedHomeWrapper>, String>>
  {

    public OrderedDirectedGraph
            (VertexFactory<FederatedHomeWrapper, DefaultVertex<FederatedHomeWrapper>> vFactory,
             EdgeFactory<String, DefaultVertex<FederatedHomeWrapper>, DefaultEdge<DefaultVertex<FederatedHomeWrapper>, String>> eFactory) {
      super(vFactory, eFactory);
      _vMap = new LinkedHashMap<FederatedHomeWrapper, DefaultVertex<FederatedHomeWrapper>>();
      _eMap = new LinkedHashMap<String, DefaultEdge<DefaultVertex<FederatedHomeWrapper>, String>>();
    }
  }

  /**
   * A specific visitor designed to traverse the federated home graph.
   */
  class FederatedHomeVisitor
              extends VisitorAdaptor<FederatedHomeWrapper, DefaultVertex<FederatedHomeWrapper>, String,
                                     DefaultEdge<DefaultVertex<FederatedHomeWrapper>, String>,
                                     DirectedGraph<FederatedHomeWrapper, DefaultVertex<FederatedHomeWrapper>, String,
                                                   DefaultEdge<DefaultVertex<FederatedHomeWrapper>, String>>> {

    protected Set<FederatedHomeWrapper> _visited  = new LinkedHashSet<FederatedHomeWrapper>();
    protected boolean _markChained;

    public FederatedHomeVisitor(PrintStream traceOut) {
      super(traceOut);
    }

    public Set<FederatedHomeWrapper> getVisited() {
      return _visited;
    }

    public void clearVisited() {
      _visited.clear();
    }

    public void setMarkChained(boolean markChained) {
      _markChained = markChained;
    }

    @Override
    public boolean preVisit(DefaultEdge<DefaultVertex<FederatedHomeWrapper>, String> edge,
                            DefaultVertex<FederatedHomeWrapper> vertex) {

      super.visit(edge, vertex);
      _visited.add(vertex.getKey());
      if (_markChained)
        vertex.getKey().setChained(true);

      return true;
    }
  }

    /**
     * Filter used when traversing child dependency links.  This edge filter flips the order the edges are returned
     * and causes explicitly added edges to be deeper in the hierarchy that those processed earlier.  Since the federated
     * home traversal relies on the order of the graph elements, this is done to ensure the sorting is
     * <code>DIRECT_FIRST</code>.
     */
  class ReverseEdgeFilter
              implements EdgeFilter<FederatedHomeWrapper, DefaultVertex<FederatedHomeWrapper>, String,
                                    DefaultEdge<DefaultVertex<FederatedHomeWrapper>, String>,
                                    DirectedGraph<FederatedHomeWrapper, DefaultVertex<FederatedHomeWrapper>, String,
                                                  DefaultEdge<DefaultVertex<FederatedHomeWrapper>, String>>> {

    public List<DefaultEdge<DefaultVertex<FederatedHomeWrapper>, String>>
            filter (DirectedGraph<FederatedHomeWrapper, DefaultVertex<FederatedHomeWrapper>, String, DefaultEdge<DefaultVertex<FederatedHomeWrapper>, String>> graph,
                    DefaultVertex<FederatedHomeWrapper> vertex,
                    List<DefaultEdge<DefaultVertex<FederatedHomeWrapper>, String>> edges) {

      if (edges != null) {
        List<DefaultEdge<DefaultVertex<FederatedHomeWrapper>, String>> reverseEdges =
            new ArrayList<DefaultEdge<DefaultVertex<FederatedHomeWrapper>, String>>(edges);

        Collections.reverse(reverseEdges);
        return reverseEdges;
      }

      return null;
    }
  }
}
