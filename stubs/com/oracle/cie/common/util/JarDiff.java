/*
 * Stand-in for the outside com.oracle.cie.common.util.JarDiff (not served by any registry):
 * only the members GDR calls.
 */
package com.oracle.cie.common.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Compares a base archive with patched versions of it, entry by entry, and writes for each patched
 * archive a delta archive holding only its new and changed entries. Entries are compared by content,
 * through the first handler that handles them (e.g. to compare XML or properties by meaning), else
 * byte by byte, after the content filter has removed the text that does not count. Nested archives
 * are compared the same way and go into the delta as their own delta archives.
 */
public class JarDiff
{
   private static final String MANIFEST = "META-INF/MANIFEST.MF";

   /**
    * Compares one kind of entry.
    */
   public interface DiffHandler
   {
      /**
       * @param jar the patched archive
       * @param entry the entry name
       * @return true if this handler compares the entry
       */
      boolean isHandled(File jar, String entry);

      /**
       * @param entry the entry name
       * @param base the base version of the entry, extracted
       * @param patch the patched version of the entry, extracted
       * @return true if the versions differ
       */
      boolean diff(String entry, File base, File patch) throws Exception;

      /**
       * @param report where to describe the differences found, may be null
       */
      void setDiffReport(DiffReport report);
   }

   /**
    * Removes from text entries what does not count as a difference.
    */
   public interface ContentFilter
   {
      /**
       * @return true if the entry's content is filtered
       */
      boolean canFilter(String entry);

      /**
       * @param file the extracted entry
       * @param entry the entry name
       * @return a copy of the file without the text that does not count
       */
      File filterPattern(File file, String entry) throws IOException;
   }

   private final File _baseJar;
   private final List<DiffHandler> _handlers;
   private final ContentFilter _filter;
   private final DiffReport _report;
   private boolean _includeParentClass;
   private boolean _replacementFlag;
   private boolean _includeManifest;
   private String _rootJarEntry;
   private List<String> _includedManifest;

   private final Map<File, Set<String>> _deltaEntries = new LinkedHashMap<File, Set<String>>();
   private final Map<File, Map<String, File>> _nestedDeltas = new LinkedHashMap<File, Map<String, File>>();
   private boolean _entriesDiff;
   private boolean _entriesRemoved;
   private boolean _signed;

   /**
    * @param baseJar the base archive
    * @param handlers the entry handlers, tried in order; may be null
    * @param filter the content filter, may be null
    * @param report where to describe the differences, may be null
    */
   public JarDiff(File baseJar, List<DiffHandler> handlers, ContentFilter filter, DiffReport report)
   {
      _baseJar = baseJar;
      _handlers = handlers != null ? handlers : Collections.<DiffHandler> emptyList();
      _filter = filter;
      _report = report;
   }

   /**
    * @param includeParentClass true to put a changed class's outer class and all its inner classes
    *        into the delta with it
    */
   public void setIncludeParentClass(boolean includeParentClass)
   {
      _includeParentClass = includeParentClass;
   }

   /**
    * @param replacementFlag true if any change replaces the whole archive
    */
   public void setReplacementFlag(boolean replacementFlag)
   {
      _replacementFlag = replacementFlag;
   }

   /**
    * @param includeManifest true to put the manifest into the delta even when it did not change
    */
   public void setIncludeManifest(boolean includeManifest)
   {
      _includeManifest = includeManifest;
   }

   /**
    * @param rootJarEntry the path of this archive in the archive holding it, for {@link #setIncludedManifest}
    */
   public void setRootJarEntry(String rootJarEntry)
   {
      _rootJarEntry = rootJarEntry;
   }

   /**
    * @param includedManifest paths {@code <root jar entry>!<nested archive>} of the nested archives whose
    *        manifest goes into their delta
    */
   public void setIncludedManifest(List<String> includedManifest)
   {
      _includedManifest = includedManifest;
   }

