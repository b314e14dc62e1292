package com.oracle.cie.gdr.utils;

/**
 * Raised when an installer parameter (oraparam) setting that meta-data refers to is missing or
 * not valid.
 */
public class OraparamException extends GdrException
{
   private static final long serialVersionUID = 1L;

   /**
    * @param message the description of the failure
    */
   public OraparamException(String message)
   {
      // Takes a message only, so no underlying failure can be attached as the cause.
      super(message);
   }
}
