/*
 * Stand-in for the outside com.oracle.cie.nextgen.common.inputs.impl.InputHandlerException (not served
 * by any registry): only the members GDR calls.
 */
package com.oracle.cie.nextgen.common.inputs.impl;

/**
 * An input (variables) file cannot be read or written.
 */
public class InputHandlerException extends Exception
{
   private static final long serialVersionUID = 1L;

   public InputHandlerException(String message, Throwable cause)
   {
      super(message, cause);
   }
}
