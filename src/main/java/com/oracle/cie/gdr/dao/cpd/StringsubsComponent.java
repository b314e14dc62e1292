package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.ComponentHelper;

import java.util.List;

/**
 * A component of a string substitution definition, with the groups it substitutes.
 */
public class StringsubsComponent extends AbstractDataHandlerWrapper
{
   public StringsubsComponent(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @param id the id of the component
    */
   public StringsubsComponent(String id)
   {
      // The element is built through the default helper instance, not a class-loader-specific one.
      this(ComponentHelper.getInstance().create("component"));
      setAttribute("id", id);
   }

   /**
    * @param groupRefs the references to the groups the component substitutes
    */
   public void setGroupRefs(List<StringsubsGroupRef> groupRefs)
   {
      // This replaces the present group-ref children, as StringsubsGroup.setFileEntries does for
      // its list.
      setComplexValueWrappedList("group-ref", groupRefs);
   }
}
