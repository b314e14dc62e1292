package com.oracle.cie.gdr;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.dependency.DependencyException;
import com.oracle.cie.dependency.TVertex;
import com.oracle.cie.dependency.VKey;
import com.oracle.cie.dependency.dao.DependencyRef;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.dbd.FeatureSetReference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dependency.FeatureSelectionConflictException;
import com.oracle.cie.gdr.dependency.FeatureSelectionTarget;
import com.oracle.cie.gdr.dependency.FeatureSelectionTargetFactory;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.nio.NioHelper;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.rest.Repository;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helper class to load a set of feature meta-data.
 *
 */
public class FeatureLoader {

    private static final Logger _log = Logger.getLogger(FeatureLoader.class.getName());

    private Set<FeatureSet> _featureSets;
    protected MetaDataHome _metaDataHome;
    /**
     * This defaults to true, which is also what the protected constructor leaves in place.
     */
    protected boolean _loadFeatureDependencies = true;
    protected Set<FeatureSetReference> _externalFeatures = new HashSet<FeatureSetReference>();

    /**
     * Do not use this directly. This is available for derivation only.
     */
    protected FeatureLoader() {
        // Don't call!
    }

    /**
     * Constructor. The FeatureSets populated to this type will load all of the feature sets
     * located in the meta-data home.
     *
     * @param metaDataHome The meta-data home to load from.
     * @throws GdrException Thrown if any errors occur during the load.
     * @throws IOException Thrown if any IO errors occur during the load.
     * @throws DataHandlerException Thrown if any XML handling errors occur during the load.
     */
    public FeatureLoader(MetaDataHome metaDataHome) throws GdrException, IOException, DataHandlerException {
        _metaDataHome = metaDataHome;
        validate();
        // Every feature set in the home is passed as a pre-loaded feature, with no references, so
        // no dependency resolution runs and _externalFeatures stays empty. validate runs first
        // because getMetaDataHome() is used as an argument here. This constructor bypasses init,
        // so an empty home fails in loadMetaData with "No feature sets were loaded."
        loadMetaData(null, FeatureSetHelper.getInstance().getFeatureSets(getMetaDataHome()));
    }

    /**
     * Loads the meta-data home (assumed to be co-located in the same directory) with the
     * specified set of feature references.
     *
     * @param metaDataDir The meta-data home directory.
     * @param featureRefs The set of feature references to pre-load.
     * @throws GdrException Thrown if any errors occur during the load.
     * @throws IOException Thrown if any IO errors occur during the load.
     * @throws DataHandlerException Thrown if any XML handling errors occur during the load.
     */
    public FeatureLoader(File metaDataDir, Set<FeatureSetReference> featureRefs) throws GdrException, IOException, DataHandlerException {
        this(new MetaDataHome(metaDataDir), featureRefs, null);
    }

    /**
     * Loads the meta-data home (assumed to be co-located in the same directory) with the
     * specified set of feature references.
     *
     * @param metaDataDir The meta-data home directory.
     * @param featureRefs The set of feature references to pre-load.
     * @throws GdrException Thrown if any errors occur during the load.
     * @throws IOException Thrown if any IO errors occur during the load.
     * @throws DataHandlerException Thrown if any XML handling errors occur during the load.
     */
    public FeatureLoader(Path metaDataDir, Set<FeatureSetReference> featureRefs) throws GdrException, IOException, DataHandlerException {
        this(new MetaDataHome(metaDataDir), featureRefs, null);
    }

    /**
     * Constructor with no pre-loaded feature sets.
     *
     * @param metaDataHome The meta-data home to load from.
     * @param featureRefs The set of feature references to pre-load.
     * @throws GdrException Thrown if any errors occur during the load.
     * @throws IOException Thrown if any IO errors occur during the load.
     * @throws DataHandlerException Thrown if any XML handling errors occur during the load.
     */
    public FeatureLoader(MetaDataHome metaDataHome, Set<FeatureSetReference> featureRefs) throws GdrException, IOException, DataHandlerException {
        this(metaDataHome, featureRefs, null);
    }

    /**
     * Constructor with an option to pass in a set of pre-loaded feature sets. These can be used
     * when they are already loaded due to user action, eg. the user created a feature set in an
     * editor.
     *
     * @param metaDataHome The meta-data home to load from.
     * @param featureRefs The set of feature references to pre-load.
     * @param features The set of already loaded feature sets.
     * @throws GdrException Thrown if any errors occur during the load.
     * @throws IOException Thrown if any IO errors occur during the load.
     * @throws DataHandlerException Thrown if any XML handling errors occur during the load.
     */
    public FeatureLoader(MetaDataHome metaDataHome, Set<FeatureSetReference> featureRefs, Set<FeatureSet> features) throws GdrException, IOException, DataHandlerException {
        this(metaDataHome, featureRefs, features, true);
    }

