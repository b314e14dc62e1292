package com.oracle.cie.gdr.libraries;

/**
 * Raised when a file a library is built from cannot be read.
 */
public class LibraryAccessException extends LibraryHandlerException
{
   /**
    * A fixed value keeps the serialized form stable while the fields stay unchanged.
    */
   private static final long serialVersionUID = 1L;

   /**
    * @param message the description of the failure
    */
   public LibraryAccessException(String message)
   {
      super(message);
   }

   /**
    * @param cause the underlying failure
    */
   public LibraryAccessException(Throwable cause)
   {
      super(cause);
   }
}
