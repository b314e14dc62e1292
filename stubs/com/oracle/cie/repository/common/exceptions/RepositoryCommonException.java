/*
 * Stand-in for the outside com.oracle.cie.repository.common.exceptions.RepositoryCommonException
 * (not served by any registry): only the members GDR calls.
 */
package com.oracle.cie.repository.common.exceptions;

/**
 * An artifact cannot be found in, or retrieved from, a repository.
 */
public class RepositoryCommonException extends Exception
{
   private static final long serialVersionUID = 1L;

   public RepositoryCommonException(String message)
   {
      super(message);
   }
}
