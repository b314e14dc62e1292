package com.oracle.cie.gdr.carbdiff.handlers;

import com.oracle.cie.common.util.DiffReport;
import com.oracle.cie.common.util.JarDiff;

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
 * Compares text files of given extensions once the text matching the patterns of their extension
 * is removed (e.g. build time stamps).
 */
public class TextDiffHandler implements JarDiff.DiffHandler
{
   /**
    * Lower-case extension without the dot, mapped to its patterns in the order they were added.
    */
   private final Map<String, List<Pattern>> _typePatterns = new LinkedHashMap<String, List<Pattern>>();
   private DiffReport _report;

   /**
    * @param report where differences are described, may be null
    */
   public TextDiffHandler(DiffReport report)
   {
      _report = report;
   }

   /**
    * @param extension the extension of the text files, without the dot
    * @param pattern the text of those files that does not count as a difference
    */
   public void addTypePattern(String extension, Pattern pattern)
   {
      // Lower-cased so that the lookup in getPatterns matches entries in any case.
      String key = extension.toLowerCase(Locale.ENGLISH);
      List<Pattern> patterns = _typePatterns.get(key);
      if (patterns == null)
      {
         patterns = new ArrayList<Pattern>();
         _typePatterns.put(key, patterns);
      }
      patterns.add(pattern);
   }

   @Override
   public boolean isHandled(File jar, String entry)
   {
      return getPatterns(entry) != null;
   }

   @Override
   public boolean diff(String entry, File base, File patch) throws IOException
   {
      List<Pattern> patterns = getPatterns(entry);
      // Needs an entry isHandled accepts: otherwise patterns is null and the loop in filter fails.
      // Both sides lose the same text, and true means what remains differs.
      return !filter(base, patterns).equals(filter(patch, patterns));
   }

   @Override
   public void setDiffReport(DiffReport report)
   {
      _report = report;
   }

   private List<Pattern> getPatterns(String entry)
   {
      int dot = entry != null ? entry.lastIndexOf('.') : -1;
      // Only the text after the last dot counts, so "a.tar.gz" looks up "gz".
      return dot < 0 ? null : _typePatterns.get(entry.substring(dot + 1).toLowerCase(Locale.ENGLISH));
   }

   private static String filter(File file, List<Pattern> patterns) throws IOException
   {
      // The whole file is read into memory as UTF-8.
      String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
      for (Pattern pattern : patterns)
      {
         // Each pattern runs on the text the previous one left, so pattern order can change the
         // result.
         text = pattern.matcher(text).replaceAll("");
      }
      return text;
   }
}
