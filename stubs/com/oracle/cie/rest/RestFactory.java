/*
 * Stand-in for the outside com.oracle.cie.rest.RestFactory (not served by any registry):
 * only the members GDR calls.
 */
package com.oracle.cie.rest;

import java.io.File;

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
         _defaultCacheRepository = new Repository(location);
      }

      /**
       * @return the default cache repository, or null if none was set
       */
      public synchronized Repository getDefaultCacheRepository()
      {
         return _defaultCacheRepository;
      }
   }
}
