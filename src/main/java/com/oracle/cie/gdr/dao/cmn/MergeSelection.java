package com.oracle.cie.gdr.dao.cmn;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.dao.cpd.Selection;

/**
 * An {@code include} or {@code exclude} rule of the class path jars of a merged jar library: it
 * selects (by name, wildcard or regular expression) either jars by their location, or jars
 * holding a matching entry.
 */
public class MergeSelection extends Selection
{
   public MergeSelection(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @return true if the rule is matched against the entries of a jar, false (the default) if
    *         against its location
    */
   public boolean isMatchEntry()
   {
      // An absent match-entry attribute counts as false, so by default the rule is tested against
      // the jar's location.
      return getBooleanAttribute("match-entry");
   }
}
