package com.oracle.cie.gdr.dao.inv;

import java.util.List;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.InventoryHelper;

/**
 * The installed patches of a component in an inventory dump or comparison.
 */
public class PatchGroupReference extends AbstractDataHandlerWrapper
{
   /**
    * @param dataHandler the group's element
    */
   public PatchGroupReference(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @param patches the group's members
    */
   public PatchGroupReference(List<PatchReference> patches)
   {
      this(InventoryHelper.getInstance().create("patches"));
      setComplexValueWrappedList("patch", patches);
   }

   /**
    * @return a new list of the group's members, never null; adding to it adds to the group
    */
   public List<PatchReference> getPatches()
   {
      // Filled from the current children. Only add writes through to the group; removing or
      // replacing an entry leaves the element unchanged.
      return new GroupList<PatchReference>(getDataHandler(), "patch",
                                           getComplexValueWrappedList("patch", PatchReference.class));
   }
}
