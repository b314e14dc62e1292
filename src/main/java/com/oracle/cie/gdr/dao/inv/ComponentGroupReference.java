package com.oracle.cie.gdr.dao.inv;

import java.util.List;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.InventoryHelper;

/**
 * The installed components of a feature set in an inventory dump or comparison.
 */
public class ComponentGroupReference extends AbstractDataHandlerWrapper
{
   /**
    * @param dataHandler the group's element
    */
   public ComponentGroupReference(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @param components the group's members
    */
   public ComponentGroupReference(List<ComponentReference> components)
   {
      this(InventoryHelper.getInstance().create("components"));
      // Members are written as component children of the new components element.
      setComplexValueWrappedList("component", components);
   }

   /**
    * @return a new list of the group's members, never null; adding to it adds to the group
    */
   public List<ComponentReference> getComponents()
   {
      // Filled from the current children. Only add writes through to the group; removing or
      // replacing an entry leaves the element unchanged.
      return new GroupList<ComponentReference>(getDataHandler(), "component",
                                               getComplexValueWrappedList("component", ComponentReference.class));
   }
}
