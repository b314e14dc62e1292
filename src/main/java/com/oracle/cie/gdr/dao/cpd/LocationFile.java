package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

/**
 * A {@code location-file} of a component: a file, at a path under the product home of a symbol,
 * that names where a file of the component is installed.
 */
public class LocationFile extends AbstractDataHandlerWrapper
{
   /**
    * The handler is wrapped as given; every getter reads its attributes directly.
    */
   public LocationFile(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @return the symbol of the product home the location file and the named file are in
    */
   public String getSymbol()
   {
      return getStringAttribute("symbol");
   }

   /**
    * @return the path, under the product home, of the named file: the content of the location
    *         file (prefixed with the product home)
    */
   public String getContent()
   {
      // This is the path of the named file, which is read out of the location file; getPath gives
      // the location file itself.
      return getStringAttribute("content");
   }

   /**
    * @return the path of the location file under the product home
    */
   public String getPath()
   {
      return getStringAttribute("path");
   }
}
