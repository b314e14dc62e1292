package com.oracle.cie.gdr.orchestration;

import com.oracle.cie.gdr.utils.GdrException;

/**
 * Raised when the install actions of an operation cannot be run, or one of them fails.
 */
public class InstallActionException extends GdrException
{
   private static final long serialVersionUID = 1L;

   /**
    * @param message the description of the failure
    * @param cause the underlying failure, may be null
    */
   public InstallActionException(String message, Throwable cause)
   {
      // The cause may be null, so failures without an underlying exception use this same
      // constructor.
      super(message, cause);
   }
}
