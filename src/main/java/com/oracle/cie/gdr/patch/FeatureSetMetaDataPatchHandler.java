/*
 * Manages the feature set part of a patch: it parses patch feature set files, tracks which
 * distributions each one belongs to, and updates registry entries, reference counts and deinstall
 * data when the patch is installed, deinstalled or rolled back. Patch files are parsed on first
 * use and cached twice: by file path to a name/version reference, and by that reference to the
 * parsed FeatureSet. analyzeUpgradePatches fills the distribution map, which the install and
 * deinstall paths then read to find the registry entries to change. The static methods work on the
 * shared "patches" directory, rebuilding merged feature set XML and resource caches from the
 * .xdiff files and resource jars of each applied update patch.
 */
package com.oracle.cie.gdr.patch;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.JarHelper;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.xmldiff.XmlDiffApplicator;
import com.oracle.cie.common.xmldiff.XmlDiffException;
import com.oracle.cie.common.xmldiff.XmlDiffTree;
import com.oracle.cie.common.xmldiff.XmlDiffTreeFilter;
import com.oracle.cie.dependency.dao.DependencyRef;
import com.oracle.cie.gdr.DistributionTarget;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.dao.cmn.QuickReference;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.dbd.FeatureSetGroup;
import com.oracle.cie.gdr.dao.dbd.FeatureSetReference;
import com.oracle.cie.gdr.dao.dei.DeInstallInfo;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.rgy.DistributionInfo;
import com.oracle.cie.gdr.dao.rgy.FeatureInfo;
import com.oracle.cie.gdr.dao.rgy.Registry;
import com.oracle.cie.gdr.dao.rgy.SessionAction;
import com.oracle.cie.gdr.dao.rgy.SessionInfo;
import com.oracle.cie.gdr.helpers.DeInstallInfoHelper;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.helpers.RegistryHelper;
import com.oracle.cie.gdr.installation.ReferenceCounter;
import com.oracle.cie.gdr.installation.ReferenceCounter.RefType;
import com.oracle.cie.gdr.nio.NioCopy;
import com.oracle.cie.gdr.nio.NioDelete;
import com.oracle.cie.gdr.selection.Status;
import com.oracle.cie.gdr.services.PatchTrackerService;
import com.oracle.cie.gdr.services.PatchTrackerService.PatchStatus;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.nextgen.common.version.VersionHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.DirectoryStream.Filter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.glcm.opatch.common.api.Patch;

/**
 * Feature set handler for the generic patch meta-data workflow in PatchMetaDataHandler. Its three
 * maps build up over the lifetime of one handler instance and are never cleared, so one instance
 * serves one patch.
 */
public class FeatureSetMetaDataPatchHandler extends PatchMetaDataHandler<FeatureInfo> {
    private static final Logger _log = Logger.getLogger(FeatureSetMetaDataPatchHandler.class.getName());

    /**
     * Resolved from the home's class loader so that paths, file names and parsing match the home
     * being patched.
     */
    private FeatureSetHelper _featureSetHelper;

    // parsed feature set meta-data
    private Map<Reference,FeatureSet> _featureSetMap = new HashMap<Reference, FeatureSet>();
    // map of the patch meta-data file path to the feature set reference that it represents
    private Map<Path,Reference> _featureSetRefMap = new HashMap<Path,Reference>();
    // map of distributions that have installed feature sets included in the patch
    private Map<Distribution,Set<FeatureSet>> _distributionMap = new HashMap<Distribution, Set<FeatureSet>>();

    /**
     * Takes the feature set helper from the same home the patch handler works on, so every path
     * this class builds is relative to that home's GDR meta-data location.
     */
    public FeatureSetMetaDataPatchHandler(InternalPatchHandler patchHandler, Patch patch) {
        super(patchHandler, patch);
        _featureSetHelper = FeatureSetHelper.getInstance(patchHandler.getHome().getClassLoader());
    }

    /**
     * Builds <GDR meta-data home>/<feature set path>/upgrades/<patch UPI>, which keeps each
     * patch's upgrade data apart from other patches.
     */
    protected Path getPatchUpgradesDirectory() throws GdrException {
        return getPatchHandler().getHome().getMetaDataHome().getGdrMetaDataHomePath().resolve(_featureSetHelper.getPath()).resolve("upgrades").resolve(getPatch().getPatchUpi());
    }

    /**
     * Same layout as the upgrades directory but under "install", again keyed by the patch UPI.
     */
    protected Path getPatchInstallDirectory() throws GdrException {
        return getPatchHandler().getHome().getMetaDataHome().getGdrMetaDataHomePath().resolve(_featureSetHelper.getPath()).resolve("install").resolve(getPatch().getPatchUpi());
    }

    /**
     * Same layout under "deinstall", keyed by the patch UPI.
     */
    protected Path getPatchDeinstallDirectory() throws GdrException {
        return getPatchHandler().getHome().getMetaDataHome().getGdrMetaDataHomePath().resolve(_featureSetHelper.getPath()).resolve("deinstall").resolve(getPatch().getPatchUpi());
    }

    /**
     * Maps each patch file to its name/version reference, parsing any file not yet seen. The
     * result is a set, so two files that describe the same name and version give a single
     * reference.
     */
    @Override
    protected Set<Reference> getPatchMetaDataRefs(List<Path> patchMetaDataFiles) throws DataHandlerException, GdrException, IOException {
        Set<Reference> patchMetaDataRefs = new HashSet<Reference>();
        for (Path patchFeatureSetFile : patchMetaDataFiles) {
            // Parsing is lazy and cached by path, so asking again for the same file does not parse
            // it a second time.
            if (!_featureSetRefMap.containsKey(patchFeatureSetFile)) {
                loadFeatureSetToMap(patchFeatureSetFile);
            }
            patchMetaDataRefs.add(_featureSetRefMap.get(patchFeatureSetFile));
        }
        return patchMetaDataRefs;
    }

