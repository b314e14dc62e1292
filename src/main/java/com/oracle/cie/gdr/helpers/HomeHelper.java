package com.oracle.cie.gdr.helpers;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.dependency.DependencyException;
import com.oracle.cie.dependency.dao.DependencyRef;
import com.oracle.cie.gdr.ComponentLoader;
import com.oracle.cie.gdr.DistributionTarget;
import com.oracle.cie.gdr.FeatureLoader;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.dbd.FeatureSetReference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.lbm.LabelMap;
import com.oracle.cie.gdr.external.FederatedRelationship;
import com.oracle.cie.gdr.services.ServiceHolder;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static helpers that work out what a home or a distribution has installed, including dependencies
 * resolved across federated homes.
 */
public class HomeHelper {

    /**
     * Method to get the currently installed components - deinstall mode is used
     * since we are interested in currently installed components and not checking
     * for conflicts.
     *
     * @param installedDistribution
     * @param serviceHolder
     * @param metaDataHome
     * @return
     */
    public static Map<FeatureSet, Collection<Component>> getInstalledComponents(final DistributionTarget installedDistribution,
                                                                                final ServiceHolder serviceHolder,
                                                                                final MetaDataHome metaDataHome)
      throws GdrException, IOException, DataHandlerException {
        // The cast pins the constructor overload that takes a LabelMap. DEINSTALL mode returns
        // what is installed without conflict checks.
        ComponentLoader componentLoader = new ComponentLoader(metaDataHome, serviceHolder, Mode.DEINSTALL,
                                                              installedDistribution.getFeatureSets(),
                                                              installedDistribution.getDirectoryMap(),
                                                              null, (LabelMap)null);
        return componentLoader.getComponentsMap();
    }

