package com.oracle.cie.gdr.carbdiff;

import com.oracle.cie.common.util.DiffReport;
import com.oracle.cie.gdr.FileTarget;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.FileMap;
import com.oracle.cie.gdr.dao.pad.TextFileDiffFilter;

import java.util.List;

/**
 * Computes the file maps of the delta between a base and a patched component, and writes their
 * payload.
 */
public interface CarbDiffHandler
{
   /**
    * @param report where the differences found are described, may be null
    */
   void setDiffReport(DiffReport report);

   /**
    * @param includeParentClass true to put a changed class's outer and inner classes into the delta
    */
   void setIncludeParentClass(boolean includeParentClass);

   /**
    * @param fileMapFilterer chooses the patched file maps taken into account
    */
   void setFileMapFilterer(FileMapFilterer fileMapFilterer);

   /**
    * @param textFileDiffFilter the text that does not count as a difference, per kind of text file
    */
   void setTextFileDiffFilter(TextFileDiffFilter textFileDiffFilter);

   /**
    * @param base the base component, read from its archive
    * @param patch the patched component, read from its archive
    * @return true if there is a delta
    * @throws CarbDiffException the components cannot be compared
    */
   boolean diff(Component base, Component patch) throws CarbDiffException;

   /**
    * @return the file maps of the delta, after {@link #diff}
    */
   List<FileMap> getDeltaFileMaps();

   /**
    * @return true if the patch removes files
    */
   boolean hasFilesToDelete();

   /**
    * @return the delta file targets of the files the patch removes, or null if there are none
    */
   List<FileTarget> getFileTargetsToDelete();
}
