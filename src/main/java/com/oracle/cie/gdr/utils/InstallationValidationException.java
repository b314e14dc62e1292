package com.oracle.cie.gdr.utils;

/**
 * Raised when the feature sets selected for an installation cannot be installed into the target
 * home: nothing is selected, everything selected is installed already, the homes sharing the
 * parent directory conflict, or the components' directory mappings are inconsistent.
 */
public class InstallationValidationException extends GdrException
{
   private static final long serialVersionUID = 1L;

   /**
    * @param message the description of the failure
    */
   public InstallationValidationException(String message)
   {
      // Being a GdrException, it is caught by any handler of GdrException; catch it first to tell
      // validation failures apart.
      super(message);
   }

   /**
    * @param message the description of the failure
    * @param cause the underlying failure
    */
   public InstallationValidationException(String message, Throwable cause)
   {
      super(message, cause);
   }

   /**
    * @param cause the underlying failure
    */
   public InstallationValidationException(Throwable cause)
   {
      super(cause);
   }
}
