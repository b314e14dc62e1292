/*
 * Decides whether two properties files differ by loading each into a Properties object and
 * comparing the resulting key-value pairs, so the order of keys, comments and escaping do not
 * count.
 */
package com.oracle.cie.gdr.carbdiff.handlers;

import com.oracle.cie.common.util.DiffReport;
import com.oracle.cie.common.util.JarDiff;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Compares properties files by their properties: order, comments and formatting do not count.
 */
public class PropertiesDiffHandler implements JarDiff.DiffHandler
{
   private DiffReport _report;

   /**
    * @param report where differences are described, may be null
    */
   public PropertiesDiffHandler(DiffReport report)
   {
      _report = report;
   }

   @Override
   public boolean isHandled(File jar, String entry)
   {
      // The suffix check is case-sensitive: an entry ending in .PROPERTIES is not handled here.
      return entry != null && entry.endsWith(".properties");
   }

   @Override
   public boolean diff(String entry, File base, File patch) throws IOException
   {
      return !load(base).equals(load(patch));
   }

   @Override
   public void setDiffReport(DiffReport report)
   {
      _report = report;
   }

   private static Properties load(File file) throws IOException
   {
      Properties properties = new Properties();
      // Properties.load reads the stream as ISO 8859-1, and try-with-resources closes it even when
      // loading fails.
      try (InputStream in = Files.newInputStream(file.toPath()))
      {
         properties.load(in);
      }
      return properties;
   }
}
