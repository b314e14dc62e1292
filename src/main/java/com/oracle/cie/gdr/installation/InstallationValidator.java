package com.oracle.cie.gdr.installation;

import com.oracle.cie.dependency.DependencyException;
import com.oracle.cie.gdr.ComponentLoader;
import com.oracle.cie.gdr.DistributionLoader;
import com.oracle.cie.gdr.DistributionTarget;
import com.oracle.cie.gdr.FeatureCompatibility;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.FileMap;
import com.oracle.cie.gdr.dao.dbd.DirectoryMap;
import com.oracle.cie.gdr.dao.di.DistributionInfo;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dependency.FeatureSelectionTarget;
import com.oracle.cie.gdr.dependency.FeatureSelectionTargetFactory;
import com.oracle.cie.gdr.external.FederatedRelationship;
import com.oracle.cie.gdr.helpers.DistributionHelper;
import com.oracle.cie.gdr.helpers.DistributionInfoHelper;
import com.oracle.cie.gdr.helpers.HomeHelper;
import com.oracle.cie.gdr.utils.DistributionCompatibilityException;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.gdr.utils.InstallationValidationException;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class can be used for validating the selected features for installation. Some of the
 * validations that it can perform are:
 * <ol>
 * <li>Checks that the selected features for installation do not conflict in terms of product family
 * and versions with already installed features in the target home or in some home on the system
 * that uses the same parent directory.</li>
 * <li>Checks that there are no outstanding dependencies to be resolved for the features selected
 * for installation.</li>
 * <li>Checks that there are no incompatibilities between the distribution and feature sets selected
 * for installation and the distributions and feature sets that are already installed.</li>
 * <li>Ensures that the feature sets selected for installation are not already installed to the
 * target home.
 * </ol>
 */
public class InstallationValidator {
    private static final Logger _log = Logger.getLogger(InstallationValidator.class.getName());
    
    private DistributionTarget _distributionTarget;
    private DistributionInfo _distributionInfo;
    private Set<FeatureSet> _selectedFeatures;
    private Home _home;
    private ComponentLoader _componentLoader;
    private DirectoryMap _directoryMap;
  
    /**
     * Constructs an InstallationValidator using a DistributionLoader instance and a set of 
     * FeatureSet instances that are selected for installation to the DistributionLoader's
     * target Home. No Home instance is associated with the validator.
     * 
     * @param distributionLoader is the DistributionLoader instance for the distribution that 
     *        contains the set of selected FeatureSet instances.
     * @param selectedFeatures is the set of FeatureSet instances that have been selected for 
     *        installation.
     */
    public InstallationValidator(DistributionLoader distributionLoader,
                                 Set<FeatureSet> selectedFeatures) {
        // With no home, the federated, compatibility and component checks all return early, and
        // getInstalledFeatureSets returns null.
        this(distributionLoader, selectedFeatures, null);
    }

    /**
     * Constructs an InstallationValidator using a DistributionLoader instance, a set of 
     * FeatureSet instances that are selected for installation, and a Home instance that
     * corresponds to the target directory for the desired distribution installation.
     * 
     * @param distributionLoader is the DistributionLoader instance for the distribution that 
     *        contains the set of selected FeatureSet instances.
     * @param selectedFeatures is the set of FeatureSet instances that have been selected for 
     *        installation.
     * @param home is the Home instance that corresponds to the target installation directory for the
     *        desired distribution installation.
     */
    public InstallationValidator(DistributionLoader distributionLoader, 
                                 Set<FeatureSet> selectedFeatures,
                                 Home home) {
        // A null loader becomes a null target, which validate() rejects.
        this((distributionLoader != null ? distributionLoader.getDistributionTarget() : null), 
             selectedFeatures, home);
    }

    /**
     * Constructs an InstallationValidator using a DistributionTarget instance and a set of 
     * FeatureSet instances that are selected for installation to the DistributionTarget's
     * target Home.
     * 
     * @param distributionTarget is the DistributionTarget instance that contains the set of
     *        selected FeatureSet instances.
     * @param selectedFeatures is the set of FeatureSet instances that have been selected for 
     *        installation.
     */
    public InstallationValidator(DistributionTarget distributionTarget, 
                                 Set<FeatureSet> selectedFeatures, Home home) {
        // A null component loader disables component validation and makes getSelectedComponents
        // return an empty set.
        this(distributionTarget, selectedFeatures, null, home);
    }

    /**
     * Constructs an InstallationValidator using a DistributionTarget instance and a set of 
     * FeatureSet instances that are selected for installation to the DistributionTarget's
     * target Home.
     * 
     * @param distributionTarget is the DistributionTarget instance that contains the set of
     *        selected FeatureSet instances.
     * @param selectedFeatures is the set of FeatureSet instances that have been selected for 
     *        installation.
     */
    public InstallationValidator(DistributionTarget distributionTarget, 
                                 Set<FeatureSet> selectedFeatures, 
                                 ComponentLoader componentLoader,
                                 Home home) {
        // A null DistributionInfo skips the product-family check, and a null DirectoryMap falls
        // back to the target's own map.
        this(distributionTarget, null, selectedFeatures, componentLoader, null, home);
    }
    
