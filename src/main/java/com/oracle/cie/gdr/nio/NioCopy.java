package com.oracle.cie.gdr.nio;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Copies files and directory trees.
 */
public class NioCopy
{
   private NioCopy()
   {
   }

   /**
    * Copies a file, replacing the destination and creating its parent directories.
    *
    * @param source the file to copy
    * @param dest the copy
    * @throws IOException if the copy fails
    */
   public static void copyFile(Path source, Path dest) throws IOException
   {
      // A relative name such as "x.jar" has no parent of its own, so the path is made absolute
      // first; a root has no parent at all.
      Path parent = dest.toAbsolutePath().getParent();
      if (parent != null)
         Files.createDirectories(parent);
      // COPY_ATTRIBUTES keeps at least the last-modified time of the source.
      Files.copy(source, dest, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
   }

   /**
    * Copies a file, or a directory tree into the destination directory (created if missing).
    *
    * @param source the file or directory to copy
    * @param dest the copy
    * @throws IOException if the copy fails
    */
   public static void copy(Path source, Path dest) throws IOException
   {
      copy(source, dest, null);
   }

   /**
    * Copies a file, or a directory tree into the destination directory (created if missing).
    * Entries the filter rejects are skipped with everything under them.
    *
    * @param source the file or directory to copy
    * @param dest the copy
    * @param filter chooses the entries of each directory to copy; null copies all
    * @throws IOException if the copy fails
    */
   public static void copy(Path source, Path dest, DirectoryStream.Filter<Path> filter) throws IOException
   {
      // A source that is not a directory, including a missing one, goes to copyFile, where
      // Files.copy fails on a missing source.
      if (!Files.isDirectory(source))
      {
         copyFile(source, dest);
         return;
      }
      // An existing destination directory is merged into, not replaced. Files it already holds
      // that the source lacks stay.
      Files.createDirectories(dest);
      try (DirectoryStream<Path> children = (filter == null) ? Files.newDirectoryStream(source)
                                                             : Files.newDirectoryStream(source, filter))
      {
         for (Path child : children)
            copy(child, dest.resolve(child.getFileName().toString()), filter);
      }
   }
}
