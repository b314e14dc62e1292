/*
 * Tests that TopLevelDirectoryService.main prints one "label : dirs" line per argument, taken from
 * the .ade_showdepprods file it finds in the directory named by ADE_VIEW_ROOT. The test writes
 * that file, then calls main through runMain, which captures System.out. The first run has the
 * disabled property set, so a matching label still gets an empty list. The property is
 * process-wide, so it is cleared before the runs that expect real lookups.
 */
package com.oracle.cie.gdr.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/**
 * The top-level directories of ADE labels, asked of the ade stand-in (stubs/ade) for the
 * view named by ADE_VIEW_ROOT (both set by the build for the tests).
 */
public class TopLevelDirectoryServiceTest
{
   @Test
   public void printsTopLevelDirectoriesOfMatchingLabels() throws Exception
   {
      // Paths.get fails with a NullPointerException if ADE_VIEW_ROOT is unset. createDirectories
      // makes the view only if it is missing.
      Path view = Paths.get(System.getenv("ADE_VIEW_ROOT"));
      Files.createDirectories(view);
      // Each DEP_PROD block gives a DEP_LABEL and then its PRODUCT TOPLEVEL DIRS. The final empty
      // string makes the joined text end in a newline.
      Files.write(view.resolve(".ade_showdepprods"), String.join("\n",
         "BACKEND    : ade-backend",
         "  DEP_PROD              : GDR",
         "     DEP_LABEL             : GDR_MAIN_GENERIC_201001.1200 (Primary Product for the view)",
         "     PRODUCT TOPLEVEL DIRS : gdr,gdrtools",
         "  DEP_PROD              : COMDEV",
         "     DEP_LABEL             : COMDEV_7.0_LINUX_201002.0100",
         "     PRODUCT TOPLEVEL DIRS : comdev",
         "").getBytes(StandardCharsets.UTF_8));

      System.setProperty(TopLevelDirectoryService.ADE_DISABLED_PROPERTY, "true");
      // With lookups disabled, GDR still prints, but with nothing after the colon.
      assertEquals("GDR : " + System.lineSeparator(), runMain("GDR"));

      System.clearProperty(TopLevelDirectoryService.ADE_DISABLED_PROPERTY);
      // An argument matches a label that starts with it. For example, "COMDEV_7.0" matches
      // COMDEV_7.0_LINUX_201002.0100 and prints comdev. OTHER matches nothing and still gets its
      // own line. Output follows the order of the arguments.
      assertEquals("GDR : gdr,gdrtools" + System.lineSeparator() + "COMDEV_7.0 : comdev" + System.lineSeparator()
                   + "OTHER : " + System.lineSeparator(), runMain("GDR", "COMDEV_7.0", "OTHER"));
      // The primary label is the DEP_LABEL marked "(Primary Product for the view)", returned
      // without that note.
      assertEquals("GDR_MAIN_GENERIC_201001.1200", TopLevelDirectoryService.getPrimaryProductLabel());
      // With no arguments, the output contains the file's own directory line.
      assertTrue(runMain().contains("PRODUCT TOPLEVEL DIRS : gdr,gdrtools"));
   }

   /**
    * System.out is put back in finally, so a throwing main does not leave later output captured.
    * toString decodes the buffer with the platform charset.
    */
   private static String runMain(String... args)
   {
      PrintStream out = System.out;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      System.setOut(new PrintStream(bytes, true));
      try
      {
         TopLevelDirectoryService.main(args);
      }
      finally
      {
         System.setOut(out);
      }
      return bytes.toString();
   }
}
