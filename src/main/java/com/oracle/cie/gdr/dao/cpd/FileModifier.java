package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

/**
 * A modifier of one file entry (e.g. "bootstrap").
 */
public class FileModifier extends AbstractDataHandlerWrapper
{
   public FileModifier(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @return the modifier type
    */
   public String getType()
   {
      // The type is returned as stored, neither trimmed nor checked against known types.
      return getStringAttribute("type");
   }
}