    /**
     * Constructs an InstallationValidator using a DistributionTarget instance and a set of 
     * FeatureSet instances that are selected for installation to the DistributionTarget's
     * target Home.
     * 
     * @param distributionTarget is the DistributionTarget instance that contains the set of
     *        selected FeatureSet instances.
     * @param distributionInfo is the DistributionInfo instance that corresponds to the distribution 
     *        that contains the feature set to be installed. It is used to look up the product
     *        families of the distribution.
     * @param selectedFeatures is the set of FeatureSet instances that have been selected for 
     *        installation.
     * @param componentLoader is the ComponentLoader instance that will be used to access the 
     *        components for each of the feature sets which are selected for installation during
     *        validation.
     * @param directoryMap is the DirectoryMap to use for component validation; if null, the
     *        DistributionTarget's directory map is used.
     * @param home is the Home instance that corresponds to the user's target distribution
     *        installation directory.
     */
    public InstallationValidator(DistributionTarget distributionTarget, 
                                 DistributionInfo distributionInfo, 
                                 Set<FeatureSet> selectedFeatures, 
                                 ComponentLoader componentLoader,
                                 DirectoryMap directoryMap,
                                 Home home) {
        // The arguments are stored as given. The selected set is read later, when the validate
        // methods run.
        _distributionTarget = distributionTarget;
        _distributionInfo = distributionInfo;
        _selectedFeatures = selectedFeatures;
        _componentLoader = componentLoader;
        _directoryMap = directoryMap;
        _home = home;

    }

    /**
     * Gets the DistributionTarget to be validated.
     * 
     * @return A DistributionTarget instance. 
     */
    public DistributionTarget getDistributionTarget() {
        return _distributionTarget;
    }
    
    /**
     * Gets the DistributionInfo for the distribution to be validated.
     * 
     * @return A DistributionInfo instance. 
     */
    public DistributionInfo getDistributionInfo() {
        return _distributionInfo;
    }
  
    /**
     * Gets the set of FeatureSet instances that have been selected for installation.
     * 
     * @return A Set of FeatureSet instances.
     */
    public Set<FeatureSet> getSelectedFeatures() {
        return _selectedFeatures;
    }
    
    /**
     * Gets the Home instance.
     * 
     * @return A Home instance.
     */
    public Home getHome() {
        return _home;
    }
    
    /**
     * Validates that a distribution's package validation logic can be safely called. The following
     * checks are made:
     * <ol>
     * <li>Checks that there are no outstanding dependencies to be resolved for the features selected
     * for installation.</li>
     * <li>Checks that the distribution is installable based on the DistributionTarget's
     * DistributionCompatibility logic.</li>
     * <li>If a component loader is provided, ensure that all directory mappings for components
     * with file mapped symbols which are mapped to more than one directory are replicable.</li>
     * <li>If a component loader is provided, ensure that all directory mappings for components
     * with file mapped symbols which are mapped to more than one directory and already installed
     * components for the same distribution that are not replicable use the same mapping.</li>
     * <li>If a component loader is provided, ensure that all the directory mappings for a 
     * particular component's symbols across different distributions that are mapped to one
     * directory or more than one directory are constrained by the fact that the component is
     * replicable.</li>
     * </ol>
     * 
     * @param distributionTarget is the DistributionTarget to be validated.
     * @param selectedFeatures is the set of FeatureSet instances that have been selected for 
     *        installation.
     * @param home is the Home instance that corresponds to the user's target distribution
     *        installation directory.
     * @param componentLoader is the ComponentLoader instance that will be used to access the 
     *        components for each of the feature sets which are selected for installation during
     *        validation.
     * 
     * @throws DependencyException is thrown if there are outstanding dependencies which still need
     *         to be satisfied in order to perform or complete the selected installation.
     * @throws DistributionCompatibilityException if there is an incompatibility between the
     *         DistributionTarget being validated and some other distribution already installed in 
     *         the same installation directory.
     * @throws InstallationValidationException if the provided DistributionTarget is null, no features
     *         were selected for installation, or everything selected to be installed is already
     *         installed.
     */
    public static void validate(DistributionTarget distributionTarget, 
                                Set<FeatureSet> selectedFeatures, 
                                ComponentLoader componentLoader,
                                Home home)
        throws DependencyException, DistributionCompatibilityException, 
               InstallationValidationException {
        validate(distributionTarget, null, selectedFeatures, componentLoader, null, home);
    }
    
