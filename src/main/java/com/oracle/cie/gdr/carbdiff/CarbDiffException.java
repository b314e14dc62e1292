package com.oracle.cie.gdr.carbdiff;

/**
 * Raised when the difference between two component archives cannot be computed.
 */
public class CarbDiffException extends Exception
{
   /**
    * Fixed so serialized instances stay compatible while the fields stay the same.
    */
   private static final long serialVersionUID = 1L;

   /**
    * @param message the description of the failure
    * @param cause the underlying failure
    */
   public CarbDiffException(String message, Throwable cause)
   {
      super(message, cause);
   }

   /**
    * @param cause the underlying failure
    */
   public CarbDiffException(Throwable cause)
   {
      // The message becomes the cause's toString, or null when there is no cause.
      super(cause);
   }
}
