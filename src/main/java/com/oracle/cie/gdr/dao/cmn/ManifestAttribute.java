package com.oracle.cie.gdr.dao.cmn;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

/**
 * An {@code attribute} of a library manifest.
 */
public class ManifestAttribute extends AbstractDataHandlerWrapper
{
   public ManifestAttribute(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @return the attribute name
    */
   public String getName()
   {
      // Name and value are returned as written, with no trimming, unlike the pom-gen and
      // gdr-version attributes of Component.
      return getStringAttribute("name");
   }

   /**
    * @return the attribute value
    */
   public String getValue()
   {
      return getStringAttribute("value");
   }
}
