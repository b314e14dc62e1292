package com.oracle.cie.gdr.libraries;

import com.oracle.cie.gdr.utils.GdrException;

/**
 * Raised when a library of a component or feature set cannot be expanded or generated.
 */
public class LibraryHandlerException extends GdrException
{
   /**
    * LibraryAccessException extends this class, so catching this also catches failures to read
    * library files.
    */
   private static final long serialVersionUID = 1L;

   /**
    * @param message the description of the failure
    */
   public LibraryHandlerException(String message)
   {
      super(message);
   }

   /**
    * @param cause the underlying failure
    */
   public LibraryHandlerException(Throwable cause)
   {
      super(cause);
   }

   /**
    * @param message the description of the failure
    * @param cause the underlying failure
    */
   public LibraryHandlerException(String message, Throwable cause)
   {
      super(message, cause);
   }
}
