package com.oracle.cie.gdr.dao.pom;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

/**
 * A {@code library-ref} of a POM: the library whose generated jar the artifact is.
 */
public class PomLibraryRef extends AbstractDataHandlerWrapper
{
   /**
    * @param dataHandler the element
    */
   public PomLibraryRef(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @return the library type, or null for client
    */
   public String getType()
   {
      // Null means a client library, not an unknown type.
      return getStringAttribute("type");
   }

   /**
    * @return the library name
    */
   public String getName()
   {
      // Together with the type and version, the name identifies the library.
      return getStringAttribute("name");
   }

   /**
    * @return the library version, or null for any
    */
   public String getVersion()
   {
      // Null means any version matches.
      return getStringAttribute("version");
   }
}