    /**
     * Wraps one path in a list and takes the only element of the result; the set from
     * getPatchMetaDataFeatureSets holds exactly one entry for a one-file list.
     */
    protected FeatureSet getPatchMetaDataFeatureSet(Path patchMetaDataFile) throws IOException, DataHandlerException, GdrException {
        List<Path> patchMetaDataFiles = new ArrayList<Path>();
        patchMetaDataFiles.add(patchMetaDataFile);
        return getPatchMetaDataFeatureSets(patchMetaDataFiles).iterator().next();
    }

    /**
     * Resolves each file first to its reference and then to the cached FeatureSet. If two files
     * share a name and version, both resolve to the instance parsed first, so the set may be
     * smaller than the list.
     */
    protected Set<FeatureSet> getPatchMetaDataFeatureSets(List<Path> patchMetaDataFiles) throws IOException, DataHandlerException, GdrException {
        Set<FeatureSet> patchMetaDataFeatureSets = new HashSet<FeatureSet>();
        for (Path patchFeatureSetFile : patchMetaDataFiles) {
            if (!_featureSetRefMap.containsKey(patchFeatureSetFile)) {
                loadFeatureSetToMap(patchFeatureSetFile);
            }
            patchMetaDataFeatureSets.add(_featureSetMap.get(_featureSetRefMap.get(patchFeatureSetFile)));
        }
        return patchMetaDataFeatureSets;
    }

    /**
     * Parses the file and records its path-to-reference entry, keyed by the feature set's own name
     * and version rather than anything in the file name.
     */
    private void loadFeatureSetToMap(Path patchFeatureSetFile) throws IOException, DataHandlerException, GdrException {
        _log.info("Loading patch feature set meta-data file from " + patchFeatureSetFile);
        FeatureSet featureSet = _featureSetHelper.getFeatureSet(patchFeatureSetFile);
        Reference featureRef = new QuickReference(featureSet.getName(), featureSet.getVersion());
        _featureSetRefMap.put(patchFeatureSetFile, featureRef);
        // The first FeatureSet parsed for a name/version wins; a later file with the same
        // reference updates the path map only, not the cached object.
        if (!_featureSetMap.containsKey(featureRef)) {
            _featureSetMap.put(featureRef, featureSet);
        }
    }

    /**
     * Returns the map's live values view, so it reflects feature sets loaded after the call.
     */
    protected Collection<FeatureSet> getLoadedFeatureSets() {
        return _featureSetMap.values();
    }

    /**
     * Hands out the map field itself, not a copy, so callers see, and can change, the same state
     * analyzeUpgradePatches builds.
     */
    protected Map<Distribution,Set<FeatureSet>> getDistributionMap() {
        return _distributionMap;
    }

    /**
     * Reads through the locked registry the patch handler holds, so the results belong to the
     * registry being changed in this session.
     */
    @Override
    protected List<FeatureInfo> getAllRegistryInfos() throws GdrException {
        return getRegistryHelper().getAllFeatureInfos(getPatchHandler().getLockedRegistry());
    }

    /**
     * Asks the registry helper for the feature entries tied to the given patch id, again through
     * the locked registry.
     */
    @Override
    protected List<FeatureInfo> getRegistryInfosForPatch(String patchId) throws GdrException {
        return getRegistryHelper().getFeatureInfosForPatch(getPatchHandler().getLockedRegistry(), patchId, true);
    }

    /**
     * The reference must already be loaded through one of the getPatchMetaData methods; for an
     * unknown reference the map lookup returns null before the path is read.
     */
    @Override
    protected Path getMetaDataSource(Reference patchMetaDataRef) throws GdrException {
        return _featureSetMap.get(patchMetaDataRef).getFeatureSetFileLocationPath();
    }

    /**
     * Target path is <GDR meta-data home>/<feature set path>/<feature set file name for name and
     * version>, so it depends only on the reference, not on where the patch file came from.
     */
    @Override
    protected Path getMetaDataDest(Reference patchMetaDataRef) throws GdrException {
        return getPatchHandler().getHome().getMetaDataHome().getGdrMetaDataHomePath().resolve(_featureSetHelper.getPath()).resolve(_featureSetHelper.getFeatureSetFileName(patchMetaDataRef.getName(), patchMetaDataRef.getVersion()));
    }

    /**
     * Adds the resource bundle as an extra copy next to the feature set file. For a loaded
     * reference the source is the resource location resolved against the patch file's folder; for
     * an unknown one it falls back to the meta-data home itself. The destination always sits under
     * the feature set path.
     */
    @Override
    protected Map<Path, Path> getAdditionalMetaDataMappings(Reference patchMetaDataRef) throws GdrException {
        // A LinkedHashMap keeps the entries in insertion order, so callers walk the mappings in a
        // predictable order.
        Map<Path, Path> additionalMetaData = new LinkedHashMap<Path, Path>();
        Path destParentDir = getPatchHandler().getHome().getMetaDataHome().getGdrMetaDataHomePath();
        Path sourceParentDir = (!_featureSetMap.containsKey(patchMetaDataRef)) ? destParentDir : _featureSetMap.get(patchMetaDataRef).getFeatureSetFileLocationPath().getParent();
        Path resourceSource = sourceParentDir.resolve(_featureSetHelper.getResourceLocation(patchMetaDataRef.getName(), patchMetaDataRef.getVersion()));
        Path resourceDest = destParentDir.resolve(_featureSetHelper.getPath()).resolve(_featureSetHelper.getResourceLocation(patchMetaDataRef.getName(), patchMetaDataRef.getVersion()));
        additionalMetaData.put(resourceSource, resourceDest);
        return additionalMetaData;
    }

