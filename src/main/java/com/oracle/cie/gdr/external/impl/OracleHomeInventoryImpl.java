/*
 * Answers queries about what is installed in one home: feature sets, components, distributions,
 * patches, its registry id and its federated homes. Each query resolves the Home again from the
 * stored directory through Home.getHome and wraps the data access objects it returns in the
 * external wrapper types. Wrappers for distributions, feature sets and patches are first looked up
 * in the singleton InventoryCache under this home's MetaDataHome, and are created and stored there
 * on a miss. The constructors must set the inherited _metaDataHome and register the Home in that
 * cache, because every wrapper lookup is keyed by that MetaDataHome. Failures from Home are
 * rethrown as InventoryException, and some are logged at SEVERE first.
 */
package com.oracle.cie.gdr.external.impl;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.DistributionTarget;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.external.Component;
import com.oracle.cie.gdr.external.Distribution;
import com.oracle.cie.gdr.external.FeatureSet;
import com.oracle.cie.gdr.external.FederatedRelationship;
import com.oracle.cie.gdr.external.FederatedSorting;
import com.oracle.cie.gdr.external.InventoryException;
import com.oracle.cie.gdr.external.OracleHomeInventory;
import com.oracle.cie.gdr.external.Patch;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The internal implementation of the OracleHomeInventory interface
 */
