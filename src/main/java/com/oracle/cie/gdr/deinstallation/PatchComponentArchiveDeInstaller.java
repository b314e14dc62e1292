package com.oracle.cie.gdr.deinstallation;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.ComponentLoader;
import com.oracle.cie.gdr.DistributionTarget;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.rgy.DistributionInfo;
import com.oracle.cie.gdr.dao.rgy.FeatureInfo;
import com.oracle.cie.gdr.dao.rgy.Registry;
import com.oracle.cie.gdr.dao.rgy.SessionInfo;
import com.oracle.cie.gdr.helpers.DistributionHelper;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.IOException;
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

/**
 * Class to manage the archive deinstallation of patch update components.
 * The framework behaves differently when it has to deinstall components installed previously as an update to a patch.
 * We are essentially reversing the actions of an update operation.
 */
public class PatchComponentArchiveDeInstaller extends CommonDeInstaller {

  private static final Logger _log = Logger.getLogger(PatchComponentArchiveDeInstaller.class.getName());

  /**
   * Holds one ComponentLoader per distribution target. After a successful construction it is never
   * empty, because init throws otherwise.
   */
  private Map<DistributionTarget,ComponentLoader> _distributionsMap;

  private Registry _lockedRegistry;
  private String _patchId;
  private Path _homePath;

  /**
   * GDR Component Archive Based DeInstaller constructor.
   * @param deInstallerSession DeInstallerSession to be used
   * @param componentRefs References to the Components to be deleted from the home directory.
   * @param registry Registry of the home directory.
   * @param patchId Patch id of the patch whose updates are being deinstalled
   * @param sessionInfo Registry session used for the deinstallation.
   * @throws GdrException if the installer failed to initialize or the distribution or feature requested for installation are not 
   * in the GDR home directory.
   * @throws IOException if the registry could not be read or had errors.
   * @throws DataHandlerException if the registry could not be read or had errors.
   */
  public PatchComponentArchiveDeInstaller(DeInstallationSession deInstallerSession, Set<Reference> componentRefs, 
      Registry registry, String patchId, SessionInfo sessionInfo) throws GdrException, IOException, DataHandlerException {
    super(deInstallerSession);
    _lockedRegistry = registry;
    // The caller supplies the registry and session. getLockedRegistry and getRegistrySession
    // return them unchanged, and unlockRegistry does nothing.
    _registrySession = sessionInfo;
    _patchId = patchId;
    _homePath = deInstallerSession.getHomeDirPath();
    // This must run last: addFeatureSet reads the registry through getLockedRegistry, and the
    // error messages use _homePath.
    init(componentRefs);
  }

  /**
   * Throws if the references are null or empty, if an installed component belongs to no feature
   * set, or if no requested component was installed. Components that are not installed are
   * skipped.
   */
  protected void init(Set<Reference> componentReferences) throws GdrException, IOException, DataHandlerException {
    if (componentReferences != null  && !componentReferences.isEmpty()) {
      _distributionsMap = new HashMap<DistributionTarget, ComponentLoader>();

      // Retrieving the list of features from the home directories which contain the components to be deinstalled. 
      // Retrieving their current distribution
      
      if (componentReferences != null && !componentReferences.isEmpty()) {
        for (Reference componentReference : componentReferences) {
          ComponentReference installedComp = getHome().getInstalledComponent(componentReference.getName(), componentReference.getVersion()); 
          // A component whose status is not-installed is treated the same as one missing from the
          // home.
          if (installedComp != null && !installedComp.getStatus().isNotInstalled()) {            
            Collection<FeatureSet> componentsFeatureSets = getHome().getInstalledFeatureSets(installedComp);                  
            if (componentsFeatureSets.isEmpty()) {
              GdrException ex = new GdrException("The Component " + installedComp + " is not a member of any feature sets in the home directory " + _homePath);
              _log.throwing(this.getClass().getName(), "init", ex);
              throw ex;
            } else {
              for (FeatureSet componentFeatureSet : componentsFeatureSets) {
                    // The whole requested set is passed as the filter each time, so every loader
                    // loads only requested components of its feature set.
                    addFeatureSet(componentFeatureSet, componentReferences);
              }
            }
          } else {
            if (_log.isLoggable(Level.FINE)) {
              _log.fine("Component " + componentReference + " was not installed in the home directory " + 
                  _homePath + ", skipping...");
            }
          }
        }
      }
      if (_distributionsMap.isEmpty()) {
        GdrException ex = new GdrException("None of the features or components specified for deinstall were installed.");
        _log.throwing(this.getClass().getName(), "init", ex);
        throw ex;
      }
    } else {
      GdrException ex = new GdrException("Failed to deinstall because no components were provided.");
      _log.throwing(this.getClass().getName(), "init", ex);
      throw ex;
    }
  }