    /**
     * Constructor with an option to pass in a set of pre-loaded feature sets. These can be used
     * when they are already loaded due to user action, eg. the user created a feature set in an
     * editor. This also allows for control over whether dependencies are loaded.
     *
     * @param metaDataHome The meta-data home to load from.
     * @param featureRefs The set of feature references to pre-load.
     * @param features The set of already loaded feature sets.
     * @param loadFeatureDependencies Whether to load feature dependencies.
     * @throws GdrException Thrown if any errors occur during the load.
     * @throws IOException Thrown if any IO errors occur during the load.
     * @throws DataHandlerException Thrown if any XML handling errors occur during the load.
     */
    public FeatureLoader(MetaDataHome metaDataHome, Set<FeatureSetReference> featureRefs, Set<FeatureSet> features, boolean loadFeatureDependencies) throws GdrException, IOException, DataHandlerException {
        _metaDataHome = metaDataHome;
        // This must be set before init, since loadFeatureSets reads it during init.
        _loadFeatureDependencies = loadFeatureDependencies;
        init(featureRefs, features);
    }

    /**
     * Gets the feature sets that were loaded. The returned set is immutable.
     *
     * @return The loaded feature sets.
     */
    public Set<FeatureSet> getFeatureSets() {
        // This is a read-only view of the live set, so later addFeatureSet calls show through it.
        // _featureSets is null until loadMetaData has run.
        return Collections.unmodifiableSet(_featureSets);
    }

    /**
     * Returns whether this loader was set to load dependencies.
     *
     * @return True if dependency meta-data will be loaded; false otherwise.
     */
    public boolean isLoadFeatureDependencies() {
        return _loadFeatureDependencies;
    }

    /**
     * Returns the external features found among the loaded feature references.
     *
     * @return The external features.
     */
    public Set<FeatureSetReference> getExternalFeatures() {
        // The live, modifiable field is returned, not a copy.
        return _externalFeatures;
    }

    /**
     * Gets the meta-data home for this feature loader.
     *
     * @return The meta-data home for this feature loader.
     */
    public MetaDataHome getMetaDataHome() {
        return _metaDataHome;
    }

    /**
     * Validates the state of the loader.
     *
     * @throws GdrException Thrown if any required data is not set or cannot be found.
     */
    protected void validate()
            throws GdrException {
        if (_metaDataHome == null) {
            GdrException ex = new GdrException("The meta-data home provided was null.");
            _log.throwing(FeatureLoader.class.getName(), "validate", ex);
            throw ex;
        }

    }

    /**
     * Initializes the FeatureSets populated to this type by loading the specified feature references.
     *
     * @param featuresRefs The set of feature references that must be loaded, in addition to
     *        any pre-loaded feature sets.
     * @param features (Optional) The set of already loaded feature sets to add.
     * @throws GdrException Thrown if any errors occur during the load.
     * @throws IOException Thrown if any IO errors occur during the load.
     * @throws DataHandlerException Thrown if any XML handling errors occur during the load.
     */
    protected void init(Set<FeatureSetReference> featuresRefs, Set<FeatureSet> features)
            throws GdrException, IOException, DataHandlerException {
        // At least one of the two inputs must be non-empty. validate only runs on this branch, so
        // an empty input fails with "No features were provided." even when the home is null.
        if ((featuresRefs != null && !featuresRefs.isEmpty()) ||
                (features != null && !features.isEmpty())) {
            validate();
            loadMetaData(featuresRefs, features);
        } else {
            GdrException ex = new GdrException("No features were provided.");
            _log.throwing(FeatureLoader.class.getName(), "init", ex);
            throw ex;
        }
    }

