package com.oracle.cie.gdr.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Properties whose stored form depends only on their content: the keys are written in
 * sorted order under a date given by the caller (the session time stamp), so that the
 * same content always gives the same file.
 */
public class ConsistentProperties extends Properties
{
   private static final long serialVersionUID = 1L;

   /**
    * Writes the properties in sorted key order.
    *
    * @param out the stream to write to (left open)
    * @param comments the comment line, may be null
    * @param date the date written in the header
    * @throws IOException if the stream cannot be written
    */
   public void store(OutputStream out, String comments, Date date) throws IOException
   {
      // Only String keys with String values are written, defaults included; the TreeMap orders
      // them by String order so the same content always gives the same lines.
      Map<String, String> sorted = new TreeMap<String, String>();
      for (String name : stringPropertyNames())
         sorted.put(name, getProperty(name));

      // let Properties do the escaping (of what Latin-1 lacks too), one entry at a time, and keep only the entry lines
      Writer writer = new OutputStreamWriter(out, StandardCharsets.ISO_8859_1);
      if (comments != null)
         writer.write("#" + comments + System.lineSeparator());
      writer.write("#" + date + System.lineSeparator());
      for (Map.Entry<String, String> entry : sorted.entrySet())
      {
         Properties single = new Properties();
         single.setProperty(entry.getKey(), entry.getValue());
         ByteArrayOutputStream line = new ByteArrayOutputStream();
         // With null comments, Properties.store writes just its own date line before the entry, so
         // everything up to the first line separator is dropped and only the escaped entry line is
         // kept.
         single.store(line, null);
         String text = line.toString(StandardCharsets.ISO_8859_1);
         writer.write(text.substring(text.indexOf(System.lineSeparator()) + System.lineSeparator().length()));
      }
      // Flushed but not closed, so the caller's stream stays open and usable.
      writer.flush();
   }
}
