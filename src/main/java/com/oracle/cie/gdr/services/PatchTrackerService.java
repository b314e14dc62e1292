package com.oracle.cie.gdr.services;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.nio.NioHelper;
import com.oracle.cie.gdr.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Tracks patches and if they should be considered applied or not.
 *
 */
public class PatchTrackerService {
    /**
     * Patch status info enum
     *
     */
    public enum PatchStatus {
        APPLIED, NOT_APPLIED, REMOVED;

        public boolean isApplied() {
            return this == APPLIED;
        }

        public boolean isNotApplied() {
            return this == NOT_APPLIED;
        }

        public boolean isRemoved() {
            return this == REMOVED;
        }
    }

    /**
     * The system file extension which indicates the patch has been applied.
     */
    public static String PATCH_APPLIED_FILE_EXTENSION = ".applied";
    /**
     * On disk, each non-empty subdirectory of this directory is a patch id, and a "<id>.applied"
     * file beside it marks the patch as applied. Both maps keep insertion order.
     */
    private Path _patchesDir;
    private Map<String, PatchStatus> _patchStatuses = new LinkedHashMap<String, PatchStatus>();
    private Map<String, Path> _patchIdDirs = new LinkedHashMap<String, Path>();

    /**
     * Gets a new patch application tracker service instance associated with a given patch directory.
     *
     * @param patchesDir Directory containing patch files needing to be tracked
     * @return New PatchTrackerService
     * @throws IOException
     */
    public static PatchTrackerService getPatchApplicationTrackerService(File patchesDir) throws IOException {
        return new PatchTrackerService(patchesDir);
    }

    /**
     * Gets a new patch application tracker service instance associated with a given patch directory.
     *
     * @param patchesDir Directory containing patch files needing to be tracked
     * @return New PatchTrackerService
     * @throws IOException
     */
    public static PatchTrackerService getPatchApplicationTrackerService(Path patchesDir) throws IOException {
        return new PatchTrackerService(patchesDir);
    }

    /**
     * Constructor used by the <code>getPatchApplicationTrackerService</code> methods above.
     *
     * @param patchesDir Directory containing patch files needing to be tracked
     * @throws IOException
     */
    protected PatchTrackerService(File patchesDir) throws IOException {
        this(NioHelper.getInstance().getPath(patchesDir));
    }

    /**
     * Constructor used by the <code>getPatchApplicationTrackerService</code> methods above.
     *
     * @param patchesDir Directory containing patch files needing to be tracked
     * @throws IOException
     */
    protected PatchTrackerService(Path patchesDir) throws IOException {
        _patchesDir = patchesDir;
        init();
    }

    /**
     * Initializes the patch statuses map and patch ids to patch dir map.
     *
     * @throws IOException Thrown when the specified patch directory was either null or
     *         not an actual directory.
     */
    private void init() throws IOException  {
        Path patchDir = getPatchesDirPath();

        if (patchDir == null) {
            throw new IOException("The patch directory specified was null.");
        }

        if (! Files.isDirectory(patchDir)) {
            throw new IOException("The patch directory specified either did not exist or was not a directory " +
                                  getPatchesDirPath());
        }

        // Order matters. Applied markers are collected first, empty directories are deleted, and
        // then non-empty directories are listed. A marker without a matching non-empty directory
        // ends up REMOVED.
        Collection<String> appliedPatches = new HashSet<String>();

        try (DirectoryStream<Path> patchAppliedFiles = Files.newDirectoryStream(patchDir,
                                                                                "*" + PATCH_APPLIED_FILE_EXTENSION)) {
            for (Path patchAppliedFile : patchAppliedFiles) {
                String patchId = patchAppliedFile.getFileName().toString();
                // Only the last dot is stripped, so "p.1.applied" gives "p.1".
                patchId = patchId.substring(0, patchId.lastIndexOf("."));
                appliedPatches.add(patchId);
            }
        }

        // Delete any empty directories
        try (DirectoryStream<Path> files = Files.newDirectoryStream(patchDir)) {
            for (Path file : files) {
                if (Files.isDirectory(file) && FileUtils.isDirectoryEmpty(file)) {
                    Files.delete(file);
                }
            }
        }

        try (DirectoryStream<Path> patchIdDirs = Files.newDirectoryStream(
            patchDir, new DirectoryStream.Filter<Path>() {
                @Override
                public boolean accept(Path pathname) throws IOException {
                    if (Files.isDirectory(pathname)) {
                        return !FileUtils.isDirectoryEmpty(pathname);
                    }
                    return false;
                }
            })) {

            for (Path patchIdDir : patchIdDirs) {
                String patchId = patchIdDir.getFileName().toString();

                // Removing the id leaves only markers with no directory in the set.
                PatchStatus status = appliedPatches.remove(patchId) ?  PatchStatus.APPLIED : PatchStatus.NOT_APPLIED;
                _patchStatuses.put(patchId, status);
                _patchIdDirs.put(patchId, patchIdDir);
            }
        }

        if (! appliedPatches.isEmpty()) {
            for (String patchId : appliedPatches) {
                // These ids get a status but no directory entry, so a later patchApplied on them
                // throws FileNotFoundException.
                patchRemoved(patchId);
            }
        }
    }