    /**
     * Processes the feature set upgrade patches whose status changed and writes a merged feature set XML patch
     * cache file in the cache directory using diffs in the patches.
     *
     * @param patchHandler
     * @return Map of patch id to the affected {@link FeatureSet}s.
     * @throws GdrException
     * @throws IOException
     * @throws DataHandlerException
     */
    public static Map<String,Set<FeatureSet>> processFeatureSetUpdatePatches(final InternalPatchHandler patchHandler) throws GdrException, IOException, DataHandlerException {
        // The helper comes from the home's class loader, matching the loader later passed to
        // XmlDiffTree.load.
        final FeatureSetHelper featureSetHelper = FeatureSetHelper.getInstance(patchHandler.getHome().getClassLoader());
        // Insertion-ordered, so patch ids come back in the order the feature set directories and
        // tracker statuses were first seen.
        final Map<String,Set<FeatureSet>> affectedFeatureSets = new LinkedHashMap<String,Set<FeatureSet>>();
        final MetaDataHome metaDataHome = patchHandler.getHome().getMetaDataHome();
        // Each sub-directory of this "patches" folder stands for one installed feature set and
        // holds one sub-folder per update patch.
        Path patchesDir = metaDataHome.getGdrMetaDataHomePath().resolve(featureSetHelper.getPath()).resolve("patches");
        // With no patches directory there is nothing to merge, and the empty map is returned.
        if (Files.isDirectory(patchesDir)) {
            // look at the patch directory for sub-folders that correspond to feature set release name
            Filter<Path> filter = new Filter<Path>() {
                @Override
                public boolean accept(Path pathname) {
                    return Files.isDirectory(pathname);
                }
            };
            // try-with-resources closes the directory stream even if merging a feature set throws
            // partway.
            try (DirectoryStream<Path> featureSetPatchDirs = Files.newDirectoryStream(patchesDir, filter)) {
                for (Path featureSetPatchDir : featureSetPatchDirs) {
                    // One tracker per feature set directory; only directories whose recorded patch
                    // statuses changed are rebuilt, and the rest keep their existing cache files.
                    PatchTrackerService tracker = PatchTrackerService.getPatchApplicationTrackerService(featureSetPatchDir);
                    // test if patch application status has changed since last configuration
                    if (tracker.statusChanged()) {
                        // extract the name and version of the feature set
                        String featureSetDirName = featureSetPatchDir.getFileName().toString();
                        // The version is everything after the last underscore, so
                        // "my_feature_1.2.0" gives name "my_feature" and version "1.2.0". A name
                        // with no underscore gives -1 here and the substring call throws.
                        int index = featureSetDirName.lastIndexOf("_");
                        String featureName = featureSetDirName.substring(0,index);
                        String featureVersion = featureSetDirName.substring(index+1);
                        // note the file location of the merged feature set cache xml file in the patches/name_version directory
                        Path mergedFeatureSet = featureSetPatchDir.resolve(featureSetHelper.getFeatureSetFileName(featureName, featureVersion));
                        // note the file location of the merged feature set cache resources in the patches/name_version directory
                        Path mergedFeatureSetResources = featureSetPatchDir.resolve(featureSetHelper.getResourceLocation(featureName, featureVersion));
                        // locate the feature set using the installed metadata
                        Path featureFile = featureSetHelper.getFileLocatorService(metaDataHome.getGdrMetaDataHomePath()).getPath(featureSetHelper.getPath(), featureSetHelper.getFeatureSetFileName(featureName, featureVersion));
                        // parse the original feature set
                        FeatureSet originalFeatureSet = featureSetHelper.getFeatureSet(featureFile);
                        // record the patch and it's unapplied feature set to the affected map
                        for (Entry<String,PatchStatus> entry : tracker.getPatchStatuses().entrySet()) {
                            // Only patches not yet marked applied are reported, each mapped to the
                            // unpatched feature set parsed just above. The same object is then
                            // handed to the diff applicator below.
                            if (!entry.getValue().isApplied()) {
                                String patchId = entry.getKey();
                                Set<FeatureSet> affected = affectedFeatureSets.get(patchId);
                                // The set for a patch id is created on first sight, so one patch
                                // that touches several feature sets gathers them all under one
                                // key.
                                if (affected == null) {
                                    affected = new LinkedHashSet<FeatureSet>();
                                    affectedFeatureSets.put(entry.getKey(), affected);
                                }
                                affected.add(originalFeatureSet);
                            }
                        }
                        // reset the tracker - we might delete the feature set
                        tracker.resetStatuses();
                        // clear dependent cache files for the current merge state
                        if (Files.exists(mergedFeatureSet)) {
                            // The existence check after delete turns a delete that left the file
                            // in place into an IOException, so a stale merged cache is never kept
                            // silently.
                            Files.delete(mergedFeatureSet);
                            if (Files.exists(mergedFeatureSet)) {
                                throw new IOException("Unable to delete patched feature set cache xml file "+mergedFeatureSet);
                            }
                        }
                        // The merged resource cache is cleared the same way, so a rebuild always
                        // starts from the original feature set plus the patches still present.
                        if (Files.exists(mergedFeatureSetResources)) {
                            Files.delete(mergedFeatureSetResources);
                            if (Files.exists(mergedFeatureSetResources)) {
                                throw new IOException("Unable to delete patched feature set cache resource file "+mergedFeatureSetResources);
                            }
                        }
                        // collect the xml diff files found in the directory - this can be any number
                        Collection<Path> xmlDiffs = new ArrayList<Path>();
                        // collect any patch provided feature resources to be merged
                        Collection<Path> resourcePatchJars = new ArrayList<Path>();
                        // iterate over the patch UPIs listed in the status
                        Set<String> patchIds = tracker.getPatchIds();
                        // Walks every patch the tracker knows, skipping removed ones, so removing
                        // a patch drops its diffs and resource jar from the rebuilt cache.
                        for (String patchId : patchIds) {
                            if (!tracker.isPatchRemoved(patchId)) {
                                // resolve the diff cache directory inside the patch meta-data directory
                                Path patchIdDir = tracker.getPatchIdDirPath(patchId);
                                // A patch id with no directory adds nothing.
                                if (Files.exists(patchIdDir)) {
                                    // locate all the xml diffs found in the patch directory
                                    try (DirectoryStream<Path> xmlDiffFiles = Files.newDirectoryStream(patchIdDir, new Filter<Path>() {
                                        @Override
                                        public boolean accept(Path entry) throws IOException {
                                            // Only regular files ending in ".xdiff" count as
                                            // diffs; sub-folders and other files in the patch
                                            // folder are ignored.
                                            return Files.isRegularFile(entry) && entry.getFileName().toString().endsWith(".xdiff");
                                        }
                                    })) {
                                        for (Path xmlDiffFile : xmlDiffFiles) {
                                            xmlDiffs.add(xmlDiffFile);
                                        }
                                    }
                                    // Each patch may also supply a resource jar at the same
                                    // relative location the feature set uses; jars are collected
                                    // in the order of the tracker's patch ids.
                                    Path resourceJar = patchIdDir.resolve(featureSetHelper.getResourceLocation(featureName, featureVersion));
                                    if (Files.exists(resourceJar)) {
                                        resourcePatchJars.add(resourceJar);
                                    }
                                }
                            }
                        }
                        // With no diffs, no merged XML file is written, and the cache deleted
                        // above stays absent.
                        if (!xmlDiffs.isEmpty()) {
                            // The array is sized from the collection, and treeIndex fills it in
                            // the same order the diff files were found.
                            XmlDiffTree[] xmlDiffTrees = new XmlDiffTree[xmlDiffs.size()];
                            int treeIndex = 0;
                            for (Path xmlDiffFile : xmlDiffs) {
                                try (InputStream is = Files.newInputStream(xmlDiffFile)) {
                                    // Each diff is parsed with the home's class loader and the
                                    // stream is closed right after loading.
                                    xmlDiffTrees[treeIndex] = XmlDiffTree.load(is, patchHandler.getHome().getClassLoader());
                                    treeIndex++;
                                }
                            }
                            // apply a merged XmlDiff to the original feature set
                            try {
                                // A single diff is applied as is; two or more are first combined
                                // into one tree by XmlDiffTree.merge, so the original is patched
                                // once.
                                XmlDiffTree mergedDiffTree = (xmlDiffTrees.length == 1) ? xmlDiffTrees[0] : XmlDiffTree.merge(xmlDiffTrees);
                                // The level check avoids building the toString output of the
                                // feature set and diff tree unless FINEST logging is on.
                                if (_log.isLoggable(Level.FINEST)) { 
                                    _log.finest("Applying merged diff tree to "+originalFeatureSet.toString(false)+" feature : "+ mergedDiffTree);
                                }
                                // A null filter is passed, so no part of the diff tree is filtered
                                // out before it is applied to the feature set's data handler.
                                XmlDiffApplicator xmlDiff = new XmlDiffApplicator(originalFeatureSet.getDataHandler(), mergedDiffTree, (XmlDiffTreeFilter)null);
                                // Diff steps that point at elements absent from the feature set
                                // are tolerated instead of failing the whole merge.
                                xmlDiff.setTolerateMissingElements(true);
                                xmlDiff.apply();
                            } catch (XmlDiffException diffException) {
                                // Diff failures are rethrown as GdrException naming the installed
                                // feature set file the diff was applied to.
                                throw new GdrException("Failed to apply xml diff to feature set "+featureFile, diffException);
                            }
                            // save the patched feature set to the merged cache file
                            featureSetHelper.save(originalFeatureSet, mergedFeatureSet);
                        }
                        // Resources are merged only when at least one patch supplies a jar;
                        // otherwise the merged resource cache stays deleted.
                        if (!resourcePatchJars.isEmpty()) {
                            List<Path> resourceJars = new ArrayList<Path>();
                            // The installed resource jar, if present, goes first, so patch jars
                            // are layered over it in patch order.
                            Path origResourceJar = featureSetHelper.getResourceBundleFilePath(featureName, featureVersion, metaDataHome.getGdrMetaDataHomePath());
                            if (origResourceJar != null && Files.exists(origResourceJar)) {
                                resourceJars.add(origResourceJar);
                            }
                            resourceJars.addAll(resourcePatchJars);
                            // One jar in total, either the original alone or a single patch jar
                            // when no original exists, is copied straight to the cache location.
                            if (resourceJars.size() == 1) {
                                NioCopy.copyFile(resourceJars.get(0), mergedFeatureSetResources);
                            } else {
                                // The first jar is the base. Each remaining jar is merged into the
                                // cache path, which then becomes the base for the next one. For
                                // original plus patches P1 and P2: original+P1 is written to the
                                // cache, then cache+P2 is written to the cache again.
                                Path destResourcesJar = resourceJars.remove(0);
                                for (Path resourceJar : resourceJars) {
                                    // The destination helper is rebuilt on each pass because
                                    // destResourcesJar changes after the first merge.
                                    JarHelper destJar = new JarHelper(destResourcesJar.toFile(), 3);
                                    JarHelper mergedJar = new JarHelper(resourceJar.toFile());
                                    destJar.merge(mergedJar, mergedFeatureSetResources.toFile(), new JarHelper.DefaultMergeConflictResolver() {
                                        @Override
                                        public InputStream resolve(JarFile destJar, JarFile mergeJar, String jarEntry) throws IOException {
                                            // custom logic for merging property files, keeping the values of the merged jar
                                            if (jarEntry.endsWith(".properties")) {
                                                // load the contents of both properties
                                                Properties destProperties = new Properties();
                                                // When a .properties entry exists in both jars, both
                                                // files are loaded and combined instead of one
                                                // replacing the other.
                                                destProperties.load(destJar.getInputStream(new JarEntry(jarEntry)));
                                                Properties mergeProperties = new Properties();
                                                mergeProperties.load(mergeJar.getInputStream(new JarEntry(jarEntry)));
                                                // copy all of the missing properties
                                                for (String name : destProperties.stringPropertyNames()) {
                                                    if (!mergeProperties.containsKey(name)) {
                                                        mergeProperties.setProperty(name, destProperties.getProperty(name));
                                                    }
                                                }
                                                // write the merged properties
                                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                                // The combined properties are written to memory and
                                                // returned as a stream, which the jar merge uses as
                                                // the entry's content.
                                                mergeProperties.store(baos, null);
                                                return new ByteArrayInputStream(baos.toByteArray());
                                            } else {
                                                // Conflicts on any other entry type fall back to the
                                                // default conflict resolver of JarHelper.
                                                return super.resolve(destJar, mergeJar, jarEntry);
                                            }
                                        }
                                    });
                                    // Both jar helpers are closed after each merge step, before
                                    // the cache path is reused as the base for the next step.
                                    destJar.close();
                                    mergedJar.close();
                                    destResourcesJar = mergedFeatureSetResources;
                                }
                            }
                        }
                        // mark the recorded patch application statuses for this feature as applied
                        tracker.patchesApplied();
                    }
                }
            }
        }
        // Maps each patch id with a changed, unapplied status to the feature sets it touched; it
        // is empty when nothing changed.
        return affectedFeatureSets;
    }

