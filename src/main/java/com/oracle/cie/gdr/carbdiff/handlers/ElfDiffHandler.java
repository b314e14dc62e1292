package com.oracle.cie.gdr.carbdiff.handlers;

import com.oracle.cie.common.util.DiffReport;
import com.oracle.cie.common.util.JarDiff;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Compares ELF binaries (shared libraries, objects) of the extensions the ELF diff helper knows.
 */
public class ElfDiffHandler implements JarDiff.DiffHandler
{
   private final Set<String> _extensions;
   private DiffReport _report;

   /**
    * @param extensions the extensions of ELF files, without the dot
    * @param report where differences are described, may be null
    */
   public ElfDiffHandler(String[] extensions, DiffReport report)
   {
      // Kept as given, while isHandled lower-cases the entry's extension, so only extensions given
      // in lower case can match.
      _extensions = new HashSet<String>(Arrays.asList(extensions));
      _report = report;
   }

   @Override
   public boolean isHandled(File jar, String entry)
   {
      // Only the text after the last dot counts. A name without a dot is never handled.
      int dot = entry != null ? entry.lastIndexOf('.') : -1;
      return dot >= 0 && _extensions.contains(entry.substring(dot + 1).toLowerCase(Locale.ENGLISH));
   }

   @Override
   public boolean diff(String entry, File base, File patch) throws IOException
   {
      // Byte comparison: mismatch is -1 only for equal size and content, so any byte, even a build
      // stamp, counts as a difference.
      return Files.mismatch(base.toPath(), patch.toPath()) != -1L;
   }

   @Override
   public void setDiffReport(DiffReport report)
   {
      _report = report;
   }
}
