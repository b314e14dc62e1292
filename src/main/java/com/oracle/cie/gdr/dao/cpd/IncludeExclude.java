package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.ComponentHelper;

/**
 * An include or exclude selection of the source files of a file group.
 */
public class IncludeExclude extends SelectionRefId
{
   public IncludeExclude(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * Creates a new, empty selection.
    */
   public IncludeExclude()
   {
      this(ComponentHelper.getInstance().create("exclude"));
   }

   /**
    * @return true if the patterns are matched against the full source path instead of the name
    */
   public boolean isMatchPath()
   {
      return getBooleanAttribute("match-path");
   }

   /**
    * @return the OS family (e.g. windows, unix) the selection is limited to, or null for all
    */
   public String getOsFamily()
   {
      // Null means the selection applies to every OS family; the value is returned as stored,
      // without trimming.
      return getStringAttribute("os-family");
   }
}
