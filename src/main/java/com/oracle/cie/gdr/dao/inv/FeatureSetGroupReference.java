package com.oracle.cie.gdr.dao.inv;

import java.util.List;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.InventoryHelper;

/**
 * The installed feature sets of a distribution in an inventory dump or comparison.
 */
public class FeatureSetGroupReference extends AbstractDataHandlerWrapper
{
   /**
    * @param dataHandler the group's element
    */
   public FeatureSetGroupReference(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @param featureSets the group's members
    */
   public FeatureSetGroupReference(List<FeatureSetReference> featureSets)
   {
      this(InventoryHelper.getInstance().create("feature-sets"));
      // Members are written as feature-set children of the new feature-sets element.
      setComplexValueWrappedList("feature-set", featureSets);
   }

   /**
    * @return a new list of the group's members, never null; adding to it adds to the group
    */
   public List<FeatureSetReference> getFeatureSets()
   {
      // Filled from the current children. Only add writes through to the group; removing or
      // replacing an entry leaves the element unchanged.
      return new GroupList<FeatureSetReference>(getDataHandler(), "feature-set",
                                                getComplexValueWrappedList("feature-set", FeatureSetReference.class));
   }
}
