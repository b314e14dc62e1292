package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.common.util.StringUtil;

/**
 * A selection that can also select entries by their id, and that says whether it applies to
 * files (by default) and/or directories.
 */
public class SelectionRefId extends Selection
{
   public SelectionRefId(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @return the id of the entries selected, or null
    */
   public String getRefId()
   {
      return getStringAttribute("refid");
   }

   /**
    * @param refId the id of the entries selected; null removes it
    */
   public void setRefId(String refId)
   {
      setAttribute("refid", refId);
   }

   /**
    * @return true if the selection applies to directories (false by default)
    */
   public boolean isMatchDirs()
   {
      return getBooleanAttribute("match-dirs");
   }

   /**
    * @param matchDirs whether the selection applies to directories
    */
   public void setMatchDirs(boolean matchDirs)
   {
      setAttribute("match-dirs", matchDirs);
   }

   /**
    * @return true if the selection applies to files (true by default)
    */
   public boolean isMatchFiles()
   {
      String matchFiles = getStringAttribute("match-files");
      // An absent value means true. Any value other than "true" (trimmed, ignoring case) means
      // false.
      return (matchFiles == null) || Boolean.parseBoolean(matchFiles.trim());
   }

   /**
    * @param value the path of an entry
    * @param id the id of the entry, may be null
    * @return true if the selection has a ref id equal to the id, or has none and selects the path
    */
   public boolean matches(String value, String id)
   {
      String refId = getRefId();
      // A ref id replaces every path criterion: the path is ignored, and a null id never matches.
      if (!StringUtil.isNullOrEmpty(refId, true))
      {
         // The comparison is exact and case sensitive; only refId is trimmed, not id.
         return refId.trim().equals(id);
      }
      // isMatchFiles and isMatchDirs are not consulted here; callers check them.
      return matches(value);
   }
}
