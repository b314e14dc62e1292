package com.oracle.cie.gdr.installation;

import com.oracle.cie.common.Version;
import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.dependency.DependencyException;
import com.oracle.cie.gdr.ComponentLoader;
import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.DistributionLoader;
import com.oracle.cie.gdr.DistributionTarget;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.dbd.DirectoryMap;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.dei.DeInstallInfo;
import com.oracle.cie.gdr.dao.di.DistributionInfo;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.nfo.ExternalDeps;
import com.oracle.cie.gdr.dao.nfo.ExternalFeatureReference;
import com.oracle.cie.gdr.dao.nfo.InstallerDistributionInfo;
import com.oracle.cie.gdr.dao.nfo.InstallerInfo;
import com.oracle.cie.gdr.dependency.FeatureSelectionTarget;
import com.oracle.cie.gdr.external.InstallType;
import com.oracle.cie.gdr.external.InstallerConfig;
import com.oracle.cie.gdr.external.InstallerSession;
import com.oracle.cie.gdr.external.impl.InstallTypeImpl;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.helpers.DeInstallInfoHelper;
import com.oracle.cie.gdr.helpers.DistributionHelper;
import com.oracle.cie.gdr.helpers.DistributionInfoHelper;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.helpers.InstallerInfoHelper;
import com.oracle.cie.gdr.selection.Status;
import com.oracle.cie.gdr.session.CommonSession;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Installer session used during installation.
 *
 */
public class InstallationSession extends CommonSession implements InstallerSession {

  private final static Logger _log =
    Logger.getLogger(InstallationSession.class.getName());

  /**
   * GDR installer info
   */
  private InstallerInfo _installerInfo;

  /**
   * External distribution references
   */
  private Map<ExternalFeatureReference, List<Reference>>
    _externalDistributions;

  /**
   * Install type
   */
  private InstallType _installType;

  /**
   * Distribution info
   */
  private DistributionInfo _distributionInfo;

  /**
   * Previously loaded components
   */
  private Map<Reference, Component> _previouslyLoadedComponents;

  /**
   * Initializes a new InstallationSession with the specified parameters.
   * It is assumed that the GDR images are labeled.
   *
   * @param shipHomeDir the shiphome directory. This directory must either be
   * the direct descendent of the distribution directory containing the
   * media pack metadata .xml files or it should be a GDR labeled directory.
   * @param homeDir the target home directory for the installation.
   * @param platforms the platforms
   * @param locales the locales
   * @throws GdrException an error occurred during the installation.
   * @throws IOException an I/O error occurred
   * @throws DataHandlerException an error occurred while loading the
   * components
   */
  public InstallationSession(File shipHomeDir, File homeDir,
    Set<Integer> platforms, Set<Integer> locales)
    throws GdrException, IOException, DataHandlerException {

    this(shipHomeDir, homeDir, platforms, locales, true);
  }

  /**
   * Initializes a new InstallationSession with the specified parameters.
   *
   * @param shipHomeDir the shiphome directory. This directory must either be
   * the direct descendent of the distribution directory containing the
   * media pack metadata .xml files or it should be a GDR labeled directory.
   * @param homeDir the target home directory for the installation.
   * @param platforms the platforms
   * @param locales the locales
   * @param gdrLabelRequired true if the gdr label file is required or false if
   * the ship home is a direct descendent of the distribution directory
   * containing the media pack metadata .xml files.
   * @throws GdrException an error occurred during the installation.
   * @throws IOException an I/O error occurred
   * @throws DataHandlerException an error occurred while loading the
   * components
   */
  public InstallationSession(File shipHomeDir, File homeDir,
    Set<Integer> platforms, Set<Integer> locales, boolean gdrLabelRequired)
    throws GdrException, IOException, DataHandlerException {
    // The ship home is resolved to its metadata home here, so whether a GDR label file must be
    // present is decided by gdrLabelRequired before the session exists.
    this(ComponentHelper.getInstance().findMetaDataHome(shipHomeDir,
      gdrLabelRequired), homeDir, platforms, locales);
  }

