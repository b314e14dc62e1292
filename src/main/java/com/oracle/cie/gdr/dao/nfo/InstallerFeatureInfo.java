package com.oracle.cie.gdr.dao.nfo;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.helpers.InstallerInfoHelper;

/**
 * The installer's information about one feature set of a ship home: its size once installed.
 */
public class InstallerFeatureInfo extends Reference
{
   /**
    * @param dataHandler the element
    */
   public InstallerFeatureInfo(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @param name the feature set name
    * @param version the feature set version
    * @param size the size in bytes of its components' files
    */
   public InstallerFeatureInfo(String name, String version, long size)
   {
      this(InstallerInfoHelper.getInstance().create("feature"));
      setName(name);
      setVersion(version);
      // Stored as a decimal string, e.g. 1048576 becomes "1048576"; getSize parses it back.
      setAttribute("size", String.valueOf(size));
   }

   /**
    * @return the size in bytes of the feature set's components' files, 0 if none is recorded
    */
   public long getSize()
   {
      String size = getStringAttribute("size");
      // Surrounding whitespace is tolerated. A non-numeric value throws NumberFormatException. A
      // missing size and a recorded 0 both read as 0.
      return size == null ? 0 : Long.parseLong(size.trim());
   }
}
