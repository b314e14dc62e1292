package com.oracle.cie.gdr.utils;

/**
 * The checked exception raised by GDR when an operation on a home, its metadata or its
 * inventory cannot be completed.
 */
public class GdrException extends Exception
{
   private static final long serialVersionUID = 1L;

   /**
    * @param message the description of the failure
    */
   public GdrException(String message)
   {
      super(message);
   }

   /**
    * @param message the description of the failure
    * @param cause the underlying failure
    */
   public GdrException(String message, Throwable cause)
   {
      super(message, cause);
   }

   /**
    * @param cause the underlying failure
    */
   public GdrException(Throwable cause)
   {
      // As with Exception(Throwable), the message is the cause's toString, or null when the cause
      // is null.
      super(cause);
   }
}