  /**
   * Initializes a new InstallationSession with the specified parameters.
   *
   * @param metaDataHome the meta data home
   * @param homeDir the target home directory for the installation.
   * @param platforms the platforms
   * @param locales the locales
   * @throws GdrException an error occurred during the installation.
   * @throws IOException an I/O error occurred
   * @throws DataHandlerException an error occurred while loading the
   * components
   */
  public InstallationSession(MetaDataHome metaDataHome, File homeDir,
    Set<Integer> platforms, Set<Integer> locales)
    throws GdrException, IOException, DataHandlerException {
    super(metaDataHome, homeDir, platforms, locales);
  }

  /**
   * Initializes a new InstallationSession with the specified parameters.
   *
   * @param metaDataHome the meta data home
   * @param homeDir the target home directory for the installation.
   * @param platforms the platforms
   * @param locales the locales
   * @throws GdrException an error occurred during the installation.
   * @throws IOException an I/O error occurred
   * @throws DataHandlerException an error occurred while loading the
   * components
   */
  public InstallationSession(MetaDataHome metaDataHome, Path homeDir,
    Set<Integer> platforms, Set<Integer> locales)
    throws GdrException, IOException, DataHandlerException {

    this(metaDataHome, homeDir, platforms, locales, null);
  }

  /**
   * Initializes a new InstallationSession with the specified parameters.
   *
   * @param metaDataHome the meta data home
   * @param homeDir the target home directory for the installation.
   * @param platforms the platforms
   * @param locales the locales
   * @param previouslyLoadedComponents previously loaded components that are
   * kept on the session so they can be reused.
   * @throws GdrException an error occurred during the installation.
   * @throws IOException an I/O error occurred
   * @throws DataHandlerException an error occurred while loading the
   * components
   */
  public InstallationSession(MetaDataHome metaDataHome, Path homeDir,
    Set<Integer> platforms, Set<Integer> locales,
    Map<Reference, Component> previouslyLoadedComponents)
    throws GdrException, IOException, DataHandlerException {
    super(metaDataHome, homeDir, platforms, locales);
    // The caller's map is kept by reference and may be null when the Path constructor without it
    // is used.
    _previouslyLoadedComponents = previouslyLoadedComponents;
  }

  /**
   * @see InstallerSession#getDistributionLoader()
   */
  public DistributionLoader getDistributionLoader() {
    // with installation you don't have a distribution loader
    return null;
  }

  /**
   * @see InstallerSession#getDistributionInfo()
   */
  public DistributionInfo getDistributionInfo() {
    // getDistributionLoader always returns null in this class, so the value set through
    // setDistributionInfo is what is returned unless a subclass supplies a loader.
    return getDistributionLoader() != null ? getDistributionLoader().getDistributionInfo() : _distributionInfo;
  }

  /**
   * Sets the distribution info.
   *
   * @param distributionInfo the distribution info
   */
  public void setDistributionInfo(DistributionInfo distributionInfo) {
    _distributionInfo = distributionInfo;
  }

  /**
   * Returns the product families of the distribution info.
   *
   * @return the product families
   */
  public Collection<String> getProductFamilies() {
    return DistributionInfoHelper.getInstance(getHome().getClassLoader()).getProductFamilies(getDistributionInfo());
  }

  /**
   * @see InstallerSession#getDistributionTarget()
   */
  public DistributionTarget getDistributionTarget() {
    DistributionLoader distributionLoader = getDistributionLoader();
    return distributionLoader == null ? null : distributionLoader.getDistributionTarget();
  }

  /**
   * @see InstallerSession#getFeatureSelectionTarget()
   */
  public FeatureSelectionTarget getFeatureSelectionTarget() {
    // with installation you don't have a feature selection target
    return null;
  }

  /**
   * @see InstallerSession#getSelectedFeatures()
   */
  public Set<FeatureSet> getSelectedFeatures() {
    // with installation you don't have selected features
    return null;
  }

  /**
   * @see InstallerSession#getComponentLoader()
   */
  public ComponentLoader getComponentLoader() {
    // with installation you don't have a component loader
    return null;
  }

  /**
   * @see InstallerSession#setSelectedFeatures(Set)
   */
  public void setSelectedFeatures(Set<Reference> featureRefs)
    throws GdrException, DependencyException {
    // no-op in the case of installation

  }

  /**
   * @see InstallerSession#setAuxiliaryDirectoryMap(String)
   */
  public void setAuxiliaryDirectoryMap(String name)
    throws GdrException {

    // we don't support this for GDR installs
    throw new GdrException("Setting the auxiliary directory map not supported by this session.");
  }

