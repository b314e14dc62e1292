package com.oracle.cie.gdr.carbdiff;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.JarHelper;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.FileMap;
import com.oracle.cie.gdr.helpers.ComponentHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarEntry;

/**
 * Reading component archives (CARBs) for their comparison.
 */
public final class CarbDiffUtils
{
   private CarbDiffUtils()
   {
   }

   /**
    * Reads the component definition of a component archive: its single
    * {@code nginstall/stage/Components/<name>/<version>/compDef.xml} entry.
    *
    * @param carb the component archive
    * @return the component, its archive location set to the archive and its file maps marked
    *         expanded
    * @throws IOException the archive cannot be read or holds no component definition
    * @throws DataHandlerException the component definition is not valid
    */
   public static Component getComponentFromCarb(File carb) throws IOException, DataHandlerException
   {
      ComponentHelper helper = ComponentHelper.getInstance();
      // With the names in the comment above, this is nginstall/stage/Components/.
      String prefix = ComponentHelper.getInstallDir() + "/" + ComponentHelper.getStageDir() + "/"
                      + helper.getShipHomePath() + "/";
      JarHelper jar = new JarHelper(carb);
      try
      {
         for (String entry : jar.getEntries())
         {
            // Exactly three parts after the prefix (name, version, definition file); deeper or
            // shallower entries are skipped. The first match in entry order is returned.
            if (entry.startsWith(prefix) && entry.endsWith("/" + ComponentHelper.getComponentDefFileName())
                && entry.substring(prefix.length()).split("/").length == 3)
            {
               Component component;
               try (InputStream in = jar.getInputStream(entry))
               {
                  component = helper.getRootWrapper(in);
               }
               // Keeps the trailing '/', so the test below matches only entries inside this
               // component's directory.
               String componentDir = entry.substring(0, entry.lastIndexOf('/') + 1);
               for (String other : jar.getEntries())
               {
                  // A single entry under the extracted data directory marks the whole archive as
                  // flattened.
                  if (other.startsWith(componentDir + ComponentHelper.getDataFilesExtractedDir() + "/"))
                  {
                     component.setFlattenedCarb(true);
                     break;
                  }
               }
               // the file maps of a packaged component list its files one by one already
               for (FileMap fileMap : component.getFileMaps())
               {
                  fileMap.setExpanded(true);
               }
               component.setCarb(true);
               component.setArchiveLocation(carb);
               return component;
            }
         }
      }
      finally
      {
         // Closed on every path out: return, exception, or no match found.
         jar.close();
      }
      // Thrown after the archive is closed, when no entry has the expected depth and name.
      throw new FileNotFoundException("No component definition " + prefix + "<name>/<version>/"
                                      + ComponentHelper.getComponentDefFileName() + " in " + carb);
   }

   /**
    * @param jar an open archive, may be null
    * @param name the entry name, with or without a leading '/'
    * @return the entry, or null if there is none (or no archive or name)
    */
   public static JarEntry getJarEntry(JarHelper jar, String name)
   {
      if (jar == null || name == null)
      {
         return null;
      }
      JarEntry entry = jar.getJarEntry(name);
      // Retried without the leading '/', since archive entry names have none; only one '/' is
      // removed.
      if (entry == null && name.startsWith("/"))
      {
         entry = jar.getJarEntry(name.substring(1));
      }
      return entry;
   }

   /**
    * Compares two streams to their end and closes them.
    *
    * @param a a stream
    * @param b another stream
    * @return true if their bytes differ
    * @throws IOException a stream cannot be read
    */
   public static boolean hasDifferentBytes(InputStream a, InputStream b) throws IOException
   {
      try (InputStream first = new BufferedInputStream(a); InputStream second = new BufferedInputStream(b))
      {
         int c;
         // A shorter stream reads -1 while the other still gives a byte, so a difference in length
         // counts as a difference. The loop ends when both reach their end together.
         do
         {
            c = first.read();
            if (c != second.read())
            {
               return true;
            }
         }
         while (c != -1);
         return false;
      }
   }
}
