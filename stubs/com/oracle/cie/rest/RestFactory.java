/*
 * Stand-in for the outside com.oracle.cie.rest.RestFactory (not served by any registry):
 * only the members GDR calls.
 */
package com.oracle.cie.rest;

import java.io.File;
import java.net.URI;

public class RestFactory
{
   private static final RestHandlerConfig _config = new RestHandlerConfig();

   /**
    * @return the process's repository settings
    */
   public static RestHandlerConfig getRestHandlerConfig()
   {
      return _config;
   }

   /**
    * Repository settings.
    */
   public static class RestHandlerConfig
   {
      private Repository _defaultCacheRepository;

      /**
       * Makes the directory the default cache repository.
       *
       * @throws RestException if the location is not a directory
       */
      public synchronized void setDefaultCacheRepository(File location) throws RestException
      {
         if (!location.isDirectory())
            throw new RestException("The cache repository location is not a directory: " + location, null);
         _defaultCacheRepository = new Repository(location, RepositoryType.CACHE);
      }

      /**
       * @return the default cache repository, or null if none was set
       */
      public synchronized Repository getDefaultCacheRepository()
      {
         return _defaultCacheRepository;
      }
   }

   /**
    * The stand-in reaches no server: the URL must name a local directory ({@code file:} URL or path).
    *
    * @param name the repository name, may be null
    * @param url the repository location
    * @param user the user name, may be null
    * @param password the password, may be null
    * @return the repository, not a cache
    * @throws IllegalArgumentException if the URL does not name a local directory
    */
   public static Repository getRepository(String name, String url, String user, String password)
   {
      if (url == null)
         throw new IllegalArgumentException("No repository URL was given.");
      if (url.startsWith("file:"))
         return new Repository(new File(URI.create(url)), RepositoryType.REMOTE);
      if (url.matches("^[a-zA-Z][a-zA-Z0-9+.-]+://.*"))
         throw new IllegalArgumentException("Only local repositories are reached: " + url);
      return new Repository(new File(url), RepositoryType.REMOTE);
   }
}
