package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

import java.util.List;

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

   /**
    * @return a new list of the files of the group
    */
   public List<StringsubsFileEntry> getFileEntries()
   {
      // The list is new, so adding to or removing from it leaves the group unchanged; write
      // changes back with setFileEntries.
      return getComplexValueWrappedList("file-entry", StringsubsFileEntry.class);
   }

   /**
    * @param fileEntries the files of the group, replacing the present ones
    */
   public void setFileEntries(List<StringsubsFileEntry> fileEntries)
   {
      setComplexValueWrappedList("file-entry", fileEntries);
   }
}