    /**
     * Loads the meta-data referenced by the specified references, and populates the internal
     * feature set data. Sub-classes will probably need to override this method to ensure any
     * derived data is populated after initialization.
     *
     * @param featureRefs The references of the feature sets to load.
     * @param features (Optional) A set of already-loaded features.
     * @throws GdrException Thrown if an error occurred loading a feature set reference or
     *         no valid references were provided or loaded.
     * @throws IOException Thrown if an IO error occurred loading the feature set meta-data.
     */
    protected void loadMetaData(Set<FeatureSetReference> featureRefs, Set<FeatureSet> features)
            throws GdrException, IOException, DataHandlerException {

        // Add in the loaded references.
        if (featureRefs != null && !featureRefs.isEmpty()) {
            // loadFeatureSets returns a LinkedHashSet, so the addAll below can append to it. When
            // featureRefs is null or empty, _featureSets keeps its previous value, which is null
            // on the first load.
            _featureSets = loadFeatureSets(featureRefs);
        }

        // Add in the pre-loaded feature sets.
        if (features != null && !features.isEmpty()) {
            if (_featureSets == null) {
                _featureSets = new LinkedHashSet<FeatureSet>();
            }
            // Pre-loaded features go after the loaded ones. A feature set equal to one already
            // loaded is not added twice.
            _featureSets.addAll(features);
        }

        // Sort the loaded features.
        if (_featureSets == null || _featureSets.isEmpty()) {
            // This is reached, for example, when every reference was external, no dependency was
            // imported and no pre-loaded features were given.
            GdrException ex = new GdrException("No feature sets were loaded.");
            _log.throwing(FeatureLoader.class.getName(), "loadMetaData", ex);
            throw ex;
        }

        // The sorted result replaces _featureSets, so the insertion order built above does not
        // survive. Later lookups and saves see the order returned by
        // getSortedByReverseDependencyOrder.
        _featureSets = sortFeatureSets(_featureSets);

        if (_log.isLoggable(Level.FINER)) {
            _log.finer("Loaded " + _featureSets.size() + " feature sets.");
        }
    }

    /**
     * Adds a feature set to the internal list of loaded feature sets.
     *
     * @param featureSet The feature set to add.
     */
    public void addFeatureSet(FeatureSet featureSet) {
        // The feature set is added to the set returned by sortFeatureSets, after sorting, so it is
        // not placed in dependency order.
        _featureSets.add(featureSet);
    }

    /**
     * Sort the set of features.
     *
     * @param featureSets The feature sets to sort.
     *
     * @return The ordered feature sets.
     */
    protected Set<FeatureSet> sortFeatureSets(Set<FeatureSet> featureSets) {
        return FeatureSetHelper.getInstance().getSortedByReverseDependencyOrder(featureSets);
    }

    /**
     * Gets the loaded feature set for the specified name and version, or null if not found.
     *
     * @param name The name of the feature set to find.
     * @param version The version of the feature set to find.
     *
     * @return The feature set, or null if not found.
     */
    public FeatureSet getFeatureSet(String name, String version) {
        // A null or empty name or version returns null without searching. Otherwise the first
        // match in sorted order is returned.
        if (!StringUtil.isNullOrEmpty(name) && !StringUtil.isNullOrEmpty(version)) {
            for (FeatureSet feature : getFeatureSets()) {
                if (name.equals(feature.getName()) &&
                        version.equals(feature.getVersion())) {
                    return feature;
                }
            }
        }
        return null;
    }

    /**
     * Returns all component references from all loaded feature sets. The resulting collection
     * is unordered, and has no significance beyond the set of references that should be loaded.
     * The references are guaranteed to be unique.
     *
     * @return All unique component references from all loaded feature sets.
     */
    public Set<Reference> getComponentReferences() {
        // A HashSet collapses equal references coming from different feature sets and keeps no
        // order.
        Set<Reference> compRefs = new HashSet<Reference>();
        Set<FeatureSet> features = this.getFeatureSets();
        for (FeatureSet feature : features) {
            compRefs.addAll(feature.getComponentReferences());
        }
        return compRefs;
    }

    /**
     * Save the feature sets to the specified directory.
     *
     * @param dir The directory to save to.
     * @throws GdrException Thrown if any required data is not set or cannot be found.
     * @throws DataHandlerException Thrown if an error occurred saving the component meta-data XML.
     * @throws IOException Thrown if an IO error occurred saving the component meta-data.
     */
    public void saveFeatures(File dir)
            throws GdrException, DataHandlerException, IOException {
        saveFeatures(NioHelper.getInstance().getPath(dir));
    }

    /**
     * Save the feature sets to the specified directory.
     *
     * @param dir The directory to save to.
     * @throws GdrException Thrown if any required data is not set or cannot be found.
     * @throws DataHandlerException Thrown if an error occurred saving the component meta-data XML.
     * @throws IOException Thrown if an IO error occurred saving the component meta-data.
     */
    public void saveFeatures(Path dir)
            throws GdrException, DataHandlerException, IOException {
        FeatureSetHelper.getInstance().saveFeatureSets(getFeatureSets(), dir);
    }