    /**
     * Validates that a distribution's package validation logic can be safely called. The following
     * checks are made:
     * <ol>
     * <li>Checks that there are no outstanding dependencies to be resolved for the features selected
     * for installation.</li>
     * <li>Checks that the distribution is installable based on the DistributionTarget's
     * DistributionCompatibility logic.</li>
     * <li>If a component loader is provided, ensure that all directory mappings for components
     * with file mapped symbols which are mapped to more than one directory are replicable.</li>
     * <li>If a component loader is provided, ensure that all directory mappings for components
     * with file mapped symbols which are mapped to more than one directory and already installed
     * components for the same distribution that are not replicable use the same mapping.</li>
     * <li>If a component loader is provided, ensure that all the directory mappings for a 
     * particular component's symbols across different distributions that are mapped to one
     * directory or more than one directory are constrained by the fact that the component is
     * replicable.</li>
     * </ol>
     * 
     * @param distributionTarget is the DistributionTarget to be validated.
     * @param distribution is the DistributionInfo instance for the distribution that 
     *        contains the set of selected FeatureSet instances. It is used to look up the
     *        product families of the distribution.
     * @param selectedFeatures is the set of FeatureSet instances that have been selected for 
     *        installation.
     * @param componentLoader is the ComponentLoader instance that will be used to access the 
     *        components for each of the feature sets which are selected for installation during
     *        validation.
     * @param directoryMap is the DirectoryMap to use for component validation; if null, the
     *        DistributionTarget's directory map is used.
     * @param home is the Home instance that corresponds to the user's target distribution
     *        installation directory.
     * 
     * @throws DependencyException is thrown if there are outstanding dependencies which still need
     *         to be satisfied in order to perform or complete the selected installation.
     * @throws DistributionCompatibilityException if there is an incompatibility between the
     *         DistributionTarget being validated and some other distribution already installed in 
     *         the same installation directory.
     * @throws InstallationValidationException if the provided DistributionTarget is null, no features
     *         were selected for installation, or everything selected to be installed is already
     *         installed.
     */
    public static void validate(DistributionTarget distributionTarget, 
                                DistributionInfo distribution, 
                                Set<FeatureSet> selectedFeatures, 
                                ComponentLoader componentLoader,
                                DirectoryMap directoryMap,
                                Home home)
        throws DependencyException, DistributionCompatibilityException, 
               InstallationValidationException {

        // A new validator is built for each call, so the static form keeps no state between
        // validations.
        new InstallationValidator(distributionTarget, 
                                  distribution, 
                                  selectedFeatures, 
                                  componentLoader, 
                                  directoryMap,
                                  home).validate();
    }

    /**
     * Validates that a distribution's package validation logic can be safely called. The following 
     * checks are made:
     * <ol>
     * <li>Checks that there are no outstanding dependencies to be resolved for the features selected
     * for installation.</li>
     * <li>Checks that the distribution is installable based on the DistributionTarget's
     * DistributionCompatibility logic.</li>
     * <li>If a component loader is provided, ensure that all directory mappings for components
     * with file mapped symbols which are mapped to more than one directory are replicable.</li>
     * <li>If a component loader is provided, ensure that all directory mappings for components
     * with file mapped symbols which are mapped to more than one directory and already installed
     * components for the same distribution that are not replicable use the same mapping.</li>
     * <li>If a component loader is provided, ensure that all the directory mappings for a 
     * particular component's symbols across different distributions that are mapped to one
     * directory or more than one directory are constrained by the fact that the component is
     * replicable.</li>
     * </ol>
     * 
     * @throws DependencyException is thrown if there are outstanding dependencies which still need
     *         to be satisfied in order to perform or complete the selected installation.
     * @throws DistributionCompatibilityException if there is an incompatibility between the
     *         DistributionTarget being validated and some other distribution already installed in 
     *         the same installation directory.
     * @throws InstallationValidationException if the provided DistributionTarget is null, no features
     *         were selected for installation, or everything selected to be installed is already
     *         installed.
     */
    public void validate()
        throws DependencyException, DistributionCompatibilityException, 
               InstallationValidationException {
        
        DistributionTarget distTarget = getDistributionTarget();
        if (distTarget == null) {
            // A null target is rejected before any home or feature lookup uses it.
            InstallationValidationException ex = 
                new InstallationValidationException("The distribution target provided was null.");
            _log.throwing(InstallationValidator.class.getName(), "validate", ex);
            throw ex;
        }
    
        Set<FeatureSet> selectedFeatures = getSelectedFeatures();
        // An empty selection is rejected the same way as a null one.
        if (selectedFeatures == null || selectedFeatures.isEmpty()) {
            InstallationValidationException ex =
                new InstallationValidationException("No feature sets were selected for installation.");
            _log.throwing(InstallationValidator.class.getName(), "validate", ex);
            throw ex;
        }

        // Order matters because each step throws on its first failure and the later steps are then
        // skipped. The federated parent-directory and product-family checks run first, then
        // dependency resolution, then compatibility, components and the "something to install"
        // check.
        validateFederatedHomes();
        validateDependencies();
        validateInstallation();
    }

    /**
     * Builds an aggregate Set of all the FeatureSet instances that have been installed to the 
     * home and, when federated is true, to the federated homes as well.
     * 
     * @param federated - false: only feature sets in home; true: feature sets in home, and in
     *        federated homes
     * @return A Set of FeatureSet instances, or null if there is no home.
     * 
     * @throws InstallationValidationException if the Home instance used by this class is not null
     *         and an attempt to discover and collect the feature sets for federated homes fails.
     */
    public Set<FeatureSet> getInstalledFeatureSets(boolean federated) 
        throws InstallationValidationException {
        
        // This stays null when there is no home, so callers can tell "no home" apart from a home
        // with no feature sets.
        Set<FeatureSet> installedFeatures = null;
        
        Collection<DistributionTarget> installedDistributions = 
            getInstalledDistributions(federated);
        
        if (installedDistributions != null) {
            // A HashSet is used so that feature sets reported by more than one distribution appear
            // only once.
            installedFeatures = new HashSet<FeatureSet>();
            for (DistributionTarget distributionTarget : installedDistributions) {
                installedFeatures.addAll(getInstalledFeatureSets(distributionTarget, federated));
            }
        }
        
        return installedFeatures;
    }
    
