/*
 * Reads the installation registry and answers queries over its tree of distributions, features,
 * components, patches and sessions, and copies recorded install state onto loaded metadata. A
 * registry can be read from a File, a Path or a FileChannel, and each is parsed by getRootWrapper
 * from the GdrHelper base class. Most query methods walk Registry to DistributionInfo to
 * FeatureInfo to ComponentInfo, filtering on name, version, installed status or session records.
 * When nothing matches they return null or an empty collection. setInstallationStatus first calls
 * resetInstallationStatus and then pushes statuses, upgrades, targets and patch states from the
 * registry onto a DistributionLoader's feature sets, while getRegistrySession advances the
 * registry's session counter to create new session records that the patch lookups later search by
 * patch id.
 */
package com.oracle.cie.gdr.helpers;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.DistributionLoader;
import com.oracle.cie.gdr.FeatureLoader;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.dbd.FeatureSetReference;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.pch.Patch;
import com.oracle.cie.gdr.dao.rgy.BaseInfoReference;
import com.oracle.cie.gdr.dao.rgy.ComponentInfo;
import com.oracle.cie.gdr.dao.rgy.DistributionInfo;
import com.oracle.cie.gdr.dao.rgy.FeatureInfo;
import com.oracle.cie.gdr.dao.rgy.PatchInfo;
import com.oracle.cie.gdr.dao.rgy.Registry;
import com.oracle.cie.gdr.dao.rgy.SessionAction;
import com.oracle.cie.gdr.dao.rgy.SessionInfo;
import com.oracle.cie.gdr.dao.rgy.TargetInfo;
import com.oracle.cie.gdr.nio.NioHelper;
import com.oracle.cie.gdr.selection.Status;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.nextgen.common.utils.UtilityOps;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Helper bound to the Registry type; the class loader given to the constructor goes to GdrHelper,
 * and getRegistrySession later reads it back through getClassLoader for each new SessionInfo.
 */
public class RegistryHelper extends GdrHelper<Registry> {

    /**
     * Used only to log exceptions through throwing just before they are raised.
     */
    private static final Logger _log = Logger.getLogger(RegistryHelper.class.getName());
    
    /**
     * Namespace URI reported by getNamespace.
     */
    public static final String NAMESPACE="http://xmlns.oracle.com/cie/gdr/rgy";
    /**
     * Root element name reported by getRootElement.
     */
    public static final String REGISTRY="registry";
    public static final String REGISTRY_FILE_NAME="registry.xml";
    public static final String PREREGISTRY_FILE_NAME="registry.pre";

    /**
     * Shared instance for the null class loader, created on the first call to getInstance() and
     * reused after that.
     */
    private static RegistryHelper _instance = null;
    public static RegistryHelper getInstance(){
        if (_instance == null){
            _instance = new RegistryHelper(null);
        }
        return _instance;
    }
    /**
     * A null loader falls back to the shared instance; any other loader gets a new helper on each
     * call, and that helper is never cached.
     */
    public static RegistryHelper getInstance(final ClassLoader classLoader) {
        if (classLoader == null) {
            return getInstance();
        } else {
            return new RegistryHelper(classLoader);
        }
    }

    /**
     * Private, so callers obtain helpers through getInstance; the loader may be null.
     */
    private RegistryHelper(final ClassLoader classLoader){
        super(Registry.class, classLoader);
    }


    /**
     * @return the namespace for the object this helper is responsible for.
     */
    public String getNamespace() {
        return NAMESPACE;
    }


    /**
     * @return the root element for the object this helper is responsible for.
     */
    @Override
    public String getRootElement() {
        return REGISTRY;
    }

    /**
     * @return package in which the {@code PojoFactory} resides. Must be overridden by
     *         a helper if you want an alternate {@code 'ObjectFactory'} to be used.
     */
    @Override
    public String getPath() {
        return "";
    }

    //--------------------------------------------------------------------------

    public Registry getRegistry(final File registryFile)
            throws IOException, DataHandlerException, GdrException {
        // Null, a missing file and a directory are all rejected with a GdrException that is logged
        // first; otherwise the File is turned into a Path by NioHelper and handed to the Path
        // overload.
        if ((registryFile == null) || (!registryFile.isFile())) {
            final GdrException ex =
                    new GdrException("Registry file specified was invalid: " + registryFile);
            _log.throwing(RegistryHelper.class.getName(), "getRegistry", ex);
            throw ex;
        } else {
            return getRegistry(NioHelper.getInstance().getPath(registryFile));
        }
    }

    public Registry getRegistry(final Path regitryPath)
            throws IOException, DataHandlerException, GdrException {
        // A null Path throws NullPointerException rather than GdrException, unlike the File
        // overload; anything that is not a regular file throws GdrException after logging.
        if(regitryPath == null){
            throw new NullPointerException("The path specified was null.");
        } else if (!Files.isRegularFile(regitryPath)) {
            final GdrException ex =
                    new GdrException("Registry path specified was invalid: " + regitryPath);
            _log.throwing(RegistryHelper.class.getName(), "getRegistry", ex);
            throw ex;
        } else if (!Files.exists(regitryPath)){
            //Added explicit check as Files.newInputStream throws a NoSuchFileException
            // which does not inherit from java.io.FileNotFoundException
            throw new FileNotFoundException("The path specified did not exist " + regitryPath);
        } else {
            // Parsing into a Registry is done by getRootWrapper from the base helper.
            return getRootWrapper(regitryPath);
        }
    }

