/*
 * Stand-in for the outside com.oracle.cie.rest.Repository (not served by any registry):
 * only the members GDR calls. No repository server is reached: a repository is a local directory.
 */
package com.oracle.cie.rest;

import java.io.File;

/**
 * An artifact repository in a local directory, of the kind it was made as.
 */
public class Repository
{
   private final File _cacheLocation;

   private final RepositoryType _type;

   /**
    * @param cacheLocation the repository's root directory
    * @param type the kind of repository: a cache, or one made from a URL
    */
   public Repository(File cacheLocation, RepositoryType type)
   {
      _cacheLocation = cacheLocation;
      _type = type;
   }

   /**
    * @return the kind of repository given when it was made
    */
   public RepositoryType getType()
   {
      return _type;
   }

   /**
    * @return the repository's root directory
    */
   public File getCacheLocation()
   {
      return _cacheLocation;
   }
}