    /**
     * Collects the feature sets for a specified DistributionTarget instance.
     * 
     * @param distributionTarget is the DistributionTarget for which feature sets are to be collected.
     * 
     * @return A Set of FeatureSet instances for the specified DistributionTarget instance. 
     * 
     * @throws InstallationValidationException if the Home instance used by this class is not null
     *         and an attempt to discover and collect the feature sets for federated homes fails.
     */
    public Set<FeatureSet> getInstalledFeatureSets(DistributionTarget distributionTarget, 
                                                   boolean federated)
        throws InstallationValidationException {
        
        // A null distribution target yields null rather than an empty set.
        Set<FeatureSet> installedFeatures = null;
        if (distributionTarget != null) {
            installedFeatures = distributionTarget.getInstalledFeatureSets();
            Home home = getHome();
            // Federated dependencies are added only when both the home is federated and the caller
            // asked for federated data. They are added into the set returned by the distribution
            // target.
            if (home != null && home.isFederatedHome() && federated) {
                try {
                    installedFeatures.addAll(HomeHelper.getFederatedFeatureDependencies(home, installedFeatures));
                } catch (Exception e) {
                    // Any failure while gathering federated dependencies, checked or unchecked, is
                    // reported as an InstallationValidationException.
                    throw new InstallationValidationException(e);
                }
            }
        }
        return installedFeatures;
    }
  
    /**
     * Builds an aggregate collection of the DistributionTarget instances that have been installed to 
     * the home, or to any other home on the system that is associated with the same parent directory.
     * 
     * @param federated - false: only distributions in home; true: distributions in home, and in federated homes
     * @return A Collection of DistributionTarget instances containing all the installed 
     *         DistributionTarget instances installed for the Home that is associated with this
     *         InstallationValidator instance and any other Home associated with the same parent
     *         directory. 
     * 
     * @throws InstallationValidationException if an attempt to collect the DistributionTarget
     *         instances for the installed distributions fails.
     */
    public Collection<DistributionTarget> getInstalledDistributions(boolean federated) 
        throws InstallationValidationException {
        try {
            Home home = getHome();
            if (home == null) {
                // A missing home yields null rather than an empty collection. Callers treat null
                // as "nothing installed" and skip their checks.
                return null;
            }
            
            // Federated results follow the chained-dependency relationship, not every federated
            // home.
            return  federated ? 
                    home.getFederatedInstalledDistributions(FederatedRelationship.CHAINED_DEPENDENCY) : 
                        home.getInstalledDistributions();
        } catch (Exception e) {
            // Any exception from the home lookups is wrapped, so callers only see
            // InstallationValidationException.
            throw new InstallationValidationException(e);
        }
    }
    
    /**
     * Checks a federated home against every federated home reported for it. Each must share the
     * same parent directory and must not already hold a product family defined by the distribution
     * being installed.
     */
    public void validateFederatedHomes() throws InstallationValidationException {
        
        // Nothing to validate unless the home is a federated home.
        Home home = getHome();
        if (home == null || !home.isFederatedHome()) {
            return;
        }

        // Verify that the home's parent directory is the same as the parent directory for the
        // specified federated home.
        Path homeParentDir = getHomeParentPath(home);
        // A home whose parent cannot be determined skips all federated checks.
        if (homeParentDir == null) {
            return;
        }

        // Check that the selected distribution for installation does not define any product
        // family settings that conflict with those on other homes on the system associated
        // with the same parent directory. First, retrieve the list of product families that
        // have been defined for the selected distribution.
        Collection<String> productFamilies = null;
        DistributionInfo distributionInfo = getDistributionInfo();
        if (distributionInfo != null) {
            // Product families are only looked up when a DistributionInfo was supplied. The
            // constructors that pass null skip the family check, but the parent-directory check
            // above still runs for every federated home.
            productFamilies = 
                    DistributionInfoHelper.getInstance(home.getClassLoader()).getProductFamilies(distributionInfo);
        }

        // Next, walk through all the other homes on the file system that are associated with the
        // same parent directory and check each in turn to verify the product families set for the
        // distribution to be installed do not conflict.
        for (Home federatedHome : home.getAllFederatedHomes(false)) {
            Path federatedHomeParentDir = getHomeParentPath(federatedHome);
            // By contrast, a federated home with a null parent is treated as a mismatch and
            // rejected.
            if (federatedHomeParentDir == null || !federatedHomeParentDir.equals(homeParentDir)) {
                InstallationValidationException ex = 
                    new InstallationValidationException("The home \"" + home + 
                                                        "\" does not share the same parent " + 
                                                        "directory as the federated home \"" + 
                                                        federatedHome + "\"");
                _log.throwing(InstallationValidator.class.getName(), "validateFederatedHomes", ex);
                throw ex;
            }

            // Only check for conflicts if there is a product family to validate for this home and
            // potential federated home.
            if (productFamilies != null && !productFamilies.isEmpty()) {
                
                // Obtain the list of product families currently recorded for the federated home.
                Collection<String> federatedFamilies = federatedHome.getProductFamilies();
                
                // Compare each of the distribution's product family settings with those defined for
                // the federated home and ensure there are not any conflicts.
                for (String productFamily : productFamilies) {
                    // A single shared product family is enough to reject the installation. No
                    // version or other attribute of the family is compared.
                    if (federatedFamilies.contains(productFamily)) {
                        InstallationValidationException ex = 
                            new InstallationValidationException("The federated home \"" + 
                                                               federatedHome + "\" already " +
                                                               "contains the product family \"" + 
                                                               productFamily + "\" which is also a " +
                                                               "product family defined in the " + 
                                                               "distribution \"" +
                                                               getDistributionTarget() + "\" " + 
                                                               "currently being installed at " +
                                                               home);
                        _log.throwing(InstallationValidator.class.getName(), 
                                      "validateFederatedHomes", ex);
                        throw ex;
                    }
                }
            }
        }
    }

