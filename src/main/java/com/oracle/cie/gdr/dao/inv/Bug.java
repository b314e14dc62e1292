package com.oracle.cie.gdr.dao.inv;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.InventoryHelper;

/**
 * A bug fixed in an Oracle home, in an inventory dump: a component's bug in the dump's namespace.
 */
public class Bug extends com.oracle.cie.gdr.dao.cpd.Bug
{
   /**
    * @param dataHandler the bug's element
    */
   public Bug(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * Creates a bug without number or description.
    */
   public Bug()
   {
      // Number and description are left unset; the inherited setters fill them.
      this(InventoryHelper.getInstance().create("bug"));
   }
}
