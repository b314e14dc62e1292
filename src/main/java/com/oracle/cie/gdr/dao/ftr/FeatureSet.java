/*
 * Wraps a feature set definition node so that its attributes (name, version, display name,
 * description, type and others) are read and written through the data handler. Selection flags,
 * status, location, and the supersede, replace and upgrade relations are held only in Java fields
 * and are never written to the node. The component and library wrapper lists are built on first
 * read and cached, and their setters drop the cache before writing. Identity rests on name and
 * version alone, which is what the HashSets of related feature sets deduplicate on. copy()
 * duplicates the node and then carries most field-held state over by hand.
 */
package com.oracle.cie.gdr.dao.ftr;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.DataHandlerHelper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.dependency.DependencyHolder;
import com.oracle.cie.dependency.dao.Dependency;
import com.oracle.cie.dependency.mgmt.Artifact;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cmn.ResourceBundleInfo;
import com.oracle.cie.gdr.dao.cmn.ResourceBundleInfoHolder;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.dbd.FeatureSetReference;
import com.oracle.cie.gdr.dao.pom.PomArtifact;
import com.oracle.cie.gdr.dao.pom.PomFeaturesetDefinition;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.nio.NioHelper;
import com.oracle.cie.gdr.selection.Status;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The feature set object that wraps the data handler of a feature set definition.
 */
public class FeatureSet extends AbstractDataHandlerWrapper implements DependencyHolder, ResourceBundleInfoHolder {

    /**
     * Held outside the node and set only through setDummy; copy() carries it over.
     */
    private boolean _dummy;

    // Wrapping fields for Nodes (cached on first use to avoid recreation)
    private List<Components> _cachedComponentWrappers;
    /**
     * Filled on the first getLibraries call and cleared by setLibraries, so a list already cached
     * does not see changes made to the node by other means.
     */
    private List<FeatureLibrary> _cachedFeatureLibraryWrappers;

    /**
     * When set, getDependency() reads from this object instead of this node's own "dependencies"
     * element.
     */
    private FeatureSetDependency _featureSetDependency;

    /**
     * The URL exactly as passed to setFeatureSetLocation; for a jar it still includes the entry
     * part after "!".
     */
    private URL _featureSetLocation;

    /**
     * Derived from _featureSetLocation; for a jar URL it points at the archive itself, not the
     * entry inside it.
     */
    private Path _featureSetPathLocation;
    private FeatureSet _superseded;
    /**
     * Created lazily as a HashSet by addReplaces, so entries with the same name and version count
     * once.
     */
    private Collection<FeatureSet> _replaces;
    private Collection<Component> _removedComponents;
    private Collection<FeatureSet> _upgrades;
    private Collection<FeatureSet> _upgradesInHome;
    private FeatureSet _originalFeatureSet;
    /**
     * Starts as notinstalled until a caller sets it; copy() carries it over.
     */
    private Status _status = Status.notinstalled;
    /**
     * Starts at 0 and only changes through setInitialRefCount or incrementInitialRefCount.
     */
    private int _initialRefCount = 0;

    private Set<FeatureSet> _replacesDependencies;
    private Set<FeatureSet> _supersedingDependencies;
    private boolean _external;
    private boolean _visible;
    private boolean _required;
    private boolean _selected;
    /**
     * Defaults to true, unlike the other flags, which default to false; setFeatureRefAttributes
     * can override it.
     */
    private boolean _generic = true;
    private boolean _upgradeInstalled;
    private boolean _isFullyInstalled;
    private ResourceBundleInfo _resourceBundleInfo;

    private Artifact _featureSetArtifact;

    /**
     * All attribute getters and setters below read and write the node given here.
     */
    public FeatureSet(IDataHandler node) {
        super(node);
    }

    public FeatureSet() {
        // Builds a fresh, empty "feature-set-def" node through the shared FeatureSetHelper
        // instance.
        this(FeatureSetHelper.getInstance().create("feature-set-def"));
    }