    /**
     * An IOException while resolving the parent is wrapped so that callers see only
     * InstallationValidationException. A null parent is returned as is.
     */
    private Path getHomeParentPath(Home home) throws InstallationValidationException {
        Path homeParentPath = null;
        try {
            homeParentPath = home.getHomeParent();
        } catch (IOException e) {
            InstallationValidationException ex = 
                new InstallationValidationException("Failed to resolve parent directory for home: " + 
                                                   home, e);

            _log.throwing(InstallationValidator.class.getName(), "getHomeParent", ex);
            throw ex;
        }
        return homeParentPath;
    }
    
    /**
     * Checks for validation errors because of missing dependencies.
     * 
     * @throws DependencyException if there are any dangling dependencies which have not been
     *         resolved and a configuration is not possible for the selected feature sets for 
     *         installation.
     * @throws InstallationValidationException if an attempt to collect the DistributionTarget
     *         instances for the distributions already installed to the target home directory fails.
     */
    public void validateDependencies() throws DependencyException, InstallationValidationException {
        // Adjust the features collected for installation by evaluating the additional dependencies
        // for features included in the distribution.
        FeatureSelectionTarget selectionTarget = 
            FeatureSelectionTargetFactory.getFeatureSelectionTarget(getSelectedFeatures(), 
                                                                    getInstalledFeatureSets(true));
        // Every ordered feature set that is neither installed nor selected is run through
        // selectWithPrerequisites. Any DependencyException this method reports comes from the
        // selection target. The selection target is local and discarded afterwards, so the
        // validator's own selected set is left as it was.
        List<FeatureSet> ordered = selectionTarget.getOrderedItems();
        for (FeatureSet feature : ordered) {
            if (!selectionTarget.isInstalled(feature) && !selectionTarget.isSelected(feature)) {
                selectionTarget.selectWithPrerequisites(feature, true);
            }
        }
    }

    /**
     * Determines if there are errors the prevent a "ship Home" package operation from taking
     * place.
     * 
     * @throws DistributionCompatibilityException if there are any problems preventing the 
     *         successful invocation of the package method for this Home.
     */
    public void validatePackage() throws DistributionCompatibilityException {
        
        // This method does not check the target for null; callers must supply one.
        DistributionTarget distTarget = getDistributionTarget();
        Map<DistributionTarget, Collection<FeatureCompatibility>> incompatible = 
            new HashMap<DistributionTarget, Collection<FeatureCompatibility>>();
        
        // The shipHome check compares the target's feature sets with themselves. Because
        // getIncompatibleFeatures skips equal pairs, each distinct pair is tested in both
        // directions. For example, 3 feature sets give 6 FeatureCompatibility checks.
        Collection<FeatureCompatibility> features = getIncompatibleFeatures(distTarget.getFeatureSets(), distTarget.getFeatureSets(),
                                                                            Mode.PACKAGE_SHIPHOME);
        if (features != null && !features.isEmpty()) {
            incompatible.put(distTarget, features);
        }

        if (!incompatible.isEmpty()) {
            DistributionCompatibilityException ex =
                new DistributionCompatibilityException(distTarget, incompatible);
            _log.throwing(InstallationValidator.class.getName(), "validatePackage", ex);
            throw ex;
        }
    }

    /**
     * Determines if there are errors the prevent an installation operation from taking
     * place.
     * 
     * @throws DistributionCompatibilityException if there are any problems preventing the
     *         successful invocation of the install method for the DistributionTarget associated with
     *         this Home.
     * @throws InstallationValidationException if component validation fails or everything
     *         selected to be installed is already installed.
     */
    public void validateInstallation()
        throws DistributionCompatibilityException, InstallationValidationException {

        validateFeatureCompatibility();
        try {
            validateComponents();
        } catch (InstallationValidationException e) {
            // This catch must come before the GdrException catch so an
            // InstallationValidationException passes through unchanged. Only other GdrExceptions
            // are wrapped with the generic component message.
            throw e;
        } catch (GdrException e) {
            throw new InstallationValidationException("Failed while attempting to validate components.", e);
        }
        // This runs last, so a fully installed selection is reported only after the compatibility
        // and component checks have passed.
        validateSomethingToInstall();
    }