    public Registry getRegistry(final FileChannel registryFile)
            throws IOException, DataHandlerException, GdrException {
        // The channel gets no null or type check here before it reaches getRootWrapper.
        return getRootWrapper(registryFile);
    }

    /**
     * @param registry registry from which to gather latest install
     *                 status of feature sets.
     */
    public Set<FeatureInfo> getLastInstalledFeatureSets(final Registry registry) {
        // A Set, so a feature with several session records bearing the current id is added only
        // once.
        final Set<FeatureInfo> fiSet = new HashSet<FeatureInfo>();
        // The registry's session counter holds the id of the newest session, because
        // getRegistrySession increments it for each one. A feature qualifies when its distribution
        // and its own status are non-null and installed and one of its session records carries
        // that id. Example: counter 5, feature sessions 3 and 5 gives included; sessions 3 and 4
        // gives excluded.
        final int currentSession = registry.getSessions();
        final List<DistributionInfo> distInfoList = registry.getDistributions();
        for (final DistributionInfo dbi : distInfoList) {
            if ((dbi.getStatus() != null) && dbi.getStatus().isInstalled()) {
                for (final FeatureInfo fi : dbi.getFeatures()) {
                    if ((fi.getStatus() != null) && fi.getStatus().isInstalled()) {
                        for (final SessionInfo sInfo : fi.getSessions()) {
                            if (sInfo.getId() == currentSession) {
                                fiSet.add(fi);
                            }
                        }
                    }
                }
            }
        }
        return fiSet;
    }

    public DistributionInfo getDistributionInfo(final Registry registry,
                                                final String name,
                                                final String version) {
        // Linear scan that returns the first distribution whose name and version equal the
        // arguments. A null registry, a null or empty list, or no match returns null.
        if (registry != null) {
            final List<DistributionInfo> dinfos = registry.getDistributions();
            if (dinfos != null && !dinfos.isEmpty()) {
                for (final DistributionInfo dinfo : dinfos) {
                    if (dinfo.getName().equals(name)
                            && dinfo.getVersion().equals(version)) {
                        return dinfo;
                    }
                }
            }
        }
        return null;
    }


    public FeatureInfo getFeatureInfo(final Collection<FeatureInfo> featureInfos,
    								  final String name,
                                      final String version) {
    	// Matches on the current version; see the four-argument overload.
    	return getFeatureInfo(featureInfos, name, version, false);
    }

    public FeatureInfo getFeatureInfo(final Collection<FeatureInfo> featureInfos,
                                      final String name,
                                      final String version,
                                      final boolean useOriginalVersion) {
        // Returns the first feature whose name matches and whose current or original version,
        // chosen by useOriginalVersion, equals version. Example: a record with version 2.0 and
        // original version 1.0 is found with version 1.0 only when useOriginalVersion is true. A
        // null or empty collection, or no match, returns null.
        if (featureInfos != null && !featureInfos.isEmpty()) {
            for (final FeatureInfo fi : featureInfos) {
                String infoVersion = useOriginalVersion ? fi.getOriginalVersion() : fi.getVersion();
                if (fi.getName().equals(name)
                        && infoVersion.equals(version)) {
                    return fi;
                }
            }
        }
        return null;
    }
    
    public List<FeatureInfo> getFeatureInfos(final Collection<FeatureInfo> featureInfos,
                                             final String name,
                                             final String version,
                                             final boolean useOriginalVersion) {
        // Same matching as getFeatureInfo, but it collects every match in iteration order instead
        // of stopping at the first. The result is an empty list, not null, when nothing matches.
        final List<FeatureInfo> matching = new ArrayList<FeatureInfo>();;
        if (featureInfos != null && !featureInfos.isEmpty()) {
            for (final FeatureInfo fi : featureInfos) {
                String infoVersion = useOriginalVersion ? fi.getOriginalVersion() : fi.getVersion();
                if (fi.getName().equals(name)
                        && infoVersion.equals(version)) {
                    matching.add(fi);
                }
            }
        }
        return matching;
    }

    public List<FeatureInfo> getAllFeatureInfos(final Registry registry) {

        // Flattens the features of every distribution in distribution order, with no status
        // filtering.
        final List<FeatureInfo> featureInfos = new ArrayList<FeatureInfo>();
        for(final DistributionInfo distributionInfo : registry.getDistributions()){
            featureInfos.addAll(distributionInfo.getFeatures());
        }
        return featureInfos;
    }

    public List<ComponentInfo> getAllComponentInfos(final Registry registry) {

        // Every component of every feature of every distribution, with no status filtering;
        // compare getInstalledComponentInfos.
        final List<ComponentInfo> componentInfos = new ArrayList<ComponentInfo>();
        for(final DistributionInfo distributionInfo : registry.getDistributions()){
            for(final FeatureInfo featureInfo : distributionInfo.getFeatures()){
                componentInfos.addAll(featureInfo.getComponents());
            }
        }
        return componentInfos;
    }

    public PatchInfo getPatchInfo(final Collection<PatchInfo> patchInfos,
            final String patchId) {
        // Returns the first patch record whose id equals patchId, or null. The id is compared as
        // given, without the trimming that getSessionInfoForPatch applies.
        if (patchInfos != null && !patchInfos.isEmpty()) {
            for (final PatchInfo pi : patchInfos) {
                if (pi.getPatchId().equals(patchId)) {
                    return pi;
                }
            }
        }
        return null;
    }

