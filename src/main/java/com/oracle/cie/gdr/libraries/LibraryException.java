package com.oracle.cie.gdr.libraries;

import com.oracle.cie.gdr.utils.GdrException;

/**
 * Raised by the library generation API when the libraries of a home cannot be queried,
 * regenerated or rolled back.
 */
public class LibraryException extends GdrException
{
   /**
    * This extends GdrException, not LibraryHandlerException, so a catch of LibraryHandlerException
    * does not catch it.
    */
   private static final long serialVersionUID = 1L;

   /**
    * @param message the description of the failure
    */
   public LibraryException(String message)
   {
      super(message);
   }

   /**
    * @param cause the underlying failure
    */
   public LibraryException(Throwable cause)
   {
      super(cause);
   }

   /**
    * @param message the description of the failure
    * @param cause the underlying failure
    */
   public LibraryException(String message, Throwable cause)
   {
      super(message, cause);
   }
}
