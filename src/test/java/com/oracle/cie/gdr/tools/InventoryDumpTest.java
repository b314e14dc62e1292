/*
 * Runs InventoryDump.main on freshly copied sample homes and checks the CSV lines it writes and
 * the errors it reports. One test dumps ohA with its federated home and bug list. Another dumps
 * ohB's whole tree followed by its empty bug rows. The last captures System.err to check that bad
 * options are reported rather than thrown.
 */
package com.oracle.cie.gdr.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * InventoryDump run through its main. Its options are kept in static fields from one run to the next, so
 * each run here names every option its result depends on, and none sets -help or -output_format.
 */
public class InventoryDumpTest
{
   @TempDir
   Path _dir;

   @Test
   public void dumpsAHomeWithItsFederatedHomeAndBugsToCsv() throws Exception
   {
      Path homes = InventoryTestHomes.copy(_dir);
      // The out directory does not exist beforehand, so this test also shows that InventoryDump
      // creates it.
      Path csv = _dir.resolve("out/a.csv");
      // With -extended, the feature set row gains its extra columns (core,base). The ohA dump in
      // InventoryCompareTest runs without this option and has none.
      InventoryDump.main(new String[] { "-oracle_home", homes.resolve("ohA").toString(), "-output_file", csv.toString(),
                                        "-extended", "-federated_type", "all", "-show_bug_list", "true" });

      // the tree, then the bugs the home's patches fix (listed for each component)
      assertEquals(List.of("Oracle Home," + homes.resolve("ohA"),
                           "Distribution,DistOne,1.0.0.0",
                           "FeatureSet,fs.one,1.0.0.0,core,base",
                           "Component,oracle.comp.a,1.0.0.0",
                           "Patch,ID: 12345,UID: 90001",
                           "Component,oracle.comp.b,1.0.0.0",
                           "Distribution,DistTwo,2.0.0.0",
                           "FeatureSet,fs.two,2.0.0.0",
                           "Component,oracle.comp.c,2.0.0.0",
                           "Component,oracle.comp.a,1.0.0.0,1111111;2222222"), Files.readAllLines(csv).subList(0, 10));
      // The federated home ohF is written to its own file, named by adding _ohF before the
      // extension. Index 3 is that file's fourth line.
      assertEquals("Component,oracle.comp.fed,1.0.0.0", Files.readAllLines(_dir.resolve("out/a_ohF.csv")).get(3));
   }

   @Test
   public void dumpsTheWholeTreeAndNoBugsOfAHomeWhosePatchesRecordNone() throws Exception
   {
      Path homes = InventoryTestHomes.copy(_dir);
      Path csv = _dir.resolve("b.csv");
      // Without -extended or -federated_type, only ohB's own tree is written.
      InventoryDump.main(new String[] { "-oracle_home", homes.resolve("ohB").toString(), "-output_file", csv.toString(), "-show_bug_list",
                                        "true" });

      // the tree to its last component, then each component with no bugs
      List<String> lines = Files.readAllLines(csv);
      // Each bug row ends in a comma and an empty list because ohB's patches record no bugs.
      // oracle.comp.e sits under two feature sets in ohB but has one bug row.
      assertEquals(List.of("Component,oracle.comp.e,1.0.0.0", "Component,oracle.comp.a,1.0.0.0,",
                           "Component,oracle.comp.b,1.0.0.0,", "Component,oracle.comp.d,1.0.0.0,",
                           "Component,oracle.comp.e,1.0.0.0,"), lines.subList(lines.size() - 5, lines.size()));
   }

   @Test
   public void refusesAnUnknownOptionAndAMissingValue() throws Exception
   {
      // Both bad calls return normally, so their messages can only be seen in the captured error
      // stream.
      PrintStream err = System.err;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      System.setErr(new PrintStream(out, true));
      try
      {
         // The option name is one letter short, so it is refused as unknown rather than taken as
         // -oracle_home.
         InventoryDump.main(new String[] { "-oracle_hom", "/u01/oh" });
         InventoryDump.main(new String[] { "-output_file" });
      }
      finally
      {
         // Restored in finally, so a throwing main cannot leave System.err redirected for later
         // tests.
         System.setErr(err);
      }
      String text = out.toString();
      // The second argument is the failure message, which shows the captured text when the check
      // fails.
      assertTrue(text.contains("Invalid input parameter: -oracle_hom"), text);
      assertTrue(text.contains("The -output_file hasn't been specified or is empty"), text);
   }
}
