/*
 * Stand-in for the outside oracle.glcm.opatch.common.api.install.InventoryComponentInfo (the OPatch
 * host API, not served by any registry): only the members GDR calls.
 */
package oracle.glcm.opatch.common.api.install;

import java.io.File;
import java.util.List;
import java.util.Map;

import oracle.glcm.opatch.common.api.ComponentCheckResult;

/**
 * A component of a home that a patch changes, adds or removes, with the files affected.
 */
public interface InventoryComponentInfo extends ComponentInfo
{
   /**
    * @return what the patch does to the component
    */
   Action getAction();

   /**
    * @return the outcome of checking the component, or null
    */
   ComponentCheckResult getComponentCheckResult();

   void setComponentCheckResult(ComponentCheckResult result);

   /**
    * Records a file the patch affects in the given way.
    */
   void addAffectedFile(FileState state, File file);

   /**
    * @return the affected files by the way they are affected (live)
    */
   Map<FileState, List<File>> getAffectedFiles();

   /**
    * @return the affected files of the home (keys) and their backup copies (values), filled by the
    *         patching tool (live)
    */
   Map<File, File> getBackupFiles();

   /**
    * What a patch does to a component.
    */
   public enum Action
   {
      /** The installed component is patched. */
      PATCH,
      /** The component is installed. */
      ADD,
      /** The component is removed. */
      REMOVE;

      public boolean isAdd()
      {
         return this == ADD;
      }

      public boolean isRemove()
      {
         return this == REMOVE;
      }
   }
}
