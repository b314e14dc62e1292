/*
 * Stand-in for the outside oracle.glcm.opatch.common.api.Patch (the OPatch host API, not served
 * by any registry): only the members GDR calls.
 */
package oracle.glcm.opatch.common.api;

import java.util.List;

/**
 * A patch as the patching tool sees it: its ids, kind and the components it changes.
 */
public interface Patch
{
   /**
    * @return the patch number
    */
   String getPatchId();

   /**
    * @return the unique patch id (UPI) of this build of the patch
    */
   String getPatchUpi();

   /**
    * @return the sub type, {@link PatchSubType#UPGRADE} for a metadata upgrade patch, or null
    */
   PatchSubType getPatchSubType();

   /**
    * @return the components the patch changes
    */
   List<PatchInventory.Component> getComponents();

   /**
    * @return the inventories of the patch (one per patch, or per sub patch)
    */
   List<PatchInventory> getPatchInventories();
}