public class OracleHomeInventoryImpl extends BaseInventoryImpl implements 
OracleHomeInventory{
  
  /**
   * Set once by either constructor; every query resolves the Home from this directory instead of
   * holding a Home reference.
   */
  private File _homeDir;
  private static final Logger _log = 
    Logger.getLogger(OracleHomeInventoryImpl.class.getName());

  /**
   * Creates the inventory for the given home directory.
   * @throws InventoryException 
   */
  OracleHomeInventoryImpl(File homeDir) throws InventoryException {
    super();
    this._homeDir = homeDir;
    
    Home home = null;
    
    try {
      // This InventoryException is thrown inside the try, so the catch below wraps it in a second
      // InventoryException, and the caller finds the original message as the cause.
      if(!Home.isValidHome(this._homeDir))
        throw new InventoryException("The home location was not a valid oracle " +
            "home: " + this._homeDir);
      
      home = Home.getHome(_homeDir);
      // Sets the inherited _metaDataHome field, which loadMetaDataHome returns and which keys
      // every InventoryCache lookup in this class.
      _metaDataHome = home.getMetaDataHome();
    } catch (Exception anyException) {
      throw new InventoryException(anyException);
    }

    // Insert the home into the cache if it's not already there
    if(null == InventoryCache.getInstance().getHome(_metaDataHome))
      InventoryCache.getInstance().putHome(_metaDataHome, home);
  }

  /**
   * Creates the inventory for an already loaded home.
   * @param home
   * @throws InventoryException
   */
  OracleHomeInventoryImpl(Home home) throws InventoryException{
    super();
    // A null home fails here with a NullPointerException rather than an InventoryException. The
    // factory rejects null before calling this.
    this._homeDir = home.getHome();
    try {
      // Only this call is guarded. No validity check is made because the Home was loaded by the
      // caller.
      _metaDataHome = home.getMetaDataHome();
    } catch (Exception anyException) {
      throw new InventoryException(anyException);
    }

    // Insert the home into the cache if it's not already there
    if(null == InventoryCache.getInstance().getHome(_metaDataHome))
      InventoryCache.getInstance().putHome(_metaDataHome, home);
  }

  /**
   * @see com.oracle.cie.gdr.external.impl.BaseInventoryImpl#loadMetaDataHome
   */
  @Override
  protected MetaDataHome loadMetaDataHome(File metaDataHome) throws 
  InventoryException{
    // We already have the meta data home so just return it
    return _metaDataHome;
  }
  
  /**
   * @see com.oracle.cie.gdr.external.OracleHomeInventory#getHomeDir
   */
  @Override
  public File getHomeDir() {
    return _homeDir;
  }

  /**
   * @see com.oracle.cie.gdr.external.OracleHomeInventory#getInstalledFeatureSets
   */
  @Override
  public Collection<FeatureSet> getInstalledFeatureSets() throws 
  InventoryException {
    try{
      // Home.getHome is called on each use, and the returned feature sets go through
      // getFeatureSets, so the caller receives cached wrappers in the order Home lists them.
      return getFeatureSets(Home.getHome(_homeDir).
          getInstalledFeatures());
    }catch(Exception exception){
      throw new InventoryException(exception);
    }
  }
  
  /**
   * @see com.oracle.cie.gdr.external.OracleHomeInventory#getInstalledComponents
   */
  @Override
  public Collection<Component> getInstalledComponents() throws 
  InventoryException {
    
    try{
      // Components are wrapped by the inherited getComponents rather than a cache lookup in this
      // class.
      return getComponents(Home.getHome(_homeDir).getInstalledComponents());
    }catch(Exception exception){
      throw new InventoryException(exception);
    }
  }

  /**
   * @see com.oracle.cie.gdr.external.OracleHomeInventory#getInstalledDistributions
   */
  @Override
  public Collection<Distribution> getInstalledDistributions() throws 
  InventoryException {
    try {
      // Each DistributionTarget is turned into a cached Distribution wrapper; see
      // getDistributionsFromDistributionsTargets.
      return getDistributionsFromDistributionsTargets(
          Home.getHome(_homeDir).getInstalledDistributions());
    } catch (Exception exception) {
      throw new InventoryException(exception);
    }
  }

  /**
   * @see com.oracle.cie.gdr.external.OracleHomeInventory#getInstalledFeatureSet
   */
  @Override
  public FeatureSet getInstalledFeatureSet(String name, 
      String version) throws InventoryException {
    
    // Both values are required and a null throws, but empty strings pass and simply match nothing
    // unless a feature set has an empty name or version.
    if(null==name || 
      null ==version)
      throw new InventoryException("The name and version are required to" +
      " retrieve the installed feature set.");
    
    // Fetches the full installed list and scans it, so each lookup costs one Home resolution plus
    // a linear pass.
    Collection<FeatureSet> installedFeatures = getInstalledFeatureSets();
    
    for(FeatureSet installedFeature: installedFeatures){
      if(name.equals(
          installedFeature.getName()) &&
          version.equals(installedFeature.getVersion()))
        return installedFeature;
    }
    
    // A miss returns null instead of throwing, so callers must check the result.
    return null;
  }
  
  /**
   * @see com.oracle.cie.gdr.external.OracleHomeInventory#getInstalledComponent
   */
  @Override
  public Component getInstalledComponent(String name, 
      String version) throws InventoryException {
    
    if(null==name || 
      null ==version)
      throw new InventoryException("The name and version are required for" +
      " retrieving an installed component.");
    
    // Same exact, case-sensitive name and version match as for feature sets, on a freshly fetched
    // component list.
    Collection<Component> components = getInstalledComponents();
    
    for(Component installedComponent : components){
      if(name.equals(
          installedComponent.getName()) &&
          version.equals(installedComponent.getVersion()))
        return installedComponent;
    }
    
    return null;
  }
  
  /**
   * @see com.oracle.cie.gdr.external.OracleHomeInventory#getInstalledDistribution
   */
  @Override
  public Distribution getInstalledDistribution(String name, 
    String version) throws InventoryException {
    
    if(null==name || 
      null ==version)
      throw new InventoryException("The name and version are required for" +
      " retrieving an installed distribution.");
    
    // The first match in the order returned by getInstalledDistributions wins.
    Collection<Distribution> distributions = getInstalledDistributions();
    
    for(Distribution installedDistribution : distributions){
      if(name.equals(
          installedDistribution.getName()) &&
          version.equals(installedDistribution.getVersion()))
        return installedDistribution;
    }
    return null;
  }

  /**
   * @see com.oracle.cie.gdr.external.OracleHomeInventory#isFeatureSetinstalled
   */
  @Override
  public boolean isFeatureSetinstalled(String name, 
      String version) throws InventoryException {
    
    if(null==name || 
      null ==version)
      throw new InventoryException("The name and version are required for" +
      " verifying if the feature set is installed.");
    
    // Gives the same answer as getInstalledFeatureSet(name, version) != null, but returns a
    // boolean.
    Collection<FeatureSet> installedFeatures = getInstalledFeatureSets();
  
    for(FeatureSet installedFeature: installedFeatures){
      if(name.equals(
          installedFeature.getName())&&
          version.equals(installedFeature.getVersion()))
        return true;
    }
    return false;
  }
  
  /**
   * @see com.oracle.cie.gdr.external.OracleHomeInventory#isComponentInstalled
   */
  @Override
  public boolean isComponentInstalled(String name, 
      String version) throws InventoryException{
    if(null==name || 
      null ==version)
      throw new InventoryException("The name and version are required for " +
          "verifying if the component is installed.");
    
    // True only when both name and version equal an installed component's values exactly.
    Collection<Component> components = getInstalledComponents();
    
    for(Component installedComponent: components){
      if(name.equals(
          installedComponent.getName())&&
          version.equals(installedComponent.getVersion()))
        return true;
    }
    return false;
  }

  /**
   * @see com.oracle.cie.gdr.external.OracleHomeInventory#isDistributionInstalled
   */
  @Override
  public boolean isDistributionInstalled(String name, 
      String version) throws InventoryException {
    
    if(null==name || 
      null ==version)
      throw new InventoryException("The name and version are required for " +
          "verifying if the distribution is installed.");
    
    // Scans freshly fetched distributions, so a change on disk is seen only after Home reflects
    // it.
    Collection<Distribution> distributions = getInstalledDistributions();
    
    for(Distribution installedDistribution: distributions){
      if(name.equals(
          installedDistribution.getName())&&
          version.equals(installedDistribution.getVersion()))
        return true;
    }
    return false;
  }

  /**
   * @see com.oracle.cie.gdr.external.OracleHomeInventory#getInstalledDistributions
   */
  @Override
  public Collection<Distribution> getInstalledDistributions(Component component) 
    throws InventoryException{
    if(null==component)
      throw new InventoryException("The component is required for retrieving "+
          "the installed distributions.");
    try{      
      // The component reference is rebuilt from the external name and version together with the
      // home's class loader, so only those two fields of the argument are used.
      Home home = Home.getHome(_homeDir);
      return getDistributionsFromDistributionsTargets(
        home.getInstalledDistributions(new ComponentReference(component.
          getName(), component.getVersion(), home.getClassLoader())));
    } catch (Exception anyException) {
      // Logged before rethrowing, so the failure is recorded even if the caller swallows the
      // exception.
      _log.log(Level.SEVERE, "A problem occurred when retrieving the " +
          "installed distributions.", anyException);
      throw new InventoryException(anyException);
    }
  }
  
  /**
   * @see com.oracle.cie.gdr.external.OracleHomeInventory#getInstalledDistributions
   */
  @Override
  public Collection<Distribution> getInstalledDistributions(
      FeatureSet featureSet) throws InventoryException {
      if(null==featureSet)
        throw new InventoryException("The feature set is required for " +
        "retrieving the installed distributions.");
      try{
        Home home = Home.getHome(_homeDir);
        // A new data access FeatureSet is built from the external name and version and the home's
        // class loader, then used as the query key.
        return getDistributionsFromDistributionsTargets(home.
          getInstalledDistributions(new com.oracle.cie.gdr.dao.ftr.
            FeatureSet(featureSet.getName(), featureSet.getVersion(), 
                home.getClassLoader())));
      } catch (Exception anyException) {
        _log.log(Level.SEVERE, "A problem occurred when retrieving the " +
            "installed distributions.", anyException);
        throw new InventoryException(anyException);
      }    
  }
  
  /**
   * @see com.oracle.cie.gdr.external.OracleHomeInventory#getInstalledFeatureSets
   */
  @Override
  public Collection<FeatureSet> getInstalledFeatureSets(Component component) 
    throws InventoryException{
    if(null==component)
      throw new InventoryException("The component is required for retrieving "+
      "the installed feature sets.");
    try{      
      Home home = Home.getHome(_homeDir);
      // Returns the feature sets Home associates with the component, wrapped through the same
      // cache as getInstalledFeatureSets().
      return getFeatureSets(home.
        getInstalledFeatureSets(new ComponentReference(component.
          getName(), component.getVersion(), home.getClassLoader())));
    } catch (Exception anyException) {
      _log.log(Level.SEVERE, "A problem occurred when retrieving the " +
          "installed feature sets.", anyException);
      throw new InventoryException(anyException);
    }
  }
  
  /**
   * Method for returning a collection of distributions given  
   * an input of distribution targets.
   * 
   * @param distributionsTargets the collection of distributions
   * targets
   * @return the collection of distributions
   * @throws InventoryException
   */
  Collection<Distribution> getDistributionsFromDistributionsTargets(
      Collection<DistributionTarget> distributionsTargets) 
      throws InventoryException{
        
    // Reused on each pass; it holds either the cached wrapper or a new one that has just been
    // stored.
    Distribution cachedDistribution = null;
    // A LinkedHashSet keeps Home's order and holds an object once, so if the cache hands back the
    // same wrapper for two targets with the same name and version, the result holds it a single
    // time.
    Collection<Distribution> distributions = new LinkedHashSet<Distribution>();
    
    for(DistributionTarget distributionTarget :  distributionsTargets){
      // The cache key is this home's MetaDataHome plus the target's distribution name and version.
      cachedDistribution = InventoryCache.getInstance().getDistribution(_metaDataHome,
        distributionTarget.getDistributionName(), distributionTarget.getDistributionVersion());
      if(null == cachedDistribution){
        // On a miss the wrapper is built and stored before being added, so later calls for the
        // same name and version in this home reuse it.
        cachedDistribution = new DistributionImpl(distributionTarget,
            _metaDataHome);
        InventoryCache.getInstance().putDistribution(_metaDataHome, 
          cachedDistribution);
      }
      distributions.add(cachedDistribution);
    }
    
    return distributions;
  }

  /**
   * Gets the collection of {@link FeatureSet} implementations.
   * @param featureSets the feature set data access objects
   * @return the collection of feature set implementations
   * @throws InventoryException
   */
  @Override
  Collection<FeatureSet> getFeatureSets(
      Collection<com.oracle.cie.gdr.dao.ftr.FeatureSet> featureSets) 
      throws InventoryException{
    
    // A LinkedHashSet is used for the same reason as for distributions: Home's order is kept and a
    // repeated wrapper object appears once.
    Collection<FeatureSet> featureSetsWrappers = new LinkedHashSet<FeatureSet>();
    FeatureSet cachedFeatureSet = null;
    
    for(com.oracle.cie.gdr.dao.ftr.FeatureSet featureSet : featureSets){
      cachedFeatureSet = InventoryCache.getInstance().getFeatureSet(_metaDataHome,
        featureSet.getName(), featureSet.getVersion());
      
      if(null == cachedFeatureSet){
        cachedFeatureSet = 
          new FeatureSetImpl(featureSet, _metaDataHome, Mode.DEINSTALL);

        InventoryCache.getInstance().putFeatureSet(_metaDataHome, cachedFeatureSet);
      }
      featureSetsWrappers.add(cachedFeatureSet);
    }
    
    return featureSetsWrappers;
  }
  
  /**
   * Gets a single {@link Patch} wrapper implementation from 
   * the input data access object.
   * @param patch the patch data access object
   * @return the patch wrapper
   */
  Patch getPatch(com.oracle.cie.gdr.dao.pch.Patch patch){
    // No InventoryCache lookup is made here, so each call creates a new PatchImpl, unlike
    // getPatches. A null data access object gives null.
    if(patch!=null)
      return new PatchImpl(patch, _metaDataHome, Mode.DEINSTALL);
    else 
      return null;
  }
  
  /**
   * Gets a list of independent {@link Patch} implementations from the 
   * incoming list of patch data access objects.
   * @param patches the list of patch data access objects
   * @return the collection of patches
   */
  Collection<Patch> getPatches(Collection<com.oracle.cie.gdr.dao.pch.Patch> patches) throws InventoryException{
    // An ArrayList, unlike the sets used for distributions and feature sets, so a patch returned
    // twice by Home appears twice.
    Collection<Patch> patchesWrappers = new ArrayList<Patch>();
    Patch cachedPatch = null;
    
    for(com.oracle.cie.gdr.dao.pch.Patch patch : patches){
      // Patches are cached under this home's MetaDataHome and the patch id alone, not a name and
      // version.
      cachedPatch = InventoryCache.getInstance().getPatch(_metaDataHome,patch.getPatchId());
      if(null == cachedPatch){
        // A new patch wrapper gets Mode.DEINSTALL, like feature sets.
        cachedPatch = new PatchImpl(patch, _metaDataHome, Mode.DEINSTALL);
        InventoryCache.getInstance().putPatch(_metaDataHome,cachedPatch);
      }
      patchesWrappers.add(cachedPatch);
    }
    
    return patchesWrappers;
  }

  /**
   * @see com.oracle.cie.gdr.external.OracleHomeInventory#getInstalledPatch
   */
  @Override
  public Patch getInstalledPatch(String patchId) throws InventoryException{
    // Only a null or empty id is rejected; any other string goes to Home unchanged.
    if(StringUtil.isNullOrEmpty(patchId))
      throw new InventoryException("The name and version parameters are required.");
    
    try{
      // When Home returns null for the id, getPatch passes the null through, so an unknown id
      // gives null rather than an exception.
      return getPatch(Home.getHome(_homeDir).getInstalledPatch(patchId));
    }catch(Exception anyException){
      _log.log(Level.SEVERE, "A problem occurred when loading installed patch.",
        anyException);
      throw new InventoryException(anyException);
    }
  }
  
  /**
   * @see com.oracle.cie.gdr.external.OracleHomeInventory#getInstalledPatches
   */
  @Override
  public Collection<Patch> getInstalledPatches() throws InventoryException{
    try{
      return getPatches(Home.getHome(_homeDir).getInstalledPatches());
    }catch(Exception anyException){
      _log.log(Level.SEVERE, "A problem occurred when loading installed patches.",
        anyException);
      throw new InventoryException(anyException);
    }
  }
  
  /**
   * @see com.oracle.cie.gdr.external.OracleHomeInventory#getInstalledPatches
   */
  @Override
  public Collection<Patch> getInstalledPatches(Component component) 
      throws InventoryException{
    if(null==component)
      throw new InventoryException("The component parameter is required.");
    
    try{
      Home home = Home.getHome(_homeDir);
      // Builds a data access Component from the external name and version with the home's class
      // loader and queries patches with it.
      return getPatches(home.getInstalledPatches(
        new com.oracle.cie.gdr.dao.cpd.Component(component.getName(),
        component.getVersion(), home.getClassLoader())));
    } catch (Exception anyException) {
      _log.log(Level.SEVERE, "A problem occurred when loading installed patches.",
          anyException);
      throw new InventoryException(anyException);
    }
  }
  
  /**
   * @see com.oracle.cie.gdr.external.OracleHomeInventory#getInstalledPatches
   */
  @Override
  public Collection<Patch> getInstalledPatches(FeatureSet featureSet) 
      throws InventoryException{
    if(null==featureSet)
      throw new InventoryException("The feature set parameter is required.");
    
    // Stays null when no installed feature set has the same name and version, and that null is
    // then passed to Home as is.
    com.oracle.cie.gdr.dao.ftr.FeatureSet matchingFeature = null;
    
    try {
      for(com.oracle.cie.gdr.dao.ftr.FeatureSet feature : 
        Home.getHome(_homeDir).getInstalledFeatures()){
        // A null name or version on the argument throws inside the try, so it reaches the caller
        // as an InventoryException.
        if(featureSet.getName().equals(feature.getName())&&
            featureSet.getVersion().equals(feature.getVersion())){
          matchingFeature = feature;
          break;
        }
      }
      // Home.getHome is resolved a second time here rather than reusing the instance from the
      // loop.
      return getPatches(Home.getHome(_homeDir).
          getInstalledPatches(matchingFeature));
    } catch (Exception anyException) {
      _log.log(Level.SEVERE, "A problem occurred when loading installed " +
          "patches.", anyException);
      throw new InventoryException(anyException);
    }
  }
  
  /**
   * @see com.oracle.cie.gdr.external.OracleHomeInventory#getInstalledPatches
   */
  @Override
  public Collection<Patch> getInstalledPatches(Distribution distribution) 
      throws InventoryException{
    if(null==distribution)
      throw new InventoryException("The distribution parameter is required.");
    
    // Filled from the first installed target whose distribution name and version equal the
    // argument's; otherwise null is passed on.
    com.oracle.cie.gdr.dao.dbd.Distribution matchingDistribution = null;
    
    try {
      for(DistributionTarget distributionTarget : 
        Home.getHome(_homeDir).getInstalledDistributions()){
        if(distribution.getName().equals(distributionTarget.getDistributionName())&&
            distribution.getVersion().equals(distributionTarget.getDistributionVersion())){
          matchingDistribution = distributionTarget.getDistribution();
          break;
        }
      }
      return getPatches(Home.getHome(_homeDir).
          getInstalledPatches(matchingDistribution));
    } catch (Exception anyException) {
      _log.log(Level.SEVERE, "A problem occurred when loading installed " +
          "patches.", anyException);
      throw new InventoryException(anyException);
    }
  }
  
  /**
   * @see com.oracle.cie.gdr.external.OracleHomeInventory#isPatchInstalled
   */
  @Override
  public boolean isPatchInstalled(String patchId) throws InventoryException{
    // No null check on patchId; whatever Home does with it decides the result or the wrapped
    // exception.
    try {
      Home home = Home.getHome(_homeDir);
      return home.isPatchInstalled(patchId);
    } catch (Exception anyException) {
      _log.log(Level.SEVERE, "A problem occurred when verifying if " +
          "patch " + patchId +" is installed.", anyException);
      throw new InventoryException(anyException);
    }
  }
  
  /**
   * Refreshes the gdr registry for the home
   */
  @Override
  public void refresh() throws InventoryException {
    try {
      // Refreshes the Home resolved for this directory. Wrappers already held in InventoryCache
      // are not touched by this method.
      Home.getHome(_homeDir).refresh();
    } catch (Exception e) {
      throw new InventoryException(e);
    }
  }

  /**
   * @see com.oracle.cie.gdr.external.OracleHomeInventory#getInstalledFeatureSets(String, String)
   */
  @Override
  public Collection<FeatureSet> getInstalledFeatureSets(String type, String subtype)
      throws InventoryException {
    // A feature set is kept only when its type and subtype are both non-empty and equal the
    // arguments. For example, type "X" with a null or empty subtype returns an empty list, because
    // equals(null) is false and empty values are skipped.
    List<FeatureSet> filteredInstalledFeatures = new ArrayList<FeatureSet>();
    for (FeatureSet feature : getInstalledFeatureSets()) {
      // Null entries from getInstalledFeatureSets() are skipped rather than causing a
      // NullPointerException.
      if (feature != null) {
        if (!StringUtil.isNullOrEmpty(feature.getType())
            && feature.getType().equals(type)) {
          if (!StringUtil.isNullOrEmpty(feature.getSubType())
              && feature.getSubType().equals(subtype)) {
            filteredInstalledFeatures.add(feature);
          }
        }
      }
    }
    return filteredInstalledFeatures;
  }

  /**
   * @see com.oracle.cie.gdr.external.OracleHomeInventory#getInstalledFeatureSets(String)
   */
  @Override
  public Collection<FeatureSet> getInstalledFeatureSets(String type)
      throws InventoryException {
    // Same filter on type alone; a null or empty type argument always gives an empty list.
    List<FeatureSet> filteredInstalledFeatures = new ArrayList<FeatureSet>();
    for (FeatureSet feature : getInstalledFeatureSets()) {
      if (feature != null) {
        if (!StringUtil.isNullOrEmpty(feature.getType())
            && feature.getType().equals(type)) {
            filteredInstalledFeatures.add(feature);
        }
      }
    }
    return filteredInstalledFeatures;
  }

  /**
   * Returns the global unique id from the registry of the home.
   */
  @Override
  public String getGlobalUniqueID() throws InventoryException {
    try {
      // Uses the two-argument Home.getHome overload with true, as isFederatedHome does, unlike the
      // other queries in this class.
      return Home.getHome(_homeDir, true).getRegistry().getGuid();
    } catch (Exception anyException) {
      throw new InventoryException(anyException);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isFederatedHome() throws InventoryException {
    try {
      // Any failure from resolving the home or from the check is rethrown as InventoryException
      // without logging.
      Home home = Home.getHome(_homeDir, true);
      return home.isFederatedHome();
      
    } catch (Exception e) {
      throw new InventoryException(e);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Collection<OracleHomeInventory> getFederatedOracleHomeInventories(FederatedRelationship relationship,
      boolean includeSelf) throws InventoryException {
    // Defaults the sorting to FederatedSorting.DIRECT_FIRST.
    return getFederatedOracleHomeInventories(relationship, FederatedSorting.DIRECT_FIRST, includeSelf);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Collection<OracleHomeInventory> getFederatedOracleHomeInventories(FederatedRelationship relationship,
      FederatedSorting sorting, boolean includeSelf) throws InventoryException {
    Collection<OracleHomeInventory> inventories = new ArrayList<OracleHomeInventory>();
    Home home;
    try {
      // Only resolving the Home is wrapped; an unchecked exception from getFederatedHomes below
      // reaches the caller unwrapped.
      home = Home.getHome(_homeDir);
    } catch (Exception e) {
      throw new InventoryException(e);
    }
    Set<Home> federatedHomes = home.getFederatedHomes(relationship, sorting, includeSelf);
    // A new factory is cheap because its cache is static, so the inventories it returns are the
    // same shared instances other callers receive.
    OracleHomeInventoryFactory factory = new OracleHomeInventoryFactory();
    for (Home federatedHome : federatedHomes) {
      // The current home maps to this object rather than to the factory's cache entry, which could
      // be a different instance for the same directory.
      if (home.equals(federatedHome)) {
        //use this inventory for the current home
        inventories.add(this);
      } else {
        //use cached home and inventory objects
        inventories.add(factory.createInventory(federatedHome));
      }
    }
    // The list follows the iteration order of the Set that getFederatedHomes returns.
    return inventories;
  }


}
