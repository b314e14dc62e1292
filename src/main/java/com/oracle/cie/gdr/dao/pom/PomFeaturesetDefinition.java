package com.oracle.cie.gdr.dao.pom;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

/**
 * A POM that a feature set defines.
 */
public class PomFeaturesetDefinition extends AbstractDataHandlerWrapper
{
   /**
    * @param dataHandler the element
    */
   public PomFeaturesetDefinition(IDataHandler dataHandler)
   {
      super(dataHandler);
   }
}
