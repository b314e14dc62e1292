package com.oracle.cie.gdr.dao.pad;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

/**
 * A kind of text file, by extension, whose matches of a regular expression do not count as
 * differences when two versions of the file are compared (e.g. time stamps written at build
 * time).
 */
public class FileType extends AbstractDataHandlerWrapper
{
   /**
    * @param dataHandler the file-type element
    */
   public FileType(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @return the extension of the files, without the dot
    */
   public String getExtension()
   {
      // Compare without a dot, e.g. "properties" and not ".properties".
      return getStringAttribute("extension");
   }

   /**
    * @return the regular expression of the text to ignore
    */
   public String getRegex()
   {
      // Returned as text, not compiled, so an invalid pattern only fails where the caller compiles
      // it.
      return getStringAttribute("regex");
   }
}
