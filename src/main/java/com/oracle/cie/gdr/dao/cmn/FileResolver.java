package com.oracle.cie.gdr.dao.cmn;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.dao.cpd.Selection;

/**
 * A {@code file-resolver} of a merged jar library: the entries it selects (by name, wildcard or
 * regular expression) have their conflicts settled by the resolver of its type.
 */
public class FileResolver extends Selection
{
   /**
    * Wraps an existing element; matching by name, wildcard or regular expression comes from
    * Selection.
    */
   public FileResolver(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @return the resolver type: the resolver is the class
    *         {@code com.oracle.cie.gdr.merger.<type>FileResolver}
    */
   public String getType()
   {
      // The type is spliced into a class name, so case matters: type "Foo" gives
      // com.oracle.cie.gdr.merger.FooFileResolver.
      return getStringAttribute("type");
   }
}