   /**
    * Compares the base archive with each patched archive.
    */
   public void diff(File[] patchedJars) throws Exception
   {
      for (File patchedJar : patchedJars)
      {
         try (ZipFile base = new ZipFile(_baseJar); ZipFile patched = new ZipFile(patchedJar))
         {
            _signed |= isSigned(base) || isSigned(patched);
            Set<String> delta = new LinkedHashSet<String>();
            Map<String, File> nested = new LinkedHashMap<String, File>();
            for (ZipEntry entry : Collections.list(patched.entries()))
            {
               if (entry.isDirectory())
                  continue;
               ZipEntry baseEntry = base.getEntry(entry.getName());
               if (baseEntry == null)
               {
                  delta.add(entry.getName());
                  report(entry.getName(), "Entry " + entry.getName() + " was not found in the base archive.");
               }
               else if (isChanged(base, baseEntry, patched, entry, patchedJar, nested))
                  delta.add(entry.getName());
            }
            for (ZipEntry entry : Collections.list(base.entries()))
            {
               if (!entry.isDirectory() && patched.getEntry(entry.getName()) == null)
               {
                  _entriesRemoved = true;
                  report(entry.getName(), "Entry " + entry.getName() + " was not found in the patched archive.");
               }
            }
            if (!delta.isEmpty())
            {
               _entriesDiff = true;
               if (_includeParentClass)
                  addClassFamilies(patched, delta);
            }
            _entriesDiff |= _entriesRemoved;
            _deltaEntries.put(patchedJar, delta);
            _nestedDeltas.put(patchedJar, nested);
         }
      }
   }

   /**
    * @return true if an entry was added, changed or removed
    */
   public boolean isEntriesDiff()
   {
      return _entriesDiff;
   }

   /**
    * @return true if the archive must be replaced as a whole: entries were removed (a delta cannot
    *         remove them), or the replacement flag is set and something changed
    */
   public boolean isCompleteReplacement()
   {
      return _entriesRemoved || (_replacementFlag && _entriesDiff);
   }

   /**
    * @return true if the base or a patched archive is signed
    */
   public boolean isSignedJar()
   {
      return _signed;
   }

   /**
    * Writes the delta of each patched archive: a new archive in the directory of {@code dest}.
    *
    * @return each patched archive with its delta archive
    */
   public Map<File, File> createDeltaJar(File dest) throws IOException
   {
      File dir = dest.getAbsoluteFile().getParentFile();
      Files.createDirectories(dir.toPath());
      Map<File, File> deltas = new LinkedHashMap<File, File>();
      for (Map.Entry<File, Set<String>> delta : _deltaEntries.entrySet())
      {
         File patchedJar = delta.getKey();
         Map<String, File> nested = _nestedDeltas.get(patchedJar);
         File deltaJar = File.createTempFile(dest.getName(), ".delta", dir);
         try (ZipFile patched = new ZipFile(patchedJar);
              JarOutputStream out = new JarOutputStream(new FileOutputStream(deltaJar)))
         {
            List<String> names = new ArrayList<String>(delta.getValue());
            if (_includeManifest && patched.getEntry(MANIFEST) != null && !names.contains(MANIFEST))
               names.add(0, MANIFEST);
            else if (names.remove(MANIFEST))
               names.add(0, MANIFEST);
            for (String name : names)
            {
               out.putNextEntry(new JarEntry(name));
               File nestedDelta = nested.get(name);
               if (nestedDelta != null)
                  Files.copy(nestedDelta.toPath(), out);
               else
               {
                  try (InputStream in = patched.getInputStream(patched.getEntry(name)))
                  {
                     in.transferTo(out);
                  }
               }
               out.closeEntry();
            }
         }
         deltas.put(patchedJar, deltaJar);
      }
      return deltas;
   }

