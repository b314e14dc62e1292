package com.oracle.cie.gdr.dao.cin;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.CentralInventoryHelper;

/**
 * An Oracle home listed in the central inventory.
 */
public class Home extends AbstractDataHandlerWrapper
{
   /**
    * @param dataHandler the home's element
    */
   public Home(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @param name the name of the home
    * @param location the home directory
    * @param type the type of the home ("O" for an Oracle home)
    */
   public Home(String name, String location, String type)
   {
      // Built as a HOME element, the name CentralInventory lists under HOME_LIST.
      this(CentralInventoryHelper.getInstance().create("HOME"));
      setAttribute("NAME", name);
      setAttribute("LOC", location);
      setAttribute("TYPE", type);
   }

   /**
    * @return the home directory
    */
   String getLoc()
   {
      // Compared by CentralInventory.addHome to keep one entry per location.
      return getStringAttribute("LOC");
   }

   /**
    * @return the index of the home in the inventory, 0 if it has none
    */
   int getIdx()
   {
      String idx = getStringAttribute("IDX");
      // Trimmed, so " 2 " reads as 2. A non-numeric IDX throws NumberFormatException.
      return idx == null ? 0 : Integer.parseInt(idx.trim());
   }

   /**
    * @param idx the index of the home in the inventory
    */
   void setIdx(int idx)
   {
      // Set by CentralInventory.addHome to one above the highest index listed.
      setAttribute("IDX", String.valueOf(idx));
   }
}
