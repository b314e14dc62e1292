package com.oracle.cie.gdr.dao.facfg;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

/**
 * A configuration file, given by its directory relative to the home and its name.
 */
public class Config extends AbstractDataHandlerWrapper
{
   /**
    * Wraps one "config" element of a ConfigFiles list.
    */
   public Config(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @return the file name
    */
   public String getName()
   {
      return getStringAttribute("name");
   }

   /**
    * @return the directory of the file, relative to the home
    */
   public String getLocation()
   {
      // Together with the name this gives the file's place in the home.
      return getStringAttribute("location");
   }
}
