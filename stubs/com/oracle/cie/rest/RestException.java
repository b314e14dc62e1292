/*
 * Stand-in for the outside com.oracle.cie.rest.RestException (not served by any registry):
 * only the members GDR calls.
 */
package com.oracle.cie.rest;

/**
 * A repository cannot be set up or read.
 */
public class RestException extends Exception
{
   private static final long serialVersionUID = 1L;

   public RestException(String message, Throwable cause)
   {
      super(message, cause);
   }
}
