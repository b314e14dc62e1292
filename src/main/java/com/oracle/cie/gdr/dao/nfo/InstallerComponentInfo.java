package com.oracle.cie.gdr.dao.nfo;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.helpers.InstallerInfoHelper;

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
    * @param name the component's name
    * @param version the component's version
    * @param disk the number of the ship-home disk holding the component, 0 if not known
    */
   public InstallerComponentInfo(String name, String version, int disk)
   {
      this(InstallerInfoHelper.getInstance().create("component"));
      setName(name);
      setVersion(version);
      // Disks are numbered from 1. A value of 0 or less writes no attribute, which getDisk reads
      // back as 1.
      if (disk > 0)
      {
         setAttribute("disk", String.valueOf(disk));
      }
   }

   /**
    * @return the number of the ship-home disk holding the component, 1 if none is recorded
    */
   public int getDisk()
   {
      String disk = getStringAttribute("disk");
      // Whitespace around the number is ignored; for example, " 2 " gives 2. Text that is not an
      // integer throws NumberFormatException.
      return disk == null ? 1 : Integer.parseInt(disk.trim());
   }
}
