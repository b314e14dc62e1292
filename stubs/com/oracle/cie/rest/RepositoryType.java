/*
 * Stand-in for the outside com.oracle.cie.rest.RepositoryType (not served by any registry):
 * only the members GDR calls. The stand-in reaches local directories only, whatever the kind.
 */
package com.oracle.cie.rest;

public enum RepositoryType
{
   /** The local cache repository. */
   CACHE,
   /** A repository reached through its URL. */
   REMOTE;

   public boolean isCache()
   {
      return this == CACHE;
   }
}
