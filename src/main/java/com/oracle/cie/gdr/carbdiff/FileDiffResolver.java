package com.oracle.cie.gdr.carbdiff;

import com.oracle.cie.common.util.DiffReport;
import com.oracle.cie.gdr.FileTarget;
import com.oracle.cie.gdr.dao.pad.TextFileDiffFilter;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Finds the files of one file map that differ between a release and a patched component archive,
 * and writes their delta payload.
 */
public interface FileDiffResolver
{
   /**
    * Compares the file targets of the release and patched file maps, keyed by destination. The
    * release map is consumed: what is left in it are files the patch removes.
    *
    * @param releaseFileTargets the release file targets; changed by the call
    * @param patchFileTargets the patched file targets
    * @return the file targets of the delta, their source set to the delta payload and their action
    *         to the strategy applied
    * @throws CarbDiffException the files cannot be compared or the payload written
    */
   Collection<FileTarget> diffFiles(Map<String, FileTarget> releaseFileTargets,
                                    Map<String, FileTarget> patchFileTargets)
      throws CarbDiffException;

   /**
    * @return the delta file targets of the files the patch removes, or null if there are none
    */
   List<FileTarget> getFileTargetsToDelete();

   /**
    * @return true if the patch removes files
    */
   boolean hasFilesToDelete();

   /**
    * @param includedManifest the archive entries (and {@code <archive>!} for nested archives) whose
    *           manifests go into their delta even when unchanged
    */
   void setIncludedManifest(List<String> includedManifest);

   /**
    * @param releaseDataFile the data file (file group jar) of the release file map
    */
   void setReleaseDataFile(File releaseDataFile);

   /**
    * @param patchDataFile the data file (file group jar) of the patched file map
    */
   void setPatchDataFile(File patchDataFile);

   /**
    * @param textFileDiffFilter the text that does not count as a difference, per kind of text file
    */
   void setTextFileDiffFilter(TextFileDiffFilter textFileDiffFilter);

   /**
    * @param filteredArchives release archives already filtered, by data file entry
    */
   void setBaseFilteredArchives(Map<String, File> filteredArchives);

   /**
    * @param filteredArchives patched archives already filtered, by data file entry
    */
   void setPatchedFilteredArchives(Map<String, File> filteredArchives);

   /**
    * @param report where the differences found are described, may be null
    */
   void setDiffReport(DiffReport report);

   /**
    * @param includeParentClass true to put a changed class's outer and inner classes into the delta
    */
   void setIncludeParentClass(boolean includeParentClass);
}
