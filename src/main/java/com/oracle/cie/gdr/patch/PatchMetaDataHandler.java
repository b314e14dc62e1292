package com.oracle.cie.gdr.patch;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.dao.cmn.QuickReference;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.rgy.BaseInfoReference;
import com.oracle.cie.gdr.nio.NioCopy;
import com.oracle.cie.gdr.selection.Status;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.glcm.opatch.common.api.Patch;

/**
 * Used to apply GDR registry upgrades during patches.
 *
 */
public abstract class PatchMetaDataHandler<T extends BaseInfoReference> extends SharedPatchMetaDataHandler<T> {
    /**
     * Constructs a new PatchMetaDataHandler
     *
     * @param patch Patch for this patch metadata handler to operate on.
     *
     */
    public PatchMetaDataHandler(InternalPatchHandler patchHandler, Patch patch) {
        super(patchHandler, patch);
    }

    /**
     * Get the patch upgrades directory for this patch
     *
     * @return Patch upgrades directory
     * @throws GdrException
     */
    protected abstract Path getPatchUpgradesDirectory() throws GdrException;

    /**
     * Get the patch deinstall directory for this patch
     *
     * @return Patch deinstall directory
     * @throws GdrException
     */
    protected abstract Path getPatchDeinstallDirectory() throws GdrException;

    /**
     * Gets the patch install directory for the patch.
     *
     * @return Patch install directory
     * @throws GdrException
     */
    protected abstract Path getPatchInstallDirectory() throws GdrException;

    /**
     * Gets a list of affected <code>T</code> and their desired versions from the specified patch's upgrade directory.
     *
     * @param patchMetaDataFiles Patch meta data files to get references for
     * @return The unique set of metadata references in the upgrade directory.
     */
    protected abstract Set<Reference> getPatchMetaDataRefs(List<Path> patchMetaDataFiles) throws DataHandlerException, GdrException, IOException;

    /**
     * Gets all <code>T</code> in the registry.
     *
     * @return All registry infos.
     */
    protected abstract List<T> getAllRegistryInfos() throws GdrException;

    /**
     * Gets all <code>T</code> for the specified patch.
     *
     * @param patchUpi The patch id to get all registry infos for.
     *
     * @return All registry infos.
     */
    protected abstract List<T> getRegistryInfosForPatch(String patchUpi) throws GdrException;

    /**
     * Gets the source for copying the metadata file from.
     *
     * @param patchMetaDataRef Patched registry reference to get patch metadata for.
     * @return Path to source file
     * @throws GdrException
     */
    protected abstract Path getMetaDataSource(Reference patchMetaDataRef) throws GdrException;

    /**
     * Gets the destination directory where to copy the metadata file to.
     *
     * @param patchMetaDataRef Patched registry reference to get patch metadata for.
     * @return Path to destination
     * @throws GdrException
     */
    protected abstract Path getMetaDataDest(Reference patchMetaDataRef) throws GdrException;

    /**
     * Gets the source to destination map for copying any additional patch metadata files from.
     *
     * @param patchMetaDataRef Patched registry reference to get additional patch metadata for.
     * @return Map of additional sources and destinations
     * @throws GdrException
     */
    protected abstract Map<Path, Path> getAdditionalMetaDataMappings(Reference patchMetaDataRef) throws GdrException;

    /**
     * Applies upgrades based on this patches upgrades directory.
     *
     * @throws GdrException
     * @throws IOException
     * @throws DataHandlerException
     */
    @Override
    public void applyUpgradePatches() throws GdrException, IOException, DataHandlerException {
        // Runs three phases in a fixed order: upgrades, then deinstallation, then installation.
        // Unlike the deinstall and install directories, this path is not null-checked, so
        // implementations must return a non-null path.
        Path patchUpgradesDir = getPatchUpgradesDirectory();

        if (Files.isDirectory(patchUpgradesDir)) {
            List<Path> patchMetaDataFiles = getPatchMetaDataFiles(patchUpgradesDir);
            Set<Reference> patchMetaDataRefs = getPatchMetaDataRefs(patchMetaDataFiles);

            // An upgrades directory with no .xml files, or whose files yield no references, skips
            // the registry read entirely.
            if (!patchMetaDataRefs.isEmpty()) {
                // Read once and shared by every reference below, so changes made by
                // applyPatchRegistryInfo are not re-read between references.
                List<T> allRegistryInfos = getAllRegistryInfos();

                for (Reference patchMetaDataRef : patchMetaDataRefs) {
                    String patchMetaDataVersion = patchMetaDataRef.getVersion();

                    // Both lookups use the same name and the ".*" pattern; only the installed
                    // matches are moved to the patch version.
                    List<T> matchingInstalledInfos =
                            getMatchingInstalledRegistryInfos(allRegistryInfos, patchMetaDataRef.getName(),
                                                                                ".*");
                    List<T> matchingNotInstalledInfos =
                            getMatchingRegistryInfos(allRegistryInfos, patchMetaDataRef.getName(),
                                                               ".*", Status.notinstalled);

                    if (!matchingInstalledInfos.isEmpty()) {
                        applyPatchRegistryInfo(matchingInstalledInfos, patchMetaDataVersion);
                    }

                    // Metadata is saved even when only not-installed entries match. A name with no
                    // registry entry at all gets no metadata copied.
                    if (!matchingInstalledInfos.isEmpty() ||
                        !matchingNotInstalledInfos.isEmpty()) {
                        savePatchMetaData(patchMetaDataRef);
                    }
                }
            }
        }

        // Each of the next two phases is skipped when its directory is null, missing or holds no
        // .xml files.
        Path patchDeinstallDir = getPatchDeinstallDirectory();
        if (patchDeinstallDir != null && Files.isDirectory(patchDeinstallDir)) {
            List<Path> patchMetaDataFiles = getPatchMetaDataFiles(patchDeinstallDir);

            if (!patchMetaDataFiles.isEmpty()) {
                performMetadataDeinstallation(patchMetaDataFiles);
            }
        }

        Path patchInstallDir = getPatchInstallDirectory();
        if (patchInstallDir != null && Files.isDirectory(patchInstallDir)) {
            List<Path> patchMetaDataFiles = getPatchMetaDataFiles(patchInstallDir);

            if (!patchMetaDataFiles.isEmpty()) {
                performMetadataInstallation(patchMetaDataFiles);
            }
        }
    }