    /**
     * Determines if the selected DistributionTarget's selected features are compatible with all 
     * the installed distributions.
     * 
     * @throws DistributionCompatibilityException if there are any incompatibilities between the 
     *         selected DistributionTarget's feature sets and those that are already installed.
     */
    public void validateFeatureCompatibility()
        throws DistributionCompatibilityException, InstallationValidationException {

        // Compatibility is checked only against distributions in this home (federated false).
        // Dependency resolution, by contrast, also counts feature sets from federated homes.
        Collection<DistributionTarget> installedDists = getInstalledDistributions(false);
        if ((installedDists == null) || installedDists.isEmpty()) {
            return;
        }
        
        Map<DistributionTarget, Collection<FeatureCompatibility>> incompatible = 
            new HashMap<DistributionTarget, Collection<FeatureCompatibility>>();
        
        for (DistributionTarget installedDist : installedDists) {
            Collection<FeatureCompatibility> features = 
                getIncompatibleFeatures(getSelectedFeatures(), getInstalledFeatureSets(installedDist, false),
                                        Mode.INSTALL);
            // Results are keyed by the installed distribution that conflicts. The exception below
            // still names the target being installed.
            if (features != null && !features.isEmpty()) { 
                incompatible.put(installedDist, features);
            }
        }
        if (!incompatible.isEmpty()) {
            DistributionCompatibilityException ex =
                new DistributionCompatibilityException(getDistributionTarget(), incompatible);
            // This is logged at fine before the override decision, so the full incompatibility
            // detail is recorded whether or not the exception is thrown.
            _log.fine(ex.getLogMessage());
            // Boolean.getBoolean is true only when the system property is set to "true", ignoring
            // case. In that case incompatibilities are logged as a warning and installation
            // validation continues to the component checks.
            if (Boolean.getBoolean("InstallationValidator.ignore.incompatible.features")) {
                _log.log(Level.WARNING, 
                         "Ignored incompatible features due to system property override.", ex);
            } else {
                _log.throwing(InstallationValidator.class.getName(), "validateFeatureCompatibility", 
                              ex);
                throw ex;
            }
        }
    }

    /**
     * Validates that there is something selected for installation that has not already been 
     * installed.
     * 
     * @throws InstallationValidationException if the selected feature sets are null or all of
     *         them are already fully installed.
     */
    public void validateSomethingToInstall() throws InstallationValidationException {
        
        Set<FeatureSet> selectedFeatures = getSelectedFeatures();
        // validate() already rejects null and empty selections; this check covers direct callers.
        // An empty set passes this check and then fails below, because no feature set is found
        // that is not fully installed.
        if (selectedFeatures == null) {
            InstallationValidationException ex = 
                new InstallationValidationException("The selected features provided was null.");
            _log.throwing(InstallationValidator.class.getName(), "validateSomethingToInstall", ex);
            throw ex;
        }
        
        boolean featureNotInstalled = false;
        for (FeatureSet feature : selectedFeatures) {
            // One selected feature set that is not fully installed is enough to pass.
            if (!feature.isFullyInstalled()) {
                featureNotInstalled = true;
                break;
            }
        }
        if (!featureNotInstalled) {
            InstallationValidationException ex = new InstallationValidationException(
              "All of feature sets selected for installation and their " + "components have already " +
            "been installed for the distribution " +
            getDistributionTarget().getDistribution() + " in the home directory " + getHome());
            _log.throwing(InstallationValidator.class.getName(), "validateSomethingToInstall", ex);
            throw ex;
        }
    }
    
    /**
     * Collects the incompatibilities between each selected feature set and each distinct
     * target feature set for the given mode.
     * 
     * @param selectedFeatures is the Set of FeatureSet instances to be checked.
     * @param targetFeatures is the Set of FeatureSet instances to check against.
     * @param mode is the Mode used for the compatibility check.
     * 
     * @return A Collection of the incompatible FeatureCompatibility instances.
     */
    private Collection<FeatureCompatibility> getIncompatibleFeatures(Set<FeatureSet> selectedFeatures, 
                                                                     Set<FeatureSet> targetFeatures, 
                                                                       Mode mode) {
        
        // Returns an empty collection rather than null when everything is compatible.
        Collection<FeatureCompatibility> incompatible = new ArrayList<FeatureCompatibility>();

        for (FeatureSet feature : selectedFeatures) {
            for (FeatureSet targetFeature : targetFeatures) {
                // A feature set is never tested against itself. Pairs are ordered, so (a, b) and
                // (b, a) are each tested with their own FeatureCompatibility.
                if (!feature.equals(targetFeature)) {
                    FeatureCompatibility fc = new FeatureCompatibility(feature, targetFeature, mode);
                    if (!fc.isCompatible()) {
                        incompatible.add(fc);  
                    }
                }
            }
        }
        return incompatible;
    }

