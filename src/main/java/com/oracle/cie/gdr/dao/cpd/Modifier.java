package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.IDataHandler;

/**
 * A modifier (e.g. "bootstrap") applied to the entries of a file group it selects.
 */
public class Modifier extends SelectionRefId
{
   public Modifier(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @return the modifier type
    */
   public String getType()
   {
      // Which entries it applies to is decided by the inherited selection.
      return getStringAttribute("type");
   }
}