    public FeatureSet(ClassLoader classLoader) {
        // Same as the no-argument form, but the helper is obtained for the given class loader.
        this(FeatureSetHelper.getInstance(classLoader).create("feature-set-def"));
    }

    public FeatureSet(String name, String version) {
        this();
        this.setName(name);
        this.setVersion(version);
        // The display name starts out equal to the name, so toString has a readable label before
        // any display name is set.
        this.setDisplayName(name);
    }

    public FeatureSet(String name, String version, ClassLoader classLoader) {
        this(classLoader);
        this.setName(name);
        this.setVersion(version);
        this.setDisplayName(name);
    }

    public void setFeatureRefAttributes(FeatureSetReference featureSetReference) {
        // A null reference leaves all six flags at their current values.
        if (featureSetReference != null) {
            setVisible(featureSetReference.isVisible());
            setRequired(featureSetReference.isRequired());
            setExternal(featureSetReference.isExternal());
            setSelected(featureSetReference.isSelected());
            setGeneric(featureSetReference.isGeneric());
            setUpgradeInstalled(featureSetReference.isUpgradeInstalled());
        }
    }

    /**
     * Get the file containing the feature set file. Note that this may be a file in an archive, so there may not be
     * an actual File object representing the location. In this case, the call will throw an
     * UnsupportedOperationException.
     *
     * @return File
     */
    public File getFeatureSetFileLocation() {
        // Path.toFile throws UnsupportedOperationException when the path belongs to a non-default
        // file system, such as one opened on an archive.
        return (_featureSetPathLocation != null ? _featureSetPathLocation.toFile() : null);
    }

    /**
     * Get the path to the file containing the feature set.
     *
     * @return Path in the target file system
     */
    public Path getFeatureSetFileLocationPath() {
        return _featureSetPathLocation;
    }

    /**
     * URL of the location from which this FeatureSet was read.
     */
    public URL getFeatureSetLocation() {
        return _featureSetLocation;
    }

    /**
     * Set the location of the file to which this node is associated. For feature sets in a jar this will be
     * the archive location.
     *
     * @param location URL to repository file
     * @throws GdrException if the protocol is unsupported or the URL cannot be converted
     */
    public void setFeatureSetLocation(URL location) throws GdrException {
        // Stored before conversion, so it stays set even if the protocol check or URI conversion
        // below throws; a null location fails at getProtocol.
        this._featureSetLocation = location;
        try {
            if ("jar".equals(location.getProtocol())) {
                // Strip off the entry part
                String file = location.getPath();
                int i;
                // For example, jar:file:/a/b.jar!/x/fs.xml has the path "file:/a/b.jar!/x/fs.xml",
                // and cutting at "!" leaves "file:/a/b.jar".
                if ((i = file.indexOf("!")) != -1) {
                    file = file.substring(0, i);
                }
                _featureSetPathLocation = NioHelper.getInstance().getPath(new URI(file));
            } else if ("file".equals(location.getProtocol())) {
                _featureSetPathLocation = NioHelper.getInstance().getPath(location.toURI());
            } else {
                // Any protocol other than jar or file, such as http, is rejected here.
                throw new GdrException("Unsupported feature set location URL protocol " + location);
            }
        } catch (URISyntaxException e) {
            // Raised when the text is not a valid URI, for example a path with unencoded spaces.
            throw new GdrException("Failed to convert URL to File " + location, e);
        }
    }

    public List<Components> getComponents() {
        // After the first call, the same list instance is returned until setComponents resets it.
        if (_cachedComponentWrappers == null) {
            _cachedComponentWrappers = getComplexValueWrappedList("components", Components.class);
        }
        return _cachedComponentWrappers;
    }

    public void setComponents(List<Components> components) {
        // The cache is cleared first so the next getComponents rebuilds from the values just
        // written.
        _cachedComponentWrappers = null;
        setComplexValueWrappedList("components", components);
    }