  /**
   * Returns the previously loaded components.
   *
   * @return the previously loaded components, may be null
   */
  public Map<Reference, Component> getPreviouslyLoadedComponents() {
    return _previouslyLoadedComponents;
  }

  /**
   * @see CommonSession#getShipHomeDir()
   */
  public File getShipHomeDir() {
    // The ship home reported by this session is the component metadata home of the metadata home,
    // not the directory passed to the File constructors.
    return getMetaDataHome().getComponentMetaDataHome();
  }

  /**
   * Returns the ship home directory as a path.
   *
   * @return the component meta data home path
   */
  public Path getShipHomeDirPath() {
    return getMetaDataHome().getComponentMetaDataHomePath();
  }

  /**
   * Returns the directory map; this session has none.
   *
   * @return null
   */
  public DirectoryMap getDirectoryMap() {
    return null;
  }

  /**
   * Returns the installer info.
   *
   * @return the installer info
   */
  public InstallerInfo getInstallerInfo() {
    return _installerInfo;
  }

  /**
   * Sets the installer info.
   *
   * @param installerInfo the installer info
   */
  public void setInstallerInfo(InstallerInfo installerInfo) {
    _installerInfo = installerInfo;
  }

  @Override
  public void validateInstallation() throws DependencyException, GdrException {

    // make sure that a home was provided
    if (getHome() == null) {
      // Only the presence of a home is checked; nothing about its contents is validated here.
      final GdrException ex = new GdrException("The home was not set. The installation cannot proceed without a " +
                                               "valid home directory being provided.");

      // Logger.throwing records the exception at FINER level before it is rethrown to the caller.
      _log.throwing(InstallationSession.class.getName(), "validateInstallation", ex);
      throw ex;
    }
  }

  /**
   * @see InstallerSession#getInstallTypes()
   */
  public Set<InstallType> getInstallTypes() {
    // initialize a new linked set of install types
    final Set<InstallType> installTypes = new LinkedHashSet<>();

    // add the default GDR install type
    installTypes.add(new InstallTypeImpl(DistributionHelper.getInstance().createDefaultInstallType()));

    // A new set holding only the default install type is built on every call.
    return installTypes;
  }

  /**
   * @see InstallerSession#getDefaultInstallType()
   */
  public InstallType getDefaultInstallType() {
    // Each call creates a new InstallTypeImpl, so it is not the same instance as the one in
    // getInstallTypes.
    return new InstallTypeImpl(DistributionHelper.getInstance().createDefaultInstallType());
  }

  /**
   * @see InstallerSession#getInstallType()
   */
  public InstallType getInstallType() {
    return _installType;
  }

  /**
   * @see InstallerSession#setInstallType(InstallType)
   */
  public void setInstallType(
    InstallType installType) throws DependencyException, GdrException {

    // The install type is stored as given without any dependency or validity check.
    _installType = installType;
  }

  /**
   * @see InstallerSession#getCurrentlySelectedFeatures()
   */
  public Set<com.oracle.cie.gdr.external.FeatureSet> getCurrentlySelectedFeatures() {

    // by default, always order the features in the order they were added
    return new LinkedHashSet<>();
  }

  /**
   * @see InstallerSession#getExternalDistributions()
   */
  public Map<ExternalFeatureReference, List<Reference>>
    getExternalDistributions() {

    // The map is built once, on first use after installer info is set, and then cached; a later
    // setInstallerInfo does not rebuild it, and with no installer info null is returned.
    if (_externalDistributions == null && _installerInfo != null) {
      _externalDistributions = new HashMap<>();
      ExternalDeps extDeps = _installerInfo.getExternalDeps();
      if (extDeps != null) {
        List<ExternalFeatureReference> extftrs = extDeps.getFeatures();

        if (extftrs != null && !extftrs.isEmpty()) {
          for (ExternalFeatureReference extftr : extftrs) {
            List<Reference> refs = extftr.getDistributions();
            // A feature reference whose distribution list is null is still added, mapped to null.
            _externalDistributions.put(extftr, refs);
          }
        }
      }
    }

    return _externalDistributions;
  }

  /**
  * @see InstallerSession#getFeatureSize(Reference)
  */
            
