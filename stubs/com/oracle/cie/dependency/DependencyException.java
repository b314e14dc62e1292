/*
 * Stand-in for the outside com.oracle.cie.dependency.DependencyException (not served by any registry):
 * only the members GDR calls.
 */
package com.oracle.cie.dependency;

/**
 * A dependency between items cannot be met.
 */
public class DependencyException extends Exception
{
   private static final long serialVersionUID = 1L;

   public DependencyException(String message)
   {
      super(message);
   }
}
