/*
 * Stand-in for the outside com.oracle.cie.common.util.FileUtils (not served by any registry):
 * only the members GDR calls.
 */
package com.oracle.cie.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileUtils
{
   /**
    * @return true if both files have the same content
    */
   public static boolean areFilesEqual(File a, File b) throws IOException
   {
      return Files.mismatch(a.toPath(), b.toPath()) == -1L;
   }
}