    /**
     * Save the feature sets to the specified repository.
     *
     * @param repository The repository to save to.
     * @throws GdrException Thrown if any required data is not set or cannot be found.
     * @throws DataHandlerException Thrown if an error occurred saving the component meta-data XML.
     * @throws IOException Thrown if an IO error occurred saving the component meta-data.
     */
    public void saveFeatures(Repository repository)
            throws GdrException, DataHandlerException, IOException {
        FeatureSetHelper.getInstance().saveFeatureSets(getFeatureSets(), repository);
    }

    /**
     * Loads a single FeatureSet. Calling this directly does not update the internal state
     * of this loader.
     *
     * @param metaDataHome The MetaDataHome to load from.
     * @param featureRef The FeatureSetReference to load.
     * @return The loaded FeatureSet.
     * @throws IOException Thrown if any IO errors occur during the load.
     * @throws DataHandlerException Thrown if a XML handling error occurred during the load.
     * @throws GdrException Thrown if any other errors occur during the load.
     */
    protected FeatureSet loadFeatureSet(MetaDataHome metaDataHome, FeatureSetReference featureRef)
        throws IOException, DataHandlerException, GdrException {
        // The helper is obtained with the class loader of this loader's own meta-data home, while
        // the feature set is read from the metaDataHome argument. This requires getMetaDataHome()
        // to be non-null even when a different home is passed in.
        return FeatureSetHelper.getInstance(getMetaDataHome().getClassLoader()).getFeatureSet(metaDataHome, featureRef);
    }

    /**
     * Loads a set of feature sets.
     *
     * @param featureRefs The collection of references to load.
     * @return The loaded feature sets.
     * @throws IOException Thrown if any IO errors occur during the load.
     * @throws DataHandlerException Thrown if a XML handling error occurred during the load.
     * @throws GdrException Thrown if any other errors occur during the load.
     */
    private Set<FeatureSet> loadFeatureSets(Collection<FeatureSetReference> featureRefs)
            throws IOException, DataHandlerException, GdrException {
        Set<FeatureSet> featureSets = new LinkedHashSet<FeatureSet>();
        if (featureRefs != null && !featureRefs.isEmpty()) {
            for (FeatureSetReference featureRef : featureRefs) {
                // External references are never loaded. They are collected in _externalFeatures,
                // which nothing in this class clears, so it grows across calls.
                if (!featureRef.isExternal()) {
                    FeatureSet feature = loadFeatureSet(getMetaDataHome(), featureRef);
                    featureSets.add(feature);
                } else {
                    _externalFeatures.add(featureRef);
                }
            }
            // External references are not loaded from the meta-data home; they only take part
            // in the dependency resolution below.
            if (isLoadFeatureDependencies()) {
                try {
                    // Imported dependencies are added to featureSets, which is returned below, so
                    // the caller receives them too. A DependencyException is wrapped as a
                    // GdrException.
                    addFeatureDependencies(featureSets, _externalFeatures, getMetaDataHome());
                } catch (DependencyException e) {
                    throw new GdrException(e);
                }
            }
        }
        return featureSets;
    }

