package com.oracle.cie.gdr.dao.pad;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

import java.util.List;

/**
 * The text that does not count as a difference when the files of two component archives are
 * compared, per kind of text file.
 */
public class TextFileDiffFilter extends AbstractDataHandlerWrapper
{
   /**
    * @param dataHandler the text-file-diff-filter element
    */
   public TextFileDiffFilter(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @return the kinds of text files filtered
    */
   public List<FileType> getFileTypes()
   {
      // There is no lookup by extension here; callers search this list themselves.
      return getComplexValueWrappedList("file-type", FileType.class);
   }
}
