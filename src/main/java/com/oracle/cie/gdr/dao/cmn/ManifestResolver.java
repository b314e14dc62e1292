package com.oracle.cie.gdr.dao.cmn;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

/**
 * The {@code manifest-resolver} of a merged jar library: settles manifest attributes the merged
 * jars give different values.
 */
public class ManifestResolver extends AbstractDataHandlerWrapper
{
   public ManifestResolver(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @return the resolver type: the resolver is the class
    *         {@code com.oracle.cie.gdr.merger.<type>ManifestResolver}
    */
   public String getType()
   {
      // The type becomes part of a class name: type "Foo" gives
      // com.oracle.cie.gdr.merger.FooManifestResolver, so case must match.
      return getStringAttribute("type");
   }
}
