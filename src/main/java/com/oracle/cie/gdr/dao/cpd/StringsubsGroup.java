package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

/**
 * A group of files whose content is substituted together.
 */
public class StringsubsGroup extends AbstractDataHandlerWrapper
{
   public StringsubsGroup(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @return the group id
    */
   public String getId()
   {
      return getStringAttribute("id");
   }
}
