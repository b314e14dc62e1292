/*
 * Stand-in for the outside com.oracle.cie.repository.resolver.RepositoryVersionResolverException (not
 * served by any registry): only the members GDR calls.
 */
package com.oracle.cie.repository.resolver;

/**
 * An artifact version cannot be resolved.
 */
public class RepositoryVersionResolverException extends Exception
{
   private static final long serialVersionUID = 1L;

   public RepositoryVersionResolverException(String message)
   {
      super(message);
   }
}
