/*
 * Stand-in for the outside com.oracle.cie.common.util.JarHelper (not served by any registry):
 * only the members GDR calls.
 */
package com.oracle.cie.common.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

/**
 * A jar opened for reading and extracting (mode 0) or created anew (mode 1).
 */
public class JarHelper
{
   private final File _file;
   private JarFile _jar;
   private JarOutputStream _out;

   /**
    * Opens the jar for reading.
    */
   public JarHelper(File file) throws IOException
   {
      this(file, 0);
   }

   /**
    * @param mode 0 to open the jar for reading, 1 to create it (replacing any existing file)
    */
   public JarHelper(File file, int mode) throws IOException
   {
      _file = file;
      if (mode == 1)
         _out = new JarOutputStream(new FileOutputStream(file));
      else
         _jar = new JarFile(file);
   }

   public JarFile getJar()
   {
      return _jar;
   }

   /**
    * @return the entry, or null if there is none of that name
    */
   public JarEntry getJarEntry(String name)
   {
      return _jar.getJarEntry(name);
   }

   public InputStream getInputStream(String name) throws IOException
   {
      return _jar.getInputStream(_jar.getJarEntry(name));
   }

   /**
    * @return the names of all entries
    */
   public Collection<String> getEntries()
   {
      Collection<String> names = new ArrayList<String>();
      for (JarEntry entry : Collections.list(_jar.entries()))
         names.add(entry.getName());
      return names;
   }

   /**
    * Extracts every entry under {@code dir}.
    */
   public void extract(File dir) throws IOException
   {
      extract(dir, null);
   }

   /**
    * Extracts under {@code dir} the entries whose destination file the filter accepts (all if null).
    */
   public void extract(File dir, FileFilter filter) throws IOException
   {
      for (JarEntry entry : Collections.list(_jar.entries()))
      {
         File destination = new File(dir, entry.getName());
         if (filter == null || filter.accept(destination))
            extract(entry, destination);
      }
   }

   /**
    * Writes the entry to {@code destination}: a directory entry makes the directory.
    */
   public void extract(JarEntry entry, File destination) throws IOException
   {
      if (entry.isDirectory())
      {
         Files.createDirectories(destination.toPath());
         return;
      }
      Files.createDirectories(destination.getAbsoluteFile().getParentFile().toPath());
      try (InputStream in = _jar.getInputStream(entry))
      {
         Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
   }

   /**
    * Adds {@code file}, or the directory with everything under it, to the jar being created.
    *
    * @param includeParent true to name the entries from {@code file} itself, false to name them
    *        from inside it (a directory's own entry is then left out)
    */
   public void append(File file, boolean includeParent) throws IOException
   {
      append(file, includeParent ? file.getName() : "");
   }

   private void append(File file, String name) throws IOException
   {
      if (file.isDirectory())
      {
         String prefix = name.isEmpty() ? "" : name + "/";
         if (!name.isEmpty())
         {
            _out.putNextEntry(new JarEntry(prefix));
            _out.closeEntry();
         }
         File[] children = file.listFiles();
         if (children != null)
         {
            Arrays.sort(children);
            for (File child : children)
               append(child, prefix + child.getName());
         }
      }
      else
      {
         _out.putNextEntry(new JarEntry(name));
         Files.copy(file.toPath(), _out);
         _out.closeEntry();
      }
   }

   /**
    * Closes the jar; closing again does nothing.
    */
   public void close()
   {
      try
      {
         if (_jar != null)
            _jar.close();
         if (_out != null)
            _out.close();
      }
      catch (IOException e)
      {
         throw new UncheckedIOException("Cannot close " + _file, e);
      }
      _jar = null;
      _out = null;
   }
}