  public long getFeatureSize(Reference featureRef) {
    
    long size = 0l;
                 
    InstallerInfo installerInfo = getInstallerInfo();
    // Without installer info the feature size is reported as zero.
    if (installerInfo != null) {
      
      return InstallerInfoHelper.getInstance().getInstallerFeatureSize(
        getInstallerDistributionInfo(), featureRef.getName(), featureRef.getVersion());
    }
                      
    return size;
  }
  
  /**
   * Returns the installer info for the distribution used during installation
   * 
   * @return installer info for the distribution
   */
  public InstallerDistributionInfo getInstallerDistributionInfo() {
    
    return InstallerInfoHelper.getInstance().getInstallerDistributionInfo(
      getInstallerInfo(), getDistributionLoader().getDistributionName(),
      getDistributionLoader().getDistributionVersion());
  }
  
  /**
  * @see InstallerSession#getTotalInstallationSize()
  */
  public long getTotalInstallationSize() {
    
    long totalSize = 0l;
    Collection<FeatureSet> selectedFeatures = getSelectedFeatures();
    
    Set<FeatureSet> installedFeatures = getHome().getInstalledFeatures();
    if (installedFeatures != null && !installedFeatures.isEmpty()) {
      selectedFeatures.addAll(installedFeatures);
    }
    
    for (FeatureSet feature:selectedFeatures) {
      long size = getFeatureSize(InstallerConfig.createReference(feature.getName(), 
        feature.getVersion()));
        
      totalSize += size;
    }
    
    return totalSize;
  }
  
  /**
   * Set up each features 'current' installation phase to it knows 
   * if it's replacing something, being superseded by something or
   * already installed etc
   * 
   * @param componentsMap - map of featuresets to components contained within
   *                        the featureset that's currently being installed (or uninstalled)
   * @throws GdrException
   */
  protected void setInstallationStates(
    Map<FeatureSet, Collection<Component>> componentsMap) throws GdrException {
    
    // Passing no distribution means the component fully-installed check in the main method is
    // skipped.
    setInstallationStates(null, componentsMap);
  }