    /**
     * Removes a previously applied feature set update patch from all feature set patch directories.
     *
     * @param patchHandler
     * @param patchId
     * @throws GdrException
     * @throws IOException
     * @throws DataHandlerException
     */
    public static void removeFeatureSetUpdatePatch(InternalPatchHandler patchHandler, final String patchId) throws GdrException, IOException, DataHandlerException {
        // A null or empty id is rejected up front, since resolving it against the feature set
        // directories would not name a single patch folder.
        if (StringUtil.isNullOrEmpty(patchId)) {
            GdrException ex = new GdrException("The patch id specified was null or empty.");
            _log.throwing(PatchHandlerImpl.class.getName(), "removeFeatureSetPatch", ex);
            throw ex;
        }
        boolean patchRemoved = false;
        // Same "patches" root that processFeatureSetUpdatePatches scans.
        Path patchesDir = patchHandler.getHome().getMetaDataHome().getGdrMetaDataHomePath().resolve(FeatureSetHelper.getInstance(patchHandler.getHome().getClassLoader()).getPath()).resolve("patches");
        if (Files.isDirectory(patchesDir)) {
            // look at the patch directory for sub-folders that correspond to feature set release name
            Filter<Path> filter = new Filter<Path>() {
                @Override
                public boolean accept(Path pathname) {
                    return Files.isDirectory(pathname);
                }
            };
            try (DirectoryStream<Path> featureSetPatchDirs = Files.newDirectoryStream(patchesDir, filter)) {
                for (Path featureSetPatchDir : featureSetPatchDirs) {
                    // Each feature set directory may hold a folder named after the patch id; every
                    // such folder is removed, so one call clears the patch from all feature sets.
                    Path patchDir = featureSetPatchDir.resolve(patchId);
                    if (Files.exists(patchDir)) {
                        NioDelete.delete(patchDir);
                        patchRemoved = true;
                    }
                }
            }
        }
        // Caches are rebuilt only when a folder was actually deleted; an unknown patch id leaves
        // everything as it was.
        if (patchRemoved) {
            // reprocess the remaining feature set patches and generate new cache files
            processFeatureSetUpdatePatches(patchHandler);
        }
    }

