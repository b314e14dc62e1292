package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.IDataHandler;

/**
 * A permission mode given to the entries it selects.
 */
public class Permission extends SelectionRefId
{
   public Permission(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @return the permission mode (e.g. "640"), or null
    */
   public String getMode()
   {
      // The mode is returned as the raw string; nothing here parses it or checks its range.
      return getStringAttribute("mode");
   }

   /**
    * @return true if the mode is taken from the source file, the mode being the fallback
    */
   public boolean isSourcePerms()
   {
      return getBooleanAttribute("source-perms");
   }
}
