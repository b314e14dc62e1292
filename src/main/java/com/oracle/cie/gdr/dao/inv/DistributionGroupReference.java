package com.oracle.cie.gdr.dao.inv;

import java.util.List;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.InventoryHelper;

/**
 * The installed distributions of an Oracle home in an inventory dump or comparison.
 */
public class DistributionGroupReference extends AbstractDataHandlerWrapper
{
   /**
    * @param dataHandler the group's element
    */
   public DistributionGroupReference(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @param distributions the group's members
    */
   public DistributionGroupReference(List<DistributionReference> distributions)
   {
      this(InventoryHelper.getInstance().create("distributions"));
      // Members are written as distribution children of the new distributions element.
      setComplexValueWrappedList("distribution", distributions);
   }

   /**
    * @return a new list of the group's members, never null
    */
   public List<DistributionReference> getDistributions()
   {
      // Not wrapped in a GroupList, so adding to the returned list does not go through GroupList's
      // write to the group.
      return getComplexValueWrappedList("distribution", DistributionReference.class);
   }
}