   private boolean isChanged(ZipFile base, ZipEntry baseEntry, ZipFile patched, ZipEntry entry, File patchedJar,
                             Map<String, File> nested)
      throws Exception
   {
      String name = entry.getName();
      File baseFile = extract(base, baseEntry);
      File patchFile = extract(patched, entry);
      try
      {
         if (Files.mismatch(baseFile.toPath(), patchFile.toPath()) == -1L)
            return false;
         boolean changed;
         if (isArchiveName(name))
            changed = isNestedChanged(name, baseFile, patchFile, nested);
         else
         {
            DiffHandler handler = null;
            for (DiffHandler candidate : _handlers)
            {
               if (candidate.isHandled(patchedJar, name))
               {
                  handler = candidate;
                  break;
               }
            }
            File a = baseFile;
            File b = patchFile;
            if (_filter != null && _filter.canFilter(name))
            {
               a = _filter.filterPattern(baseFile, name);
               b = _filter.filterPattern(patchFile, name);
            }
            changed = handler != null ? handler.diff(name, a, b) : Files.mismatch(a.toPath(), b.toPath()) != -1L;
         }
         if (changed && _report != null)
            _report.addDiff(qualify(name), FileDiff.diff(baseFile, patchFile, _report.getShowBinaryDiff()), null);
         return changed;
      }
      finally
      {
         Files.deleteIfExists(baseFile.toPath());
         Files.deleteIfExists(patchFile.toPath());
      }
   }

   private boolean isNestedChanged(String name, File baseFile, File patchFile, Map<String, File> nested)
      throws Exception
   {
      JarDiff nestedDiff = new JarDiff(baseFile, _handlers, _filter, _report);
      nestedDiff.setIncludeParentClass(_includeParentClass);
      nestedDiff.setReplacementFlag(_replacementFlag);
      nestedDiff.setRootJarEntry(qualify(name));
      nestedDiff.setIncludedManifest(_includedManifest);
      nestedDiff.setIncludeManifest(_includedManifest != null && _includedManifest.contains(qualify(name)));
      nestedDiff.diff(new File[] { patchFile });
      if (!nestedDiff.isEntriesDiff())
         return false;
      if (!nestedDiff.isCompleteReplacement() && !nestedDiff.isSignedJar())
      {
         File delta = nestedDiff.createDeltaJar(patchFile).get(patchFile);
         delta.deleteOnExit();
         nested.put(name, delta);
      }
      return true;
   }

   private void report(String entry, String description)
   {
      if (_report != null)
         _report.addDiff(qualify(entry), description, null);
   }

   private String qualify(String entry)
   {
      return _rootJarEntry != null ? _rootJarEntry + "!" + entry : entry;
   }

   private static void addClassFamilies(ZipFile patched, Set<String> delta)
   {
      Set<String> outers = new LinkedHashSet<String>();
      for (String name : delta)
      {
         if (name.endsWith(".class"))
         {
            int dollar = name.indexOf('$');
            outers.add(dollar >= 0 ? name.substring(0, dollar) : name.substring(0, name.length() - ".class".length()));
         }
      }
      if (outers.isEmpty())
         return;
      for (ZipEntry entry : Collections.list(patched.entries()))
      {
         String name = entry.getName();
         for (String outer : outers)
         {
            if (name.equals(outer + ".class") || (name.startsWith(outer + "$") && name.endsWith(".class")))
               delta.add(name);
         }
      }
   }

   private static boolean isSigned(ZipFile zip)
   {
      for (ZipEntry entry : Collections.list(zip.entries()))
      {
         String name = entry.getName().toUpperCase(Locale.ENGLISH);
         if (name.startsWith("META-INF/") && name.indexOf('/', "META-INF/".length()) < 0
             && (name.endsWith(".SF") || name.endsWith(".RSA") || name.endsWith(".DSA") || name.endsWith(".EC")))
            return true;
      }
      return false;
   }

   private static boolean isArchiveName(String name)
   {
      String lower = name.toLowerCase(Locale.ENGLISH);
      return Arrays.asList(".jar", ".war", ".ear", ".zip", ".rar").stream().anyMatch(lower::endsWith);
   }

   private static File extract(ZipFile zip, ZipEntry entry) throws IOException
   {
      File file = File.createTempFile("jardiff", ".tmp");
      try (InputStream in = zip.getInputStream(entry))
      {
         Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
      return file;
   }
}