    /**
     * Validates that component file mapping symbols are mapped to only one directory unless
     * the component is replicable.
     * <p> 
     * Also checks that a non-replicable component's symbol is mapped consistently with the
     * same component in the already installed distributions.
     * 
     * @throws InstallationValidationException if a component which does not specify a replicable
     *         "true" is represented by a symbol which is mapped to more than one directory. 
     * @throws GdrException if a failure occurs while retrieving component from the component loader.
     */
    public void validateComponents() throws GdrException {
        
        // Exit quickly if no component loader was provided.  In this scenario there is no way
        // to retrieve the components to be validated.
        if (_componentLoader == null) {
            // Without a component loader there are no components to inspect, so every check in
            // this method is skipped, including the multiple-directory check on the new component
            // itself.
            return;
        }
        
        // Get the list of distributions installed to the target home directory so that the
        // file map symbols of the selected components can be checked against them.
        Collection<DistributionTarget> installedDistTargets = getInstalledDistributions(false);

        // Return immediately if no distributions are installed to the target home.
        if (installedDistTargets == null || installedDistTargets.isEmpty()) {
            // With no home, or an empty home, the method returns here. The rule that a
            // non-replicable component's symbol maps to one directory is only enforced when at
            // least one distribution is already installed.
            return;
        }

        // Get the list of components to be installed for this distribution and determine if a 
        // symbol is used "inconsistently" with already installed components.
        Set<Component> selectedComponents = getSelectedComponents();

        // Use the specified directory map if one was provided.  If not, use the directory map
        // for the distribution being validated.
        DirectoryMap dirMap = 
            (_directoryMap != null) ? _directoryMap : getDistributionTarget().getDirectoryMap();
        
        // Iterate over all of the components and ensure that none are using the same file
        // mapping symbol inconsistently. Checks are both for the components in the 
        // distribution being installed, as well as those installed into an existing distribution.
        for (Component component : selectedComponents) {
            
            // All of these tests are based on the symbol to root directory mapping, so there 
            // is no need to perform these checks if there are no file mappings defined for this 
            // component.
            List<FileMap> fileMaps = component.getFileMaps();
            if (fileMaps == null || fileMaps.isEmpty()) {
                continue;
            }
            
            // Replicability comes from the component being installed, not from the installed copy.
            boolean replicable = component.isReplicable();
            
            for (FileMap fileMap : fileMaps) {
                
                // Each file map's symbol is checked separately, so one component can fail on any
                // of its symbols.
                String symbol = fileMap.getSymbol();
                
                // Collect all of the root directories for the symbol that have been defined for
                // component being validated. Additionally, verify that if there is more than one 
                // directory that the component is replicable "true".
                Collection<String> compRootDirs = 
                    DistributionHelper.getInstance().getRootDirsForSymbol(dirMap, symbol);
                
                // Every file-mapped symbol must resolve to at least one root directory in the
                // chosen directory map. An unmapped symbol is an error, not a skip.
                if (compRootDirs == null || compRootDirs.isEmpty()) {
                    InstallationValidationException ex = 
                        new InstallationValidationException("Unable to locate directory mapping " + 
                                                           "for component. component: [" + component + 
                                                           " symbol: [" + symbol + 
                                                           "] distribution: [" +
                                                           getDistributionTarget() + "]");
                    _log.throwing(InstallationValidator.class.getName(), "validateComponents", ex);
                    throw ex;
                }
                
                // For example, a symbol mapped to two directories is allowed only when the
                // component is replicable.
                if (compRootDirs.size() > 1 && !replicable) {
                    InstallationValidationException ex = 
                        new InstallationValidationException("Component which is not replicable " + 
                                                           "has symbol mapped to multiple directories. " +
                                                           "component: [" + component + 
                                                           "] symbol: [" + symbol + 
                                                           "] distribution: [" +
                                                           getDistributionTarget() + "]");
                    _log.throwing(InstallationValidator.class.getName(), "validateComponents", ex);
                    throw ex;
                }
                
                // Create a dummy component reference that we will use to locate the existing
                // definition for the component in the installed distribution.
                ComponentReference componentReference = 
                    new ComponentReference(component.getName(), component.getVersion());
                
                // Now that we know what directories the selected component is mapped to, check to
                // see if the symbol mapping is consistent with that of the components in the
                // other installed distributions.
                for (DistributionTarget distTarget : installedDistTargets) {
                    // Only components this distribution reports as installed are considered for
                    // the consistency checks.
                    Set<ComponentReference> installedDistComps = distTarget.getInstalledComponents();
                    
                    // We are only concerned with installed components that have the same name
                    // and version.
                    if (installedDistComps.contains(componentReference)) {
                        // The installed copy's directories are resolved with that distribution's
                        // own directory map, not the map used for the new component.
                        DirectoryMap installedDirMap = distTarget.getDirectoryMap();
                        Collection<String> installedCompRootDirs = 
                            DistributionHelper.getInstance().getRootDirsForSymbol(installedDirMap, symbol);
                        
                        // An installed component whose symbol no longer resolves is also an error,
                        // reported against the installed distribution.
                        if (installedCompRootDirs == null || installedCompRootDirs.isEmpty()) {
                            InstallationValidationException ex = 
                                new InstallationValidationException("Unable to locate directory mapping " + 
                                                                   "for component. component: [" + component + 
                                                                   " symbol: [" + symbol + 
                                                                   "] distribution: [" +
                                                                   distTarget + "]");
                            _log.throwing(InstallationValidator.class.getName(), "validateComponents", ex);
                            throw ex;
                        }

                        // Repeats the multiple directory check made above for the component
                        // being installed.
                        if (compRootDirs.size() > 1 && !replicable) {
                            InstallationValidationException ex = 
                                new InstallationValidationException("Component which is not replicable " + 
                                                                   "has symbol mapped to multiple directories. " +
                                                                   "component: [" + component + 
                                                                   "] symbol: [" + symbol + 
                                                                   "] distribution: [" +
                                                                   distTarget + "]");
                            _log.throwing(InstallationValidator.class.getName(), "validateComponents", ex);
                            throw ex;
                        }

                        // Only reached for a non-replicable component whose own mapping has
                        // exactly one directory, since more than one was rejected above. The
                        // installed copy's directories must therefore include that one directory.
                        // For example, new {A} against installed {A, B} passes, while new {B}
                        // against installed {A} throws. Replicable components skip this comparison
                        // entirely.
                        if (!replicable && !installedCompRootDirs.containsAll(compRootDirs)) {
                            InstallationValidationException ex = 
                                new InstallationValidationException("Component which is not replicable " + 
                                                                   "has symbol mapped to multiple directories " +
                                                                   "in different distributions. " +
                                                                   "component: [" + component + 
                                                                   "] symbol: [" + symbol + 
                                                                   "] distribution: [" +
                                                                   getDistributionTarget() + "] " + 
                                                                   "conflicting distribution: [" + 
                                                                   distTarget + "]");
                            
                            _log.throwing(InstallationValidator.class.getName(), "validateComponents", ex);
                            throw ex;
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks which components do not have all the languages found in all other components.
     * This is not a fatal error; missing languages are only logged.
     * 
     */
    public void validateLanguages() {

        _log.info("Validating components languages");
        
        // With no selection, nothing is checked or logged. With no component loader, the component
        // set is empty, so the loops below do nothing.
        if (_selectedFeatures == null) {
            return;
        }
        Set<Component> comps = getSelectedComponents();

        //first collect all languages
        Set<String> allLangs = new HashSet<String>();
        // First pass: the union of every locale over all selected components and their extensions,
        // lowercased so that case differences do not count as a missing language.
        for (Component c : comps) {
            List<FileMap> fileMaps = c.getFileMaps();

            for (FileMap f : fileMaps) {
                Set<String> locs = f.getLocales();
                for (String l : locs) {
                    allLangs.add(l.toLowerCase());
                }
            }
            // Extensions' file maps count toward the component that owns them.
            if (c.getComponentExtensions() != null) {
                for (Component e : c.getComponentExtensions()) {
                    fileMaps = e.getFileMaps();
                    for (FileMap f : fileMaps) {
                        Set<String> locs = f.getLocales();
                        for (String l : locs) {
                            allLangs.add(l.toLowerCase());
                        }
                    }
                }
            }
        }

        //now validate each component to contain all languages
        for (Component c : comps) {
            Set<String> compLangs = new HashSet<String>();
            List<FileMap> fileMaps = c.getFileMaps();

            for (FileMap f : fileMaps) {
                Set<String> locs = f.getLocales();
                for (String l : locs) {
                    compLangs.add(l.toLowerCase());
                }
            }
            if (c.getComponentExtensions() != null) {
                for (Component e : c.getComponentExtensions()) {
                    fileMaps = e.getFileMaps();
                    for (FileMap f : fileMaps) {
                        Set<String> locs = f.getLocales();
                        for (String l : locs) {
                            compLangs.add(l.toLowerCase());
                        }
                    }
                }
            }

            for (String l : allLangs) {
                if (!compLangs.contains(l)) {
                    // Missing languages are only logged at fine and never stop installation.
                    _log.fine("The component " + c.getName() + " does not contains " + "language definition for " + l);
                }
            }

        }
    }

    /**
     * Get the components associated with the selected
     * features that are not yet installed
     */
    public Set<Component> getSelectedComponents() {
        // LinkedHashSet keeps the first-seen order of components and drops a component reached
        // through more than one feature set.
        Set<Component> components = new LinkedHashSet<Component>();

        // Without a loader the result is an empty set, never null.
        if (_componentLoader == null)
            return components;

        Set<FeatureSet> features = getSelectedFeatures();

        for (FeatureSet feature : features) {
            // Fully installed feature sets and fully installed components are left out, so only
            // work still to be done is returned.
            if (!feature.isFullyInstalled()) {
                Set<Component> comps = _componentLoader.getComponents(feature);
                if ((comps != null) && !comps.isEmpty()) {
                    for (Component comp : comps) {
                        if (!comp.isFullyInstalled()) {
                            components.add(comp);
                        }
                    }
                }
            }
        }

        return components;
    }
}
