/*
 * Stand-in for the outside com.oracle.cie.common.dao.DataHandlerException (not served by any
 * registry): only the members GDR calls.
 */
package com.oracle.cie.common.dao;

/**
 * Checked failure to read, bind or write a data handler document.
 */
public class DataHandlerException extends Exception
{
   private static final long serialVersionUID = 1L;

   public DataHandlerException(String message)
   {
      super(message);
   }

   public DataHandlerException(String message, Throwable cause)
   {
      super(message, cause);
   }

   public DataHandlerException(Throwable cause)
   {
      super(cause);
   }
}
