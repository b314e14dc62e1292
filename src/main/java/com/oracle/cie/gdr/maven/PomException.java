package com.oracle.cie.gdr.maven;

import com.oracle.cie.gdr.utils.GdrException;

/**
 * Raised when the Maven POM or location files of a home cannot be generated.
 */
public class PomException extends GdrException
{
   /**
    * Fixed so that serialized instances stay readable while the class remains compatible.
    */
   private static final long serialVersionUID = 1L;

   /**
    * @param message the description of the failure
    */
   public PomException(String message)
   {
      super(message);
   }

   /**
    * @param cause the underlying failure
    */
   public PomException(Throwable cause)
   {
      super(cause);
   }
}