    /**
     * Flattens the references of every Components group into a new list; it returns an empty list,
     * never null, when there are no groups.
     */
    public List<ComponentReference> getComponentReferences() {
        List<ComponentReference> componentsList = new ArrayList<ComponentReference>();
        List<Components> componentParentList = getComponents();
        if (componentParentList == null || componentParentList.isEmpty()) {
            return componentsList;
        }
        for (Components components : componentParentList) {
            List<ComponentReference> componentRefsList = components.getComponentReferences();
            if ((componentRefsList != null) && !componentRefsList.isEmpty()) {
                componentsList.addAll(componentRefsList);
            }
        }
        return componentsList;
    }

    public void setComponentReferences(List<ComponentReference> componentReferencesList) {
        List<Components> componentsList = new ArrayList<Components>();
        // All references go into a single new group, replacing whatever groups the node had
        // before.
        Components components = new Components(componentReferencesList);
        componentsList.add(components);
        setComponents(componentsList);
    }

    public List<FeatureReference> getCompatibleFeatures() {
        // Reads the "feature" children of the "compatibility" element without asking for it to be
        // created.
        return DataHandlerHelper.getWrapperList(getSingleOccuranceComplexValue("compatibility"),
                "feature", FeatureReference.class);
    }

    public void setCompatibleFeatures(List<FeatureReference> featureList) {
        // Passes true so the "compatibility" element is created when absent before the list is
        // written.
        DataHandlerHelper.setWrapperList(getSingleOccuranceComplexValue("compatibility", true),
                "feature", featureList);
    }

    public void setFeatureSetDependency(FeatureSetDependency dep) {
        _featureSetDependency = dep;
    }

    public FeatureSetDependency getFeatureSetDependency() {
        return _featureSetDependency;
    }

    public boolean hasFeatureDependency() {
        return (_featureSetDependency != null);
    }

    public Dependency getDependency() {
        // Prefers the attached FeatureSetDependency; otherwise reads this node's "dependencies"
        // element without creating it.
        return ((_featureSetDependency != null) ? _featureSetDependency.getDependency(false) : getDependency(false));
    }

    public Dependency getDependency(boolean create) {
        // With create true, a missing "dependencies" element is added; with false, the lookup does
        // not ask for one to be created.
        return getSingleOccuranceComplexValueWrapped("dependencies", Dependency.class, create);
    }

    public List<PomFeaturesetDefinition> getPoms() {
        // Not cached here, unlike getComponents and getLibraries.
        return getComplexValueWrappedList("pom", PomFeaturesetDefinition.class);
    }

    public PomArtifact getDefaultPomOverride() {
        return getSingleOccuranceComplexValueWrapped("default-pom-override", PomArtifact.class);
    }

    public List<FeatureLibrary> getLibraries() {
        if (_cachedFeatureLibraryWrappers == null) {
            _cachedFeatureLibraryWrappers =
                    DataHandlerHelper.getWrapperList(getSingleOccuranceComplexValue("libraries"),
                            "library", FeatureLibrary.class);
        }
        return _cachedFeatureLibraryWrappers;
    }

    public void setLibraries(List<FeatureLibrary> libraries) {
        _cachedFeatureLibraryWrappers = null;
        // Passes true so the "libraries" element exists before the list is written.
        DataHandlerHelper.setWrapperList(getSingleOccuranceComplexValue("libraries", true), "library",
                libraries);
    }

    @Override
    public String getName() {
        return getStringAttribute("name");
    }

    /**
     * Private, so name and version are set only by the constructors; equals and hashCode depend on
     * both.
     */
    private void setName(String name) {
        setAttribute("name", name);
    }

    @Override
    public String getVersion() {
        return getStringAttribute("version");
    }

    private void setVersion(String version) {
        setAttribute("version", version);
    }

    public String getDisplayName() {
        return getStringAttribute("display-name");
    }

    public void setDisplayName(String value) {
        setAttribute("display-name", value);
    }

    public String getDisplayNameKey() {
        return getStringAttribute("display-name-key");
    }

    public void setDisplayNameKey(String value) {
        setAttribute("display-name-key", value);
    }