    /**
     * Records a patch session on every registry feature entry whose name and version match one of
     * the affected feature sets, tagging the session with the patch UPI and the feature set's
     * version.
     */
    public static void applyUpdatePatchRegistryEntries(InternalPatchHandler patchHandler, Patch patch, Set<FeatureSet> affectedFeatures) throws GdrException {
        // Null and empty sets both mean the patch touched no feature sets, so the registry is left
        // untouched.
        if (affectedFeatures == null || affectedFeatures.isEmpty()) {
            // no feature sets affected by the patch for registry update
            return;
        }
        // grab all of the feature info
        RegistryHelper registryHelper = RegistryHelper.getInstance(patchHandler.getHome().getClassLoader());
        // All feature entries are read once into a list, and each affected feature set is matched
        // against that list instead of going back to the registry.
        List<FeatureInfo> allFeatureInfos = new ArrayList<FeatureInfo>(registryHelper.getAllFeatureInfos(patchHandler.getLockedRegistry()));
        // iterate over the affected feature sets
        for (FeatureSet featureSet : affectedFeatures) {
            List<FeatureInfo> featureInfos = registryHelper.getFeatureInfos(allFeatureInfos, featureSet.getName(), featureSet.getVersion(), false);
            for (FeatureInfo featureInfo : featureInfos) {
                // A fresh copy of the patch-action session is taken for each matching entry and
                // given the patch UPI and the feature set version before being added.
                SessionInfo sessionInfo = patchHandler.getRegistrySession(SessionAction.patch).copy();
                sessionInfo.addPatchId(patch.getPatchUpi());
                sessionInfo.setVersion(featureSet.getVersion());
                featureInfo.addSession(sessionInfo, false);
            }
        }
    }

