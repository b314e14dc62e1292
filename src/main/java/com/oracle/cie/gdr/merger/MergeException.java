package com.oracle.cie.gdr.merger;

/**
 * Raised when library jars cannot be merged, most often because of a conflict the resolver
 * refuses.
 */
public class MergeException extends Exception
{
   private static final long serialVersionUID = 1L;

   /**
    * @param message the description of the failure
    */
   public MergeException(String message)
   {
      super(message);
   }

   /**
    * @param cause the underlying failure
    */
   public MergeException(Throwable cause)
   {
      // As with Exception(Throwable), the message becomes the cause's toString().
      super(cause);
   }
}
