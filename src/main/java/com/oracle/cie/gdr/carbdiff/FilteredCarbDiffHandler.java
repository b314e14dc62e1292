package com.oracle.cie.gdr.carbdiff;

import com.oracle.cie.common.util.JarHelper;
import com.oracle.cie.gdr.FileTarget;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.jar.JarEntry;

/**
 * Bypasses the comparison: every file of the patched file maps (those the file map filterer accepts)
 * goes into the delta as a replacement, its payload extracted from the patched data file.
 */
public class FilteredCarbDiffHandler extends DefaultCarbDiffHandler
{
   /**
    * @param strategy how changed files are applied (files are replaced whatever it is)
    * @param destination the directory the delta payload is written to
    * @param platform the platform whose file maps are taken; null for all
    * @param excludeGeneric true to leave out the file maps without platform
    * @param releaseDataFiles the data files of the base archive, by file name
    * @param patchedDataFiles the data files of the patched archive, by file name
    */
   public FilteredCarbDiffHandler(Strategy strategy, File destination, String platform, boolean excludeGeneric,
                                  Map<String, File> releaseDataFiles, Map<String, File> patchedDataFiles)
   {
      super(strategy, destination, platform, excludeGeneric, releaseDataFiles, patchedDataFiles);
   }

   /**
    * Takes all the patched files, whatever the base holds.
    */
   @Override
   protected Collection<FileTarget> diffFileMap(Map<String, FileTarget> releaseTargets,
                                                Map<String, FileTarget> patchTargets, File releaseDataFile,
                                                File patchDataFile)
      throws CarbDiffException
   {
      // releaseTargets is never read, so the base decides nothing here and files the patch removes
      // do not enter this delta.
      Collection<FileTarget> delta = new ArrayList<FileTarget>();
      // With no patched data file or no targets there is nothing to extract, and the file map adds
      // nothing to the delta.
      if (patchDataFile == null || patchTargets.isEmpty())
      {
         return delta;
      }
      try
      {
         JarHelper jar = new JarHelper(patchDataFile);
         try
         {
            for (FileTarget target : patchTargets.values())
            {
               // A source with no entry in the data file, or one naming a directory, is skipped
               // rather than failing the file map.
               JarEntry entry = CarbDiffUtils.getJarEntry(jar, target.getSource());
               if (entry != null && !entry.isDirectory())
               {
                  // The payload path follows the target's destination under the delta directory,
                  // so targets with the same destination write the same file.
                  File payload = new File(getDestination(), target.getDest());
                  jar.extract(entry, payload);
                  // The patched target is changed in place and returned. Its action is always
                  // replacement, whatever strategy was given.
                  target.setSource(payload.getAbsolutePath());
                  target.setAction(Strategy.Replacement.getXmlName());
                  delta.add(target);
               }
            }
         }
         finally
         {
            // Closed in finally so the jar is released even when an extraction fails.
            jar.close();
         }
      }
      catch (IOException e)
      {
         // One failed entry fails the whole file map, and the delta built so far is not returned.
         throw new CarbDiffException("Failed to extract the files of " + patchDataFile, e);
      }
      return delta;
   }
}
