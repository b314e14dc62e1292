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
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * A jar opened for reading and extracting (mode 0, or 3 as the base of a merge), created anew
 * (mode 1), or opened to be updated (mode 2). A created jar skips entries whose name it already
 * holds; its entries take the given time stamp, or with {@link #setPreserve} the times of their
 * sources (which extracted files then keep too).
 */
public class JarHelper
{
   private static final String MANIFEST_NAME = "META-INF/MANIFEST.MF";

   private final File _file;
   private JarFile _jar;
   private JarOutputStream _out;
   private final Set<String> _names = new HashSet<String>();
   private long _timestamp = -1;
   private boolean _preserve;

   /**
    * Opens the jar for reading.
    */
   public JarHelper(File file) throws IOException
   {
      this(file, 0);
   }

   /**
    * @param mode 0 (or 3, 2 to update it) to open the jar for reading, 1 to create it (replacing
    *        any existing file)
    */
   public JarHelper(File file, int mode) throws IOException
   {
      _file = file;
      if (mode == 1)
         _out = new JarOutputStream(new FileOutputStream(file));
      else
         _jar = new JarFile(file);
   }

   /**
    * Creates the jar with a manifest (its first entry).
    *
    * @param mode 1
    * @param timestamp the time, in milliseconds, of the entries written
    */
   public JarHelper(File file, int mode, Manifest manifest, long timestamp) throws IOException
   {
      this(file, mode);
      _timestamp = timestamp;
      if (manifest != null)
      {
         putEntry(new JarEntry("META-INF/"), -1);
         _out.closeEntry();
         putEntry(new JarEntry(MANIFEST_NAME), -1);
         manifest.write(_out);
         _out.closeEntry();
      }
   }

   /**
    * @param preserve true to keep the times of the sources of entries, and of entries in the
    *        files extracted
    */
   public void setPreserve(boolean preserve)
   {
      _preserve = preserve;
   }

   /**
    * @param level the compression level (0-9) of the entries written
    */
   public void setLevel(int level)
   {
      _out.setLevel(level);
   }

   public JarFile getJar()
   {
      return _jar;
   }

   /**
    * @return the manifest of the jar opened for reading, or null if it has none
    */
   public Manifest getManifest() throws IOException
   {
      return _jar.getManifest();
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
    * Writes the entry of that name to {@code destination}.
    *
    * @throws IOException if there is no such entry, or it cannot be written
    */
   public void extract(String name, File destination) throws IOException
   {
      JarEntry entry = _jar.getJarEntry(name);
      if (entry == null)
         throw new IOException("No entry " + name + " in " + _file);
      extract(entry, destination);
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
      if (_preserve && entry.getTime() != -1)
         destination.setLastModified(entry.getTime());
   }

   /**
    * Adds an entry, with the content read from {@code in}, to the jar being created.
    */
   public void append(JarEntry entry, InputStream in) throws IOException
   {
      if (putEntry(new JarEntry(entry.getName()), entry.getTime()))
      {
         if (!entry.isDirectory())
            in.transferTo(_out);
         _out.closeEntry();
      }
   }

   /**
    * Adds the entries of {@code jar} that the filter accepts (all if it is null) to the jar being
    * created. The filter sees each entry as a file named by the entry, a directory for a directory
    * entry.
    */
   public void append(JarFile jar, FileFilter filter) throws IOException
   {
      for (final JarEntry entry : Collections.list(jar.entries()))
      {
         File entryFile = new File(entry.getName())
         {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean isDirectory()
            {
               return entry.isDirectory();
            }

            @Override
            public boolean isFile()
            {
               return !entry.isDirectory();
            }
         };
         if (filter == null || filter.accept(entryFile))
         {
            try (InputStream in = jar.getInputStream(entry))
            {
               append(entry, in);
            }
         }
      }
   }

   /**
    * Rewrites the jar opened for update: the files under {@code dir} replace the entries of the
    * same path, or are added; the other entries are kept as they are.
    *
    * @param dir the directory of the new and changed entries
    * @param javaHome the Java home of the home (not needed by this stand-in)
    * @return false if {@code dir} is not a directory, true once the jar is rewritten
    */
   public boolean update(File dir, String javaHome) throws IOException
   {
      if (!dir.isDirectory())
         return false;
      Set<String> updated = new HashSet<String>();
      collectFiles(dir, "", updated);
      File temp = File.createTempFile(_file.getName(), ".tmp", _file.getAbsoluteFile().getParentFile());
      try
      {
         try (JarOutputStream out = new JarOutputStream(new FileOutputStream(temp)))
         {
            _out = out;
            // the entries kept are copied as they are
            for (JarEntry entry : Collections.list(_jar.entries()))
            {
               if (!updated.contains(entry.getName()) && _names.add(entry.getName()))
               {
                  JarEntry copy = new JarEntry(entry.getName());
                  copy.setTime(entry.getTime());
                  out.putNextEntry(copy);
                  try (InputStream in = _jar.getInputStream(entry))
                  {
                     in.transferTo(out);
                  }
                  out.closeEntry();
               }
            }
            append(dir, "");
         }
         finally
         {
            _out = null;
            _names.clear();
         }
         _jar.close();
         Files.move(temp.toPath(), _file.toPath(), StandardCopyOption.REPLACE_EXISTING);
         _jar = new JarFile(_file);
      }
      finally
      {
         Files.deleteIfExists(temp.toPath());
      }
      return true;
   }

   private static void collectFiles(File dir, String prefix, Set<String> names)
   {
      File[] children = dir.listFiles();
      if (children != null)
      {
         for (File child : children)
         {
            if (child.isDirectory())
               collectFiles(child, prefix + child.getName() + "/", names);
            else
               names.add(prefix + child.getName());
         }
      }
   }

   /**
    * Adds {@code file}, or the directory with everything under it, to the jar being created.
    *
    * @param includeParent true to name the entries of a directory from the directory itself,
    *        false to name them from inside it (its own entry is then left out); a file is named by
    *        its name
    */
   public void append(File file, boolean includeParent) throws IOException
   {
      append(file, includeParent || !file.isDirectory() ? file.getName() : "");
   }

   private void append(File file, String name) throws IOException
   {
      if (file.isDirectory())
      {
         String prefix = name.isEmpty() ? "" : name + "/";
         if (!name.isEmpty() && putEntry(new JarEntry(prefix), file.lastModified()))
            _out.closeEntry();
         File[] children = file.listFiles();
         if (children != null)
         {
            Arrays.sort(children);
            for (File child : children)
               append(child, prefix + child.getName());
         }
      }
      else if (putEntry(new JarEntry(name), file.lastModified()))
      {
         Files.copy(file.toPath(), _out);
         _out.closeEntry();
      }
   }

   /**
    * Starts an entry of the jar being created, unless one of that name was written already.
    *
    * @param sourceTime the time of the entry's source, kept with {@link #setPreserve}; -1 if none
    * @return false if the entry was skipped
    */
   private boolean putEntry(JarEntry entry, long sourceTime) throws IOException
   {
      if (!_names.add(entry.getName()))
         return false;
      if (_preserve && sourceTime > 0)
         entry.setTime(sourceTime);
      else if (_timestamp > 0)
         entry.setTime(_timestamp);
      _out.putNextEntry(entry);
      return true;
   }

   /**
    * Writes {@code dest}, a jar with the entries of this jar and of {@code mergeJar} (both open for
    * reading); an entry found in both gets the content the resolver gives. {@code dest} may be
    * this jar's own file: it is written in full before it replaces the file.
    */
   public void merge(JarHelper mergeJar, File dest, DefaultMergeConflictResolver resolver) throws IOException
   {
      File parent = dest.getAbsoluteFile().getParentFile();
      Files.createDirectories(parent.toPath());
      File temp = File.createTempFile(dest.getName(), ".tmp", parent);
      try
      {
         Set<String> written = new HashSet<String>();
         try (JarOutputStream out = new JarOutputStream(new FileOutputStream(temp)))
         {
            for (JarEntry entry : Collections.list(_jar.entries()))
            {
               written.add(entry.getName());
               out.putNextEntry(new JarEntry(entry.getName()));
               if (!entry.isDirectory())
               {
                  try (InputStream in = mergeJar.getJarEntry(entry.getName()) == null
                     ? _jar.getInputStream(entry) : resolver.resolve(_jar, mergeJar.getJar(), entry.getName()))
                  {
                     in.transferTo(out);
                  }
               }
               out.closeEntry();
            }
            for (JarEntry entry : Collections.list(mergeJar.getJar().entries()))
            {
               if (written.add(entry.getName()))
               {
                  out.putNextEntry(new JarEntry(entry.getName()));
                  if (!entry.isDirectory())
                  {
                     try (InputStream in = mergeJar.getJar().getInputStream(entry))
                     {
                        in.transferTo(out);
                     }
                  }
                  out.closeEntry();
               }
            }
         }
         Files.move(temp.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
      finally
      {
         Files.deleteIfExists(temp.toPath());
      }
   }

   /**
    * Decides the content of an entry found in both jars of a merge: by default, the merged jar's.
    */
   public static class DefaultMergeConflictResolver
   {
      /**
       * @param destJar the jar merged into
       * @param mergeJar the jar merged
       * @param jarEntry the name of the entry found in both
       * @return the content of the entry in the result
       */
      public InputStream resolve(JarFile destJar, JarFile mergeJar, String jarEntry) throws IOException
      {
         return mergeJar.getInputStream(mergeJar.getJarEntry(jarEntry));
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

   /**
    * Opens the jar at the path for reading.
    */
   public JarHelper(String file) throws IOException
   {
      this(new File(file), 0);
   }
}
