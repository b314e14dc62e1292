/*
 * Keeps one process-wide, in-memory cache of inventory artifacts: homes, components,
 * distributions, feature sets, patches and label map components, each in its own insertion-ordered
 * map. Homes are keyed directly by their meta-data home. The other artifacts are keyed by an owner
 * (a meta-data home or a repository) plus a name and version, wrapped in a private key class whose
 * equals and hashCode decide hits. Callers get the shared instance from getInstance, store
 * artifacts with the put methods and read them back with the matching get methods. Every put and
 * get throws InventoryException on a null argument, and each get returns null on a miss.
 */
package com.oracle.cie.gdr.external.impl;

import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.external.Component;
import com.oracle.cie.gdr.external.Distribution;
import com.oracle.cie.gdr.external.FeatureSet;
import com.oracle.cie.gdr.external.InventoryException;
import com.oracle.cie.gdr.external.LabelMapComponent;
import com.oracle.cie.gdr.external.Patch;
import com.oracle.cie.rest.Repository;

import java.util.LinkedHashMap;
import java.util.Map;

public class InventoryCache {

    /**
     * Keyed by MetaDataHome itself, so hits depend on that class's own equals and hashCode.
     */
    private Map<MetaDataHome, Home> _homeCache = new LinkedHashMap<MetaDataHome, Home>();
    /**
     * Component keys built from a home and those built from a repository share this one map, but
     * they never match each other because the key compares both owner fields.
     */
    private Map<InventoryArtifactKey, Component> _componentCache = new LinkedHashMap<InventoryArtifactKey, Component>();
    private Map<InventoryArtifactKey, Distribution> _distributionCache = new LinkedHashMap<InventoryArtifactKey, Distribution>();
    private Map<InventoryArtifactKey, FeatureSet> _featureSetCache = new LinkedHashMap<InventoryArtifactKey, FeatureSet>();
    private Map<InventoryArtifactKey, Patch> _patchCache = new LinkedHashMap<InventoryArtifactKey, Patch>();
    /**
     * LinkedHashMap keeps insertion order, and putting an equal key again replaces the value while
     * keeping the entry's original position.
     */
    private Map<InventoryArtifactKey, LabelMapComponent> _labelMapComponentCache = new LinkedHashMap<InventoryArtifactKey, LabelMapComponent>();
    /**
     * Created eagerly when the class loads; the private constructor below means this is the only
     * instance.
     */
    private static final InventoryCache _instance = new InventoryCache();

    private InventoryCache()
    {
    }

    public static InventoryCache getInstance() {
        return _instance;
    }

    /**
     * After this call every get returns null until the artifact is put again.
     */
    public void clearCache() {
        _homeCache.clear();
        _componentCache.clear();
        _distributionCache.clear();
        _featureSetCache.clear();
        _patchCache.clear();
        _labelMapComponentCache.clear();
    }

    public void putHome(MetaDataHome metaDataHome, Home home) throws InventoryException {
        if ( null == metaDataHome || null == home )
            throw new InventoryException("The meta-data home and home are required.");

        // A later put with an equal meta-data home replaces the earlier home.
        _homeCache.put(metaDataHome, home);
    }


    public Home getHome(MetaDataHome metaDataHome) throws InventoryException {
        if ( null == metaDataHome )
            throw new InventoryException("The meta-data home is required.");

        // A null result means the home was never cached or was cleared. It is not an error.
        return _homeCache.get(metaDataHome);
    }

    public void putComponent(MetaDataHome metaDataHome, Component component) throws InventoryException {
        if ( null == metaDataHome || null == component )
            throw new InventoryException("The meta-data home and component are required.");

        // The key takes its name and version from the component itself, so a later getComponent
        // must pass those same values to hit.
        _componentCache.put(new InventoryArtifactKey(metaDataHome, component.getName(), component.getVersion()), component);
    }