    /**
     * Undoes applyUpdatePatchRegistryEntries by removing, from each feature entry tied to the
     * patch, every session whose action is patch and whose patch ids include this patch's UPI.
     */
    public static void rollbackUpdatePatchRegistryEntries(InternalPatchHandler patchHandler, Patch patch) throws GdrException {
        RegistryHelper registryHelper = RegistryHelper.getInstance(patchHandler.getHome().getClassLoader());
        List<FeatureInfo> patchFeatureInfos = new ArrayList<FeatureInfo>(registryHelper.getFeatureInfosForPatch(patchHandler.getLockedRegistry(), patch.getPatchUpi()));
        for (FeatureInfo featureInfo : patchFeatureInfos) {
            List<SessionInfo> sessionInfos = featureInfo.getSessions();
            // The size before removal is kept so that only entries that actually lost a session
            // are written back.
            int originalSize = sessionInfos.size();
            Iterator<SessionInfo> it = sessionInfos.iterator();
            while (it.hasNext()) {
                SessionInfo sessionInfo = it.next();
                // Install or deinstall sessions that carry the same patch id are kept; only
                // patch-action sessions are removed.
                if (sessionInfo.getAction() == SessionAction.patch && sessionInfo.getPatchIdsSet().contains(patch.getPatchUpi())) {
                    it.remove();
                }
            }
            // Sessions are written back only when the removal changed the list, so untouched
            // entries keep their stored state.
            if (originalSize != sessionInfos.size()) {
                featureInfo.setSessions(sessionInfos);
            }
        }
    }

    /**
     * For each patch feature set, adds or updates its registry entry in every distribution it was
     * mapped to and keeps the feature set's reference count equal to the number of new installs.
     */
    @Override
    protected void performMetadataInstallation(List<Path> patchMetaDataFiles) throws DataHandlerException, GdrException, IOException {
        Set<Reference> patchMetaDataRefs = getPatchMetaDataRefs(patchMetaDataFiles);
        // No references means no registry or reference count changes.
        if (!patchMetaDataRefs.isEmpty()) {
            for (Reference patchMetaDataRef : patchMetaDataRefs) {
                String patchMetaDataVersion = patchMetaDataRef.getVersion();
                // determine the associated distributions and what to assign

                // process update for the new feature
                FeatureSet feature = _featureSetMap.get(patchMetaDataRef);
                // save the patch meta data to the meta-data storage and update the ref counter
                ReferenceCounter refCounter = ReferenceCounter.getReferenceCounter(getPatchHandler().getHome().getHomePath(), RefType.featuresets, feature.getName(), feature.getVersion());
                // The count starts from the stored value and goes up by one for each distribution
                // where this patch newly installs the feature set; starting at 2 with one new
                // install gives 3.
                int count = refCounter.getRefCount();
                // write any registry updates to the dist being registered.
                Registry registry = getPatchHandler().getLockedRegistry();
                // Only distributions that _distributionMap links to this feature set are
                // considered, so that map must already be filled for any registry update to
                // happen.
                List<DistributionInfo> distributionsToRegister = getDistributionsToUpdateOnInstall(feature, registry);
                for (DistributionInfo dinfo : distributionsToRegister) {
                    // A distribution with no registry entry comes back as null and is skipped.
                    if (dinfo != null) { //registry file may not exists
                        // Every touched distribution gets an install session carrying the patch
                        // UPI, whether or not this patch installed the feature there.
                        SessionInfo sessionInfo = getPatchHandler().getRegistrySession().copy();
                        sessionInfo.setAction(SessionAction.install);
                        sessionInfo.addPatchId(getPatch().getPatchUpi());

                        FeatureInfo featureInfo = null;
                        // The name is matched case-insensitively and the version exactly, and the
                        // first match ends the search.
                        for (FeatureInfo finfo:dinfo.getFeatures()){
                            if (patchMetaDataRef.getName().equalsIgnoreCase(finfo.getName())){
                                if (patchMetaDataVersion.equals(finfo.getVersion())){
                                    featureInfo = finfo;
                                    break;
                                }
                            }
                        }
                        // A feature set absent from the distribution is created, marked installed,
                        // given a session naming this patch as its origin, and counted; its
                        // meta-data files are saved each time.
                        if (featureInfo==null){
                            sessionInfo.setOriginatingPatchId(getPatch().getPatchUpi());
                            featureInfo =  new FeatureInfo(getPatchHandler().getHome().getClassLoader(), feature.getName(), feature.getVersion());
                            dinfo.addFeature(featureInfo);
                            // The singleton flag is carried from the parsed feature set onto the
                            // new registry entry.
                            if (feature.isSingleton()) {
                                featureInfo.setSingleton(true);
                            }
                            featureInfo.setStatus(Status.installed);
                            featureInfo.addSession(sessionInfo);
                            count++;
                            savePatchMetaData(patchMetaDataRef);
                        } else {
                            // An entry present but not installed is switched to installed and
                            // counted, the same as a new one, with this patch recorded as its
                            // origin.
                            if (featureInfo.getStatus().isNotInstalled()){
                                sessionInfo.setOriginatingPatchId(getPatch().getPatchUpi());
                                featureInfo.setStatus(Status.installed);
                                featureInfo.addSession(sessionInfo,false);
                                count++;
                                savePatchMetaData(patchMetaDataRef);
                            } else {
                                // we do not set patchId here because it did NOT get installed due to this patch
                                featureInfo.addSession(sessionInfo,false);
                            }
                        }
                    }
                }
                // The counter is written only when the count changed, so a feature set already
                // installed everywhere leaves the stored value alone.
                if (refCounter.getRefCount() != count) {
                    refCounter.setRefCount(count);
                }
                // Each counter taken is released at the end of its loop pass.
                ReferenceCounter.releaseReferenceCounter(refCounter);
            }
        }
    }

