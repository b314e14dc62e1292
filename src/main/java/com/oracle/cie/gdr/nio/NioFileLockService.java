package com.oracle.cie.gdr.nio;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds file locks for this process, one per file. A lock is taken on a channel opened for
 * reading and writing (reading only for a shared lock), which stays open while the lock is held,
 * so the locked file is read and written through {@link #getFileChannel(Path)}. A missing file is
 * created, with its parent directories, when it is locked.
 */
public class NioFileLockService
{
   private static final Logger _log = Logger.getLogger(NioFileLockService.class.getName());

   /** normalized absolute path -> the lock held on it */
   private static final Map<Path, FileLock> _locks = new HashMap<Path, FileLock>();

   private NioFileLockService()
   {
   }

   /**
    * Tries once to take an exclusive lock on the file.
    *
    * @param path the file
    * @return true if this process holds a lock on the file
    * @throws IOException if the file cannot be created or opened
    */
   public static boolean getFileLock(Path path) throws IOException
   {
      return getFileLock(path, false);
   }

   /**
    * Takes an exclusive lock on the file.
    *
    * @param path the file
    * @param wait true to wait until the lock is free; false to try once
    * @return true if this process holds a lock on the file
    * @throws IOException if the file cannot be created or opened
    */
   public static boolean getFileLock(Path path, boolean wait) throws IOException
   {
      // -1 makes lock() block until the lock is free; 1 means a single try with no sleep.
      return lock(path, false, wait ? -1 : 1, 0);
   }

   /**
    * Takes a shared lock on the file.
    *
    * @param path the file
    * @param wait true to wait until no exclusive lock is held; false to try once
    * @return true if this process holds a lock on the file
    * @throws IOException if the file cannot be created or opened
    */
   public static boolean getSharedLock(Path path, boolean wait) throws IOException
   {
      return lock(path, true, wait ? -1 : 1, 0);
   }

   /**
    * Tries a number of times to take an exclusive lock on the file.
    *
    * @param path the file
    * @param attempts the number of tries (at least one is made)
    * @param waitTime milliseconds to wait between tries
    * @return true if this process holds a lock on the file
    * @throws IOException if the file cannot be created or opened
    */
   public static boolean getFileLockWithLimitedWait(Path path, int attempts, int waitTime) throws IOException
   {
      // Zero or negative attempts become one, so -1 never reaches lock() from here and a limited
      // wait never turns into blocking.
      return lock(path, false, Math.max(attempts, 1), waitTime);
   }

   /**
    * Tries a number of times to take a shared lock on the file.
    *
    * @param path the file
    * @param attempts the number of tries (at least one is made)
    * @param waitTime milliseconds to wait between tries
    * @return true if this process holds a lock on the file
    * @throws IOException if the file cannot be created or opened
    */
   public static boolean getSharedLockWithLimitedWait(Path path, int attempts, int waitTime) throws IOException
   {
      return lock(path, true, Math.max(attempts, 1), waitTime);
   }

   /**
    * @param path a file
    * @return the open channel of the lock this process holds on the file, or null if it holds none
    */
   public static synchronized FileChannel getFileChannel(Path path)
   {
      FileLock lock = _locks.get(getKey(path));
      // The channel stays owned by the service. Closing it would release the lock while the map
      // still lists it.
      return (lock == null) ? null : lock.channel();
   }

   /**
    * Releases the lock this process holds on the file and closes its channel. Does nothing if no
    * lock is held.
    *
    * @param path the file
    * @throws IOException if the lock cannot be released
    */
   public static synchronized void releaseFileLock(Path path) throws IOException
   {
      // The entry is removed before releasing, so even a failing release leaves no entry, and
      // finally still closes the channel.
      FileLock lock = _locks.remove(getKey(path));
      if (lock != null)
      {
         try
         {
            lock.release();
         }
         finally
         {
            // Closing the channel also frees the lock if release() threw.
            lock.channel().close();
         }
      }
   }

   /**
    * @param attempts the number of tries, or -1 to block until the lock is free
    */
   private static boolean lock(Path path, boolean shared, int attempts, int waitTime) throws IOException
   {
      Path key = getKey(path);
      // attempt counts from 1, so attempts = 3 gives tries 1, 2 and 3, with a sleep after each of
      // the first two.
      for (int attempt = 1; ; attempt++)
      {
         synchronized (NioFileLockService.class)
         {
            // A lock already held counts as success whatever its kind. Asking for an exclusive
            // lock while holding a shared one returns true and keeps the shared lock.
            if (_locks.containsKey(key))
               return true;
         }
         // The map check and the locking do not share one class lock. A blocking lock() therefore
         // does not stall other threads' lookups and releases; races between them end in
         // OverlappingFileLockException.
         FileChannel channel = open(key, shared);
         FileLock lock = null;
         try
         {
            // The range up to Long.MAX_VALUE covers the file however far it grows. tryLock returns
            // null when another process holds a conflicting lock.
            lock = (attempts < 0) ? channel.lock(0L, Long.MAX_VALUE, shared)
                                  : channel.tryLock(0L, Long.MAX_VALUE, shared);
         }
         catch (OverlappingFileLockException e)
         {
            // another thread of this process has just taken it: the next round finds it held
            _log.log(Level.FINEST, "Lock on " + key + " taken meanwhile by this process", e);
         }
         finally
         {
            // A channel that got no lock is closed here, also when locking threw. Only the channel
            // of a held lock stays open.
            if (lock == null)
               channel.close();
         }
         if (lock != null)
         {
            synchronized (NioFileLockService.class)
            {
               _locks.put(key, lock);
            }
            return true;
         }
         // With -1 attempts the loop ends only on success, interrupt or an exception.
         if (attempts >= 0 && attempt >= attempts)
            return false;
         try
         {
            // A negative wait is treated as 0, because Thread.sleep rejects negative times.
            Thread.sleep(Math.max(waitTime, 0));
         }
         catch (InterruptedException e)
         {
            // The interrupt flag is restored and the lock is reported as not taken.
            Thread.currentThread().interrupt();
            return false;
         }
      }
   }

   private static FileChannel open(Path path, boolean shared) throws IOException
   {
      Path parent = path.getParent();
      if (parent != null)
         Files.createDirectories(parent);
      if (shared)
      {
         // A shared lock needs only a readable channel, and READ alone cannot create a file, so a
         // missing file is created first.
         if (!Files.exists(path))
         {
            try
            {
               Files.createFile(path);
            }
            catch (FileAlreadyExistsException e)
            {
               // created meanwhile by another process
            }
         }
         return FileChannel.open(path, StandardOpenOption.READ);
      }
      // An exclusive lock needs a channel open for writing; CREATE makes a missing file here.
      return FileChannel.open(path, StandardOpenOption.READ, StandardOpenOption.WRITE, StandardOpenOption.CREATE);
   }

   private static Path getKey(Path path)
   {
      // Normalizing makes "a/./b" and "a/x/../b" the same key as "a/b". Symbolic links are not
      // resolved, so two link paths to one file give separate keys.
      return path.toAbsolutePath().normalize();
   }
}
