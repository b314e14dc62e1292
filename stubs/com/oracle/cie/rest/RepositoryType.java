/*
 * Stand-in for the outside com.oracle.cie.rest.RepositoryType (not served by any registry):
 * only the members GDR calls. The stand-in has local cache repositories only.
 */
package com.oracle.cie.rest;

public enum RepositoryType
{
   /** A repository in a local directory. */
   CACHE;

   public boolean isCache()
   {
      return this == CACHE;
   }
}