    /**
     * For each patch feature set, marks its registry entries not installed, removes its files from
     * the deinstall data where it was installed, and lowers the reference count once per removed
     * install.
     */
    @Override
    protected void performMetadataDeinstallation(List<Path> patchMetaDataFiles) throws DataHandlerException, GdrException, IOException {
        DeInstallInfoHelper deinstallInfoHelper = DeInstallInfoHelper.getInstance();
        Set<Reference> patchMetaDataRefs = getPatchMetaDataRefs(patchMetaDataFiles);
        if (!patchMetaDataRefs.isEmpty()) {
            for (Reference patchMetaDataRef : patchMetaDataRefs) {
                // update the deinstallInfo.xml to remove the patch meta-data files
                DeInstallInfo deInstallInfo;
                // Deinstall data is read fresh from the home for each reference, so changes saved
                // for an earlier reference are already included.
                try {
                    deInstallInfo = deinstallInfoHelper.getDeInstallInfoFromHome(getPatchHandler().getHome().getHomePath());
                } catch (DataHandlerException e) {
                    throw new GdrException("Problem processing deinstallInfo", e);
                }
                // process update for the new feature
                FeatureSet feature = _featureSetMap.get(patchMetaDataRef);
                // get the ref counter for the feature set
                ReferenceCounter refCounter = ReferenceCounter.getReferenceCounter(getPatchHandler().getHome().getHomePath(), RefType.featuresets, feature.getName(), feature.getVersion());
                int count = refCounter.getRefCount();
                // write any registry updates to the dist being registered.
                Registry registry = getPatchHandler().getLockedRegistry();
                // Entries are first taken from the distributions in _distributionMap that contain
                // this feature set.
                List<FeatureInfo> featuresToRegister = getFeatureInfosToDeinstall(feature, registry);
                // if feature sets are not associated with distributions in the registry, just update the general entries
                if (featuresToRegister.isEmpty()) {
                    List<FeatureInfo> allRegistryInfos = getAllRegistryInfos();
                    String patchMetaDataVersion = patchMetaDataRef.getVersion();
                    featuresToRegister = getMatchingInstalledRegistryInfos(allRegistryInfos, patchMetaDataRef.getName(), patchMetaDataVersion);
                }
                for (FeatureInfo finfo : featuresToRegister) {
                    SessionInfo sessionInfo = getPatchHandler().getRegistrySession().copy();
                    sessionInfo.setAction(SessionAction.deinstall);
                    sessionInfo.addPatchId(getPatch().getPatchUpi());
                    // Files are removed, the origin recorded and the count lowered only for
                    // entries still installed; an entry already not installed just gains a
                    // deinstall session.
                    if (!finfo.getStatus().isNotInstalled()){
                        // remove related feature set files (schema files will not be removed)
                        deinstallInfoHelper.removeFeatureSetFiles(deInstallInfo, getPatchHandler().getHome(), feature);
                        deinstallInfoHelper.saveDeInstallInfoToHome(deInstallInfo, getPatchHandler().getHome().getHomePath());
                        sessionInfo.setOriginatingPatchId(getPatch().getPatchUpi());
                        count--;
                    }
                    // Every selected entry ends up not installed, whatever its earlier status.
                    finfo.setStatus(Status.notinstalled);
                    finfo.addSession(sessionInfo);
                }
                // Written back only when at least one installed entry was removed; three removals
                // from 5 store 2.
                if (refCounter.getRefCount() != count) {
                    refCounter.setRefCount(count);
                }
                ReferenceCounter.releaseReferenceCounter(refCounter);
            }
        }
    }

    /**
     * Reverses one deinstall by adding one back to the feature set's reference count.
     */
    @Override
    protected void performDeinstallationRollback(FeatureInfo registryInfo) throws GdrException {
        ReferenceCounter refCounter = ReferenceCounter.getReferenceCounter(getPatchHandler().getHome().getHomePath(), RefType.featuresets, registryInfo.getName(), registryInfo.getVersion());
        refCounter.increment();
        ReferenceCounter.releaseReferenceCounter(refCounter);
    }

    /**
     * Reverses one install: the feature set's files are removed from the deinstall data and its
     * reference count is lowered by one.
     */
    @Override
    protected void performInstallationRollback(FeatureInfo registryInfo) throws GdrException {
        // update the deinstallInfo.xml to remove those files and refs from the home
        DeInstallInfoHelper deinstallInfoHelper = DeInstallInfoHelper.getInstance();
        try {
            // Read and write failures of the deinstall data are both rethrown as GdrException
            // before the counter is touched.
            DeInstallInfo deInstallInfo = deinstallInfoHelper.getDeInstallInfoFromHome(getPatchHandler().getHome().getHomePath());
            // remove related feature set files (schema files will not be removed)
            deinstallInfoHelper.removeFeatureSetFiles(deInstallInfo, getPatchHandler().getHome(), FeatureSetHelper.getInstance().getFeatureSet(getPatchHandler().getHome().getMetaDataHome(), registryInfo.getName(), registryInfo.getVersion()));
            deinstallInfoHelper.saveDeInstallInfoToHome(deInstallInfo, getPatchHandler().getHome().getHomePath());
        } catch (DataHandlerException | IOException e) {
            throw new GdrException("Problem processing deinstallInfo", e);
        }
        ReferenceCounter refCounter = ReferenceCounter.getReferenceCounter(getPatchHandler().getHome().getHomePath(), RefType.featuresets, registryInfo.getName(), registryInfo.getVersion());
        refCounter.decrement();
        ReferenceCounter.releaseReferenceCounter(refCounter);
    }

