/*
 * Stand-in for the outside oracle.glcm.opatch.common.api.PatchInventory (the OPatch host API, not
 * served by any registry): only the members GDR calls.
 */
package oracle.glcm.opatch.common.api;

import java.util.List;

/**
 * The inventory of a patch: the bugs it fixes.
 */
public interface PatchInventory
{
   /**
    * @return the bugs the patch fixes
    */
   List<Bug> getBugs();

   /**
    * A component a patch applies to.
    */
   public interface Component
   {
      String getName();

      String getVersion();

      /**
       * @return the patch level the patch brings the component to, or null
       */
      String getPatchLevel();

      /**
       * @return true if the component must be installed for the patch to apply
       */
      Boolean isRequired();
   }

   /**
    * A bug fixed by a patch.
    */
   public interface Bug
   {
      String getNumber();

      String getDescription();
   }
}