    public void putComponent(Repository repository, Component component) throws InventoryException {
        if ( null == repository || null == component )
            throw new InventoryException("The repository and component are required.");

        // The repository key leaves the home field null, so a component cached here is not found
        // by the meta-data home lookup even with the same name and version.
        _componentCache.put(new InventoryArtifactKey(repository, component.getName(), component.getVersion()), component);
    }

    public Component getComponent(MetaDataHome metaDataHome, String name, String version) throws InventoryException {
        if ( null == metaDataHome || null == name || null == version )
            throw new InventoryException("The meta-data home, name and version for the component are required.");

        // A fresh key is built for the lookup, so the match is by field equality and not by object
        // identity.
        return _componentCache.get(new InventoryArtifactKey(metaDataHome, name, version));
    }

    public Component getComponent(Repository repository, String name, String version) throws InventoryException {
        if ( null == repository || null == name || null == version )
            throw new InventoryException("The repository, name and version for the component are required.");

        return _componentCache.get(new InventoryArtifactKey(repository, name, version));
    }

    public void putLabelMapComponent(MetaDataHome metaDataHome, LabelMapComponent labelMapComponent)
         throws InventoryException
    {
        if ( null == metaDataHome || null == labelMapComponent )
            throw new InventoryException("The meta-data home and label map are required.");

        // Label map components can only be cached against a meta-data home, so there is no
        // repository variant.
        _labelMapComponentCache.put(new InventoryArtifactKey(metaDataHome, labelMapComponent.getName(), labelMapComponent.getVersion()), labelMapComponent);
    }

    public LabelMapComponent getLabelMapComponent(MetaDataHome metaDataHome, String name, String version)
        throws InventoryException
    {
        if ( null == metaDataHome || null == name || null == version )
            throw new InventoryException("The metaDataHome, name and version for the component are required.");

        // Returns null on a miss.
        return _labelMapComponentCache.get(new InventoryArtifactKey(metaDataHome, name, version));
    }

    public void putDistribution(MetaDataHome metaDataHome, Distribution distribution) throws InventoryException {
        if ( null == metaDataHome || null == distribution )
            throw new InventoryException("The meta-data home and distribution are required.");

        _distributionCache.put(new InventoryArtifactKey(metaDataHome, distribution.getName(), distribution.getVersion()), distribution);
    }

    public void putDistribution(Repository repository, Distribution distribution) throws InventoryException {
        if ( null == repository || null == distribution )
            throw new InventoryException("The repository and distribution are required.");

        // Same owner rule as components: repository-keyed and home-keyed distributions with equal
        // name and version are separate entries.
        _distributionCache.put(new InventoryArtifactKey(repository, distribution.getName(), distribution.getVersion()), distribution);
    }

    public Distribution getDistribution(MetaDataHome metaDataHome, String name, String version) throws InventoryException {
        if ( null == metaDataHome || null == name || null == version )
            throw new InventoryException("The meta-data home, name and version for the component are required.");

        return _distributionCache.get(new InventoryArtifactKey(metaDataHome, name, version));
    }

    public Distribution getDistribution(Repository repository, String name, String version) throws InventoryException {
        if ( null == repository || null == name || null == version )
            throw new InventoryException("The repository, name and version for the component are required.");

        return _distributionCache.get(new InventoryArtifactKey(repository, name, version));
    }

    public void putFeatureSet(MetaDataHome metaDataHome, FeatureSet featureSet) throws InventoryException {
        if ( null == metaDataHome || null == featureSet )
            throw new InventoryException("The meta-data home and feature Set are required.");

        _featureSetCache.put(new InventoryArtifactKey(metaDataHome, featureSet.getName(), featureSet.getVersion()), featureSet);
    }

    public void putFeatureSet(Repository repository, FeatureSet featureSet) throws InventoryException {
        if ( null == repository || null == featureSet )
            throw new InventoryException("The repository and feature Set are required.");

        // A feature set cached here is found only through the repository overload of
        // getFeatureSet.
        _featureSetCache.put(new InventoryArtifactKey(repository, featureSet.getName(), featureSet.getVersion()), featureSet);
    }

