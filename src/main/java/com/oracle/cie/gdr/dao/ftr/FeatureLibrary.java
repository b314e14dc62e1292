package com.oracle.cie.gdr.dao.ftr;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

/**
 * A library (generated jar) a feature set defines.
 */
public class FeatureLibrary extends AbstractDataHandlerWrapper
{
   /**
    * @param dataHandler the library's element
    */
   public FeatureLibrary(IDataHandler dataHandler)
   {
      super(dataHandler);
   }
}
