package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

import java.util.List;

/**
 * The string substitutions of a component: groups of files, and the change pairs (tokens and
 * the variables that replace them) applied to them.
 */
public class Stringsubs extends AbstractDataHandlerWrapper
{
   public Stringsubs(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @return the groups of files to substitute
    */
   public List<StringsubsGroup> getGroups()
   {
      // Each group is wrapped as a StringsubsGroup.
      return getComplexValueWrappedList("group", StringsubsGroup.class);
   }

   /**
    * @return the "change-pairs" element holding the change pairs, or null
    */
   public IDataHandler getChangePairs()
   {
      // The element is returned unwrapped so it can be handed as is to
      // StringsubsDefinition.setChangePairs.
      return getSingleOccuranceComplexValue("change-pairs");
   }
}