    public FeatureSet getFeatureSet(MetaDataHome metaDataHome, String name, String version) throws InventoryException {
        if ( null == metaDataHome || null == name || null == version )
            throw new InventoryException("The meta-data home, name and version for the component are required.");

        return _featureSetCache.get(new InventoryArtifactKey(metaDataHome, name, version));
    }

    public FeatureSet getFeatureSet(Repository repository, String name, String version) throws InventoryException {
        if ( null == repository || null == name || null == version )
            throw new InventoryException("The repository, name and version for the component are required.");

        return _featureSetCache.get(new InventoryArtifactKey(repository, name, version));
    }

    public void putPatch(MetaDataHome metaDataHome, Patch patch) throws InventoryException {
        if ( null == metaDataHome || null == patch )
            throw new InventoryException("The meta-data home and patch are required.");

        // The patch id goes in the name slot and the version is null, so a patch's identity is its
        // home plus its id alone.
        _patchCache.put(new InventoryArtifactKey(metaDataHome, patch.getPatchId(), null), patch);
    }

    public Patch getPatch(MetaDataHome metaDataHome, String patchId) throws InventoryException {
        if ( null == metaDataHome || null == patchId )
            throw new InventoryException("The meta-data home, name and version for the patch are required.");

        // The null version must match the one used in putPatch, or the key would never equal the
        // stored one.
        return _patchCache.get(new InventoryArtifactKey(metaDataHome, patchId, null));
    }

    /**
     * Composite key for the artifact maps. Only one of the two owner fields is set, depending on
     * which constructor built it.
     */
    private static class InventoryArtifactKey {

        /**
         * Leaves _repository null, which keeps home-owned keys distinct from repository-owned ones
         * in equals.
         */
        private InventoryArtifactKey(MetaDataHome metaDataHome, String artifactName, String artifactVersion) {
            _metaDataHome = metaDataHome;
            _artifactName = artifactName;
            _artifactVersion = artifactVersion;
        }

        /**
         * Leaves _metaDataHome null, so hashCode gets 0 for the owner part of these keys.
         */
        private InventoryArtifactKey(Repository repository, String artifactName, String artifactVersion) {
            _repository = repository;
            _artifactName = artifactName;
            _artifactVersion = artifactVersion;
        }

        MetaDataHome _metaDataHome;
        Repository _repository;
        String _artifactName;
        String _artifactVersion;

        @Override
        public boolean equals(Object o) {

            // instanceof is false for null, so a null argument returns false here before any field
            // access.
            if ( !( o instanceof InventoryArtifactKey ) )
                return false;
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            InventoryArtifactKey that = (InventoryArtifactKey) o;

            // Each field is compared null-safely, and two nulls count as equal. For example,
            // (homeA, "x", "1") against (repoR, "x", "1") fails because homeA is compared with a
            // null home. (homeA, "p1", null) equals another (homeA, "p1", null) because both
            // versions are null.
            return ( _artifactName != null ?
                     _artifactName.equals(that._artifactName) :
                     that._artifactName == null ) &&
                   ( _artifactVersion != null ?
                     _artifactVersion.equals(that._artifactVersion) :
                     that._artifactVersion == null ) &&
                   ( ( _metaDataHome != null ?
                       _metaDataHome.equals(that._metaDataHome) :
                       that._metaDataHome == null ) &&
                     ( _repository != null ?
                       _repository.equals(that._repository) :
                       that._repository == null ) );

        }

        @Override
        public int hashCode() {
            // The repository is left out of the hash. Repository keys with name "x" and version
            // "1" therefore all hash to 31*(31*0+hash("x"))+hash("1") whatever the repository, and
            // equals tells them apart. This stays consistent with equals, because equal keys have
            // equal home, name and version.
            int result = _metaDataHome != null ? _metaDataHome.hashCode() : 0;
            result = 31 * result + (_artifactName != null ? _artifactName.hashCode() : 0);
            result = 31 * result + (_artifactVersion != null ? _artifactVersion.hashCode() : 0);
            return result;
        }
    }
}