    /**
     * Saves out patch metadata for the specified registry reference.
     *
     * @param patchMetaDataRef Registry reference to save patch metadata for.
     * @throws GdrException
     * @throws IOException
     */
    protected void savePatchMetaData(Reference patchMetaDataRef) throws GdrException, IOException {
        // Existing destination files are never overwritten. Only files copied here are passed to
        // addCreatedFile, so files that already existed are not recorded as created.
        Path metaDataDest = getMetaDataDest(patchMetaDataRef);

        if (! Files.exists(metaDataDest)) {
            NioCopy.copyFile(getMetaDataSource(patchMetaDataRef), metaDataDest);
            getPatchHandler().addCreatedFile(metaDataDest);
        }

        // A null or empty map means there are no extra files. Entries whose source is null or
        // missing are skipped; when the source exists, the destination must be non-null.
        Map<Path, Path> additionalMetaDataMappings = getAdditionalMetaDataMappings(patchMetaDataRef);

        if (additionalMetaDataMappings != null && !additionalMetaDataMappings.isEmpty()) {
            for (Map.Entry<Path, Path> entry : additionalMetaDataMappings.entrySet()) {
                Path source = entry.getKey();

                if (source != null && Files.exists(source)) {
                    Path dest = entry.getValue();

                    if (! Files.exists(dest)) {
                        NioCopy.copyFile(source, dest);
                        getPatchHandler().addCreatedFile(dest);
                    }
                }
            }
        }
    }

    protected abstract void performMetadataDeinstallation(List<Path> patchMetaDataFiles) throws GdrException, IOException, DataHandlerException;

    protected abstract void performMetadataInstallation(List<Path> patchMetaDataFiles) throws GdrException, IOException, DataHandlerException;

    /**
     * Rolls back upgrades based on this patches upgrades directory.
     *
     * @throws GdrException
     * @throws IOException
     * @throws DataHandlerException
     */
    @Override
    public void rollbackUpgradePatches() throws GdrException, IOException, DataHandlerException {
        // Rollback works only from the registry infos recorded for this patch's UPI, not from the
        // upgrades directory.
        List<T> registryInfosForPatch = getRegistryInfosForPatch(getPatch().getPatchUpi());

        List<RolledBackRegistryInfo> rolledBack = rollbackPatchRegistryInfo(registryInfosForPatch);

        for (RolledBackRegistryInfo info : rolledBack) {
            // Metadata is removed under the version returned by the rollback for each info.
            removePatchMetaData(info.getRegistryInfo(), info.getPreviousPatchVersion());
        }
    }

    /**
     * Removes patch metadata files for the particular registry info using the specified patch version.
     *
     * @throws GdrException
     * @throws IOException
     */
    protected void removePatchMetaData(T registryInfo, String patchedVersion) throws GdrException, IOException {
        // Rebuilds a reference from the name and the given version. This lets getMetaDataDest and
        // getAdditionalMetaDataMappings resolve the same paths savePatchMetaData used for that
        // version.
        Reference reference = new QuickReference(registryInfo.getName(), patchedVersion);

        Path metaDataDest = getMetaDataDest(reference);
        // A missing file is not an error, so removal can be repeated.
        Files.deleteIfExists(metaDataDest);

        Map<Path, Path> additionalMetaDataMappings = getAdditionalMetaDataMappings(reference);

        if (additionalMetaDataMappings != null && !additionalMetaDataMappings.isEmpty()) {
            // Only destinations are deleted; the source side of each mapping is left untouched.
            for (Path dest : additionalMetaDataMappings.values()) {
                Files.deleteIfExists(dest);
            }
        }
    }

    /**
     * Gets only the xml patch metadata files in the specified directory.
     *
     * @param sourceDir Directory to get patch metadata files from
     * @return All patch metadata files from the specified directory
     */
    protected List<Path> getPatchMetaDataFiles(Path sourceDir) throws IOException {
        List<Path> patchMetaDataFiles = new ArrayList<Path>();

        // Suffix match on the whole path string, case-sensitive: "a.xml" is accepted, "a.XML" is
        // not. Any entry whose name ends in ".xml" is accepted, directories included.
        DirectoryStream.Filter<Path> filter = new DirectoryStream.Filter<Path>() {
            @Override
            public boolean accept(Path pathname) {
                return pathname.toString().endsWith(".xml");
            }
        };

        // Lists only the top level of the directory, not subdirectories. The order is whatever the
        // directory stream returns; nothing is sorted.
        try (DirectoryStream<Path> patchUpgradeFiles = Files.newDirectoryStream(sourceDir, filter)) {
            for (Path path : patchUpgradeFiles) {
                patchMetaDataFiles.add(path);
            }
        }

        return patchMetaDataFiles;
    }
}
