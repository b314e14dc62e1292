/*
 * Stand-in for the outside oracle.glcm.opatch.common.api.install.PatchInfo (the OPatch host API,
 * not served by any registry): only the members GDR calls.
 */
package oracle.glcm.opatch.common.api.install;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oracle.glcm.opatch.common.api.ComponentCheckResult;
import oracle.glcm.opatch.common.api.PatchSubType;

/**
 * What the patching tool knows of a patch being applied to, rolled back from, or installed in a
 * home.
 */
public interface PatchInfo
{
   String getPatchId();

   String getPatchUpi();

   /**
    * @return the sub type, or null for an update patch
    */
   PatchSubType getPatchSubType();

   /**
    * @return the components of the patch and the outcomes of checking them
    */
   Map<ComponentInfo, ComponentCheckResult> getPatchComponents();

   /**
    * @return the files of the home the patch affects, by the way they are affected, or null
    */
   Map<FileState, List<File>> getAffectedFiles();

   /**
    * @return true if the patch is being rolled back
    */
   boolean isRollBack();

   /**
    * @return the components of the home the patch changes, adds or removes, or null
    */
   List<InventoryComponentInfo> getInventoryComponents();

   String getDescription();

   /**
    * @return the numbers of the bugs the patch fixes
    */
   List<String> getBugList();

   /**
    * @return the ids of the patches this patch requires
    */
   List<String> getPreReqs();

   /**
    * @return the languages of the patch
    */
   List<Locale> getLanguages();
}