    public ComponentInfo getComponentInfo(final Collection<ComponentInfo> componentInfos,
                                      final String name,
                                      final String version) {
        // Matches on the current version; see the four-argument overload.
        return getComponentInfo(componentInfos, name, version, false);
    }


    public ComponentInfo getComponentInfo(final Collection<ComponentInfo> componentInfos,
                                      final String name,
                                      final String version,
                                      final boolean useOriginalVersion) {
        // Returns the first component whose name matches and whose current or original version,
        // chosen by useOriginalVersion, equals version. A null or empty collection, or no match,
        // returns null.
        if (componentInfos != null && !componentInfos.isEmpty()) {
            for (final ComponentInfo ci : componentInfos) {
                String infoVersion = useOriginalVersion ? ci.getOriginalVersion() : ci.getVersion();
                if (ci.getName().equals(name)
                        && infoVersion.equals(version)) {
                    return ci;
                }
            }
        }
        return null;
    }
    
    public List<ComponentInfo> getComponentInfos(final Collection<ComponentInfo> componentInfos,
                                                 final String name,
                                                 final String version,
                                                 final boolean useOriginalVersion) {
        // Collects every component matching as in getComponentInfo, in iteration order, and
        // returns an empty list when there are none.
        final List<ComponentInfo> matching = new ArrayList<ComponentInfo>();
        if (componentInfos != null && !componentInfos.isEmpty()) {
            for (final ComponentInfo ci : componentInfos) {
                String infoVersion = useOriginalVersion ? ci.getOriginalVersion() : ci.getVersion();
                if (ci.getName().equals(name)
                        && infoVersion.equals(version)) {
                    matching.add(ci);
                }
            }
        }
        return matching;
    }

    public Collection<ComponentInfo> getInstalledComponentInfos(final Registry registry) {
        // Delegates to the list overload, so only installed components of installed features of
        // installed distributions are returned.
        return getInstalledComponentInfos(registry.getDistributions());
    }

    public Collection<ComponentInfo> getInstalledComponentInfos(final List<DistributionInfo> distributionInfos) {
        final Collection<ComponentInfo> componentInfos = new ArrayList<ComponentInfo>();
        // A null or empty list yields an empty collection.
        if (distributionInfos != null && !distributionInfos.isEmpty()) {
            for (final DistributionInfo distributionInfo : distributionInfos) {
                componentInfos.addAll(getInstalledComponentInfos(distributionInfo));
            }
        }
        return componentInfos;
    }

    public Collection<ComponentInfo> getInstalledComponentInfos(final DistributionInfo distributionInfo) {

        final Collection<ComponentInfo> componentInfos = new ArrayList<ComponentInfo>();
        // Features come from getInstalledFeatureInfos, so a distribution that is not installed
        // contributes nothing, and each component must also report isInstalled. Example: an
        // installed distribution with an installed feature holding A (installed) and B (not
        // installed) yields only A.
        final Collection<FeatureInfo> featureInfos = getInstalledFeatureInfos(distributionInfo);

        if (featureInfos != null && !featureInfos.isEmpty()) {
            for (final FeatureInfo featureInfo : featureInfos) {
                final List<ComponentInfo> cinfos = featureInfo.getComponents();
                if (cinfos != null && !cinfos.isEmpty()) {
                    for (final ComponentInfo cinfo : cinfos) {
                        if (cinfo.getStatus().isInstalled()) {
                            componentInfos.add(cinfo);
                        }
                    }
                }
            }
        }
        return componentInfos;
    }

    public Collection<ComponentInfo> getComponentInfos(final List<DistributionInfo> distributionInfos) {

        final Collection<ComponentInfo> componentInfos = new ArrayList<ComponentInfo>();
        // Takes the components of installed features from each distribution, whatever the
        // components' own status.
        if (distributionInfos != null && !distributionInfos.isEmpty()) {
            for (final DistributionInfo distributionInfo : distributionInfos) {
                componentInfos.addAll(getComponentInfos(distributionInfo));
            }
        }
        return componentInfos;
    }

    public Collection<ComponentInfo> getComponentInfos(final DistributionInfo distributionInfo) {

        final Collection<ComponentInfo> componentInfos = new ArrayList<ComponentInfo>();
        // Features are chosen by getInstalledFeatureInfos, and all of their components are added
        // unfiltered. getComponentInfosForPatch and getComponentInfosSessionMapForPatch rely on
        // this narrower set.
        final Collection<FeatureInfo> featureInfos = getInstalledFeatureInfos(distributionInfo);

        if (featureInfos != null && !featureInfos.isEmpty()) {
            for (final FeatureInfo featureInfo : featureInfos) {
                final List<ComponentInfo> cinfos = featureInfo.getComponents();
                if (cinfos != null && !cinfos.isEmpty()) {
                    componentInfos.addAll(cinfos);
                }
            }
        }
        return componentInfos;
    }

    public Collection<ComponentInfo> getAllComponentInfos(final List<DistributionInfo> distributionInfos) {

        final Collection<ComponentInfo> componentInfos = new ArrayList<ComponentInfo>();
        // Ignores status at every level; a null or empty list yields an empty collection.
        if (distributionInfos != null && !distributionInfos.isEmpty()) {
            for (final DistributionInfo distributionInfo : distributionInfos) {
                componentInfos.addAll(getAllComponentInfos(distributionInfo));
            }
        }
        return componentInfos;
    }