    /**
     * Gets the patches directory backing this patch application tracker service.
     *
     * @return The patches directory
     */
    public File getPatchesDir() {
        return getPatchesDirPath() != null ? getPatchesDirPath().toFile() : null;
    }

    /**
     * Gets the patches directory backing this patch application tracker service.
     *
     * @return The patches directory
     */
    public Path getPatchesDirPath() {
        return _patchesDir;
    }

    /**
     * Gets all of the ids of the patches being tracked by this service.
     *
     * @return Set of patch ids
     */
    public Set<String> getPatchIds() {
        // A sorted copy, so callers cannot change the tracked ids through it.
        return new TreeSet<String>(_patchStatuses.keySet());
    }

    /**
     * Returns true if one or more of the patch statuses is not applied.
     * This is a general way to check if a caller of patch <code>resetStatuses()</code>
     * has actually changed the status of patches.
     *
     * @return true if one or more of the patch statuses is not applied.
     */
    public boolean statusChanged() {
        // Any status other than APPLIED counts, REMOVED included. An empty tracker returns false.
        for (PatchStatus status : _patchStatuses.values()) {
            if (! status.isApplied()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Gets the mapping of patch ids to their statuses.
     *
     * @return Map of patch ids to their statuses
     */
    public Map<String, PatchStatus> getPatchStatuses() {
        // The live map is returned, so changes made through it change this service's state.
        return _patchStatuses;
    }

    /**
     * Gets all of the applied patches being tracked by this service.
     *
     * @return Set of applied patch ids
     */
    public Set<String> getAppliedPatches() {
        return getPatchesWithStatus(PatchStatus.APPLIED);
    }

    /**
     * Gets all of the removed patches being tracked by this service.
     *
     * @return Set of removed patch ids
     */
    public Set<String> getRemovedPatches() {
        return getPatchesWithStatus(PatchStatus.REMOVED);
    }

    /**
     * Gets all of the not applied patches being tracked by this service.
     *
     * @return Set of not applied patch ids
     */
    public Set<String> getNotAppliedPatches() {
        return getPatchesWithStatus(PatchStatus.NOT_APPLIED);
    }

    /**
     * Gets all of the patches being tracked by this service with the specified status.
     *
     * @param status Status to get patches for
     * @return Set of patch ids with specified status
     */
    public Set<String> getPatchesWithStatus(PatchStatus status) {
        return getPatchesWithStatus(status, getPatchStatuses());
    }

    /**
     * Gets patches from the specified statuses map with the specified status.
     *
     * @param status Status to filter patches by
     * @return Set of patch ids with specified status
     */
    public static Set<String> getPatchesWithStatus(PatchStatus status, Map<String, PatchStatus> patchStatuses) {
        // Keeps the map's iteration order. A null or empty map gives an empty set.
        Set<String> patches = new LinkedHashSet<String>();

        if (patchStatuses != null && !patchStatuses.isEmpty()) {
            for (Map.Entry<String, PatchStatus> entry : patchStatuses.entrySet()) {
                if (entry.getValue() == status) {
                    patches.add(entry.getKey());
                }
            }
        }

        return patches;
    }

    
    /**
     * Returns true if the specified patch id is marked as applied in the status map, otherwise false.
     *
     * @param patchId Patch id to check status of
     * @return true if the specified patch id is marked as applied in the status map, otherwise false.
     */
    public boolean isPatchApplied(String patchId) {
        // The id must be tracked. For an unknown id, get returns null and this throws
        // NullPointerException. The same applies to isPatchRemoved.
        return _patchStatuses.get(patchId).isApplied();
    }

    /**
     * Returns true if the specified patch id is marked as removed in the status map, otherwise false.
     *
     * @param patchId Patch id to check status of
     * @return true if the specified patch id is marked as removed in the status map, otherwise false.
     */
    public boolean isPatchRemoved(String patchId) {
        return _patchStatuses.get(patchId).isRemoved();
    }

    /**
     * Gets the patch directory for the specified patch id, or null if the id is not being tracked by this service.
     *
     * @param patchId Id of patch to get directory for
     * @return Patch directory or null if the patch id is unknown to this service
     */
    public File getPatchIdDir(String patchId) {
        return getPatchIdDirPath(patchId) != null ? getPatchIdDirPath(patchId).toFile() : null;
    }

    /**
     * Gets the patch directory for the specified patch id, or null if the id is not being tracked by this service.
     *
     * @param patchId Id of patch to get directory for
     * @return Patch directory or null if the patch id is unknown to this service
     */
    public Path getPatchIdDirPath(String patchId) {
        return _patchIdDirs.get(patchId);
    }

    /**
     * Gets all of the patch id directories tracked by this service.
     *
     * @return Collection of patch id directory files.
     */
    public Collection<File> getPatchIdDirs() {
        HashSet<File> patchIdDirs = new HashSet<File>();

        for (Path patchIdDir : getPatchIdDirPaths()) {
            patchIdDirs.add(patchIdDir.toFile());
        }

        return patchIdDirs;
    }

    /**
     * Gets all of the patch id directories tracked by this service.
     *
     * @return Collection of patch id directory paths.
     */
    public Collection<Path> getPatchIdDirPaths() {
        return new HashSet<Path>(_patchIdDirs.values());
    }

    /**
     * Sets all the patches being tracked by this patch tracker as applied.
     *
     * @throws IOException
     */
    public void patchesApplied() throws IOException {
        // patchApplied only replaces values of existing keys, which is not a structural change, so
        // iterating the entry set here does not fail. REMOVED ids are skipped; those found at init
        // have no directory and would throw.
        for (Map.Entry<String, PatchStatus> entry : _patchStatuses.entrySet()) {
            String patchId = entry.getKey();

            // Only mark a patch as applied if it was not previously removed
            if (! entry.getValue().isRemoved()) {
                patchApplied(patchId);
            }
        }
    }

    /**
     * Marks the specified patch id as applied by creating a patch applied file within the patches directory.
     * If the referenced patch id is unknown to this service an IOException will be thrown.
     *
     * @param patchId Id of patch to mark as applied
     * @throws IOException Thrown if the patch applied file cannot created or if unknown patch id was specified
     */
    public void patchApplied(String patchId) throws IOException {
        if (StringUtil.isNullOrEmpty(patchId)) {
            throw new IOException("The patch id specified was null or empty.");
        }

        Path patchIdDir = _patchIdDirs.get(patchId);

        // Only ids found as non-empty directories at init can be marked applied.
        if (patchIdDir == null) {
            throw new FileNotFoundException("Unable to find patch directory corresponding to patch id " + patchId);
        }

        Path patchAppliedFile = getPatchAppliedFilePath(patchId);

        // Guarded because createFile fails if the file already exists, which makes repeated calls
        // harmless.
        if (! Files.exists(patchAppliedFile)) {
            Files.createFile(patchAppliedFile);
        }

        _patchStatuses.put(patchId, PatchStatus.APPLIED);
    }

    /**
     * Marks the specified patch id as removed and deleting its patch applied file.
     *
     * @param patchId Id of patch to mark as removed
     * @throws IOException Thrown if the patch applied file cannot deleted
     */
    public void patchRemoved(String patchId) throws IOException {
        // The marker is deleted before the status changes, so a failed delete leaves the status as
        // it was. An unknown id is added to the statuses as REMOVED without a directory entry.
        deletePatchAppliedFile(patchId);
        _patchStatuses.put(patchId, PatchStatus.REMOVED);
    }

    /**
     * Resets the file-system and internal status map of all not removed patches to not applied.
     *
     * @throws IOException If the patch applied file cannot be removed
     */
    public void resetStatuses() throws IOException {
        // REMOVED statuses are kept. With no tracked directories, nothing is reset.
        if (! _patchIdDirs.isEmpty()) {
            for (Map.Entry<String, PatchStatus> entry : _patchStatuses.entrySet()) {
                String patchId = entry.getKey();

                if (! entry.getValue().isRemoved()) {
                    _patchStatuses.put(patchId, PatchStatus.NOT_APPLIED);
                    deletePatchAppliedFile(patchId);
                }
            }
        }
    }

    /**
     * Deletes the patch applied file for the specified patch id.
     *
     * @param patchId Id of patch to delete applied file for
     * @throws IOException Thrown if the patch applied file cannot deleted
     */
    private void deletePatchAppliedFile(String patchId) throws IOException {
        Path patchAppliedFile = getPatchAppliedFilePath(patchId);

        if (Files.exists(patchAppliedFile)) {
            Files.delete(patchAppliedFile);

            // Re-checked so a delete that returns normally but leaves the file behind still fails
            // loudly.
            if (Files.exists(patchAppliedFile)) {
                throw new IOException("Unable to delete patch applied file " + patchAppliedFile);
            }
        }
    }

    /**
     * Gets the patch applied file path for the specified patch id.
     *
     * @param patchId Id of patch to get applied file for
     * @return Patch applied file
     * @throws IOException
     */
    private Path getPatchAppliedFilePath(String patchId) throws IOException {
        if (StringUtil.isNullOrEmpty(patchId)) {
            throw new IOException("The patch id specified was null or empty.");
        }

        // The marker sits beside the patch directories: for id "p1" it is <patchesDir>/p1.applied.
        return _patchesDir.resolve(patchId + PATCH_APPLIED_FILE_EXTENSION);
    }
}