    /**
     * Gets the set of FeatureSets installed for the given Distribution. This
     * will also load the dependencies of those FeatureSets.
     *
     * @param installedDistribution
     * @param featureHelper
     * @param allFeaturesets
     * @return
     */
    public static Set<FeatureSet> getInstalledFeaturesets(final DistributionTarget installedDistribution,
                                                           final FeatureSetHelper featureHelper,
                                                           final Set<FeatureSet> allFeaturesets)
      throws GdrException, IOException, DataHandlerException {

        Set<FeatureSet> installedFeaturesets = new HashSet<FeatureSet>();
        Set<FeatureSet> dependencyFeaturesets = new HashSet<FeatureSet>();
        List<FeatureSet> allFeatureSetsList = new ArrayList<FeatureSet>(allFeaturesets);

        /* add set of featuresets of the current distribution. ensures that we cherry-pick upgrades along with
         * base featuresets. This is crucial because dependency information we are going to look for is only in
         * upgrades and not in base.
         */
        for (FeatureSet distInstalledFeatureset : installedDistribution.getInstalledFeatureSets()) {
            // indexOf relies on equals, so an upgrade featureset that equals the installed base
            // one is found here.
            int index = allFeatureSetsList.indexOf(distInstalledFeatureset);
            if (index > -1) {
                FeatureSet allInstalledFeatureSet = allFeatureSetsList.get(index);
                // allInstalledFeatureSet may be an UpgradeFeatureSet
                if (allInstalledFeatureSet.isUpgrades()) {
                    // The upgrade instance replaces the distribution's own, because only upgrades
                    // carry the dependency information.
                    distInstalledFeatureset = allInstalledFeatureSet;
                }
            }
            // If an equal featureset was already added, the HashSet keeps the first one and
            // ignores this one.
            installedFeaturesets.add(distInstalledFeatureset);
        }

        // Found dependencies go into a separate set, so this set is not modified during iteration.
        for (FeatureSet featureset : installedFeaturesets) {
            getFeatureSetDependencies(featureset, allFeaturesets, installedFeaturesets, dependencyFeaturesets, featureHelper);
        }
        // Merged only after the loop. Adding during the loop would change the set being iterated.
        installedFeaturesets.addAll(dependencyFeaturesets);
        return installedFeaturesets;
    }
    
    
    /**
     * Method to load the FeatureSets for the current Home, via the dependencies on it from
     * other Homes. Internally this uses a special FeatureLoader to load the dependencies.
     * 
     * @param home
     * @param currentHomeFeatureSets
     * @return
     * @throws GdrException
     * @throws IOException
     * @throws DataHandlerException
     */
    public static Set<FeatureSet> getFederatedFeatureDependencies(final Home home,
                                                                  final Set<FeatureSet> currentHomeFeatureSets)
                                                             throws GdrException, IOException, DataHandlerException {
        // Filled only as a side effect of getLoadedFeatureDependency in the anonymous loader
        // below. The loader instance itself is never kept.
        Set<FeatureSet> federatedDeps = new HashSet<>();

        // A home that is not federated, or a null or empty input set, yields an empty result.
        if (home != null && home.isFederatedHome()
            && currentHomeFeatureSets != null && !currentHomeFeatureSets.isEmpty()) {
            /* Load all dependencies and their labels,  across all homes. */
            /* Load all featuresets from all homes for each FeatureSet. */
            home.disableLazyLoad();
            MetaDataHome metaDataHome = null;
            // metaDataHome stays null when the home has no installed distributions, and the loader
            // is built with null.
            if (!home.getInstalledDistributions().isEmpty()) {
                metaDataHome = home.getMetaDataHome();
            }

            /* Use a special FeatureLoader to get the list of FeatureSets */
            new FeatureLoader(metaDataHome, null, new HashSet<>(currentHomeFeatureSets)) {
                /**
                 * Right now, no specific validation being done.
                 *
                 * @throws com.oracle.cie.gdr.utils.GdrException
                 */
                @Override
                protected void validate() throws GdrException {
                }

                /**
                 * Loads the meta-data for the given FeatureSetReferences. This would
                 * be from the FeatureSet() dependencies passed in via the constructor.
                 *
                 * @param featuresRefs
                 * @param features
                 * @throws com.oracle.cie.gdr.utils.GdrException
                 * @throws java.io.IOException
                 * @throws com.oracle.cie.common.dao.DataHandlerException
                 */
                @Override
                protected void loadMetaData(final Set<FeatureSetReference> featuresRefs, final Set<FeatureSet> features) throws GdrException, IOException, DataHandlerException {
                    try {
                        // A fresh set is passed on every call, so nothing carries over between
                        // loads.
                        addFeatureDependencies(features, new HashSet<>(), getMetaDataHome());
                    } catch (DependencyException ex) {
                        // Wrapped so that the declared throws clause of loadMetaData still holds.
                        throw new GdrException(ex);
                    }
                }

                @Override
                protected FeatureSet getLoadedFeatureDependency(DependencyRef ref, Set<FeatureSet> featureSets, MetaDataHome metaDataHome) throws GdrException, IOException, DataHandlerException {
                    // The local featureSets are tried first. Federated homes are searched only on
                    // a miss, each with its own class loader. A null metaDataHome gives a null
                    // class loader here.
                    FeatureSet featureSet = FeatureSetHelper.getInstance(metaDataHome != null ? metaDataHome.getClassLoader() : null).getFeatureDependency(ref, featureSets);
                    // Return the linked featureset if available
                    if (featureSet == null) {
                        /* get the featuresets with the same label as the reference */
                        List<FeatureSet> matchingFeatureSets = new ArrayList<FeatureSet>();
                        for (Home federatedHome : home.getFederatedHomes(FederatedRelationship.CHAINED_DEPENDENCY, false)) {
                            for (DistributionTarget distributionTarget : federatedHome.getInstalledDistributions()) {
                                FeatureSet foundFeatureSet = FeatureSetHelper.getInstance(federatedHome.getClassLoader()).getFeatureDependency(ref, distributionTarget.getInstalledFeatureSets());
                                if (foundFeatureSet != null )

                                {
                                    matchingFeatureSets.add(foundFeatureSet);
                                }
                            }
                        }
                        /* if any matching featuresets found, pick the one with more number of upgrades */
                        if (!matchingFeatureSets.isEmpty()) {
                            for (FeatureSet matchingFeatureSet : matchingFeatureSets) {
                                if (featureSet == null) {
                                    featureSet = matchingFeatureSet;
                                } else {
                                    /* merge featuresets - choose the featureset with most upgrades */
                                    Collection<FeatureSet> upgrades1 = featureSet.getUpgrades();
                                    Collection<FeatureSet> upgrades2 = matchingFeatureSet.getUpgrades();
                                    // A null upgrades collection loses to any non-null one, even
                                    // an empty one. On a tie the earlier match stays. For example,
                                    // upgrade counts 1, 3, 3 pick the second match.
                                    if (((upgrades1 == null) && (upgrades2 != null))
                                        || ((upgrades1 != null) && (upgrades2 != null) && (upgrades2.size() > upgrades1.size()))) {
                                        featureSet = matchingFeatureSet;
                                    }
                                }
                            }

                            // add the resolved external feature to the returned set of features
                            if (featureSet != null) {
                                // Only featuresets resolved through federated homes are recorded.
                                // References found in the passed featureSets are returned but not
                                // added here.
                                federatedDeps.add(featureSet);
                            }
                        }
                    }

                    return featureSet;
                }

                /**
                 * See if one of the upgrades should be incorporated.
                 *
                 * @param featureSets
                 * @param featureSet
                 * @return 
                 */
                @Override
                protected boolean swapUpgradesFeatureSet(final Set<FeatureSet> featureSets, final FeatureSet featureSet) {
                    boolean swap = false;
                    List<FeatureSet> matchingFeatureSets = new ArrayList<FeatureSet>();
                    for (FeatureSet feature : featureSets) {
                        if (feature.equals(featureSet)) {
                            matchingFeatureSets.add(feature);
                        }
                    }
                    // Matches are gathered into a separate list first, so featureSets is never
                    // changed while it is being iterated.
                    for (FeatureSet feature : matchingFeatureSets) {
                        if (feature.getFeatureSetFileLocationPath().equals(featureSet.getFeatureSetFileLocationPath())) {
                            Collection<FeatureSet> thisUpgrades = feature.getUpgrades();
                            Collection<FeatureSet> thatUpgrades = featureSet.getUpgrades();
                            //always prefer the upgrade set
                            if (thisUpgrades != null ? !thisUpgrades.equals(thatUpgrades) : thatUpgrades != null) {
                                // Remove before add is required: Set.add keeps an existing equal
                                // element instead of replacing it.
                                featureSets.remove(featureSet);
                                featureSets.add(featureSet);
                                swap = true;
                            }
                        }
                    }
                    return swap;
                }
            };
        }
        // The result is cloned, even when it is empty.
        return FeatureSetHelper.getInstance().getClonedExternalFeatures(federatedDeps);
    }
    
    
    /**
     * Get the dummy (unresolved) external features from a home. This would then be used by the caller
     * to load the external Home to resolve these.
     * 
     * @param distributionTargets The set of DistributionTargets in this Home.
     * @return The unresolved external FeatureSets (these will be dummy FeatureSets because they were created).
     */
    public static Set<FeatureSet> getExternalDummyFeatures(Collection<DistributionTarget> distributionTargets) {
        Set<FeatureSet> externalDummyFeatures = new HashSet<FeatureSet>();
        
        // A null collection gives an empty set.
        if (distributionTargets != null) {
            for (DistributionTarget distributionTarget : distributionTargets) {
                externalDummyFeatures.addAll(distributionTarget.getDummyExternalFeatureSets());
            }
        }
        
        return externalDummyFeatures;
    }

