/*
 * Stand-in for the outside com.oracle.cie.common.util.Delete (not served by any registry):
 * only the members GDR calls.
 */
package com.oracle.cie.common.util;

import java.io.File;
import java.nio.file.Files;

/**
 * Recursive delete of files and directories; symbolic links are deleted, not followed.
 */
public class Delete
{
   /**
    * {@link #delete(File, boolean)} that leaves what it cannot delete to the JVM exit.
    */
   public static void delete(File file)
   {
      delete(file, true);
   }

   /**
    * Deletes the file, or the directory with everything under it. Does nothing if it is missing.
    *
    * @param deleteOnExit true to mark what cannot be deleted now for deletion at JVM exit
    */
   public static void delete(File file, boolean deleteOnExit)
   {
      if (file == null)
         return;
      if (file.isDirectory() && !Files.isSymbolicLink(file.toPath()))
      {
         File[] children = file.listFiles();
         if (children != null)
            for (File child : children)
               delete(child, deleteOnExit);
      }
      if (!file.delete() && deleteOnExit && file.exists())
         file.deleteOnExit();
   }
}
