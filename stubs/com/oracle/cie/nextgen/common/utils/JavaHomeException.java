/*
 * Stand-in for the outside com.oracle.cie.nextgen.common.utils.JavaHomeException (not served by any registry).
 */
package com.oracle.cie.nextgen.common.utils;

public class JavaHomeException extends Exception
{
   private static final long serialVersionUID = 1L;

   public JavaHomeException(String message)
   {
      super(message);
   }
}
