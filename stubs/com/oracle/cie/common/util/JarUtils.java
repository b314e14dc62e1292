/*
 * Stand-in for the outside com.oracle.cie.common.util.JarUtils (not served by any registry):
 * only the members GDR calls.
 */
package com.oracle.cie.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.zip.ZipEntry;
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

   /**
    * @return true if the entry of the jar is itself a zip archive (checked by its content)
    */
   public static boolean isArchive(JarHelper jar, String entry) throws IOException
   {
      JarEntry jarEntry = (jar == null || entry == null) ? null : jar.getJarEntry(entry);
      if (jarEntry == null || jarEntry.isDirectory())
         return false;
      try (InputStream in = jar.getInputStream(entry))
      {
         byte[] magic = in.readNBytes(4);
         return magic.length == 4 && magic[0] == 'P' && magic[1] == 'K' && magic[2] == 3 && magic[3] == 4;
      }
   }

   /**
    * Extracts an entry into a new temporary file, named after the entry.
    *
    * @return the temporary file
    */
   public static File extractIntoTempFile(JarHelper jar, String entry) throws IOException
   {
      String name = entry.substring(entry.lastIndexOf('/', entry.length() - 2) + 1).replace("/", "");
      File file = File.createTempFile("jarutils", "_" + name);
      try (InputStream in = jar.getInputStream(entry))
      {
         Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
      return file;
   }

   /**
    * @param prefix only the entries starting with it are listed; null for all
    * @return the names of the jar's entries, directories included
    */
   public static Collection<String> getJarEntries(File jar, String prefix) throws IOException
   {
      Collection<String> names = new ArrayList<String>();
      try (ZipFile zip = new ZipFile(jar))
      {
         for (ZipEntry entry : Collections.list(zip.entries()))
         {
            if (prefix == null || entry.getName().startsWith(prefix))
               names.add(entry.getName());
         }
      }
      return names;
   }
}
