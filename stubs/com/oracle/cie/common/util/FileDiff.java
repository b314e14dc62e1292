/*
 * Stand-in for the outside com.oracle.cie.common.util.FileDiff (not served by any registry):
 * only the members GDR calls.
 */
package com.oracle.cie.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Describes how two files differ: the changed lines of text files, or where binary files differ.
 */
public class FileDiff
{
   /**
    * @param showBinaryDiff true to give the offset and sizes of binary files that differ
    * @return the lines only in {@code base} ("- ") and only in {@code patch} ("+ "), line by line; for
    *         files that are not UTF-8 text, a one line description; empty if the files are equal
    */
   public static String diff(File base, File patch, boolean showBinaryDiff) throws IOException
   {
      long mismatch = Files.mismatch(base.toPath(), patch.toPath());
      if (mismatch == -1L)
         return "";
      List<String> baseLines;
      List<String> patchLines;
      try
      {
         baseLines = Files.readAllLines(base.toPath(), StandardCharsets.UTF_8);
         patchLines = Files.readAllLines(patch.toPath(), StandardCharsets.UTF_8);
      }
      catch (CharacterCodingException e)
      {
         if (!showBinaryDiff)
            return "Binary files differ";
         return "Binary files differ from byte " + mismatch + " (sizes " + base.length() + " and " + patch.length()
            + ")";
      }
      StringBuilder diff = new StringBuilder();
      for (int i = 0; i < Math.max(baseLines.size(), patchLines.size()); i++)
      {
         String a = i < baseLines.size() ? baseLines.get(i) : null;
         String b = i < patchLines.size() ? patchLines.get(i) : null;
         if (a != null && a.equals(b))
            continue;
         if (a != null)
            diff.append(i + 1).append(" - ").append(a).append('\n');
         if (b != null)
            diff.append(i + 1).append(" + ").append(b).append('\n');
      }
      return diff.toString();
   }
}