    /**
     * Loads any dependencies for the already loaded feature sets, so that feature sets can
     * be selected and validated individually, not assuming any feature sets are already selected.
     * This method will find all of the features that are dependencies of the passed in features.
     * The resulting set should be usable to execute the selection process without triggering any
     * automatic dependency selection.
     *
     * @param featureSets The set of loaded feature sets. It must contain all features passed into
     *        this method. It may be modified upon return if it initially lacks some dependencies.
     * @param externalFeatures Features that are known to be external to this feature's meta-data.
     * @param metaDataHome The metaDataHome used to load the initial feature sets.
     * @throws IOException Thrown if any IO errors occur during the load.
     * @throws DataHandlerException Thrown if a XML handling error occurred during the load.
     * @throws GdrException Thrown if any other errors occur during the load.
     * @throws DependencyException Thrown if a dependency error occurs that cannot be resolved
     *         by loading missing feature sets.
     */
    @SuppressWarnings("unchecked")
    protected void addFeatureDependencies(Set<FeatureSet> featureSets, Set<FeatureSetReference> externalFeatures, MetaDataHome metaDataHome)
            throws IOException, DataHandlerException, GdrException, DependencyException {

        // This is a copy, so the placeholder feature sets for external references below go into
        // the selection target but never into the caller's featureSets.
        Set<FeatureSet> allFeatures = new LinkedHashSet<FeatureSet>(featureSets);

        // Add in any feature sets from external features.
        for (FeatureSetReference ref : externalFeatures) {
            // External references are represented by a FeatureSet built only from name, version
            // and class loader. They are never read from the meta-data home. A null home gives a
            // null class loader.
            allFeatures.add(new FeatureSet(ref.getName(), ref.getVersion(), (metaDataHome != null ? metaDataHome.getClassLoader() : null)));
        }

        // Attempt to select all features. Loop continuously until all deps are met. This may be
        // due to missing vertices that must be imported.
        FeatureSelectionTarget target = FeatureSelectionTargetFactory.getFeatureSelectionTarget(allFeatures, null);
        // This is declared outside the loop so the for-update can test it after each pass.
        List<FeatureSet> ordered;
        // The loop ends only after a pass in which every ordered item was selected and removed
        // from ordered. A conflict that imports dependencies breaks out with items still in the
        // list, so another full pass starts. For example, with three features where the second
        // needs a dependency that is not loaded, the first pass removes one item and breaks, and
        // the next pass starts again from the full ordered list.
        for (boolean clean = false; !clean; clean = ordered.isEmpty()) {
            // Selections from the previous pass are cleared, so nothing selected before a break
            // carries into the next pass.
            target.unselectAll();
            ordered = target.getOrderedItems();
            // Select in the target's order; every selected feature is removed from the list.
            Iterator<FeatureSet> it = ordered.iterator();
            while (it.hasNext()) {
                FeatureSet currentFeature = it.next();
                try {
                    // Don't trigger this if it was already selected.
                    if (!target.isSelected(currentFeature)) {
                        target.selectWithPrerequisites(currentFeature, true);
                    }
                    // Removal happens only after a successful selection. When selection throws,
                    // the item stays in the list, which keeps ordered non-empty and forces another
                    // pass.
                    it.remove();
                } catch (DependencyException e) {
                    if (e instanceof FeatureSelectionConflictException) {
                        FeatureSelectionConflictException fsce = (FeatureSelectionConflictException) e;
                        // Only unresolved prereqs can be loaded; any other conflict is an error.
                        Collection<TVertex> unresolved = fsce.getUnresolvedPrereqs();
                        // Auto-resolution is only tried when unresolved prerequisites were
                        // reported. The installed, prerequisite-versus-installed and self conflict
                        // lists must also all be null or empty. If any of them is non-empty, the
                        // error is wrapped in a GdrException below.
                        if (unresolved != null &&
                                    (fsce.getInstalledConflicts() == null || fsce.getInstalledConflicts().isEmpty()) &&
                                    (fsce.getPrereqsConflictingWithInstalled() == null || fsce.getPrereqsConflictingWithInstalled().isEmpty()) &&
                                    (fsce.getSelfConflicts() == null || fsce.getSelfConflicts().isEmpty())) {
                            boolean newUnresolved = false;
                            for (TVertex vertex : unresolved) {
                                // The vertex key is cast to VKey to get the unresolved
                                // DependencyRef. The lookup searches featureSets, not allFeatures,
                                // so external placeholders are never returned here. A dependency
                                // missing from featureSets is loaded from metaDataHome.
                                FeatureSet fs = getFeatureDependency(((VKey) vertex.getKey()).getUnresolvedDep(),
                                        featureSets, metaDataHome);
                                if (fs == null) {
                                    // Assume it's external.
                                    throw e;
                                } else {
                                    // The caller's featureSets is modified here, as the method
                                    // contract allows. A newly imported dependency marks this
                                    // round as having new unresolved work.
                                    if (!featureSets.contains(fs)) {
                                        if (_log.isLoggable(Level.FINE)) {
                                            _log.fine("Importing feature set " + fs.toString(false) +
                                                    " which was required when selecting the feature set " +
                                                    currentFeature.toString(false));
                                        }
                                        featureSets.add(fs);
                                        newUnresolved = true;
                                    } else if (swapUpgradesFeatureSet(featureSets, fs)) {
                                        // A swap upgraded the already loaded feature set.
                                        newUnresolved = true;
                                    }

                                    // The vertex is resolved against fs whether fs was newly
                                    // imported, already present or upgraded by a swap.
                                    target.resolveVertex(fs, vertex);
                                }
                            }
                            // This branch runs when every unresolved prerequisite was already in
                            // featureSets and no swap upgraded it. The target is then rebuilt from
                            // the current featureSets plus fresh external placeholders. When
                            // something was imported or upgraded, the existing target, with the
                            // vertices just resolved, is kept for the next pass.
                            if (!newUnresolved) {
                                allFeatures = new LinkedHashSet<FeatureSet>(featureSets);

                                // Add in any feature sets from external features.
                                for (FeatureSetReference ref : externalFeatures) {
                                    allFeatures.add(new FeatureSet(ref.getName(), ref.getVersion(), (metaDataHome != null ? metaDataHome.getClassLoader() : null)));
                                }

                                target = FeatureSelectionTargetFactory.getFeatureSelectionTarget(allFeatures, null);
                            }
                            // Restart the selection from the beginning.
                            break;
                        } else {
                            // Any other conflict kind cannot be fixed by loading feature sets, so
                            // it is wrapped with the name of the feature being selected.
                            GdrException ex = new GdrException("Encountered unexpected dependency error when selecting the " +
                                    currentFeature + " feature. Check nested exception for cause.", e);
                            _log.throwing(FeatureLoader.class.getName(), "addFeatureDependencies", ex);
                            throw ex;
                        }
                    } else {
                        // Anything that's not a FeatureSelectionConflictException cannot be auto-resolved.
                        throw e;
                    }
                }
            }
        }
    }

