package com.oracle.cie.gdr.dao.dei;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

/**
 * The record of the files a home's installs added beyond the components' own (inventory/deinstall), used when deinstalling.
 */
public class DeInstallInfo extends AbstractDataHandlerWrapper
{
   /**
    * @param dataHandler the root element
    */
   public DeInstallInfo(IDataHandler dataHandler)
   {
      super(dataHandler);
   }
}
