/*
 * Stand-in for the outside com.oracle.cie.common.util.JarUtils (not served by any registry):
 * only the members GDR calls.
 */
package com.oracle.cie.common.util;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

public class JarUtils
{
   /**
    * @return true if the file is a zip archive (jar, war, zip ...)
    */
   public static boolean isArchive(File file)
   {
      if (!file.isFile())
         return false;
      try
      {
         new ZipFile(file).close();
         return true;
      }
      catch (IOException e)
      {
         return false;
      }
   }
}
