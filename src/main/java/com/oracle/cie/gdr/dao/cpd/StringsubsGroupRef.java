package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.ComponentHelper;

/**
 * A reference from a string substitution component to a group.
 */
public class StringsubsGroupRef extends AbstractDataHandlerWrapper
{
   public StringsubsGroupRef(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @param id the id of the group referred to
    */
   public StringsubsGroupRef(String id)
   {
      this(ComponentHelper.getInstance().create("group-ref"));
      // The id is stored as given and is not checked against the ids of existing groups.
      setAttribute("id", id);
   }
}