    /**
     * Get all the features from the distribution target. If this is an upgrade featureset, copy the
     * upgrade information into the equivalent base featureset. This ensures that base featuresets can
     * accrue multiple upgrades from a distribution.
     * @return
     */
    private static Set<FeatureSet> getFeatures(DistributionTarget installedDists) throws GdrException {
        List<FeatureSet> installed = new ArrayList<FeatureSet>();
        List<FeatureSet> copied = new ArrayList<FeatureSet>();
        // The first occurrence of each featureset is kept. Later equal ones are merged in only if
        // they are upgrades; other duplicates are dropped.
        for (FeatureSet featureSet : installedDists.getInstalledFeatureSets()) {
            int index = installed.indexOf(featureSet);
            if (index > -1) {
                if (featureSet.isUpgrades()) {
                    // This is actually an upgrade featureset, so copy over the upgrades information.
                    FeatureSet existing = installed.get(index);
                    // Each base featureset is copied once. Upgrades are then added to the copy,
                    // not to the instance returned by getInstalledFeatureSets.
                    if (!copied.contains(existing)) {
                        FeatureSet copy = existing.copy();
                        copied.add(copy);
                        // This is remove by position. The copy is appended at the end, which is
                        // harmless since the result is returned as a HashSet.
                        installed.remove(index);
                        installed.add(copy);
                        existing = copy;
                    }
                    // Add all the upgrades that could have been applied on this upgrade.
                    Collection<FeatureSet> upgrades = featureSet.getUpgrades();
                    if (upgrades != null) {
                        for (FeatureSet upgraded : upgrades) {
                            existing.addUpgrades(upgraded);
                        }
                    }
                    // Add all the inHome upgrades metadata (in memory only).
                    upgrades = featureSet.getUpgradesInHome();
                    if (upgrades != null) {
                        for (FeatureSet upgraded : upgrades) {
                            existing.addUpgradesInHome(upgraded);
                        }
                    }
                }
            } else {
                installed.add(featureSet);
            }
        }
        return new HashSet<FeatureSet>(installed);
    }

    /**
     * Recursively gets the dependencies of the given {@code featureset} and adds them into the {@code dependencyFeaturesets}
     * set.
     * @param featureset
     * @param allFeaturesets
     * @param dependencyFeaturesets
     */
    private static void getFeatureSetDependencies(final FeatureSet featureset,
                                            final Set<FeatureSet> allFeaturesets,
                                            final Set<FeatureSet> installedFeaturesets,
                                            final Set<FeatureSet> dependencyFeaturesets,
                                            final FeatureSetHelper featureHelper)
      throws GdrException, IOException, DataHandlerException {

        for (DependencyRef depRef : featureHelper.getFeatureDependencies(featureset)) {
            FeatureSet dependency = featureHelper.getFeatureDependency(depRef, allFeaturesets);
            // Skipping featuresets already in either set stops cycles and repeated visits.
            // Installed ones are not recursed here because the caller's loop covers them.
            // Unresolved references (null) are skipped.
            if (dependency != null && !(installedFeaturesets.contains(dependency)) && !(dependencyFeaturesets.contains(dependency))) {
                // feature not already selected
                dependencyFeaturesets.add(dependency);
                // Recurse this here to get dependencies of the dependency
                getFeatureSetDependencies(dependency, allFeaturesets, installedFeaturesets, dependencyFeaturesets, featureHelper);
            }
        }
    }
}
