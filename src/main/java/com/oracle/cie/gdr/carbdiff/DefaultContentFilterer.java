package com.oracle.cie.gdr.carbdiff;

import com.oracle.cie.common.util.JarDiff;
import com.oracle.cie.gdr.dao.pad.FileType;
import com.oracle.cie.gdr.dao.pad.TextFileDiffFilter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Removes from text files the text that does not count as a difference, as a text file diff filter
 * gives it per extension.
 */
public class DefaultContentFilterer implements JarDiff.ContentFilter
{
   /**
    * Keyed by the lower-case extension without the dot. Each list keeps its patterns in the order
    * the filter gives its file types.
    */
   private final Map<String, List<Pattern>> _patterns = new LinkedHashMap<String, List<Pattern>>();

   /**
    * @param textFileDiffFilter the patterns to remove, per kind of text file
    */
   public DefaultContentFilterer(TextFileDiffFilter textFileDiffFilter)
   {
      for (FileType fileType : textFileDiffFilter.getFileTypes())
      {
         // Lower-cased with Locale.ENGLISH so that the lookup in getPatterns matches whatever case
         // the filter or the entry name uses.
         String extension = fileType.getExtension().toLowerCase(Locale.ENGLISH);
         List<Pattern> patterns = _patterns.get(extension);
         // File types with the same extension share one list.
         if (patterns == null)
         {
            patterns = new ArrayList<Pattern>();
            _patterns.put(extension, patterns);
         }
         patterns.add(Pattern.compile(fileType.getRegex()));
      }
   }

   /**
    * @param entry the name of an archive entry
    * @return true if the filter has patterns for the entry's extension
    */
   @Override
   public boolean canFilter(String entry)
   {
      return getPatterns(entry) != null;
   }

   /**
    * @param file the extracted entry
    * @param entry the entry name, which gives the patterns
    * @return a temporary copy of the file without the text matching the patterns (the file itself
    *         if there are none), deleted when the JVM exits
    * @throws IOException the file cannot be read or the copy written
    */
   @Override
   public File filterPattern(File file, String entry) throws IOException
   {
      List<Pattern> patterns = getPatterns(entry);
      if (patterns == null)
      {
         return file;
      }
      String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
      for (Pattern pattern : patterns)
      {
         // Each pattern runs on the text the previous one left, so a later pattern can match text
         // that an earlier removal joined together.
         text = pattern.matcher(text).replaceAll("");
      }
      // The entry's file name is the suffix, so the copy keeps its extension, e.g.
      // "filtered1234_web.xml".
      File filtered = File.createTempFile("filtered", "_" + file.getName());
      filtered.deleteOnExit();
      Files.write(filtered.toPath(), text.getBytes(StandardCharsets.UTF_8));
      return filtered;
   }

   private List<Pattern> getPatterns(String entry)
   {
      // Only the text after the last dot counts: "a.tar.gz" looks up "gz". A name without a dot
      // has no patterns.
      int dot = entry != null ? entry.lastIndexOf('.') : -1;
      return dot < 0 ? null : _patterns.get(entry.substring(dot + 1).toLowerCase(Locale.ENGLISH));
   }
}
