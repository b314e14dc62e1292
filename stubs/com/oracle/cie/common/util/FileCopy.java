/*
 * Stand-in for the outside com.oracle.cie.common.util.FileCopy (not served by any registry):
 * only the members GDR calls.
 */
package com.oracle.cie.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileCopy
{
   /**
    * Copies a file, replacing the destination and making its missing parent directories.
    */
   public static void copy(File source, File destination) throws IOException
   {
      File parent = destination.getAbsoluteFile().getParentFile();
      if (parent != null)
         Files.createDirectories(parent.toPath());
      Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
   }

   /**
    * Copies a file, unless {@code overwrite} is false and the destination exists.
    */
   public static void copy(File source, File destination, boolean overwrite) throws IOException
   {
      if (overwrite || !destination.exists())
         copy(source, destination);
   }
}