    /**
     * Loads the feature set referenced by the specified <code>DependencyRef</code>. The dependency
     * target should be available in the provided feature set list, and/or should be available in
     * the specified <code>MetaDataHome</code>.
     *
     * @param ref The <code>DependencyRef</code> for the dependency to load.
     * @param metaDataHome The <code>MetaDataHome</code> used to load the initial features.
     * @return The dependency's FeatureSet, or null if not available.
     * @throws DataHandlerException Thrown if a XML handling error occurred during the load.
     * @throws IOException Thrown if any IO errors occur during the load.
     * @throws GdrException Thrown if any other errors occur during the load.
     */
    private FeatureSet getFeatureDependency(DependencyRef ref, Set<FeatureSet> featureSets, MetaDataHome metaDataHome)
            throws GdrException, IOException, DataHandlerException {

        FeatureSet depFeature = getLoadedFeatureDependency(ref, featureSets, metaDataHome);

        if (depFeature == null) {
            // Not loaded yet. Load it from the provided meta-data home so any dependencies can be added.
            depFeature = loadFeatureSet(metaDataHome, new FeatureSetReference(ref.getName(),
                    ref.getVersion(), (metaDataHome != null ? metaDataHome.getClassLoader() : null)));
            // Needs to be unselected so it must be externally resolved.
            depFeature.setSelected(false);
        }

        return depFeature;
    }

    /**
     * Loads the feature referenced by the specified <code>DependencyRef</code> if it exists in the
     * list of loaded feature sets.
     *
     * @param ref The <code>DependencyRef</code> for the dependency to load.
     * @param featureSets The feature sets to search in.
     * @param metaDataHome The <code>MetaDataHome</code> used to load the initial features.
     * @return The dependency's FeatureSet, or null if not available.
     * @throws DataHandlerException Thrown if a XML handling error occurred during the load.
     * @throws IOException Thrown if any IO errors occur during the load.
     * @throws GdrException Thrown if any other errors occur during the load.
     */
    protected FeatureSet getLoadedFeatureDependency(DependencyRef ref, Set<FeatureSet> featureSets,
            MetaDataHome metaDataHome)
            throws GdrException, IOException, DataHandlerException {

        // A null home passes a null class loader to the helper.
        return FeatureSetHelper.getInstance((metaDataHome != null ? metaDataHome.getClassLoader() : null)).getFeatureDependency(ref, featureSets);
    }

    /**
     * Called to check if a swap upgraded a feature set in the provided collection. It is up
     * to the calling method to check if the provided feature set was installed as part of a
     * swap, and acknowledge features that were installed, have not been processed, and are
     * defined by the swap. The default implementation does nothing but return false.
     *
     * @param featureSets The collection of features to check for swap patches...
     * @param featureSet The feature set that was loaded and checked to see if it
     *        is upgraded by a swap patch.
     * @return True if the provided feature set is upgraded by a swap patch; false
     *        otherwise. The feature set should not be added to the provided collection.
     */
    protected boolean swapUpgradesFeatureSet(Set<FeatureSet> featureSets, FeatureSet featureSet) {
        // Subclasses override this. Returning true makes addFeatureDependencies treat an already
        // loaded dependency as new work, the same as an import.
        return false;
    }
}
