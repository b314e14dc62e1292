/*
 * Compares the entries of a release carb with those of a patch carb and produces the file targets
 * that make up a delta carb, each tagged with an action. diffFiles walks the patch targets by
 * destination and asks isDifferent whether each one changed. It hands changed targets to
 * processDeltaEntry, which writes an injected delta archive or a replaced file under the delta
 * destination; release targets left unmatched become deletions. isDifferent tries the registered
 * diff handlers first, then a nested archive comparison, then a filtered text or byte comparison.
 * The carb JarHelpers, handler list, archive cache and several flags are static, so all instances
 * share them; the setters are read during diffFiles and take effect only if called before it.
 */
package com.oracle.cie.gdr.carbdiff;

import com.oracle.cie.common.carbdiff.DependentDiffHandler;
import com.oracle.cie.common.dao.tree.TreeDiffHandler;
import com.oracle.cie.common.util.DiffReport;
import com.oracle.cie.common.util.ElfDiffHelper;
import com.oracle.cie.common.util.FileCopy;
import com.oracle.cie.common.util.FileDiff;
import com.oracle.cie.common.util.FileUtils;
import com.oracle.cie.common.util.JarDiff;
import com.oracle.cie.common.util.JarHelper;
import com.oracle.cie.common.util.JarUtils;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.FileTarget;
import com.oracle.cie.gdr.carbdiff.handlers.ElfDiffHandler;
import com.oracle.cie.gdr.carbdiff.handlers.PropertiesDiffHandler;
import com.oracle.cie.gdr.carbdiff.handlers.TextDiffHandler;
import com.oracle.cie.gdr.dao.pad.FileType;
import com.oracle.cie.gdr.dao.pad.TextFileDiffFilter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class ReplacementResolver implements FileDiffResolver {
    private static Logger _log = Logger.getLogger(ReplacementResolver.class.getName());

    /**
     * Carb archives opened through the static JarHelpers; a target's source is an entry name
     * inside one of them until processDeltaEntry points it at a written file.
     */
    private File _releaseDataFile;
    private File _patchDataFile;
    /**
     * Directory under which delta, replacement and deletion files are written, each at its
     * target's destination path.
     */
    private File _deltaCarbDestination;

    /**
     * Default action for changed entries; processDeltaEntry may switch an injection to a
     * replacement for a single entry.
     */
    private Strategy _strategy;

    private TextFileDiffFilter _textFileDiffFilter;

    /**
     * Optional maps from entry name to an already filtered archive file; when both sides have the
     * key, these files are compared instead of freshly extracted ones.
     */
    private Map<String, File> _baseFilteredArchives;
    private Map<String, File> _patchedFilteredArchives;

    /**
     * Opened lazily by getReleaseJarHelper and getPatchJarHelper and kept open across entries
     * until cleanup closes them.
     */
    private static JarHelper _releaseJarHelper;
    private static JarHelper _patchJarHelper;

    /**
     * Ordered list in which the first handler that accepts an entry is the one that compares it.
     */
    private static List<JarDiff.DiffHandler> _diffHandlers;
    private DiffReport _report;
    private static boolean _replacementFlag;
    private static boolean _includeParentClass = true;

    /**
     * JarDiff results for nested archives found to differ, keyed by the base-side archive file, so
     * processDeltaEntry can reuse a comparison instead of diffing again.
     */
    private static Map<File, JarDiff> _archiveCache;

    /**
     * Entry names whose manifests are compared; a name with ! appended makes JarDiff receive the
     * whole list with that entry as its root.
     */
    private static List<String> _includedManifest;

    /**
     * Decides which entries are deferred until other entries change, and later whether a deferred
     * entry is still included.
     */
    private DependentDiffHandler _dependentDiffHandler;

    /**
     * Resets the shared helpers and archive cache so nothing from an earlier instance is reused;
     * the handlers are built here while the report is still unset, and setDiffReport supplies it
     * later.
     */
    public ReplacementResolver(File releaseCarb, File patchCarb, File deltaCarbDestination, Strategy strategy) {
        _releaseDataFile = releaseCarb;
        _patchDataFile = patchCarb;
        _releaseJarHelper = null;
        _patchJarHelper = null;
        _deltaCarbDestination = deltaCarbDestination;
        _strategy = strategy;
        _replacementFlag = strategy.isReplacement();
        _archiveCache = new HashMap<File, JarDiff>();
        _dependentDiffHandler=new DependentDiffHandler();
        initializeDiffHandlers();
    }

    /**
     * Order matters because only the first accepting handler compares an entry: properties first,
     * then the tree handler for the listed XML-like extensions, then the ELF handler only when the
     * ELF helper has loaded.
     */
    private void initializeDiffHandlers() {
        _diffHandlers = new ArrayList<JarDiff.DiffHandler>();
        _diffHandlers.add(new PropertiesDiffHandler(_report));
        _diffHandlers.add(new TreeDiffHandler(new String[] {"xml","pom","portlet","xsd","book","xmlp","xlf","layout","tld","dependencies","hs","jhm","wsdl","os_xml","portal","jspx","menu","jpr","shell","theme","laf","jws","tpl","edl","rules", "csproj", "iml", "page", "vsto", "out", "cpx", "jsf","plist","wsil","esf","xconf","project","vcproj","actionScriptProperties","mxml","episode"},_report));
        if (ElfDiffHelper.getInstance().isLoaded()) {
            _log.info("Adding ElfDiffHandler");
            _diffHandlers.add(new ElfDiffHandler(ElfDiffHelper.getInstance().getExtesnions(), _report));
        }
    }

    /**
     * Both maps are keyed by destination path. Matched release entries are removed from
     * releaseFileTargets, so the caller's map is changed and what remains afterwards are entries
     * absent from the patch. Any error is wrapped in CarbDiffException, and the carb helpers are
     * closed on every exit.
     */
    @Override
    public Collection<FileTarget> diffFiles(Map<String, FileTarget> releaseFileTargets,
                                            Map<String, FileTarget> patchFileTargets) throws CarbDiffException {

        Collection<FileTarget> diffFileTargets = new ArrayList<FileTarget>();
        Collection<FileTarget> modularFileTargets = new ArrayList<FileTarget>();

        Map<FileTarget , FileTarget> helpsetFileTargets = new HashMap<FileTarget, FileTarget>();

        try {
            for (Map.Entry<String, FileTarget> entry : patchFileTargets.entrySet()) {
                String dest = entry.getKey();
                // if different then add to delta carb
                FileTarget patchFileTarget = entry.getValue();
                FileTarget releaseFileTarget = releaseFileTargets.get(dest);
                // A forced target is always taken; otherwise it must be a patchable non-directory
                // that is new or compares as different. isDifferent runs with cleanup off so the
                // carb helpers stay open for the next entry.
                if (patchFileTarget.isForced() ||
                        patchFileTarget.isPatchable() &&
                                !patchFileTarget.isDirectory() &&
                                (releaseFileTarget == null ||
                                 isDifferent(_releaseDataFile, releaseFileTarget.getSource(),
                                             _patchDataFile, patchFileTarget.getSource(), _textFileDiffFilter, false,
                                             _baseFilteredArchives, _patchedFilteredArchives, _report ))) {
                    // entries that are only included if their dependents changed are deferred
                    if (_dependentDiffHandler.includeOnlyIfChanged(patchFileTarget.getSource(),null)) {
                        // Deferred targets keep their release counterpart, which may be null, for
                        // processing after all other entries.
                        helpsetFileTargets.put(patchFileTarget, releaseFileTarget);
                    }
                    else {
                        // processDeltaEntry may set the source to null when an injected archive
                        // has no delta entries; isEmpty then reports true and the target is left
                        // out of the result.
                        processDeltaEntry(releaseFileTarget, patchFileTarget);
                        if (!isEmpty(patchFileTarget.getSource()))
                            diffFileTargets.add(patchFileTarget);
                        // Changed targets are collected so that, when parent classes are included,
                        // the other class files of the same class can be added in the next loop.
                        if(_includeParentClass){
                            modularFileTargets.add(patchFileTarget);
                        }
                    }
                }
                if (releaseFileTarget != null)
                    releaseFileTargets.remove(dest);
            }

            //Include parent or all inner class for different entry
            for(FileTarget patchFileTarget : modularFileTargets){
                // Example: a changed a/B$1.class gives the prefix a/B, so a/B.class and the other
                // a/B$ classes not yet in the result are processed too, even if they are
                // unchanged.
                Map<String, FileTarget> module =
                    getInnerClasses(patchFileTargets.entrySet(), patchFileTarget, diffFileTargets);

                for(Map.Entry<String, FileTarget> innerEntry : module.entrySet()){
                    String innerDest = innerEntry.getKey();
                    FileTarget innerPatchFileTarget = innerEntry.getValue();
                    FileTarget innerReleaseFileTarget = releaseFileTargets.get(innerDest);
                    processDeltaEntry(innerReleaseFileTarget, innerPatchFileTarget);
                    if (!isEmpty(innerPatchFileTarget.getSource())){
                        // if class modified then add all innerclass to delta carb
                        diffFileTargets.add(innerPatchFileTarget);
                    }
                }
            }
            // Deferred entries are considered only when at least one other entry reached the
            // result, and each must still pass verifyDependentEntry.
            if(!diffFileTargets.isEmpty()){
                for(Map.Entry<FileTarget, FileTarget> helpset : helpsetFileTargets.entrySet())
                {
                    FileTarget releaseFileTarget = helpset.getValue();
                    FileTarget patchFileTarget = helpset.getKey();
                    if(_dependentDiffHandler.verifyDependentEntry(patchFileTarget.getSource())){
                        processDeltaEntry(releaseFileTarget, patchFileTarget);
                        if (!isEmpty(patchFileTarget.getSource()))
                            diffFileTargets.add(patchFileTarget);
                    }
                }
            }

            // remaining release entries are missing from the patch, so mark them as deleted
            if (!releaseFileTargets.isEmpty()) {
                // Created only when release entries remain, so for an instance where none remain
                // getFileTargetsToDelete returns null.
                _fileTargetsToDelete = new ArrayList<FileTarget>();
                for (FileTarget patchFileTarget : releaseFileTargets.values()) {
                    // The variable holds a release target here; only patchable ones with a source
                    // become deletions.
                    if (patchFileTarget.isPatchable()) {
                        _log.finest(patchFileTarget.getDest() +
                                " has not been found so marking as delete");
                        if (null != patchFileTarget.getSource()) {
                            patchFileTarget = getFileTargetToDelete(patchFileTarget);
                            diffFileTargets.add(patchFileTarget);
                            _fileTargetsToDelete.add(patchFileTarget);
                        }
                    }
                }
            }
        } catch (Exception exception) {
            throw new CarbDiffException(exception);
        } finally {
            cleanup();
        }

        return diffFileTargets;
    }

    /**
     * Extracts the release copy of the entry to its destination under the delta directory, then
     * repoints the target at that file and gives it the Delete action, so the delta carb carries
     * the content being removed.
     */
    private FileTarget getFileTargetToDelete(FileTarget fileTargetToDelete) throws IOException {

        File destFile = new File(_deltaCarbDestination, fileTargetToDelete.getDest());

        JarEntry releaseCarbJarEntry =
            CarbDiffUtils.getJarEntry(getReleaseJarHelper(_releaseDataFile), fileTargetToDelete.getSource());
        JarHelper jarHelper = getReleaseJarHelper(_releaseDataFile);
        jarHelper.extract(releaseCarbJarEntry, destFile);
        fileTargetToDelete.setSource(destFile.getAbsolutePath());
        fileTargetToDelete.setAction(Strategy.Delete.getXmlName());
        return fileTargetToDelete;
    }
    
    @Override
    public List<FileTarget> getFileTargetsToDelete() {
        return _fileTargetsToDelete;
    }

    /**
     * False both before a deletion list exists and when it is empty.
     */
    @Override
    public boolean hasFilesToDelete() {
        return null != _fileTargetsToDelete && !_fileTargetsToDelete.isEmpty();
    }

    /**
     * Set by diffFiles; holds the same target objects that were added to its result with the
     * Delete action.
     */
    private List<FileTarget> _fileTargetsToDelete;
    
    /**
     * Derives a class prefix from the target's destination: the text before the first $ for inner
     * classes, or the name without its extension for a .class file. Other files give an empty
     * prefix and an empty map. Returns each patch entry whose destination starts with the prefix
     * and is not already in diffFileTargets.
     */
    private Map<String,FileTarget> getInnerClasses(Set<Map.Entry<String,FileTarget>> entrySet,
            FileTarget patchFileTarget, Collection<FileTarget> diffFileTargets)
    {
        Map<String, FileTarget> moduleFileTargets = new HashMap<String, FileTarget>();
        String parent = "";
        
        if(patchFileTarget.getDest().contains("$")){
            parent = patchFileTarget.getDest().substring(0, patchFileTarget.getDest().indexOf("$"));
        }
        else if (patchFileTarget.getDest().endsWith(".class")){
            parent = patchFileTarget.getDest().substring(0, patchFileTarget.getDest().lastIndexOf("."));
        }

        if(!parent.isEmpty())
        {
            _log.finest("Adding base class and inner classes as diff for module "+parent);
            for(Map.Entry<String,FileTarget> entry : entrySet){
                if(entry.getKey().startsWith(parent)){
                    // skip entries already in the diff
                    if(!diffFileTargets.contains(entry.getValue()))
                        moduleFileTargets.put(entry.getKey(), entry.getValue());
                }
            }
        }
        
        return moduleFileTargets;
    }

    /**
     * A null or empty source counts as empty and a non-archive file as non-empty. An archive is
     * empty only when each of its non-directory entries is a nested archive that is itself empty,
     * checked recursively through temporary extractions. Example: a jar holding only folders plus
     * an inner jar of folders is empty; one holding a single text file is not.
     */
    private boolean isEmpty(String source) throws IOException {

        boolean isEmpty = true;

        if (StringUtil.isNullOrEmpty(source)) {
            isEmpty = true;
        } else if (!JarUtils.isArchive(new File(source))) {
            isEmpty = false;
        } else {
            JarHelper jarHelper = new JarHelper(source);
            try {
                for (String entry : jarHelper.getEntries()) {
                    if (!jarHelper.getJarEntry(entry).isDirectory()) {
                        if (JarUtils.isArchive(jarHelper, entry)) {
                            File innerJar = JarUtils.extractIntoTempFile(jarHelper, entry);
                            innerJar.deleteOnExit();

                            // Stays true only while every nested archive so far is empty; the loop
                            // goes on through all entries instead of stopping early.
                            isEmpty = isEmpty(innerJar.getCanonicalPath()) && isEmpty;
                        } else {
                            isEmpty = false;
                        }
                    }
                }
            } finally {
                if (jarHelper != null)
                    jarHelper.close();
            }
        }

        return isEmpty;
    }

    /**
     * Reuses the shared helper while it has a jar and creates one otherwise; a null file returns
     * whatever helper is already held.
     */
    private static JarHelper getReleaseJarHelper(File releaseJarFile) throws IOException {
        if (releaseJarFile != null &&
            (_releaseJarHelper == null || _releaseJarHelper.getJar() == null))
            _releaseJarHelper = new JarHelper(releaseJarFile);
        return _releaseJarHelper;
    }

    private static JarHelper getPatchJarHelper(File patchJarFile) throws IOException {
        if (patchJarFile != null &&
            (_patchJarHelper == null || _patchJarHelper.getJar() == null))
            _patchJarHelper = new JarHelper(patchJarFile);
        return _patchJarHelper;
    }

    /**
     * Closes both shared helpers; the getters create new ones on a later call only when the held
     * helper is null or its getJar() returns null.
     */
    private static void cleanup() {
        if (_releaseJarHelper != null)
            _releaseJarHelper.close();

        if (_patchJarHelper != null)
            _patchJarHelper.close();
    }

    /**
     * Public form that also closes the shared carb helpers when the comparison reaches the byte
     * comparison step; diffFiles uses the private form with cleanup off.
     */
    public static boolean isDifferent(File releaseJar, String releaseJarEntry, File patchJar,
                                      String patchJarEntry,
                                      TextFileDiffFilter textFileDiffFilter,
                                      Map<String, File> baseFilteredArchives,
                                      Map<String, File> patchFilteredArchives,
                                      DiffReport report) throws Exception {

        return isDifferent(releaseJar, releaseJarEntry, patchJar, patchJarEntry, textFileDiffFilter,
                           true, baseFilteredArchives, patchFilteredArchives, report);

    }
    /**
     * Tries in turn the handler list, a nested archive comparison through JarDiff, and a filtered
     * text or byte comparison. The patch-side entry name picks the handler and the filter. When a
     * report is given, a difference found outside the handlers also records a textual diff.
     */
    private static boolean isDifferent(File releaseJar, String releaseJarEntry, File patchJar,
                                       String patchJarEntry,
                                       TextFileDiffFilter textFileDiffFilter, boolean cleanup,
                                       Map<String, File> baseFilteredArchives,
                                       Map<String, File> patchedFilteredArchives,
                                       DiffReport report) throws Exception {

        File tmpRootInnerFile = null;
        File tmpDiffInnerFile = null;

        boolean isDifferent = false;
        boolean isHandled = false;

        DefaultContentFilterer fileDiffFilterer = null;

        // The content filterer exists exactly when a text filter is given; later checks rely on
        // that pairing.
        if (textFileDiffFilter != null) {
            fileDiffFilterer = new DefaultContentFilterer(textFileDiffFilter);
        }

        JarHelper releaseCarbHelper = getReleaseJarHelper(releaseJar);
        JarHelper patchCarbHelper = getPatchJarHelper(patchJar);

        JarEntry releaseCarbJarEntry = CarbDiffUtils.getJarEntry(releaseCarbHelper, releaseJarEntry);
        JarEntry patchCarbJarEntry = CarbDiffUtils.getJarEntry(patchCarbHelper, patchJarEntry);

        // Only the first handler that accepts the entry runs; if it throws, isHandled is cleared,
        // a later accepting handler may still take the entry, and otherwise the default comparison
        // below applies.
        for (JarDiff.DiffHandler diffHandler : _diffHandlers) {
            if (diffHandler.isHandled(patchJar, patchJarEntry) && !isHandled) {
                isHandled = true;
                try {
                    tmpRootInnerFile =
                            JarUtils.extractIntoTempFile(releaseCarbHelper, releaseJarEntry);
                    tmpDiffInnerFile =
                            JarUtils.extractIntoTempFile(patchCarbHelper, patchJarEntry);

                    // Both extracted files pass through the same filter for the patch entry's
                    // name, so the two sides are treated alike before comparison.
                    if (null != fileDiffFilterer && fileDiffFilterer.canFilter(patchJarEntry)) {
                        tmpRootInnerFile =
                                fileDiffFilterer.filterPattern(tmpRootInnerFile, patchJarEntry);
                        tmpDiffInnerFile =
                                fileDiffFilterer.filterPattern(tmpDiffInnerFile, patchJarEntry);
                    }
                    isDifferent =
                            diffHandler.diff(patchJarEntry, tmpRootInnerFile, tmpDiffInnerFile);
                } catch (Exception e) {
                    _log.warning("Failed to compare file " + releaseJarEntry + " changing to default byte compare. " +
                                 e);
                    // could not properly diff, so let it be processed by default algorithm
                    isHandled = false;
                } finally {
                    if (tmpRootInnerFile != null)
                        tmpRootInnerFile.deleteOnExit();
                    if (tmpDiffInnerFile != null)
                        tmpDiffInnerFile.deleteOnExit();
                }
            }
        }

        if (!isHandled) {
            // Nested archives are compared entry by entry through JarDiff, reusing pre-filtered
            // archive files when both maps hold the respective names.
            if (JarUtils.isArchive(patchCarbHelper, patchJarEntry)) {
                isHandled = true;
                try {
                    if(null != baseFilteredArchives && baseFilteredArchives.containsKey(releaseJarEntry) && 
                       null != patchedFilteredArchives && patchedFilteredArchives.containsKey(patchJarEntry)){
                        tmpRootInnerFile = baseFilteredArchives.get(releaseJarEntry);
                        tmpDiffInnerFile = patchedFilteredArchives.get(patchJarEntry);                    
                    }else {
                        tmpRootInnerFile =
                                JarUtils.extractIntoTempFile(releaseCarbHelper, releaseCarbJarEntry.getName());
                        tmpDiffInnerFile =
                                JarUtils.extractIntoTempFile(patchCarbHelper, patchCarbJarEntry.getName());
                    }
                    // The diff receives the shared parent-class and replacement flags plus the
                    // manifest settings for this entry.
                    JarDiff jarDiff = new JarDiff(tmpRootInnerFile, _diffHandlers, fileDiffFilterer, report);
                    _log.finest("Comparing jar " + releaseJarEntry);
                    jarDiff.setIncludeParentClass(_includeParentClass);
                    jarDiff.setReplacementFlag(_replacementFlag);
                    if (_includedManifest != null && !_includedManifest.isEmpty()) {
                        if (_includedManifest.contains(patchJarEntry))
                            jarDiff.setIncludeManifest(true);
                        if (_includedManifest.contains(patchJarEntry + "!")) {
                            jarDiff.setRootJarEntry(patchJarEntry);
                            jarDiff.setIncludedManifest(_includedManifest);
                        }
                    }
                    jarDiff.diff(new File[] { tmpDiffInnerFile });
                    isDifferent = jarDiff.isEntriesDiff();

                    // Only differing archives are cached, keyed by the base-side file, for reuse
                    // by processDeltaEntry.
                    if (isDifferent) {
                        _archiveCache.put(tmpRootInnerFile, jarDiff);
                    }

                } finally {

                    if (tmpRootInnerFile != null)
                        tmpRootInnerFile.deleteOnExit();
                    if (tmpDiffInnerFile != null)
                        tmpDiffInnerFile.deleteOnExit();
                }
            }

            if (!isHandled) {

                // fileDiffFilterer is non-null here because it is built whenever
                // textFileDiffFilter is set.
                if (null != textFileDiffFilter && fileDiffFilterer.canFilter(patchJarEntry)) {

                    File originalBase =
                            JarUtils.extractIntoTempFile(releaseCarbHelper, releaseJarEntry);
                    File originalPatch =
                            JarUtils.extractIntoTempFile(patchCarbHelper, patchJarEntry);
                    originalBase.deleteOnExit();
                    originalPatch.deleteOnExit();

                    tmpRootInnerFile = fileDiffFilterer.filterPattern(originalBase, patchJarEntry);
                    tmpDiffInnerFile = fileDiffFilterer.filterPattern(originalPatch, patchJarEntry);

                    isDifferent = !FileUtils.areFilesEqual(tmpRootInnerFile, tmpDiffInnerFile);

                    isHandled = true;
                }

                // Sizes are compared first and bytes are read only when they match; an entry
                // present on one side only counts as different, and both missing counts as equal.
                try {
                    // compare byte by byte
                    if (patchCarbJarEntry != null && releaseCarbJarEntry != null) {
                        if (releaseCarbJarEntry.getSize() != patchCarbJarEntry.getSize()) {
                            isDifferent = true;
                        } else
                            isDifferent =
                                    CarbDiffUtils.hasDifferentBytes(releaseCarbHelper.getInputStream(releaseCarbJarEntry.getName()),
                                                                    patchCarbHelper.getInputStream(patchCarbJarEntry.getName()));
                    } else if (patchCarbJarEntry != null || releaseCarbJarEntry != null) {
                        isDifferent = true;
                    }
                } finally {
                    // Closes the shared carb helpers only for the public form of isDifferent.
                    if (cleanup)
                        cleanup();
                }
            }

            // The report gets a full file diff when both entries exist, otherwise a not-found
            // message naming the carb that lacks the entry.
            if (isDifferent && null != report) {

                if (patchCarbJarEntry != null && releaseCarbJarEntry != null) {
                    File baseFile =
                            JarUtils.extractIntoTempFile(releaseCarbHelper, releaseCarbJarEntry.getName());
                    File patchFile =
                            JarUtils.extractIntoTempFile(patchCarbHelper, patchCarbJarEntry.getName());

                    baseFile.deleteOnExit();
                    patchFile.deleteOnExit();

                    report.addDiff(patchCarbJarEntry.getName(),
                                   FileDiff.diff(baseFile, patchFile,report.getShowBinaryDiff()),
                                   null);

                } else if (patchCarbJarEntry != null) {
                    report.addDiff(patchCarbJarEntry.getName(),
                                   "Entry " + patchCarbJarEntry.getName() +
                                   " was not found at base carb.", null);
                } else {
                    report.addDiff(releaseCarbJarEntry.getName(),
                                   "Entry " + releaseCarbJarEntry.getName() +
                                   " was not found at patch carb.",
                                   null);
                }

            }

        }
        return isDifferent;
    }
    
    @Override
    public void setIncludedManifest(List<String> includedManifest){
        _includedManifest = includedManifest;
    }


    /**
     * Prepares a changed patch target for the delta carb and sets its action. The configured
     * strategy may become Replacement for this entry; for injected archives the delta holds only
     * changed inner entries. Afterwards the source is a file under the delta destination, null
     * when an injected archive has no delta entries, or unchanged when an injected archive shows
     * no entry differences.
     */
    private void processDeltaEntry(FileTarget releaseFileTarget, FileTarget patchFileTarget) throws CarbDiffException {
        File destFile = null;
        try {
            destFile = new File(_deltaCarbDestination, patchFileTarget.getDest());

            // An existing file at the destination leads to a unique .dup temp name in the same
            // directory, so two targets with one destination do not overwrite each other.
            if (destFile.exists()) {
                destFile =
                        File.createTempFile(destFile.getName(), ".dup", destFile.getParentFile());
            }

            Strategy strategy = _strategy;

            // switchToReplacement turns injection into replacement for forced targets and for new
            // archives placed under a different path.
            if (strategy.isInjection() && switchToReplacement(releaseFileTarget, patchFileTarget)) {
                strategy = Strategy.Replacement;
            }

            if (strategy.isInjection()) {

                if (null != releaseFileTarget &&
                    (JarUtils.isArchive(getPatchJarHelper(_patchDataFile),
                                        patchFileTarget.getSource()) ||
                     (JarUtils.isArchive(getPatchJarHelper(_patchDataFile),
                                         patchFileTarget.getSource()) && null != patchFileTarget &&
                      null != patchFileTarget.getAction() &&
                      patchFileTarget.getAction().equals(strategy.getXmlName())))) {

                    File tmpBaseInnerJar = null;
                    File tmpDiffInnerJar = null;
                    // Pre-filtered archives are used when both maps have the entries; otherwise
                    // both archives are extracted from the carbs to temp files.
                    if(null != _baseFilteredArchives && _baseFilteredArchives.containsKey(releaseFileTarget.getSource()) && 
                       null != _patchedFilteredArchives && _patchedFilteredArchives.containsKey(patchFileTarget.getSource())){
                        tmpBaseInnerJar = _baseFilteredArchives.get(releaseFileTarget.getSource());
                        tmpDiffInnerJar = _patchedFilteredArchives.get(patchFileTarget.getSource());                    
                    }else {
                        JarEntry releaseCarbJarEntry =
                            CarbDiffUtils.getJarEntry(getReleaseJarHelper(_releaseDataFile),
                                                      releaseFileTarget.getSource());
                        JarEntry patchCarbJarEntry =
                            CarbDiffUtils.getJarEntry(getPatchJarHelper(_patchDataFile),
                                                      patchFileTarget.getSource());

                        tmpBaseInnerJar =
                                JarUtils.extractIntoTempFile(getReleaseJarHelper(_releaseDataFile),
                                                             releaseCarbJarEntry.getName());
                        tmpDiffInnerJar =
                                JarUtils.extractIntoTempFile(getPatchJarHelper(_patchDataFile),
                                                             patchCarbJarEntry.getName());
                        if (tmpBaseInnerJar != null)
                            tmpBaseInnerJar.deleteOnExit();
                        if (tmpDiffInnerJar != null)
                            tmpDiffInnerJar.deleteOnExit();
                    }

                    // A JarDiff cached by isDifferent for the same base file is reused; otherwise
                    // a new one is built without a filter or report.
                    JarDiff jarDiff = _archiveCache.get(tmpBaseInnerJar);
                    if (jarDiff == null) {
                        jarDiff = new JarDiff(tmpBaseInnerJar, _diffHandlers, null, null);
                        jarDiff.setIncludeParentClass(_includeParentClass);
                        if (_includedManifest != null && !_includedManifest.isEmpty() &&
                            (_includedManifest.contains(patchFileTarget.getDest()) ||
                             _includedManifest.contains(patchFileTarget.getDest() + "!"))) {
                            jarDiff.setIncludeManifest(true);
                        }
                        jarDiff.diff(new File[] { tmpDiffInnerJar });
                    }

                    if (jarDiff.isEntriesDiff()) {
                        _log.finer("Entry " + patchFileTarget.getSource() + " is an archive, obtaining sparse jar.");

                        strategy = Strategy.Injection;

                        // we percolate changes of signed jars up to the root
                        if (jarDiff.isCompleteReplacement() || jarDiff.isSignedJar()) {
                            strategy = Strategy.Replacement;
                        } else {
                            // The sparse archive is looked up by the patch-side file in the map
                            // that createDeltaJar returns.
                            Map<File, File> innerJars =
                                jarDiff.createDeltaJar(destFile);

                            Collection<String> entries =
                                    JarUtils.getJarEntries(innerJars.get(tmpDiffInnerJar),
                                                           null);

                            if (entries != null && !entries.isEmpty()) {
                                // A rename is tried first, with a copy as fallback when it fails,
                                // for instance across file systems.
                                if (!innerJars.get(tmpDiffInnerJar).renameTo(destFile)) {
                                    FileCopy.copy(innerJars.get(tmpDiffInnerJar),
                                                  destFile);
                                }

                                patchFileTarget.setSource(destFile.getAbsolutePath());
                            } else {
                                _log.fine("Archive " + tmpDiffInnerJar.getPath() +
                                          " does not have some entries in base archive.");

                                // A null source makes diffFiles leave this target out, since
                                // isEmpty treats it as empty.
                                patchFileTarget.setSource(null);
                            }
                        }
                    }

                } else if (null != releaseFileTarget ||
                           !JarUtils.isArchive(getPatchJarHelper(_patchDataFile),
                                               patchFileTarget.getSource()) ||
                           !JarUtils.isArchive(getReleaseJarHelper(_releaseDataFile),
                                               patchFileTarget.getSource())) {
                    strategy = Strategy.Replacement;
                }
            }

            // Replacement writes the whole patch entry, taken from the filtered archive stored
            // under the target's destination if present, else extracted from the patch carb; the
            // source is repointed to the destination file either way.
            if (strategy.isReplacement() || strategy.isReplacementInUse() ||
                (null == releaseFileTarget &&
                 JarUtils.isArchive(getPatchJarHelper(_patchDataFile), patchFileTarget.getSource()) &&
                 JarUtils.isArchive(getReleaseJarHelper(_releaseDataFile),
                                    patchFileTarget.getSource()))) { // either the file was not found or is an archive

                _log.finest("Entry " + patchFileTarget.getDest() +
                            " has changed so marking as replacement.");

                JarHelper patchJarHelper = getPatchJarHelper(_patchDataFile);

                if(null != _patchedFilteredArchives && _patchedFilteredArchives.containsKey(patchFileTarget.getDest())){
                    FileCopy.copy(_patchedFilteredArchives.get(patchFileTarget.getDest()), destFile);
                } else{
                    JarEntry sourcePatch =
                        CarbDiffUtils.getJarEntry(patchJarHelper, patchFileTarget.getSource());
                    if (sourcePatch != null)
                        patchJarHelper.extract(sourcePatch, destFile);                    
                }
                patchFileTarget.setSource(destFile.getAbsolutePath());
            }

            _log.finest("Entry " + patchFileTarget.getDest() + " is different.");
            // The XML name of the final strategy becomes the action recorded on the target.
            patchFileTarget.setAction(strategy.getXmlName());
        } catch (Exception anyException) {
            throw new CarbDiffException(anyException);
        } finally {
            // The written file is only scheduled for deletion at JVM exit, so it stays in place
            // for the rest of the run.
            destFile.deleteOnExit();
        }
    }

    /**
     * Takes effect for the release carb only when no helper with an open jar is already held.
     */
    @Override
    public void setReleaseDataFile(File releaseDataFile) {
        _releaseDataFile = releaseDataFile;
    }

    /**
     * Takes effect for the patch carb only when no helper with an open jar is already held.
     */
    @Override
    public void setPatchDataFile(File carbDataFile) {
        _patchDataFile = carbDataFile;
    }
    
    /**
     * Appends one TextDiffHandler after the existing handlers, so earlier handlers take precedence
     * for entries they accept; each file type of the filter contributes its extension and compiled
     * regex. With a null filter the handler is added with no patterns and the previous filter is
     * kept.
     */
    @Override
    public void setTextFileDiffFilter(TextFileDiffFilter textFileDiffFilter){
        TextDiffHandler textDiffHandler = new TextDiffHandler(_report);
        if (textFileDiffFilter != null) {
            _textFileDiffFilter = textFileDiffFilter;        
            for(FileType fileType: _textFileDiffFilter.getFileTypes()){
                textDiffHandler.addTypePattern(fileType.getExtension(),Pattern.compile(fileType.getRegex()));
            }
        }
        _diffHandlers.add(textDiffHandler);
    }
    
    @Override
    public void setBaseFilteredArchives(Map<String, File> filteredArchives){
        _baseFilteredArchives = filteredArchives;
    }
    
    @Override
    public void setPatchedFilteredArchives(Map<String, File> filteredArchives){
        _patchedFilteredArchives = filteredArchives;
    }
    
    /**
     * Pushes the report into every handler, including those built before a report was set; a
     * handler added later by setTextFileDiffFilter takes the report held at that time.
     */
    @Override
    public void setDiffReport(DiffReport report){
        _report = report;
        for (JarDiff.DiffHandler diffHandler : _diffHandlers) {
            diffHandler.setDiffReport(_report);
        }
    }
    
    /**
     * Static, so the setting is shared by all instances and used both for the class expansion in
     * diffFiles and by JarDiff.
     */
    @Override
    public void setIncludeParentClass(boolean includeParentClass){
        _includeParentClass=includeParentClass;
    }

    /**
     * Replacement is required for a forced target, or for a new entry whose source differs from
     * its destination and is an archive in the patch carb. Example: no release target, source
     * lib/x.jar and destination app/x.jar gives true when lib/x.jar is an archive.
     */
    public boolean switchToReplacement(FileTarget releaseFileTarget,
                                       FileTarget patchFileTarget)
            throws IllegalArgumentException, IOException {

        boolean isRequired = false;

        if (patchFileTarget.isForced()) {
            isRequired = true;
        } else if (releaseFileTarget == null && patchFileTarget != null &&
                   !patchFileTarget.getSource().equals(patchFileTarget.getDest()) &&
                   JarUtils.isArchive(getPatchJarHelper(_patchDataFile),
                                      patchFileTarget.getSource())) {
            isRequired = true;
        }

        return isRequired;

    }
}