    /**
     * Fills _distributionMap in two passes: first each patch feature set is linked to the
     * distributions that contain it, then feature sets that others depend on are linked to the
     * same distributions. The patch handler must be a PatchHandlerImpl for the casts below.
     */
    @Override
    protected void analyzeUpgradePatches() throws GdrException, IOException, DataHandlerException {
        for (Entry<Reference, FeatureSet> featureEntry : _featureSetMap.entrySet()) {
            // first check if the patched distributions contain the feature
            boolean found = false;
            // A match is checked in every feature group of every patched distribution, so one
            // feature set can be mapped to several distributions.
            for (Distribution dist : ((PatchHandlerImpl)getPatchHandler()).getDistributionMetaDataPatchHandler().getPatchedDistributions()) {
                for (FeatureSetGroup featureGroup : dist.getFeatureSetGroups()) {
                    if (featureGroup.getFeatures().contains(featureEntry.getKey())) {
                        addFeatureSetToDistMap(dist, featureEntry.getValue());
                        found = true;
                    }
                }
            }
            // Only when no patched distribution lists the feature set are the home's installed
            // distributions searched instead.
            if (!found) {
                // if a patched distribution has not been found in the patch, find the distribution from the installed
                // distributions containing the feature set update
                for (DistributionTarget distTarget : getPatchHandler().getHome().getInstalledDistributions()) {
                    for (FeatureSet feature : distTarget.getFeatureSets()) {
                        // Names must match exactly, and versions must compare as equal through
                        // VersionHelper.compare with the argument 4.
                        if (featureEntry.getValue().getName().equals(feature.getName()) &&
                            (0 == VersionHelper.compare(featureEntry.getValue().getVersion(), feature.getVersion(), 4))) {
                            Distribution dist = distTarget.getDistribution();
                            // If the patch also updates that distribution, the patched
                            // distribution object with the same name replaces the installed one as
                            // the map key.
                            for (Distribution upgradeDist : ((PatchHandlerImpl)getPatchHandler()).getDistributionMetaDataPatchHandler().getPatchedDistributions()) {
                                if (dist.getName().equals(upgradeDist.getName())) {
                                    dist = upgradeDist;
                                }
                            }
                            addFeatureSetToDistMap(dist, featureEntry.getValue());
                        }
                    }
                }
            }
        }
        // For each patch feature set, any distribution holding a patch feature set that depends on
        // it also receives it.
        for (Entry<Reference, FeatureSet> featureEntry : _featureSetMap.entrySet()) {
            // look at all of the patch features and see if they have dependencies which might include this patch feature
            int foundDistributions = 0;
            // The loop repeats until a pass adds nothing. If B depends on A and B is mapped to D1
            // and D2, the first pass adds A to both, and the next pass finds nothing new and ends.
            do {
                // count of newly distributions containing features discovered in the loop
                foundDistributions = 0;
                for (Entry<Reference, FeatureSet> parentFeatureEntry : _featureSetMap.entrySet()) {
                    // A feature set is never checked against its own dependencies.
                    if (!featureEntry.getKey().equals(parentFeatureEntry.getKey())) {
                        for (DependencyRef depRef : FeatureSetHelper.getInstance().getFeatureDependencies(parentFeatureEntry.getValue())) {
                            // Dependencies are matched by name only, so any version of a
                            // dependency name links it.
                            if (depRef.getName().equals(featureEntry.getKey().getName())) {
                                for (Entry<Distribution, Set<FeatureSet>> entrySet : _distributionMap.entrySet()) {
                                    // addFeatureSetToDistMap returns false for a pair already
                                    // present, which keeps the count at zero once nothing new is
                                    // found and stops the loop.
                                    if (entrySet.getValue().contains(parentFeatureEntry.getValue()) && addFeatureSetToDistMap(entrySet.getKey(), featureEntry.getValue())) {
                                        foundDistributions++;
                                    }
                                }
                            }
                        }
                    }
                }
            } while (foundDistributions != 0);
        }
    }

    /**
     * Adds the specified feature set to the distribution feature set map.
     * 
     * @param dist
     * @param feature
     * @return true if the feature set was added, false if it was already present
     */
    private boolean addFeatureSetToDistMap(Distribution dist, FeatureSet feature) {
        if (_distributionMap.containsKey(dist)) {
            if (!_distributionMap.get(dist).contains(feature)) {
                _distributionMap.get(dist).add(feature);
                return true;
            } else {
                return false;
            }
        } else {
            // A distribution seen for the first time gets a new set holding just this feature set.
            HashSet<FeatureSet> features = new HashSet<FeatureSet>();
            features.add(feature);
            _distributionMap.put(dist, features);
            return true;
        }
    }

    /**
     * Looks up the registry entry of each distribution mapped to this feature set. A distribution
     * with no registry entry adds null to the list, which the install loop skips.
     */
    private List<DistributionInfo> getDistributionsToUpdateOnInstall(FeatureSet feature, Registry registry){
        List<DistributionInfo> distributions = new ArrayList<>();
        for (Distribution dist : _distributionMap.keySet()) {
            if (_distributionMap.get(dist).contains(feature)) {
                distributions.add(this.getPatchHandler().getHome().getRegistryHelper().getDistributionInfo(registry, dist.getName(), dist.getVersion()));
            }
        }

        return distributions;
    }

    private List<FeatureInfo> getFeatureInfosToDeinstall(FeatureSet feature, Registry registry){
        List<FeatureInfo> featureInfos = new ArrayList<>();
        // Built from the feature set's own name and version, and used only for matching against
        // registry entries.
        FeatureSetReference reference = new FeatureSetReference(feature.getName(), feature.getVersion());

        for (Distribution dist : _distributionMap.keySet()) {
            if (_distributionMap.get(dist).contains(feature)) {
                DistributionInfo distributionInfo = this.getPatchHandler().getHome().getRegistryHelper().getDistributionInfo(registry, dist.getName(), dist.getVersion());
                // A distribution missing from the registry adds nothing.
                if (distributionInfo == null) { //registry file may not exists
                    continue;
                }
                for (FeatureInfo finfo : distributionInfo.getFeatures()) {
                    // Matching follows the install path, case-insensitive name and exact version,
                    // and at most one entry is taken per distribution.
                    if (reference.getName().equalsIgnoreCase(finfo.getName())) {
                        if (reference.getVersion().equals(finfo.getVersion())) {
                            featureInfos.add(finfo);
                            break;
                        }
                    }
                }
            }
        }
        return featureInfos;
    }
}