  /**
   * Finds each distribution that holds the feature set and merges it into the loader for that
   * target. A target matching a registry distribution by name, and by original or current version,
   * is swapped for a target built from that distribution's metadata.
   */
  protected void addFeatureSet(FeatureSet featureSet, Set<Reference> componentFilter) throws GdrException, IOException, DataHandlerException {      
    Collection<DistributionTarget> featureDistributions = getHome().getInstalledDistributions(featureSet);
    Set<FeatureSet> featuresets = new HashSet<FeatureSet>();
    featuresets.add(featureSet);
    DistributionInfo targetDistInfo = null;
    DistributionTarget distributionTargetToReplace = null;
 
    // Check to see if the distribution being deinstalled is an updated version of the distribution. If this is the case the
    // featureSet we are working on is actually in the original version of the distribution so we want to replace
    // that version of the distribution with the updated version.
    for (DistributionInfo distInfo : getLockedRegistry().getDistributions()) {
      // Find the distribution info whose features contains the featureSet being worked on.
      for (FeatureInfo fInfo : distInfo.getFeatures()) {
        //Finds the DistributionTarget that holds the artifacts which need to replace this feature.
        if (fInfo.getName().equals(featureSet.getName()) && fInfo.getVersion().equals(featureSet.getVersion())) {
          // Locate the distribution info to replace the DistributionTarget we are deinstalling in the Distiribution info
          targetDistInfo = distInfo;
          // The replacement target carries only this one feature set.
          distributionTargetToReplace = new DistributionTarget(DistributionHelper.getInstance().getDistribution(getHome().getMetaDataHome(),distInfo.getName(),distInfo.getVersion()), featuresets);
          // Iterates over a copy because featureDistributions is changed inside the loop.
          for (DistributionTarget distTarget: new ArrayList<DistributionTarget>(featureDistributions)) {      
            if (distTarget.getDistributionName().equals(targetDistInfo.getName()) && 
                (targetDistInfo.getOriginalVersion().equals(distTarget.getDistributionVersion()) ||
                 targetDistInfo.getVersion().equals(distTarget.getDistributionVersion()))) {
              // Replace the targeted DistributionTarget we have foind to be deinstalled with the one we need to install.
              featureDistributions.remove(distTarget);
              featureDistributions.add(distributionTargetToReplace);
            }
          }
        }
      }
    }

    if (featureDistributions != null && !featureDistributions.isEmpty()) {
      for (DistributionTarget featureDistribution: featureDistributions) {
        FeatureSet actualFeatureSet = featureDistribution.getFeatureSet(featureSet.getName(),featureSet.getVersion()); 
        // Targets that are equal as map keys share one loader; later feature sets are loaded into
        // it rather than into a new one.
        ComponentLoader componentLoader = _distributionsMap.get(featureDistribution);
        if (componentLoader == null) {
          // this is the first time we see this distribution target, add it to the list
          // of target so we can update it during the deployment.

          componentLoader = new ComponentLoader(getMetaDataHome(), getServiceHolder(), Mode.DEINSTALL, actualFeatureSet, featureDistribution.getDirectoryMap(), 
              getDeInstallInfo(),componentFilter);
          _distributionsMap.put(featureDistribution, componentLoader);
        } else {
          // Update the list of components/features load for this distribution target
          componentLoader.loadFeature(actualFeatureSet, componentFilter);            
        }
      }
    } else {
      // Reached when the home reports no distribution for the feature set and no registry match
      // replaced one.
      GdrException ex = new GdrException("The FeatureSet " + featureSet + " is not a member of any distribution in the home directory " + _homePath);
      _log.throwing(this.getClass().getName(), "init", ex);
      throw ex;         
    }

  }
  
  @Override
  public Set<FeatureSet> getSelectedFeatures() {
    // Keeps the order of getComponentsMap. That order follows the iteration order of a HashMap, so
    // it is not fixed across distributions.
    return new LinkedHashSet<FeatureSet>(getComponentsMap().keySet());
  }

