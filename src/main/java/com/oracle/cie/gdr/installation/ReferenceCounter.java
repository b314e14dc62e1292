package com.oracle.cie.gdr.installation;

import com.oracle.cie.gdr.Home;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Counts, per Oracle home, how many installed feature sets or distributions use a feature set or
 * component. Each count is kept in its own file under the home's inventory,
 * {@code inventory/refcount/<type>/<name>/<version>.count}, or
 * {@code inventory/refcount/<type>/<name>/<version>/<qualifier>.count} for a count per component
 * target, holding the count as a decimal number. A count of 0 has no file.
 */
public class ReferenceCounter
{
   private static final Logger _log = Logger.getLogger(ReferenceCounter.class.getName());

   /** The directory under the inventory holding the counts. */
   private static final String REFCOUNT_DIRECTORY = "refcount";

   private static final String COUNT_SUFFIX = ".count";

   /**
    * What is counted.
    */
   public enum RefType
   {
      featuresets,
      components
   }

   private ReferenceCounter()
   {
   }

   /**
    * Reads a reference count.
    *
    * @param home the Oracle home
    * @param type what is counted
    * @param name the name of the feature set or component
    * @param version its version
    * @param qualifier the component target qualifier for a count per target, or null
    * @return the count, 0 if none is kept (or it cannot be read)
    */
   public static int getReferenceCount(Path home, RefType type, String name, String version, String qualifier)
   {
      Path countFile = getCountFile(home, type, name, version, qualifier);
      if (!Files.isRegularFile(countFile))
         return 0;
      try
      {
         return Integer.parseInt(new String(Files.readAllBytes(countFile), StandardCharsets.UTF_8).trim());
      }
      catch (IOException | NumberFormatException e)
      {
         _log.log(Level.WARNING, "Unable to read the reference count " + countFile, e);
         return 0;
      }
   }

   private static Path getCountFile(Path home, RefType type, String name, String version, String qualifier)
   {
      Path dir = Home.getInventoryDirectory(home).resolve(REFCOUNT_DIRECTORY).resolve(type.name())
                     .resolve(encode(name));
      if (qualifier == null)
         return dir.resolve(encode(version) + COUNT_SUFFIX);
      return dir.resolve(encode(version)).resolve(encode(qualifier) + COUNT_SUFFIX);
   }

   /** Makes a name usable as one file name: qualifiers hold '/' and '+'. */
   private static String encode(String value)
   {
      return URLEncoder.encode(value, StandardCharsets.UTF_8);
   }
}
