/*
 * Holds the state of one regeneration run in a single shared instance that is created lazily. The
 * state covers which files, components and feature sets a patch or run modified, which POM
 * components and feature sets must be rebuilt, and a map from each file to regenerate to the
 * source files it is built from. setUp installs the modified-file map, the query-mode flag and an
 * optional filter for one library type, and the add methods then gather what must be regenerated.
 * reset drops the instance, and the static predicates report whether any regeneration is pending.
 */
package com.oracle.cie.gdr.helpers;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.libraries.LibraryException;
import com.oracle.cie.gdr.libraries.LibraryType;
import com.oracle.cie.gdr.nio.NioHelper;
import com.oracle.cie.gdr.patch.PatchHandlerFactory;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class RegenerationHelper {
    public static final String TEMPINVENTORY_DIR = "tempInventory";
    /**
     * Created on the first getInstance call, and again on the first call after each reset.
     */
    private static RegenerationHelper _instance;
    private Set<Component> _modifiedComponents;
    private Set<Component> _pomComponentsToRegenerate;
    private Set<FeatureSet> _modifiedFeatureSets;
    private Set<FeatureSet> _pomFeatureSetsToRegenerate;
    /**
     * Replaced as a whole by setModifiedFiles; callers that later change the map they passed in
     * change this state too.
     */
    private Map<Path, Set<String>> _modifiedFiles;
    // Locate the patch directory
    public static final String PATCH_DIR = "patches";
    private boolean _queryMode = false;
    // Maps each file to be regenerated to the source files it is built from.
    private Map<Path, Set<Path>> _filesToRegenerate;
    /**
     * True only when the modified-file map has exactly one key and that key is the path for "all".
     */
    private boolean _regenerateAllFiles = false;
    /**
     * Null means no filter, so regenerateType accepts every library type.
     */
    private Set<LibraryType> targetLibraryTypes;

    /**
     * Every collection preserves insertion order, so iteration follows the order in which entries
     * were added.
     */
    private RegenerationHelper() {
        _modifiedComponents = new LinkedHashSet<Component>();
        _modifiedFeatureSets = new LinkedHashSet<FeatureSet>();
        _filesToRegenerate = new LinkedHashMap<Path, Set<Path>>();
        _pomComponentsToRegenerate = new LinkedHashSet<Component>();
        _pomFeatureSetsToRegenerate = new LinkedHashSet<FeatureSet>();
        _modifiedFiles = new LinkedHashMap<Path, Set<String>>();
    }

    public static RegenerationHelper getInstance() {
        if (_instance == null) {
            _instance = new RegenerationHelper();
        }

        return _instance;
    }

    /**
     * Forgets what the last patch or run modified and what it regenerated, so that the next one in
     * the same JVM starts from nothing.
     */
    public static void reset() {
        _instance = null;
    }

    public static void setUp(final Map<Path, Set<String>> modifiedFiles,
                             final boolean queryMode, final String targetLibraryType)
            throws DataHandlerException, GdrException, IOException {
        // getInstance must run first so that _instance is non-null for the next two calls;
        // setModifiedFiles also empties any pending files to regenerate.
        RegenerationHelper.getInstance().setModifiedFiles(modifiedFiles);
        _instance.setQueryMode(queryMode);
        _instance.setTargetLibraryType(targetLibraryType);
    }

    public Set<Component> getModifiedComponents() {
        return _modifiedComponents;
    }

    /**
     * Flattens the map's values into one set; a null or empty map changes nothing, and components
     * that appear under several keys are kept once.
     */
    public void addModifiedComponents(final Map<String, Set<Component>> modifiedComponents) {
        if (modifiedComponents != null && !modifiedComponents.isEmpty()) {
            for (Set<Component> components : modifiedComponents.values()) {
                _modifiedComponents.addAll(components);
            }
        }
    }

    public void addModifiedComponents(final Set<Component> modifiedComponents) {
        if (modifiedComponents != null && !modifiedComponents.isEmpty()) {
            _modifiedComponents.addAll(modifiedComponents);
        }
    }

    public Set<FeatureSet> getModifiedFeatureSets() {
        return _modifiedFeatureSets;
    }

    public void addModifiedFeatureSets(final Map<String, Set<FeatureSet>> modifiedFeatureSets) {
        if (modifiedFeatureSets != null && !modifiedFeatureSets.isEmpty()) {
            for (Set<FeatureSet> modifiedFeatures : modifiedFeatureSets.values()) {
                _modifiedFeatureSets.addAll(modifiedFeatures);
            }
        }
    }

    public void addModifiedFeatureSets(final Set<FeatureSet> modifiedFeatureSets) {
        if (modifiedFeatureSets != null && !modifiedFeatureSets.isEmpty()) {
            _modifiedFeatureSets.addAll(modifiedFeatureSets);
        }
    }

    public Set<Component> getPomComponentsToRegenerate() {
        return _pomComponentsToRegenerate;
    }

    public void addPomComponentToRegenerate(final Component pomComponent) {
        if (pomComponent != null) {
            _pomComponentsToRegenerate.add(pomComponent);
        }
    }

    public Set<FeatureSet> getPomFeatureSetsToRegenerate() {
        return _pomFeatureSetsToRegenerate;
    }

    public void addPomFeatureSetToRegenerate(final FeatureSet pomFeatureSet) throws GdrException, IOException, DataHandlerException {
        if (pomFeatureSet != null) {
            _pomFeatureSetsToRegenerate.add(pomFeatureSet);
        }
    }

    /**
     * The map must be non-null because its key set is read. For example, a map with the single key
     * "all" sets the flag, while keys "all" and "x" leave it false.
     */
    public void setModifiedFiles(Map<Path, Set<String>> modifiedFiles) {
        _filesToRegenerate.clear();
        _regenerateAllFiles = false;
        _modifiedFiles = modifiedFiles;
        if (modifiedFiles.keySet().size() == 1 && modifiedFiles.keySet().contains(
                NioHelper.getInstance().getPath("all")))
        _regenerateAllFiles = true;
    }

    public Map<Path, Set<String>> getModifiedFiles() {
        return _modifiedFiles;
    }

    public boolean needToRegenerateAllFiles() {
        return _regenerateAllFiles;
    }
    
    /**
     * After setTargetLibraryType is given a type name, only that type returns true; after a null
     * or empty name, every type returns true.
     */
    public boolean regenerateType(LibraryType type) {
        return targetLibraryTypes == null || targetLibraryTypes.contains(type);
    }

    public void setTargetLibraryType(final String targetLibraryType) {
        if (!StringUtil.isNullOrEmpty(targetLibraryType)) {
            targetLibraryTypes = new LinkedHashSet<LibraryType>();
            // valueOf requires the exact constant name and throws IllegalArgumentException for any
            // other string.
            targetLibraryTypes.add(LibraryType.valueOf(targetLibraryType));
        } else {
            targetLibraryTypes = null;
        }
    }

    /**
     * Runs the home's patch handler for patchID with the flag true and this shared state; any
     * exception it throws is wrapped in a LibraryException that names the patch and the home.
     */
    public void rollBackMetadata(final Path oracleHome, final String patchID) throws LibraryException {
        try {
            PatchHandlerFactory.getPatchHandler(oracleHome).processUpdatePatch(patchID, true, RegenerationHelper.getInstance());
        } catch (Exception e) {
            throw new LibraryException("Failed to rollback inventory patches for patch " + patchID + " from home "
                    + oracleHome, e);
        }
    }

    public boolean getQueryMode() {
        return this._queryMode;
    }

    public void setQueryMode(boolean value) {
        _queryMode = value;
    }

    /**
     * Returns the live key view, so removing a path here also removes its source-file entry.
     */
    public Set<Path> getFilesToRegenerate() {
        return _filesToRegenerate.keySet();
    }

    public Map<Path, Set<Path>> getSourceFilesToRegenerate() {
        return _filesToRegenerate;
    }

    /**
     * An existing entry and its source files are left unchanged; a new entry starts with an empty
     * set.
     */
    public synchronized void addFilesToRegenerate(Path file) {
        if (!_filesToRegenerate.containsKey(file)) {
            _filesToRegenerate.put(file, new HashSet<Path>());
        }
    }

    /**
     * When the file has no entry yet, the caller's set itself is stored, so later merges for the
     * same file add to that set.
     */
    public synchronized void addSourceFilesToRegenerate(Path file, Set<Path> sourceFiles) {
        if (_filesToRegenerate.containsKey(file)) {
            Set<Path> existingFiles = _filesToRegenerate.get(file);
            existingFiles.addAll(sourceFiles);
            _filesToRegenerate.put(file, existingFiles);
        } else {
            _filesToRegenerate.put(file, sourceFiles);
        }
    }
    
    /**
     * False only when there are no modified files and no modified components or feature sets. For
     * example, an empty file map with one modified component gives true.
     */
    public static boolean isRegenerateState() {
        return !(RegenerationHelper.getInstance().getModifiedFiles().isEmpty() && !hasModifiedMetaData());
    }
    
    /**
     * True when at least one component or feature set has been recorded as modified.
     */
    public static boolean hasModifiedMetaData() {
        return !(RegenerationHelper.getInstance().getModifiedComponents().isEmpty() &&
                    RegenerationHelper.getInstance().getModifiedFeatureSets().isEmpty());
    }
}