    public Collection<ComponentInfo> getAllComponentInfos(final DistributionInfo distributionInfo) {

        final Collection<ComponentInfo> componentInfos = new ArrayList<ComponentInfo>();
        // Takes every feature of the distribution, installed or not, and adds all of their
        // components.
        final Collection<FeatureInfo> featureInfos = distributionInfo.getFeatures();

        if (featureInfos != null && !featureInfos.isEmpty()) {
            for (final FeatureInfo featureInfo : featureInfos) {
                final List<ComponentInfo> cinfos = featureInfo.getComponents();
                if (cinfos != null && !cinfos.isEmpty()) {
                    componentInfos.addAll(cinfos);
                }
            }
        }
        return componentInfos;
    }

    public Collection<FeatureInfo> getInstalledFeatureInfos(final List<DistributionInfo> distributionInfos) {
        final Collection<FeatureInfo> installedFeatureInfos = new ArrayList<FeatureInfo>();
        // A null or empty list yields an empty collection; each distribution is filtered by the
        // single-distribution overload.
        if (distributionInfos != null && !distributionInfos.isEmpty()) {
            for (final DistributionInfo distributionInfo : distributionInfos) {
                installedFeatureInfos.addAll(getInstalledFeatureInfos(distributionInfo));
            }
        }
        return installedFeatureInfos;
    }

    public Collection<FeatureInfo> getInstalledFeatureInfos(final DistributionInfo distributionInfo) {

        final Collection<FeatureInfo> installedFeatureInfos = new ArrayList<FeatureInfo>();
        // A null distribution gives an empty collection. Otherwise the distribution and then each
        // feature must report isInstalled to be kept.
        if (distributionInfo != null && distributionInfo.getStatus().isInstalled()) {
            final List<FeatureInfo> featureInfos = distributionInfo.getFeatures();
            if (featureInfos != null && !featureInfos.isEmpty()) {
                for (final FeatureInfo featureInfo : featureInfos) {
                    if (featureInfo.getStatus().isInstalled()) {
                        installedFeatureInfos.add(featureInfo);
                    }
                }
            }
        }
        return installedFeatureInfos;
    }

    public TargetInfo getTargetInfo(final Collection<TargetInfo> targetInfos,
    								final String source) {
        // Returns the first target whose qualifier equals source, or null.
        if (targetInfos != null && !targetInfos.isEmpty()) {
            for (final TargetInfo ti : targetInfos) {
                if (ti.getQualifier().equals(source)) {
                    return ti;
                }
            }
        }
        return null;
    }
    
    public void setInstallationStatus(final Home home, final DistributionLoader distLoader) throws GdrException {
        // Defaults replaceUpgraded to true, so upgraded features are replaced by their
        // current-version feature sets.
        setInstallationStatus(home, distLoader, true);
    }
    
