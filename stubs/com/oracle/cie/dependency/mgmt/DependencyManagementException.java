/*
 * Stand-in for the outside com.oracle.cie.dependency.mgmt.DependencyManagementException (not served by
 * any registry): only the members GDR calls.
 */
package com.oracle.cie.dependency.mgmt;

/**
 * An artifact or version cannot be handled.
 */
public class DependencyManagementException extends Exception
{
   private static final long serialVersionUID = 1L;

   public DependencyManagementException(String message)
   {
      super(message);
   }

   public DependencyManagementException(Throwable cause)
   {
      super(cause);
   }
}
