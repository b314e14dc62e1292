package com.oracle.cie.gdr.installation;

import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.utils.FileUtils;
import com.oracle.cie.gdr.utils.GdrException;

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
      /**
       * The constant names are used as directory names, so renaming one moves its counts.
       */
      featuresets,
      components
   }

   private final Path _countFile;
   private final Path _typeDirectory;
   /**
    * This changes only in memory until releaseReferenceCounter writes it.
    */
   private int _refCount;

   private ReferenceCounter(Path countFile, Path typeDirectory, int refCount)
   {
      _countFile = countFile;
      _typeDirectory = typeDirectory;
      _refCount = refCount;
   }

   /**
    * Reads a reference count, to be changed and then written back by
    * {@link #releaseReferenceCounter(ReferenceCounter)}.
    *
    * @param home the Oracle home
    * @param type what is counted
    * @param name the name of the feature set or component
    * @param version its version
    * @return the counter
    */
   public static ReferenceCounter getReferenceCounter(Path home, RefType type, String name, String version)
   {
      return getReferenceCounter(home, type, name, version, null);
   }

   /**
    * Reads a reference count, to be changed and then written back by
    * {@link #releaseReferenceCounter(ReferenceCounter)}.
    *
    * @param home the Oracle home
    * @param type what is counted
    * @param name the name of the feature set or component
    * @param version its version
    * @param qualifier the component target qualifier for a count per target, or null
    * @return the counter
    */
   public static ReferenceCounter getReferenceCounter(Path home, RefType type, String name, String version,
                                                      String qualifier)
   {
      // The count is read once here. On release this value replaces whatever the file holds at
      // that time.
      return new ReferenceCounter(getCountFile(home, type, name, version, qualifier),
                                  getReferenceCountDirectory(home, type),
                                  getReferenceCount(home, type, name, version, qualifier));
   }

   /**
    * Writes a count back to the home. A count that reached 0 is removed, with the directories up
    * to the type's directory that it leaves empty.
    *
    * @param refCounter the counter
    * @throws GdrException the count cannot be written
    */
   public static void releaseReferenceCounter(ReferenceCounter refCounter) throws GdrException
   {
      Path countFile = refCounter._countFile;
      try
      {
         if (refCounter._refCount > 0)
         {
            // The name and version directories may not exist yet. Files.write creates the file or
            // truncates it.
            Files.createDirectories(countFile.getParent());
            Files.write(countFile, String.valueOf(refCounter._refCount).getBytes(StandardCharsets.UTF_8));
         }
         else if (Files.deleteIfExists(countFile))
         {
            Path dir = countFile.getParent();
            // startsWith is also true for the type directory itself, so it is removed when empty,
            // and the loop stops at "refcount". For example, removing components/n/v/q.count can
            // remove v, n and components.
            while (dir.startsWith(refCounter._typeDirectory) && FileUtils.isDirectoryEmpty(dir))
            {
               Files.delete(dir);
               dir = dir.getParent();
            }
         }
      }
      catch (IOException e)
      {
         throw new GdrException("Unable to write the reference count " + countFile, e);
      }
   }

   /**
    * @param home the Oracle home
    * @param type what is counted
    * @return the directory holding the counts of the type
    */
   public static Path getReferenceCountDirectory(Path home, RefType type)
   {
      return Home.getInventoryDirectory(home).resolve(REFCOUNT_DIRECTORY).resolve(type.name());
   }

   /**
    * @return the count
    */
   public int getRefCount()
   {
      return _refCount;
   }

   /**
    * @param refCount the new count
    */
   public void setRefCount(int refCount)
   {
      _refCount = refCount;
   }

   /**
    * Adds one to the count.
    */
   public void increment()
   {
      _refCount++;
   }

   /**
    * Takes one from the count, which does not go below 0.
    */
   public void decrement()
   {
      // The floor keeps a surplus release from writing a negative count.
      if (_refCount > 0)
         _refCount--;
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
         // Trimming accepts a count followed by a newline or spaces.
         return Integer.parseInt(new String(Files.readAllBytes(countFile), StandardCharsets.UTF_8).trim());
      }
      catch (IOException | NumberFormatException e)
      {
         // An unreadable count is taken as 0, so a later release with 0 deletes the file.
         _log.log(Level.WARNING, "Unable to read the reference count " + countFile, e);
         return 0;
      }
   }

   private static Path getCountFile(Path home, RefType type, String name, String version, String qualifier)
   {
      Path dir = getReferenceCountDirectory(home, type).resolve(encode(name));
      if (qualifier == null)
         return dir.resolve(encode(version) + COUNT_SUFFIX);
      return dir.resolve(encode(version)).resolve(encode(qualifier) + COUNT_SUFFIX);
   }

   /** Makes a name usable as one file name: qualifiers hold '/' and '+'. */
   private static String encode(String value)
   {
      // For example, "a/b+c" becomes "a%2Fb%2Bc", so a value never adds a path level. Spaces
      // become '+'.
      return URLEncoder.encode(value, StandardCharsets.UTF_8);
   }
}
