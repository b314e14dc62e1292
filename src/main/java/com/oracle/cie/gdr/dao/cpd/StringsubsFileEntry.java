package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

/**
 * A {@code file-entry} of a string substitution group: a file the substitutions are made in.
 */
public class StringsubsFileEntry extends AbstractDataHandlerWrapper
{
   public StringsubsFileEntry(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @return the file, possibly relative to a variable (e.g. {@code %ORACLE_HOME%/bin/setEnv.sh})
    */
   public String getName()
   {
      // Variable references in the name are not resolved here; the name is returned exactly as
      // stored.
      return getStringAttribute("name");
   }
}
