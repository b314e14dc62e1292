package com.oracle.cie.gdr.dao.nfo;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.dao.cmn.Reference;

/**
 * The installer's information about one component of a ship home.
 */
public class InstallerComponentInfo extends Reference
{
   /**
    * @param dataHandler the element
    */
   public InstallerComponentInfo(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @return the number of the ship-home disk holding the component, 1 if none is recorded
    */
   public int getDisk()
   {
      String disk = getStringAttribute("disk");
      return disk == null ? 1 : Integer.parseInt(disk.trim());
   }
}