  /**
   * Set up each features/components 'current' installation phase to it knows 
   * if it's replacing something, being superseded by something, part of
   * replacing something else, being superseded by something else or
   * already installed etc
   * 
   * @param distribution - distribution being installed (or uninstalled)
   * @param componentsMap - map of featuresets to components contained within
   *                        the featureset that's currently being installed (or uninstalled)
   * @throws GdrException
   */
  protected void setInstallationStates(
    final Distribution distribution,
    final Map<FeatureSet, Collection<Component>> componentsMap) throws GdrException {
    
    // A null or empty map leaves every feature set and component untouched.
    if (componentsMap != null && !componentsMap.isEmpty()) {
    
      Home home = getHome();
      
      DeInstallInfo deInstallInfo = null;
      
      // setup replaces and superseded details for feature sets
      final Collection<DistributionTarget> installedDistributions = home != null ? home.getInstalledDistributions() : null;
      
      // Components of feature sets found to be singletons are gathered here so the component pass
      // below treats them as singletons even when the component itself is not flagged as one.
      final Set<Component> singletonFeatureSetComponents = new LinkedHashSet<>();
      
      // reset the replaces and superseded details first
      for (FeatureSet featureSet : componentsMap.keySet()) {
        // All per-call state is cleared in its own loop before any comparison; clearing inside the
        // main loop would wipe ref count increments that an earlier feature set has already
        // applied to a later one.
        featureSet.setSuperseded(null);
        featureSet.setReplaces(null);
        featureSet.setInitialRefCount(0);
        featureSet.setReplacesDependencies(null);
        featureSet.setSupersedingDependencies(null);
      }

      // Per installed distribution, this records which dependency feature sets already had their
      // initial ref count incremented, so each is bumped at most once per distribution even when
      // several upgrading feature sets share that dependency.
      final Map<DistributionTarget, Set<FeatureSet>> incrementedReplacesDependenciesMap = new LinkedHashMap<>();
      for (FeatureSet featureSet : componentsMap.keySet()) {
        
        if (installedDistributions != null && !installedDistributions.isEmpty()) {
          
          for (DistributionTarget installedDistribution : installedDistributions) {
            
            final Set<FeatureSet> installedFeatures = installedDistribution.getInstalledFeatureSets();
            for (FeatureSet installedFeature : installedFeatures) {
              
              if (featureSet.getName().equals(installedFeature.getName())) {

                // if the upgrade to be installed is for an existing singleton or the one we are upgrading is a singleton, we must take the current components too
                // and some comparisons to determine what's replacing what or what's superseded etc
                if (featureSet.isUpgradeInstalled()) {
                  // tag the feature set to be installed as a singleton so that the right component set is taken into account then
                  featureSet.setSingleton(true);
                }
                
                // A feature set marked as an upgrade was just flagged as a singleton, so it always
                // takes this path when a feature set of the same name is installed.
                if (featureSet.isSingleton() || installedFeature.isSingleton()) {
                
                  final Collection<Component> components = componentsMap.get(featureSet);
                  // Every component of this feature set becomes a singleton for the component
                  // pass, whatever the version comparison below decides.
                  singletonFeatureSetComponents.addAll(components);
                  
                  Version version = new Version(featureSet.getVersion());
                  Version installedVersion = new Version(installedFeature.getVersion());
                  
                  int versionCompare = version.compareTo(installedVersion);
                  
                  // we are going to install a lower version than existing installation
                  if (versionCompare < 0) {
                    
                    // When several installed versions are higher, the lowest of them is kept as
                    // the superseding one; for example, installing 1.0 with 3.0 already recorded
                    // and 2.0 found next, 2.0 is below 3.0 and replaces it.
                    final String currentSupersedingVersion = featureSet.getSupersededVersion();
                    if (StringUtil.isNullOrEmpty(currentSupersedingVersion, true) || 
                        installedVersion.compareTo(new Version(currentSupersedingVersion)) < 0) {
                    
                      featureSet.setSuperseded(installedFeature);
                      
                      // ensure that all components are omitted since we're superseded and nothing is going to be installed!
                      for (Component component : components) {
                        // A superseded feature set installs nothing, so all its components are
                        // omitted; the component pass can later clear this for singleton
                        // components it compares.
                        component.setOmitted(true);
                      }
                    }
                  }
                  // we are going to install a higher version than existing installation
                  else if (versionCompare > 0) {
                    
                    // Replaced feature sets accumulate across all installed distributions,
                    // starting from the empty state set by the reset loop.
                    featureSet.addReplaces(installedFeature);
                    
                    // reset reference count and update dependencies 
                    featureSet.setInitialRefCount(0);
                    
                    // set of featuresets that the replaced work depends on. We need to reset the features
                    // reference count to match that number so that when the replaced is uninstalled, it doesn't 
                    // take out any other featuresets that some other featuresets depend on from uninstallation
                    // since they will be on/installed
                    final Set<FeatureSet> replacesDependencies = 
                      FeatureSetHelper.getInstance(home.getClassLoader()).getResolvedFeatureSetDependenciesFiltered(
                      featureSet, getFeatureSelectionTarget().getFeatures(), getFeatureSelectionTarget().getInstalledFeatures(),
                        home.getInstalledFeatures());
                    
                    // remove the currently installing one from the dependencies
                    replacesDependencies.remove(featureSet);
                    
                    // The dependencies that the replacing feature set brings in get their ref
                    // counts raised so uninstalling the replaced feature set does not also remove
                    // feature sets that are still needed.
                    if (!replacesDependencies.isEmpty()) {
                      
                      Set<FeatureSet> incrementedReplacesDependencies = 
                        incrementedReplacesDependenciesMap.get(installedDistribution);

                      if (incrementedReplacesDependencies == null) {
                        incrementedReplacesDependencies = new LinkedHashSet<>();
                        incrementedReplacesDependenciesMap.put(
                          installedDistribution, incrementedReplacesDependencies);                        
                      }
                                          
                      for (FeatureSet replacesDependency : replacesDependencies) {
                        
                        // only increment the initial ref count if it's a feature set reference that we haven't already
                        // encountered (but has also not yet been replaced)
                        if (!incrementedReplacesDependencies.contains(replacesDependency) &&
                            !replacesDependency.hasReplaces()) {
                        
                          // Feature sets that are themselves replacing something are skipped, so
                          // their counts are not raised by another feature set's upgrade.
                          replacesDependency.incrementInitialRefCount();
                          
                          incrementedReplacesDependencies.add(replacesDependency);
                        }
                      }
                      
                      // set the replaces dependencies on the upgrading featureset
                      featureSet.setReplacesDependencies(replacesDependencies);                      
                    }
                    
                    // if there is any component that's not part of the new FeatureSet that's installing, we should
                    // add it to a list of removed components for that feature
                    final Set<ComponentReference> installedComponents = 
                      installedDistribution.getInstalledComponents(installedFeature);
                    
                    // An installed component with no same-named component in the new feature set
                    // is recorded as removed so it is taken out when the replaced feature set
                    // goes.
                    for (ComponentReference installedComponent : installedComponents) {
                      
                      boolean found = false;
                      for (Component component : components) {
                        if (component.getName().equals(installedComponent.getName())) {
                          found = true;
                          break;
                        }
                      }
                      
                      // not found??
                      if (!found) {
                        
                        // then create a component placeholder for it....
                        try {
                      
                          DirectoryMap directoryMap = installedDistribution.getDirectoryMap();

                          // The de-install info is read at most once per call and shared with the
                          // component pass; if the file does not exist it stays null and the check
                          // is repeated at the next need.
                          if (deInstallInfo == null) {
                            final Path deInstallInfoFile = 
                              DeInstallInfoHelper.getInstance(home.getClassLoader()).getDeInstallInfoFilePath(home.getInventoryDirectoryPath());
                        
                            if (Files.exists(deInstallInfoFile)) {
                              deInstallInfo = DeInstallInfoHelper.getInstance(home.getClassLoader()).getDeInstallInfo(deInstallInfoFile);                        
                            }
                          }
                      
                          final Component removedComponent = 
                            FeatureSetHelper.getInstance(home.getClassLoader()).getDeInstallerComponent(
                              installedComponent, directoryMap, getServiceHolder(), deInstallInfo, home.getMetaDataHome());
                          
                          featureSet.addRemovedComponent(removedComponent);
                        
                        } catch (Exception e) {
                          // Any failure while loading a removed component aborts the whole call,
                          // leaving the states set so far in place.
                          throw new GdrException("Failed to load removed feature set component's de-install information " + installedComponent, e);
                        }
                      }
                    }                    
                  }
                  // versions are the same: carry over the upgrades of the installed feature set
                  else {
                    
                    // At equal versions nothing is replaced or superseded; only the installed
                    // feature set's upgrades are carried over.
                    if (installedFeature.isUpgrades()) {
                      featureSet.setUpgradesInHome(installedFeature.getUpgrades());
                    }
                  }
                }
              }
            }
          }
        }
      }
      
      // This pass must run after the loop above has finished, because it checks the superseded and
      // replaces state of every feature set in the map.
      for (FeatureSet featureSet : componentsMap.keySet()) {
        
        if (featureSet.isSuperseded()) {
          final FeatureSet installedFeature = featureSet.getSuperseded();
          
          final Set<FeatureSet> supersedingDependencies = 
            FeatureSetHelper.getInstance(home.getClassLoader()).getResolvedFeatureSetDependenciesFiltered(
            installedFeature, home.getInstalledFeatures(), null, componentsMap.keySet());
          
          // remove the currently installing one from the dependencies
          supersedingDependencies.remove(installedFeature);

          // ok let's remove installed superseding dependencies that are now being replaced by new superseding dependencies
          // OR in the case of an upgrade, with replaces. They wont be in the supersededing dependencies anymore
          
          Collection<FeatureSet> superseadingDepsToRemove = new HashSet<>();
          for (FeatureSet supersedingDep : supersedingDependencies) {
            
            for (FeatureSet fs : componentsMap.keySet()) {
              
              // A dependency of the superseding installed feature set is dropped when another
              // feature set being installed supersedes or replaces it, since that dependency will
              // no longer be what stays installed.
              if ((fs.isSuperseded() && fs.getSuperseded().equals(supersedingDep)) ||
                  (fs.hasReplaces() && fs.getReplaces().contains(supersedingDep))) {
                
                superseadingDepsToRemove.add(supersedingDep);
                break;
              }
            }
          }
          
          if (!superseadingDepsToRemove.isEmpty()) {
            supersedingDependencies.removeAll(superseadingDepsToRemove);
          }
          
          featureSet.setSupersedingDependencies(supersedingDependencies);
        }
      }
      
      // setup replaces and superseded details for components
      final Set<ComponentReference> installedComponents = home != null ? home.getInstalledComponents() : null;
      // Components are compared against all components installed in the home, not only those of
      // the same distribution.
      for (Collection<Component> components : componentsMap.values()) {
      
        for (Component component : components) {
          
          // reset both first
          component.setSuperseded(null);
          component.setReplaces(null);
          
          if (installedComponents != null && !installedComponents.isEmpty()) {
            
            final String name = component.getName();
            
            boolean singleton = component.isSingleton() || singletonFeatureSetComponents.contains(component);
          
            for (ComponentReference installedComponent : installedComponents) {
              if (name.equals(installedComponent.getName())) {
                
                Version version = new Version(component.getVersion());
                Version installedVersion = new Version(installedComponent.getVersion());
                
                int versionCompare = version.compareTo(installedVersion);
                
                // for the same version we might still need to check which patch level....
                if (versionCompare == 0) {
                
                  // Equal versions fall back to the patch level, with a missing or empty patch
                  // level counting as "0"; for example 12.2.1 with no patch level against
                  // installed 12.2.1 patch "3" compares 0 against 3 and comes out lower.
                  String patchLevel = component.getPatchLevel();
                  String installedPatchLevel = installedComponent.getPatchLevel();

                  if (StringUtil.isNullOrEmpty(patchLevel)) {
                    patchLevel = "0";
                  } 

                  if (StringUtil.isNullOrEmpty(installedPatchLevel)) {
                    installedPatchLevel = "0";
                  } 

                  version = new Version(patchLevel);
                  installedVersion = new Version(installedPatchLevel);
                  
                  versionCompare = version.compareTo(installedVersion);
                }
                
                // if one of them is a singleton, we need to also verify the version to make sure that the lowest one that's being
                // installed does not replace a higher one and vice versa
                if (!singleton && installedComponent.isSingleton()) {
                  singleton = true;
                }
                
                if (singleton) {
                  
                  // we are going to install a lower version than existing installation
                  if (versionCompare < 0) {
                    
                    final String currentSupersedingVersion = component.getSupersededVersion();
                    if (StringUtil.isNullOrEmpty(currentSupersedingVersion, true) || 
                        installedVersion.compareTo(new Version(currentSupersedingVersion)) < 0) {
                    
                    
                      component.setSuperseded(installedComponent);
                      // The superseded component is kept in the install, overriding any omission
                      // set in the feature set pass.
                      component.setOmitted(false);
                    }
                  }
                  // we are going to install a higher version than existing installation
                  else if (versionCompare > 0) {
                    
                    try {
                      // 1 - get the distribution target(s) that uses that component
                      final Collection<DistributionTarget> dists = home.getInstalledDistributions(installedComponent);
                      
                      // 1.1 - get the directory map which we will use for loading the old component
                      final DirectoryMap directoryMap = dists != null && !dists.isEmpty() ? 
                        dists.iterator().next().getDirectoryMap() : getDirectoryMap();
                      
                      // 2 - get the de-install info for the meta data home of the distribution that is installed that used the replaced component
                      if (deInstallInfo == null) {
                        final Path deInstallInfoFile = 
                          DeInstallInfoHelper.getInstance(home.getClassLoader()).getDeInstallInfoFilePath(home.getInventoryDirectoryPath());
                      
                        if (Files.exists(deInstallInfoFile)) {
                          deInstallInfo = DeInstallInfoHelper.getInstance(home.getClassLoader()).getDeInstallInfo(deInstallInfoFile);                        
                        }
                      }
                      
                      // 3 - load the replaced component
                      final Component replacedComponent = 
                        FeatureSetHelper.getInstance(home.getClassLoader()).getDeInstallerComponent(
                          installedComponent, directoryMap, getServiceHolder(), deInstallInfo, home.getMetaDataHome());
                      
                      // 4 - add the replaced component
                      component.addReplaces(replacedComponent);
                      // The replacing component is kept in the install, overriding any omission
                      // set in the feature set pass.
                      component.setOmitted(false);
                      
                    } catch (Exception e) {
                      // Any failure while loading the replaced component aborts the whole call,
                      // leaving the states set so far in place.
                      throw new GdrException("Failed to load replaced component's de-install information " + installedComponent, e);
                    }
                  }
                  // Singletons keep scanning every installed reference so the closest superseding
                  // version and every replaced version are recorded.
                  continue;
                }
                // same version of a non singleton component is already installed
                else if (versionCompare == 0) {
                  // A non-singleton stops at the first installed copy with the same version and
                  // patch level; a differing version leaves it neither superseded nor replacing
                  // and the scan goes on.
                  break;
                }
              }
            }
          }
        }
      }

      // Fully-installed state for components is only recomputed when a distribution is given;
      // otherwise the flags stay as they were.
      if (distribution != null) {
        
        // get the current installed components for the current distribution
        DistributionTarget distributionTarget = home != null ? 
          home.getInstalledDistribution(distribution.getName(), distribution.getVersion()) : null;
        
        final Set<ComponentReference> currentDistributionInstalledComponents = 
          distributionTarget != null ? distributionTarget.getInstalledComponents() : null;
        
        for (Collection<Component> components : componentsMap.values()) {

          for (Component component : components) {
            
            // check to see if each sub component is being installed
            if (component.isSuperseded()) {
              
              // if it's superseded then it means that it's installed in the overall/complete context (or part of another distribution)
              component.setFullyInstalled(true);
            } else {
              
              // reset it to false
              component.setFullyInstalled(false);
              
              // for us to be completely installed, all component targets for [each] component must be installed in the home
              // 1 - see if the component is installed at all for the current distribution (which is what we're checking for which components are installed)
              ComponentReference componentReference = null;

              // With no installed distribution of this name and version, no reference is found and
              // the component stays not fully installed.
              if (currentDistributionInstalledComponents != null) {
                
                final String name = component.getName();
                final String version = component.getVersion();
                final String patchLevel = component.getPatchLevel();

                for (ComponentReference ref : currentDistributionInstalledComponents) {
                  
                  if (name.equals(ref.getName())) {
                    
                    // A match needs the same name and version, and a patch level that is either
                    // equal or empty on both sides in StringUtil.isNullOrEmpty's sense.
                    if (version.equals(ref.getVersion()) &&
                        ((StringUtil.isNullOrEmpty(patchLevel, true) && 
                         StringUtil.isNullOrEmpty(ref.getPatchLevel(), true)) || 
                         (patchLevel != null && patchLevel.equals(ref.getPatchLevel())))) {
                      
                      componentReference = ref;                    
                      break;                      
                    }                    
                  }
                }
              }
              
              if (componentReference != null) {
              
                // 2 - see which component targets are currently installed 
                boolean targetNotInstalled = false;
                final Collection<ComponentTarget> componentTargets = component.getComponentTargets();
                for (ComponentTarget componentTarget : componentTargets) {

                  // if we have a component target for the current component in the installed components set in the home, we ensured
                  // (in the method above) that the component target gets set
                  final Status status = componentReference.getComponentTargetStatus(componentTarget.getReferenceQualifier());                
                  // A target with no recorded status counts as not installed.
                  if (status == null || !status.isInstalled()) {

                    // we found a component target that's not installed yet.
                    targetNotInstalled = true;
                  }                
                }
                // A component with no component targets counts as fully installed once its
                // reference is found.
                component.setFullyInstalled(!targetNotInstalled);            
              }
            }
          }
        }
      }
      
      // get the installed features
      final Set<FeatureSet> installedFeatures = home != null ? home.getInstalledFeatures() : null;
        
      // Feature sets are judged after their components, since a feature set is fully installed
      // only when all of its components are.
      for (FeatureSet feature : componentsMap.keySet()) {
        
        if (feature.isSuperseded()) {
          feature.setFullyInstalled(true);
        } else {
          
          // check to see if the feature set is part of the installed features
          if (installedFeatures != null && installedFeatures.contains(feature)) {
                      
            // The check depends on the FeatureSet equality used by contains; a feature set with an
            // empty component collection counts as fully installed.
            final Collection<Component> components = componentsMap.get(feature);
            
            boolean featureFullyInstalled = true;
            
            // determine if all it's components have been installed
            for (Component component : components) {
              
              if (!component.isFullyInstalled()) {
                
                featureFullyInstalled = false;
                break;
              }
            }
            feature.setFullyInstalled(featureFullyInstalled);          
          } else {
            feature.setFullyInstalled(false);
          }
        }
      }
    }
  }
  
  /** 
   * Reloads the session by setting the current home again.
   * 
   * @throws GdrException
   */
  public void reload() throws GdrException {
    
    // reload, but also must re-fetch it's featuresets since they would not be available otherwise....
    setHome(getHome());
  }
}
