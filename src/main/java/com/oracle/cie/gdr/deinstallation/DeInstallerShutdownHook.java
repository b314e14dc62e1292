package com.oracle.cie.gdr.deinstallation;

import com.oracle.cie.gdr.nio.NioDeleteOnExitHook;

import java.io.File;
import java.nio.file.Path;

/**
 * Removes, when the JVM exits, what a de-installation or installation could not remove while
 * running: files still in use, directories not yet empty, temporary expansions.
 */
public class DeInstallerShutdownHook
{
   /**
    * Static methods only; no instances.
    */
   private DeInstallerShutdownHook()
   {
   }

   /**
    * Deletes the path when the JVM exits.
    *
    * @param path the file or directory
    * @param recursive true to delete a directory with everything under it; false to delete a
    *        directory only when it is empty by then
    */
   public static void add(Path path, boolean recursive)
   {
      // Only registers the path; nothing is deleted before the JVM exits.
      NioDeleteOnExitHook.add(path, recursive);
   }

   /**
    * Deletes the file or directory when the JVM exits.
    *
    * @param file the file or directory
    * @param recursive true to delete a directory with everything under it; false to delete a
    *        directory only when it is empty by then
    */
   public static void add(File file, boolean recursive)
   {
      // A null file fails here with a NullPointerException.
      add(file.toPath(), recursive);
   }
}
