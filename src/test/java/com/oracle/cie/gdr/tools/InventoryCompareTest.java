/*
 * Checks the CSV that InventoryCompare writes when it compares an XML dump of ohA with the live
 * home ohB. Fresh sample homes are copied into the temporary directory and each gets a jar of the
 * compiled classes. ohA is dumped with InventoryDump, and the dump is compared with ohB. In the
 * expected lines, rows shared by both homes carry no mark. Rows found in only one home end in oh1
 * or oh2, and so do their children.
 */
package com.oracle.cie.gdr.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * InventoryCompare run through its main, on an InventoryDump xml of ohA and the home ohB, which holds more
 * than ohA at each level. Each home holds the project's classes as oui/modules/OraInstaller.jar.
 */
public class InventoryCompareTest
{
   /**
    * JUnit creates a new temporary directory for each test and deletes it afterwards.
    */
   @TempDir
   Path _dir;

   /**
    * Writes the project's classes (target/classes) as the home's oui/modules/OraInstaller.jar.
    */
   private static void writeOraInstallerJar(Path home) throws IOException
   {
      // This path is relative to the working directory, so the test must run from the project root
      // after compilation.
      Path classes = Paths.get("target/classes");
      Path jar = Files.createDirectories(home.resolve("oui/modules")).resolve("OraInstaller.jar");
      // Resources close in reverse order: the walk stream, then the jar stream (which writes the
      // jar's directory), then the file.
      try (OutputStream file = Files.newOutputStream(jar); JarOutputStream out = new JarOutputStream(file);
           Stream<Path> paths = Files.walk(classes))
      {
         // The cast turns the stream into an Iterable, so checked IOExceptions from the loop body
         // propagate, which a forEach lambda would not allow. Directories get no entries of their
         // own.
         for (Path p : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator)
         {
            // Jar entry names use '/', so on Windows a name such as a\b\C.class becomes
            // a/b/C.class.
            out.putNextEntry(new JarEntry(classes.relativize(p).toString().replace(File.separatorChar, '/')));
            // The next putNextEntry, or closing the stream, closes this entry.
            Files.copy(p, out);
         }
      }
   }

   @Test
   public void marksWhatIsOnlyInEachHomeAtEveryLevel() throws Exception
   {
      Path homes = InventoryTestHomes.copy(_dir);
      writeOraInstallerJar(homes.resolve("ohA"));
      writeOraInstallerJar(homes.resolve("ohB"));
      Path dump = _dir.resolve("dumpA.xml");
      // This dump of ohA becomes the first side of the comparison.
      InventoryDump.main(new String[] { "-oracle_home", homes.resolve("ohA").toString(), "-output_file", dump.toString() });

      Path csv = _dir.resolve("diff.csv");
      // The first home is named without ".xml", yet the header below shows dumpA.xml, so the
      // extension comes from -input_type1 xml.
      InventoryCompare.main(new String[] { "-oracle_home1", _dir.resolve("dumpA").toString(), "-input_type1", "xml",
                                           "-oracle_home2", homes.resolve("ohB").toString(), "-output_file", csv.toString() });

      // oracle.comp.e appears twice, marked oh2 each time: under fs.more in DistOne and under
      // fs.three in DistThree. Patch 67890 is marked oh2 because only ohB has it, under
      // oracle.comp.b, which both homes share.
      assertEquals(List.of("Oracle Home1," + dump,
                           "Oracle Home2," + homes.resolve("ohB"),
                           "Distribution,DistOne,1.0.0.0",
                           "FeatureSet,fs.one,1.0.0.0",
                           "Component,oracle.comp.a,1.0.0.0",
                           "Patch,ID: 12345,UID: 90001",
                           "Component,oracle.comp.b,1.0.0.0",
                           "Patch,ID: 67890,UID: 90002,oh2",
                           "Component,oracle.comp.d,1.0.0.0,oh2",
                           "FeatureSet,fs.more,1.0.0.0,oh2",
                           "Component,oracle.comp.e,1.0.0.0,oh2",
                           "Distribution,DistTwo,2.0.0.0,oh1",
                           "FeatureSet,fs.two,2.0.0.0,oh1",
                           "Component,oracle.comp.c,2.0.0.0,oh1",
                           "Distribution,DistThree,3.0.0.0,oh2",
                           "FeatureSet,fs.three,3.0.0.0,oh2",
                           "Component,oracle.comp.e,1.0.0.0,oh2"), Files.readAllLines(csv));
   }
}