    public void setInstallationStatus(final Home home, final DistributionLoader distLoader, final boolean replaceUpgraded) throws GdrException {

        // Resetting first stops statuses and upgrade links from an earlier call surviving when the
        // registry no longer records them.
        if (distLoader != null) resetInstallationStatus(distLoader);

        // Without a home, only the reset above takes place.
        if (home != null && distLoader != null) {
            final List<DistributionInfo> distributions = home.getRegistry().getDistributions();

            if (distributions != null && !distributions.isEmpty()) {
                for (final DistributionInfo distInfo : distributions) {
                    // The registry entry must equal a Reference built from the loader's
                    // distribution name and version and must also be installed; other
                    // distributions are skipped.
                    if (distInfo.equals(
                            new Reference(distLoader.getDistributionName(),
                                    distLoader.getDistributionVersion(),
                                    home.getClassLoader())) &&
                            distInfo.getStatus().isInstalled()) {

                        final Set<FeatureSet> featureSets = distLoader.getFeatureSets();
                        final List<FeatureInfo> registryFeatures = distInfo.getFeatures();

                        // A distribution with a null feature list leaves every loaded feature set
                        // in the reset state.
                        if (registryFeatures != null) {
                            for (FeatureSet feature : featureSets) {

                                final String featureName = feature.getName();
                                final String featureVersion = feature.getVersion();
                                // The first registry feature whose name matches and whose accepted
                                // versions contain the loaded feature's version wins; the break
                                // below ends the search for this feature set.
                                for (final FeatureInfo finfo : registryFeatures) {
                                	// When setting status we need to look for features with this name, version AND upgrade version
                                	Set<String> versions = new HashSet<String> ();
                                	versions.add(finfo.getVersion());
                                	versions.add(finfo.getOriginalVersion());
                                    Status featureStatus = finfo.getStatus();
                                    // For upgraded features, previous versions recorded by upgrade
                                    // sessions are also accepted, so a loader still holding an
                                    // intermediate version is matched. Example: version 3.0,
                                    // original 1.0 and one upgrade session with previous version
                                    // 2.0 means a loaded set at 1.0, 2.0 or 3.0 matches.
                                    if(featureStatus.isUpgraded()) {
                                        for(SessionInfo featureSessionInfo : getSessionInfos(finfo, SessionAction.upgrade)) {
                                            String previousVersion = featureSessionInfo.getPreviousVersion();
                                            if (!StringUtil.isNullOrEmpty(previousVersion, true)){
                                                versions.add(previousVersion);
                                            }
                                        }
                                    }

                                    if (finfo.getName().equals(featureName)
                                            && versions.contains(featureVersion)) {
                                        
                                        // Stays true so component matching uses original versions,
                                        // and turns false once the feature set has been replaced
                                        // by the current-version set, whose component references
                                        // carry current versions.
                                        boolean useOriginalVersions = true;
                                        if (replaceUpgraded && featureStatus.isUpgraded()) {
                                            FeatureSet upgrade;
                                            try {
                                                // Loads the feature set at the registry's current
                                                // version from the home's metadata home.
                                                upgrade = FeatureSetHelper.getInstance(home.getClassLoader()).getFeatureSet(home.getMetaDataHome(), featureName, finfo.getVersion());

                                                // Each intermediate version found in upgrade
                                                // sessions, other than the loader's own version, is
                                                // loaded and linked both ways: added to the
                                                // upgrade's upgrades and marked as superseded by it.
                                                // resetInstallationStatus undoes these links.
                                                for(SessionInfo featureSessionInfo : getSessionInfos(finfo, SessionAction.upgrade)) {
                                                    String previousVersion = featureSessionInfo.getPreviousVersion();
                                                    if (previousVersion != null && !previousVersion.equals(feature.getVersion())) {
                                                        FeatureSet intermediateUpgrade = FeatureSetHelper.getInstance(home.getClassLoader()).getFeatureSet(home.getMetaDataHome(), featureName, previousVersion);
                                                        upgrade.addUpgrades(intermediateUpgrade);
                                                        intermediateUpgrade.setSuperseded(upgrade);
                                                    }
                                                }

                                            } catch (IOException e) {
                                                // A load failure in either lookup is wrapped in a
                                                // GdrException that names the registry feature.
                                                throw new GdrException("Failed to load upgrade feature set " + finfo, e);
                                            } catch (DataHandlerException e) {
                                                throw new GdrException("Failed to load upgrade feature set " + finfo, e);
                                            }
                                            
                                            // The distribution target swaps the loaded feature set
                                            // for the upgrade, and the loop variable is repointed
                                            // so the status and component copying below act on the
                                            // upgrade.
                                            distLoader.getDistributionTarget().upgradeFeature(feature, upgrade);
                                            feature = upgrade;
                                            useOriginalVersions = false;
                                        }

                                        // The feature's status is copied from the matching
                                        // registry feature record.
                                        feature.setStatus(featureStatus);
                                        final List<ComponentReference> compRefs = feature.getComponentReferences();
                                        final List<ComponentInfo> registryComponents = finfo.getComponents();
                                        // For each component reference, the first registry
                                        // component with the same name and a matching version
                                        // (original or current, per useOriginalVersions) supplies
                                        // status, singleton flag and patch level. References with
                                        // no match keep the state set by resetState.
                                        for (final ComponentReference compRef : compRefs) {
                                            for (final ComponentInfo cinfo : registryComponents) {
                                                if (cinfo.getName().equals(compRef.getName()) 
                                                            && ((useOriginalVersions && ( cinfo.getOriginalVersion().equals(compRef.getOriginalVersion())))
                                                                    || (!useOriginalVersions && (cinfo.getVersion().equals(compRef.getVersion()))))) {
                                                    final Status status = cinfo.getStatus();
                                                    compRef.setStatus(status);
                                                    compRef.setSingleton(cinfo.isSingleton());
    	                                            compRef.setPatchLevel(cinfo.getPatchLevel());
                                                    
                                                    // When replacing upgrades, the reference of an
                                                    // upgraded component takes both its original and
                                                    // current versions from the registry record.
                                                    if (replaceUpgraded && status.isUpgraded()) {
                                                        compRef.setOriginalVersion( cinfo.getOriginalVersion() );
                                                        compRef.setVersion( cinfo.getVersion() );
                                                    }

                                                    // Target statuses are copied onto the reference by
                                                    // qualifier.
                                                    final List<TargetInfo> targets = cinfo.getTargets();
                                                    if(targets != null && !targets.isEmpty()){
                                                        for(final TargetInfo target : targets){
                                                            compRef.setComponentTargetStatus(target.getQualifier(),
                                                                    target.getStatus());
                                                        }
                                                    }

                                                    // Patch status goes onto the loader's patch objects,
                                                    // which are looked up by id; ids the patch loader
                                                    // returns null for are skipped.
                                                    final List<PatchInfo> registryPatches = cinfo.getPatches();
                                                    if(registryPatches != null){
                                                        for(final PatchInfo pinfo : registryPatches){
                                                            final Patch pch = distLoader.getPatchLoader().getPatch(pinfo.getPatchId());
                                                            if(pch != null) pch.setStatus(pinfo.getStatus());
                                                        }
                                                    }
                                                    // Stops at the first matching registry component for
                                                    // this reference.
                                                    break;
                                                }
                                            }
                                        }
                                        // Stops at the first matching registry feature for this
                                        // feature set.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    public void resetInstallationStatus(final DistributionLoader distributionLoader) {
        // Returns each of the loader's feature sets to a not-installed state and undoes upgrade
        // wiring; a null loader or a null feature-set collection does nothing.
        if (distributionLoader != null) {
            final Set<FeatureSet> featureSets = distributionLoader.getFeatureSets();
            if (featureSets != null) {
                for (FeatureSet feature : featureSets) {
                    
                    // When isOriginalSet reports true, the distribution target is pointed back at
                    // getOriginalFeatureSet. The replacing set is marked notinstalled so it cannot
                    // run as an orphan, and processing continues on the original with its upgrades
                    // cleared.
                    if (feature.isOriginalSet()) {
                        FeatureSet originalFeatureSet = feature.getOriginalFeatureSet();
                        distributionLoader.getDistributionTarget().replaceFeature(feature, originalFeatureSet);
                        feature.setStatus(Status.notinstalled); // ensure that orphaned, replaced feature doesn't execute
                        feature = originalFeatureSet;
                        feature.setUpgrades(null);
                    }
                    
                    // Unlinks upgrades in both directions: the feature's list is cleared and each
                    // former upgrade loses its superseded link. The collection is read before
                    // setUpgrades(null), so the loop still has it.
                    if (feature.isUpgrades()) {
                        Collection<FeatureSet> upgrades = feature.getUpgrades();
                        feature.setUpgrades(null);
                        for(FeatureSet upgrade : upgrades) {
                            upgrade.setSuperseded(null);
                        }
                    }
                    
                    // Whichever set is current after the swap becomes notinstalled, and each of
                    // its component references resets its own state.
                    feature.setStatus(Status.notinstalled);
                    final List<ComponentReference> components = feature.getComponentReferences();
                    if (components != null) {
                        for (final ComponentReference component : components) {
                            component.resetState();
                        }
                    }
                }
            }
        }
    }

    public SessionInfo getRegistrySession(final Registry registry,
                                          final Mode mode)
    throws GdrException {
            // Deinstall mode maps to SessionAction.deinstall; every other mode maps to install.
            return getRegistrySession(registry, mode.isDeInstallMode() ? SessionAction.deinstall : SessionAction.install);
    }

    public SessionInfo getRegistrySession(final Registry registry,
                                          final SessionAction sessionAction)
                    throws GdrException {
            // A null registry is logged and rejected with a GdrException.
            if (registry == null) {
                final GdrException ex =
                    new GdrException("Registry may not be null.");
                _log.throwing(RegistryHelper.class.getName(), "getRegistrySession", ex);
                throw ex;
            }
            // Advances and stores the registry's session counter before building the session, so
            // each call uses up a new id even if the session is never saved. Example: counter 4
            // gives session id 5 and leaves the counter at 5.
            int id = registry.getSessions();
            id++;
            registry.setSessions(id);
            final SessionInfo session = new SessionInfo(getClassLoader(), id);
            session.setDate( UtilityOps.getStoredSessionTimeStampCalendar() );
            session.setAction(sessionAction);
            return session;
    }

    public Set<FeatureSet> getDynamicFeatureSets(final DistributionInfo distInfo, MetaDataHome metaDataDir)
        throws IOException, DataHandlerException, GdrException {

        // Rebuilds feature sets for the registry features flagged dynamic by loading them from
        // metaDataDir. A null distribution, no features or no dynamic ones returns an empty set.
        if (distInfo != null) {
            final List<FeatureInfo> featureInfos = distInfo.getFeatures();
            if (featureInfos != null && !featureInfos.isEmpty()) {
                // LinkedHashMap keeps the registry order of dynamic features and pairs each
                // reference with its record, so the status can be copied after loading.
                final Map<FeatureSetReference, FeatureInfo> references =
                    new LinkedHashMap<FeatureSetReference, FeatureInfo>();
                for (FeatureInfo featureInfo : featureInfos) {
                    //if the dynamic attribute is true, store the featureSetReference
                    if(featureInfo.isDynamic()){
                        references.put(new FeatureSetReference(featureInfo.getName(),
                                               featureInfo.getVersion()),
                                       featureInfo);
                    }
                }

                if(!references.isEmpty()) {

                    // A single FeatureLoader is built over all collected references; each set is
                    // then fetched by name and version and given the registry record's status.
                    final FeatureLoader featureLoader =
                        new FeatureLoader(metaDataDir, references.keySet(), null, false);
                    FeatureSet featureSet;
                    FeatureSetReference reference;
                    for(final Map.Entry<FeatureSetReference, FeatureInfo> entry : references.entrySet()){
                        reference = entry.getKey();
                        featureSet =
                            featureLoader.getFeatureSet(reference.getName(),
                                                        reference.getVersion());
                        featureSet.setStatus(entry.getValue().getStatus());
                    }

                    // Returns what featureLoader.getFeatureSets yields, after statuses were set on
                    // the sets fetched above.
                    return featureLoader.getFeatureSets();
                }
            }
        }
        return new HashSet<FeatureSet>();
    }

    public void updatePatch(final Home home, final String componentName, final String componentVersion,
			final Patch patch) throws IOException, DataHandlerException, GdrException {
		// The registry is locked while it is walked and unlocked after the loop. Every component
		// with this name and current version, in any distribution or feature and of any status,
		// receives the patch.
		final Registry registry = home.lockRegistry();
		final List<DistributionInfo> dInfos = registry.getDistributions();
		for (final DistributionInfo distInfo : dInfos) {
			for (final FeatureInfo ftrInfo : distInfo.getFeatures()) {
				for (final ComponentInfo compInfo : ftrInfo.getComponents()) {
					if (compInfo.getName().equals(componentName)
							&& compInfo.getVersion().equals(componentVersion)) {
						// An entry the patch list reports as containing this patch is removed
						// before addPatch adds the given object.
						if (compInfo.getPatches().contains(patch)) {
							compInfo.removePatches(Arrays.asList(patch));
						}
						compInfo.addPatch(patch);
					}
				}
			}
		}
		home.unlockRegistry();
	}
    
    public ComponentInfo getComponentInfoFromDist(final Collection<DistributionInfo> distInfos, final String name, final String version) {
        // Returns the first component anywhere in the given distributions whose name and current
        // version match, ignoring status, or null when none does.
        Iterator<DistributionInfo> distIterator = distInfos.iterator();
        while(distIterator.hasNext()) {
            DistributionInfo dist = distIterator.next();
            Iterator<FeatureInfo> featuresIterator = dist.getFeatures().iterator();
            while(featuresIterator.hasNext()) {
                FeatureInfo feature = featuresIterator.next();
                Iterator<ComponentInfo> compsIterator = feature.getComponents().iterator();
                while(compsIterator.hasNext()) {
                    ComponentInfo cinfo = compsIterator.next();
                    if ( cinfo.getName().equals(name) &&
                            cinfo.getVersion().equals(version) ) {
                        return cinfo;
                    }
                }
            }
        }
        return null;
    }
    
    public List<SessionInfo> getSessionInfos(final BaseInfoReference baseInfoReference, SessionAction... sessionActions) {
        // A null reference yields an empty list; otherwise its session list is filtered by
        // filterSessionInfos.
        List<SessionInfo> sessionInfos = baseInfoReference != null ? baseInfoReference.getSessions() : null;
        return filterSessionInfos(sessionInfos, sessionActions);
    }
    
    public List<SessionInfo> filterSessionInfos(final List<SessionInfo> sessionInfos, SessionAction... sessionActions) {
        // Filters in place: entries whose action is not among sessionActions are removed through
        // the iterator from the list passed in, and that same list is returned. With no actions
        // the list is returned untouched, and a null list gives a new empty list.
        if(sessionInfos != null && sessionActions != null && sessionActions.length > 0) {
            
            List<SessionAction> actions = Arrays.asList(sessionActions);
            
            Iterator<SessionInfo> it = sessionInfos.iterator();
            while(it.hasNext()) {
                SessionInfo sessionInfo = it.next();
                if(!actions.contains(sessionInfo.getAction())) {
                    it.remove();
                }
            }
        }
        return sessionInfos == null ? new ArrayList<SessionInfo>() : sessionInfos;
    }
    
    public int getLatestSessionId(final List<SessionInfo> sessionInfos) {
        // Returns the highest session id in the list, or -1 for a null or empty list. Example: ids
        // 2, 7, 3 give 7.
        int latestId = -1;
        if(sessionInfos != null) {
            for(SessionInfo sessionInfo: sessionInfos) {
                int id = sessionInfo.getId();
                if(id > latestId) {
                    latestId = id;
                }
            }
        }
        return latestId;
    }
    
    public DistributionInfo getDistributionInfoOwningInstalledComponent(Collection<DistributionInfo> distInfos, String name, String version) 
    {
        // Returns the first distribution holding an installed component with this name and current
        // version, or null. getInstalledComponentInfos is used, so the distribution and the
        // feature must be installed too.
        Iterator<DistributionInfo> distIterator = distInfos.iterator();
        while(distIterator.hasNext()) {
            DistributionInfo dist = distIterator.next();
            Collection<ComponentInfo> components = getInstalledComponentInfos(dist);
            Iterator<ComponentInfo> compIterator = components.iterator();
            while(compIterator.hasNext()) {
                ComponentInfo component = compIterator.next();
                if(component.getName().equals(name) && component.getVersion().equals(version)) {
                    return dist;
                }
            }
        }
        return null;
    }
    
    /**
     * Retrieves the session federated Homes from {@code home} and persists them in the {@code Registry #registry}.
     * @param registry The Registry in which the session federated Homes should be persisted.
     * @param home The Home from which the session federated Homes should be retrieved and persisted.
     * @throws IOException 
     */
    public void persistSessionFederatedHomes(final Registry registry, final Home home) throws IOException  {
   
        // The registry is left unchanged when the home has no session homes.
        final Collection<Path> sessionFederatedHomes = home.getSessionFederatedHomes();
        
        if(sessionFederatedHomes != null && !sessionFederatedHomes.isEmpty()) {
            final List<String> federatedHomes = registry.getFederatedHomes();
            //check to make sure the federatedHome has not been persisted from a previous install
            for (Path sessionFederatedHome : sessionFederatedHomes) {
                // Homes are compared and stored as absolute path strings, so an entry already
                // present, such as one from a previous install, is not added again.
                if(!federatedHomes.contains(sessionFederatedHome.toAbsolutePath().toString()) ){
                    federatedHomes.add(sessionFederatedHome.toAbsolutePath().toString());
                }
            }
            // The updated list is written back with setFederatedHomes.
            registry.setFederatedHomes(federatedHomes);
        }
    }
    
    public List<ComponentInfo> getComponentInfosForPatch(final Registry registry,
                                          final String patchId) {
        // Defaults to components of installed features only.
        return getComponentInfosForPatch(registry, patchId, false);
    }
    
    public List<ComponentInfo> getComponentInfosForPatch(final Registry registry,
                                          final String patchId, final boolean includeAllComponentInfos) {
        List<ComponentInfo> results = new ArrayList<ComponentInfo> ();
        
        // A null registry or a patch id that StringUtil.isNullOrEmpty rejects yields an empty
        // list. Components come from getAllComponentInfos when includeAllComponentInfos is true,
        // and from getComponentInfos otherwise; a component is kept when one of its sessions
        // records patchId.
        if(registry != null && !StringUtil.isNullOrEmpty(patchId, true)) {
            
            Collection<ComponentInfo> componentInfos = includeAllComponentInfos 
                        ? getAllComponentInfos(registry.getDistributions()) : getComponentInfos(registry.getDistributions());

            for(ComponentInfo componentInfo : componentInfos) {
                if(getSessionInfoForPatch(componentInfo, patchId) != null) {
                    results.add(componentInfo);
                }
            }
        }
        
        return results;
    }

    public Map<ComponentInfo, SessionInfo> getComponentInfosSessionMapForPatch(final Registry registry,
                                          final String patchId) {
        // Maps each component of an installed feature to the first of its sessions that records
        // the patch; components without such a session are left out.
        Map<ComponentInfo, SessionInfo> results = new HashMap<ComponentInfo, SessionInfo> ();
        
        if(registry != null && !StringUtil.isNullOrEmpty(patchId, true)) {
            
            Collection<ComponentInfo> componentInfos = getComponentInfos(registry.getDistributions());

            for(ComponentInfo componentInfo : componentInfos) {
                SessionInfo sessionInfo = getSessionInfoForPatch(componentInfo, patchId);
                if(sessionInfo != null) {
                    results.put(componentInfo, sessionInfo);
                }
            }
        }
        
        return results;
    }
    
    public Map<ComponentInfo, SessionInfo> getAllComponentInfosSessionMapForPatch(final Registry registry,
            final String patchId) {
        // Same as getComponentInfosSessionMapForPatch, but over every component regardless of
        // status.
        Map<ComponentInfo, SessionInfo> results = new HashMap<ComponentInfo, SessionInfo> ();
        
        if(registry != null && !StringUtil.isNullOrEmpty(patchId, true)) {
            
            Collection<ComponentInfo> componentInfos = getAllComponentInfos(registry.getDistributions());

            for(ComponentInfo componentInfo : componentInfos) {
                SessionInfo sessionInfo = getSessionInfoForPatch(componentInfo, patchId);
                if(sessionInfo != null) {
                    results.put(componentInfo, sessionInfo);
                }
            }
        }
        
        return results;
    }
    
    public List<FeatureInfo> getFeatureInfosForPatch(final Registry registry,
                                          final String patchId) {
        // Defaults includeOriginatingPatches to false, so only a session's patch id set is
        // checked.
        return getFeatureInfosForPatch(registry, patchId, false);
    }
    
    public List<FeatureInfo> getFeatureInfosForPatch(final Registry registry,
                                          final String patchId, final boolean includeOriginatingPatches) {
        List<FeatureInfo> results = new ArrayList<FeatureInfo> ();
        
        // Searches all features regardless of status. With includeOriginatingPatches, a session
        // whose originating patch id equals patchId also counts.
        if(registry != null && !StringUtil.isNullOrEmpty(patchId, true)) {
            
            Collection<FeatureInfo> featureInfos = getAllFeatureInfos(registry);
            for(FeatureInfo featureInfo : featureInfos) {
                if(getSessionInfoForPatch(featureInfo, patchId, includeOriginatingPatches) != null) {
                    results.add(featureInfo);
                }
            }
        }
        
        return results;
    }
    
    public List<DistributionInfo> getDistributionInfosForPatch(final Registry registry,
            final String patchId) {
        List<DistributionInfo> results = new ArrayList<DistributionInfo> ();
        
        // Keeps every distribution, regardless of status, that has a session recording the patch
        // id.
        if(registry != null && !StringUtil.isNullOrEmpty(patchId, true)) {
            
            Collection<DistributionInfo> distributionInfos = registry.getDistributions();
            for(DistributionInfo di : distributionInfos) {
                if(getSessionInfoForPatch(di, patchId) != null) {
                    results.add(di);
                }
            }
        }
        
        return results;
    }
    
    public SessionInfo getSessionInfoForPatch(final BaseInfoReference baseInfoReference,
                                          final String patchId) {
        return getSessionInfoForPatch(baseInfoReference, patchId, false);
    }
    
    public SessionInfo getSessionInfoForPatch(final BaseInfoReference baseInfoReference, 
        final String patchId, final boolean includeOriginatingPatches) {
        
        // A null reference gives null; otherwise its session list is searched.
        return baseInfoReference != null ? getSessionInfoForPatch(baseInfoReference.getSessions(), patchId, includeOriginatingPatches) : null;
    }
    
    public SessionInfo getSessionInfoForPatch(final List<SessionInfo> sessionInfos, final String patchId) {
        return getSessionInfoForPatch(sessionInfos, patchId,  false);
    }

    public SessionInfo getSessionInfoForPatch(final List<SessionInfo> sessionInfos, final String patchId, final boolean includeOriginatingPatches) {
        SessionInfo sessionInfo = null;
        
        // Returns the first session in list order whose patch id set contains the trimmed id, or
        // whose originating patch id equals it when includeOriginatingPatches is set. A null or
        // empty list, a rejected patch id or no match returns null.
        if(sessionInfos != null && !sessionInfos.isEmpty() && !StringUtil.isNullOrEmpty(patchId, true)) {
            
            // Only the caller's id is trimmed, so surrounding spaces in patchId do not prevent a
            // match, while stored ids are compared as they are. Example: " 123 " is looked up as
            // "123".
            String trimmedId = patchId.trim();
            for(SessionInfo si : sessionInfos) {
                if((si.getPatchIdsSet().contains(trimmedId) || (includeOriginatingPatches && trimmedId.equals(si.getOriginatingPatchId())))) {
                    sessionInfo = si;
                    break;
                }
            }
        }
        
        return sessionInfo;
    }

}