    public String getLocalizedDisplayName() {
        return ResourceBundleInfo.getLocalizedString(getResourceBundleInfo(), getDisplayNameKey(), getDisplayName());
    }

    public String getDescription() {
        return getStringAttribute("description");
    }

    public void setDescription(String value) {
        setAttribute("description", value);
    }

    public String getDescriptionKey() {
        return getStringAttribute("description-key");
    }

    public void setDescriptionKey(String value) {
        setAttribute("description-key", value);
    }

    public String getLocalizedDescription() {
        return ResourceBundleInfo.getLocalizedString(getResourceBundleInfo(), getDescriptionKey(), getDescription());
    }

    public boolean isMultiVersion() {
        return getBooleanAttribute("multi-version");
    }

    public void setMultiVersion(boolean multiVersion) {
        setAttribute("multi-version", multiVersion);
    }

    public String getRmProd() {
        return getStringAttribute("rm-prod");
    }

    public String getConsumptionType() {
        return getStringAttribute("consumption-type");
    }

    public void setConsumptionType(String consumptionType) {
        setAttribute("consumption-type", consumptionType);
    }

    public boolean isThirdParty() {
        return getBooleanAttribute("third-party");
    }

    public void setThirdParty(boolean thirdParty) {
        setAttribute("third-party", thirdParty);
    }

    public String getType() {
        return getStringAttribute("type");
    }

    public void setType(String type) {
        setAttribute("type", type);
    }

    public String getSubType() {
        return getStringAttribute("sub-type");
    }

    public void setSubType(String subType) {
        setAttribute("sub-type", subType);
    }

    public boolean isSingleton() {
        return getBooleanAttribute("singleton");
    }

    public void setSingleton(boolean singleton) {
        setAttribute("singleton", singleton);
    }

    public boolean hasPomGen() {
        return getBooleanAttribute("pom-gen");
    }

    public void setPomGen(boolean pomGen) {
        setAttribute("pom-gen", pomGen);
    }

    public Artifact getFeatureSetArtifact() {
        return _featureSetArtifact;
    }

    public void setFeatureSetArtifact(Artifact artifact) {
        _featureSetArtifact = artifact;
    }

    public FeatureSet getSuperseded() {
        return _superseded;
    }

    public void setSuperseded(FeatureSet superseded) {
        this._superseded = superseded;
    }

    /**
     * True whenever a superseding feature set has been recorded through setSuperseded.
     */
    public boolean isSuperseded() {
        return (_superseded != null);
    }

    public Set<FeatureSet> getSupersedingDependencies() {
        return _supersedingDependencies;
    }

    public void setSupersedingDependencies(Set<FeatureSet> deps) {
        _supersedingDependencies = deps;
    }

    public boolean hasSupersedingDependencies() {
        return (_supersedingDependencies != null && !_supersedingDependencies.isEmpty());
    }

    /**
     * Returns null when nothing supersedes this feature set.
     */
    public String getSupersededVersion() {
        return (_superseded != null ? _superseded.getVersion() : null);
    }

    public Collection<FeatureSet> getReplaces() {
        return _replaces;
    }

    public void setReplaces(Collection<FeatureSet> replaces) {
        _replaces = replaces;
    }

    public void addReplaces(FeatureSet replaces) {
        if (_replaces == null) {
            _replaces = new HashSet<FeatureSet>();
        }
        // Because FeatureSet equality is by name and version, adding a second object with the same
        // pair leaves the set unchanged.
        _replaces.add(replaces);
    }

    public Set<FeatureSet> getReplacesDependencies() {
        return _replacesDependencies;
    }

    public void setReplacesDependencies(Set<FeatureSet> deps) {
        _replacesDependencies = deps;
    }

    public boolean hasReplacesDependencies() {
        return (_replacesDependencies != null && !_replacesDependencies.isEmpty());
    }

    public int getInitialRefCount() {
        return _initialRefCount;
    }

