package com.oracle.cie.gdr.dao.ftr;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.dao.cpd.Library;

/**
 * A library (generated jar) a feature set defines. It has the attributes of a component library
 * and gathers the component libraries of the same name.
 */
public class FeatureLibrary extends Library
{
   /**
    * @param dataHandler the library's element
    */
   public FeatureLibrary(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @return the library name
    */
   public String getName()
   {
      return getStringAttribute("name");
   }

   /**
    * @return the library version, or null
    */
   public String getVersion()
   {
      return getStringAttribute("version");
   }

   /**
    * @param size the size of the library in bytes
    */
   public void setSize(long size)
   {
      // Written as the size attribute, in bytes; for example, 1048576 for a 1 MiB jar.
      setAttribute("size", size);
   }
}
