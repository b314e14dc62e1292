/*
 * Stand-in for the outside oracle.glcm.opatch.common.helpers.PatchHelper (the OPatch host API, not
 * served by any registry): only the members GDR calls.
 */
package oracle.glcm.opatch.common.helpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.glcm.opatch.common.api.InvalidPatchMetadataException;
import oracle.glcm.opatch.common.api.Patch;
import oracle.glcm.opatch.common.api.PatchMetadataLoadingException;
import oracle.glcm.opatch.common.api.PatchNotFoundException;
import oracle.glcm.opatch.common.impl.PatchFactoryImpl;

/**
 * Reads the patches applied to an Oracle home: the patching tool keeps a copy of the metadata of
 * each applied patch in {@value #ONEOFFS_DIR}/&lt;patch id&gt; of the home.
 */
public class PatchHelper
{
   /** The directory of the applied patches, relative to the Oracle home. */
   public static final String ONEOFFS_DIR = "inventory/oneoffs";

   /**
    * @param oracleHome the Oracle home directory
    * @return the patches applied to it, in the order of their directory names; empty if none
    * @throws PatchNotFoundException the home does not exist, or a patch directory holds no metadata
    */
   public static List<Patch> getPatchesInOH(String oracleHome)
      throws PatchNotFoundException, InvalidPatchMetadataException, PatchMetadataLoadingException
   {
      File home = new File(oracleHome);
      if (!home.isDirectory())
      {
         throw new PatchNotFoundException("Oracle home " + oracleHome + " does not exist");
      }
      List<Patch> patches = new ArrayList<Patch>();
      File[] patchDirs = new File(home, ONEOFFS_DIR).listFiles(File::isDirectory);
      if (patchDirs != null)
      {
         Arrays.sort(patchDirs);
         for (File patchDir : patchDirs)
         {
            patches.add(PatchFactoryImpl.instance().createPatch(patchDir.getPath()));
         }
      }
      return patches;
   }
}