    public void setInitialRefCount(int initialRefCount) {
        this._initialRefCount = initialRefCount;
    }

    public void incrementInitialRefCount() {
        // No bound check; the counter simply grows by one on each call.
        this._initialRefCount++;
    }

    public boolean hasReplaces() {
        return (_replaces != null && !_replaces.isEmpty());
    }

    public Collection<Component> getRemovedComponents() {
        return _removedComponents;
    }

    public void setRemovedComponents(Collection<Component> removedComponents) {
        _removedComponents = removedComponents;
    }

    public void addRemovedComponent(Component removedComponent) {
        if (_removedComponents == null) {
            _removedComponents = new HashSet<Component>();
        }
        _removedComponents.add(removedComponent);
    }

    public boolean hasRemovedComponents() {
        return (_removedComponents != null && !_removedComponents.isEmpty());
    }

    public Collection<FeatureSet> getUpgrades() {
        // Returns _upgrades when it has entries or when there are no in-home upgrades, otherwise
        // falls back to _upgradesInHome; e.g. _upgrades null with in-home {X} gives {X}, and both
        // empty gives _upgrades, possibly null.
        return ((_upgrades != null && !_upgrades.isEmpty() || !isUpgradesInHome())) ? _upgrades : getUpgradesInHome();
    }

    public void setUpgrades(Collection<FeatureSet> upgrades) {
        this._upgrades = upgrades;
    }

    public void addUpgrades(FeatureSet upgrades) {
        if (_upgrades == null) {
            _upgrades = new HashSet<FeatureSet>();
        }
        _upgrades.add(upgrades);
    }

    public boolean isUpgrades() {
        // True when either collection has entries, matching the cases in which getUpgrades returns
        // a non-empty result.
        return ((_upgrades != null && !_upgrades.isEmpty()) || isUpgradesInHome());
    }

    public FeatureSet getOriginalFeatureSet() {
        return _originalFeatureSet;
    }

    public void setOriginalFeatureSet(FeatureSet original) {
        _originalFeatureSet = original;
    }

    public boolean isOriginalSet() {
        return (_originalFeatureSet != null);
    }

    public Collection<FeatureSet> getUpgradesInHome() {
        return _upgradesInHome;
    }

    public void setUpgradesInHome(Collection<FeatureSet> upgradesInHome) {
        this._upgradesInHome = upgradesInHome;
    }

    public void addUpgradesInHome(FeatureSet upgradesInHome) {
        if (_upgradesInHome == null) {
            _upgradesInHome = new HashSet<FeatureSet>();
        }
        _upgradesInHome.add(upgradesInHome);
    }

    public boolean isUpgradesInHome() {
        return (_upgradesInHome != null && !_upgradesInHome.isEmpty());
    }

    public void setExternal(boolean value) {
        _external = value;
    }

    public boolean isExternal() {
        return _external;
    }

    public boolean isDummy() {
        return _dummy;
    }

    public void setDummy(boolean dummy) {
        this._dummy = dummy;
    }

    public void setSelected(boolean value) {
        _selected = value;
    }

    public boolean isSelected() {
        return _selected;
    }

    public boolean isRequired() {
        return _required;
    }

    /**
     * Package-private; outside this package the flag is set through setFeatureRefAttributes.
     */
    void setRequired(boolean required) {
        _required = required;
    }

    public boolean isVisible() {
        return _visible;
    }

    /**
     * Package-private like setRequired; callers outside the package use setFeatureRefAttributes.
     */
    void setVisible(boolean visible) {
        _visible = visible;
    }

    public Status getStatus() {
        return _status;
    }

    public void setStatus(Status status) {
        _status = status;
    }

    public boolean isGeneric() {
        return _generic;
    }

    public void setGeneric(boolean generic) {
        _generic = generic;
    }

    public boolean isUpgradeInstalled() {
        return _upgradeInstalled;
    }

    public void setUpgradeInstalled(boolean upgradeInstalled) {
        this._upgradeInstalled = upgradeInstalled;
    }

