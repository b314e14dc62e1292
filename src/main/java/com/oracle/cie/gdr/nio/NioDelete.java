package com.oracle.cie.gdr.nio;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Deletes files and directory trees, logging what cannot be deleted instead of failing.
 */
public class NioDelete
{
   private static final Logger _log = Logger.getLogger(NioDelete.class.getName());

   private NioDelete()
   {
   }

   /**
    * Deletes a file, or a directory with everything under it. Symbolic links are deleted, not
    * followed. A path that does not exist is left alone.
    *
    * @param path the file or directory
    */
   public static void delete(Path path)
   {
      // A failed deletion is only logged as a warning; it never throws to the caller.
      if (!delete(path, true))
         _log.warning("Unable to delete " + path);
   }

   /**
    * Deletes a file or directory.
    *
    * @param path the file or directory
    * @param recursive true to delete a directory with everything under it; false to delete a
    *        directory only when it is empty
    * @return true if the path no longer exists
    */
   public static boolean delete(Path path, boolean recursive)
   {
      if (path == null)
         return true;
      // With NOFOLLOW_LINKS, a link to a directory counts as a file, so only the link is deleted
      // and its target is left alone.
      if (recursive && Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS))
      {
         try (DirectoryStream<Path> children = Files.newDirectoryStream(path))
         {
            // Children go before the directory. Their failures are not returned here; they surface
            // in the final existence check.
            for (Path child : children)
               delete(child, true);
         }
         catch (IOException e)
         {
            // If listing fails, deleteIfExists below fails on the non-empty directory and false is
            // returned.
            _log.log(Level.FINE, "Unable to list " + path, e);
         }
      }
      try
      {
         Files.deleteIfExists(path);
      }
      catch (IOException e)
      {
         _log.log(Level.FINE, "Unable to delete " + path, e);
      }
      // Success means the path is gone, so a path removed by someone else in the meantime still
      // counts as deleted.
      return !Files.exists(path, LinkOption.NOFOLLOW_LINKS);
   }
}