  @Override
  public Map<FeatureSet,Collection<Component>> getComponentsMap() {
    // A feature set loaded by several loaders gets the union of their components with no repeats,
    // in first-seen order.
    Map<FeatureSet, Collection<Component>> componentMap = new LinkedHashMap<FeatureSet, Collection<Component>>();

    for (ComponentLoader componentLoader: _distributionsMap.values()) {
      Map<FeatureSet, Collection<Component>> compMap = componentLoader.getComponentsMap();
      
      for (FeatureSet feature: compMap.keySet()) {
        if (componentMap.containsKey(feature)) {
          Collection<Component> components = componentMap.get(feature);
          for (Component component: compMap.get(feature)) {
            if (!components.contains(component)) {
              components.add(component);
            }
          }
        } else {
          componentMap.put(feature,new LinkedHashSet<Component>(compMap.get(feature)));
        }
      }
    }
    return componentMap;
  }
  
  @Override
  public Map<FeatureSet, Collection<Component>> getComponentsMap(Distribution distribution) {
    Map<FeatureSet, Collection<Component>> componentsMap = new HashMap<FeatureSet, Collection<Component>>();
    
    ComponentLoader componentLoader = null;

    // There is no break, so when several targets share the distribution, the last one in HashMap
    // order is used.
    for (DistributionTarget distTarget: _distributionsMap.keySet()) {
      if (distTarget.getDistribution().equals(distribution)) {
        componentLoader = _distributionsMap.get(distTarget);
      }
    }

    // Returns an empty map when no target holds the distribution.
    if (componentLoader != null) {
      Map<FeatureSet, Collection<Component>> compMap = componentLoader.getComponentsMap();
      
      for (FeatureSet feature: compMap.keySet()) {
        if (componentsMap.containsKey(feature)) {
          Collection<Component> components = componentsMap.get(feature);
          for (Component component: compMap.get(feature)) {
            if (!components.contains(component)) {
              components.add(component);
            }
          }
        } else {
          componentsMap.put(feature,new LinkedHashSet<Component>(compMap.get(feature)));
        }
      }
    }
    return componentsMap;
  }


  @Override
  public Map<Distribution, Set<FeatureSet>> getFeatureSetsMap() {
    Map<Distribution, Set<FeatureSet>> featureSetsMap = new HashMap<Distribution, Set<FeatureSet>>();
    for (Map.Entry<DistributionTarget, ComponentLoader> entry: _distributionsMap.entrySet()) {
      DistributionTarget distributionTarget = entry.getKey();
      ComponentLoader componentLoader = entry.getValue();
      // If two targets share a distribution, the later entry overwrites the earlier one.
      featureSetsMap.put(distributionTarget.getDistribution(), componentLoader.getComponentsMap().keySet());
    }
    return featureSetsMap;
  }
  
  @Override
  public Set<Component> getComponents() {
    Set<Component> components = new LinkedHashSet<Component>();
    for (ComponentLoader componentLoader: _distributionsMap.values()) {
      components.addAll(componentLoader.getComponents());
    }
    return components;
  }
  
  @Override
  public Set<Distribution> getDistributions() {
    Set<Distribution> distributions = new LinkedHashSet<Distribution>();
    for (DistributionTarget distribution: _distributionsMap.keySet()){
      distributions.add(distribution.getDistribution());
    }
    return distributions;
  }

  @Override
  int getFeatureRemainingRefCount(FeatureSet feature) {
    // Always reports no remaining references, so no feature is kept on account of other users.
    return 0;
  }

  @Override
  Collection<DistributionTarget> getAffectedDistributions() {
    // Returns a copy, so callers cannot change the keys of the map.
    return new HashSet<DistributionTarget>(_distributionsMap.keySet());
  }

  @Override
  public List<Component> getSelectedComponents(FeatureSet featureSet) {
    // If the feature set is not in the map, the copy throws a NullPointerException.
    return new ArrayList<Component>(getComponentsMap().get(featureSet));
  }

  @Override
  protected void updateRegistry(Registry registry, SessionInfo session) {
    //nothing to be done.
  }

  @Override
  protected SessionInfo getRegistrySession(Registry preRegistry) throws GdrException {
    return _registrySession;
  }

  @Override
  protected Registry getLockedRegistry() throws IOException, DataHandlerException, GdrException {
    return _lockedRegistry;
  }

  @Override
  protected void unlockRegistry() throws IOException, DataHandlerException, GdrException {
    //nothing to be done.
  }

  @Override
  protected void deleteRemovedComponentsMetadata(Path dir) {
    //nothing to be done.
  }

}