    public boolean isFullyInstalled() {
        return _isFullyInstalled;
    }

    public void setFullyInstalled(boolean isFullyInstalled) {
        this._isFullyInstalled = isFullyInstalled;
    }

    @Override
    public ResourceBundleInfo getResourceBundleInfo() {
        return _resourceBundleInfo;
    }

    @Override
    public void setResourceBundleInfo(ResourceBundleInfo resourceBundleInfo) {
        this._resourceBundleInfo = resourceBundleInfo;
    }

    /**
     * Check to see if the reference is the same name and version as this feature set.
     *
     * @param ref
     * @return boolean
     */
    public boolean matchesReference(Reference ref) {
        // Requires the reference's name and version to be non-null, since they are dereferenced;
        // if this feature set's name is null, the result is false.
        return (ref != null && ref.getName().equals(getName()) &&
                ref.getVersion().equals(getVersion()));
    }

    public FeatureSet copy() throws GdrException {
        // The node is duplicated through the data handler; everything held in fields is then
        // copied across one by one below.
        FeatureSet newFeatureSet = new FeatureSet(getDataHandler().copy());

        // copy other properties that aren't stored in the node
        newFeatureSet.setDummy(this.isDummy());
        newFeatureSet.setStatus(this.getStatus());
        if (this.getFeatureSetLocation() != null) {
            // Reapplied through the setter so the Path is derived again; this can throw
            // GdrException.
            newFeatureSet.setFeatureSetLocation(this.getFeatureSetLocation());
        }
        newFeatureSet.setSuperseded(this.getSuperseded());
        // The same collection instance is handed over, so later adds on either object go into the
        // shared collection.
        newFeatureSet.setReplaces(this.getReplaces());
        // getUpgrades may return the in-home upgrades, in which case the copy's _upgrades holds
        // what was the original's in-home set.
        newFeatureSet.setUpgrades(this.getUpgrades());
        newFeatureSet.setFeatureSetDependency(this.getFeatureSetDependency());
        newFeatureSet.setExternal(this.isExternal());
        newFeatureSet.setVisible(this.isVisible());
        newFeatureSet.setRequired(this.isRequired());
        newFeatureSet.setSelected(this.isSelected());
        newFeatureSet.setGeneric(this.isGeneric());
        newFeatureSet.setUpgradeInstalled(this.isUpgradeInstalled());
        newFeatureSet.setFullyInstalled(this.isFullyInstalled());
        newFeatureSet.setResourceBundleInfo(this.getResourceBundleInfo());
        // copy wrapped nodes
        newFeatureSet._cachedComponentWrappers = this._cachedComponentWrappers;
        return newFeatureSet;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact classes, so an instance of a subclass is never equal to a plain
        // FeatureSet.
        if (o == null || getClass() != o.getClass()) return false;

        FeatureSet that = (FeatureSet) o;

        String thisName = getName();
        String thisVersion = getVersion();
        String thatName = that.getName();
        String thatVersion = that.getVersion();
        // Null-safe on both sides: two feature sets with no name are equal when their versions
        // match.
        return
                (thisName != null ? thisName.equals(thatName) : thatName == null) &&
                        (thisVersion != null ? thisVersion.equals(thatVersion) : thatVersion == null);
    }

    @Override
    public int hashCode() {
        String thisName = getName();
        String thisVersion = getVersion();
        int result = thisName != null ? thisName.hashCode() : 0;
        // Combines the same two attributes equals compares, so equal objects hash alike; a null
        // name and a null version give 0.
        result = 31 * result + (thisVersion != null ? thisVersion.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return toString(true);
    }

    public String toString(boolean displayName) {
        String name = displayName ? getDisplayName() : null;
        // Falls back to the name when display names are not wanted or the display name is null or
        // empty; e.g. name "core" with version "1.0" gives "core 1.0", and a null version prints
        // "null".
        if (StringUtil.isNullOrEmpty(name, true)) {
            name = getName();
        }
        return name + " " + getVersion();
    }
}
