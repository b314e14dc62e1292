/*
 * Stand-in for the outside com.oracle.cie.rest.Repository (not served by any registry):
 * only the members GDR calls. No repository server is reached: a repository is a local directory.
 */
package com.oracle.cie.rest;

import java.io.File;

/**
 * An artifact repository in a local directory (a {@link RepositoryType#CACHE} repository).
 */
public class Repository
{
   private final File _cacheLocation;

   /**
    * @param cacheLocation the repository's root directory
    */
   public Repository(File cacheLocation)
   {
      _cacheLocation = cacheLocation;
   }

   public RepositoryType getType()
   {
      return RepositoryType.CACHE;
   }

   /**
    * @return the repository's root directory
    */
   public File getCacheLocation()
   {
      return _cacheLocation;
   }
}
