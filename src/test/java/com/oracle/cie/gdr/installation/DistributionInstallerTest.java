package com.oracle.cie.gdr.installation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.cie.gdr.nio.NioCopy;
import com.oracle.cie.gdr.session.DistributionSessionImpl;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The installer example (examples/InstallDistribution.java) installs the example ship home
 * (examples/shiphome) into an empty home, each run in a JVM of its own as the README shows.
 */
public class DistributionInstallerTest
{
   @TempDir
   Path _dir;

   @Test
   public void installsTheShipHomeDistributionIntoAnEmptyHome() throws Exception
   {
      Path home = _dir.resolve("oh");
      Path centralInventory = _dir.resolve("oraInventory");
      // The relative examples paths resolve from the working directory, which the child inherits,
      // so the tests must run from the project root.
      run("examples/InstallDistribution.java", "examples/shiphome", home.toString(), centralInventory.toString());

      // the files, with the component variable substituted
      assertEquals("greeting=Hello from the demo", read(home.resolve("demo/config/demo.properties")).trim());
      // the registry, as InventoryDump prints it
      String dump = run("com.oracle.cie.gdr.tools.InventoryDump", "-oracle_home", home.toString());
      // The first line of the dump is skipped and indentation is trimmed, but the order of the
      // rest must match.
      assertEquals(List.of("Distribution: Demo 1.0.0.0", "FeatureSet: demo.core 1.0.0.0",
                           "Component: demo.base 1.0.0.0", "Component: demo.api 1.0.0.0",
                           "FeatureSet: demo.tools 1.0.0.0", "Component: demo.tools 1.0.0.0"),
                   dump.lines().skip(1).map(String::trim).toList());
      // component definitions, deinstall info and reference counts
      Path inventory = home.resolve("inventory");
      for (String saved : List.of("Components/demo.tools/1.0.0.0/compDef.xml", "deinstall/deinstall-info.xml",
                                  "refcount/components/demo.base/1.0.0.0.count",
                                  "refcount/featuresets/demo.tools/1.0.0.0.count"))
      {
         assertTrue(Files.isRegularFile(inventory.resolve(saved)), saved);
      }
      // No registry.pre may remain once the installation has succeeded.
      assertTrue(!Files.exists(inventory.resolve("registry.pre")));
      // the central inventory names the home, oraInst.loc the central inventory
      assertTrue(read(centralInventory.resolve("ContentsXML/inventory.xml")).contains("LOC=\"" + home + "\""));
      assertTrue(read(home.resolve("oraInst.loc")).contains("inventory_loc=" + centralInventory));
      // the client jar of demo.api's library and its POMs
      assertTrue(Files.isRegularFile(home.resolve("demo/modules/clients/demo-api_1.0.0.jar")));
      Path poms = home.resolve("demo/plugins/maven/com/oracle");
      assertEquals("demo/modules/clients/demo-api_1.0.0.jar",
                   read(poms.resolve("demo.api.demo-api/1.0.0/demo.api.demo-api-1.0.0.location")).trim());
      assertTrue(Files.isRegularFile(poms.resolve("demo.api/1.0.0/demo.api-1.0.0.pom")));

      // the validator refuses to install the distribution again, and the home is left as it was
      Map<Path, String> before = files(home);
      // The repeated installation must end with exit value 1.
      run(1, "examples/InstallDistribution.java", "examples/shiphome", home.toString(), centralInventory.toString());
      assertTrue(read(_dir.resolve("stderr.txt")).contains("have already been installed"), read(_dir.resolve("stderr.txt")));
      assertEquals(before, files(home));
   }

   @Test
   public void aShipHomeWithoutDistributionIsRefused() throws Exception
   {
      File empty = Files.createDirectories(_dir.resolve("empty")).toFile();
      GdrException e = assertThrows(GdrException.class,
                                    () -> new DistributionSessionImpl(empty, _dir.resolve("oh").toFile(), Set.of(),
                                                                      Set.of(), false));
      assertTrue(e.getMessage().startsWith("Unable to find distribution xml file"), e.getMessage());
      // The refused session must not create the home directory.
      assertTrue(!Files.exists(_dir.resolve("oh")));
   }

   /**
    * A component variable whose value refers to a variable that has no value stops the installation
    * before it changes anything in the home.
    */
   @Test
   public void aVariableWithoutValueStopsTheInstallationBeforeItStarts() throws Exception
   {
      Path shipHome = copyShipHome();
      Path compDef = shipHome.resolve("Disk1/stage/Components/demo.base/1.0.0.0/compDef.xml");
      // DEMO_GREETING's value now refers to DEMO_USER, which has no value, so the error must name
      // DEMO_GREETING.
      Files.writeString(compDef, Files.readString(compDef).replace("Hello from the demo", "Hello from %DEMO_USER%"));
      Path home = _dir.resolve("oh");

      // No central inventory is given in this run.
      run(1, "examples/InstallDistribution.java", shipHome.toString(), home.toString());
      assertTrue(read(_dir.resolve("stderr.txt")).contains("Failed to resolve component variable DEMO_GREETING"),
                 read(_dir.resolve("stderr.txt")));
      // Neither the registry, its pre file, the installed files nor oraInst.loc may exist
      // afterwards.
      for (String untouched : List.of("inventory/registry.xml", "inventory/registry.pre", "demo", "oraInst.loc"))
      {
         assertTrue(!Files.exists(home.resolve(untouched)), untouched);
      }
   }

   /**
    * A manifest library and a merged jar library of demo.api (lib/api/a.jar and b.jar, b.jar kept
    * on the merged jar's class path) are installed, listed by the LibraryGeneratorImpl -query and regenerated.
    */
   @Test
   public void installsAndRegeneratesManifestAndMergedJarLibraries() throws Exception
   {
      Path shipHome = copyShipHome();
      Path component = shipHome.resolve("Disk1/stage/Components/demo.api/1.0.0.0");
      writeJar(component.resolve("DataFiles/files/lib/api/a.jar"), "pa/A.txt", "old");
      writeJar(component.resolve("DataFiles/files/lib/api/b.jar"), "pb/B.txt", "b");
      Path compDef = component.resolve("compDef.xml");
      // a.jar and b.jar join the file map, and two libraries are added: the manifest library cp
      // listing both, and the mergedJar library all, which explodes every jar but keeps b.jar on
      // its class path.
      Files.writeString(compDef, Files.readString(compDef)
         .replace("<file dest=\"demo-api.properties\"/>", "<file dest=\"a.jar\"/><file dest=\"b.jar\"/><file dest=\"demo-api.properties\"/>")
         .replace("</component-def>", "<library name=\"cp\" type=\"manifest\"><entry name=\"a.jar\"/><entry name=\"b.jar\"/>" +
                  "</library><library name=\"all\" type=\"mergedJar\"><entry wildcard=\"*.jar\" explode=\"true\"/>" +
                  "<classpath-jars><include name=\"b.jar\"/></classpath-jars></library></component-def>"));
      Path home = _dir.resolve("oh");
      run("examples/InstallDistribution.java", shipHome.toString(), home.toString());

      Path manifestJar = home.resolve("demo/modules/features/cp_demo.api_1.0.0.jar");
      Path mergedJar = home.resolve("demo/modules/merger/all_demo.api_1.0.0.jar");
      Path lib = home.resolve("demo/lib/api");
      assertEquals(List.of(lib.resolve("a.jar"), lib.resolve("b.jar")), classPath(manifestJar));
      // Because it is kept on the class path, b.jar is left out of the merged jar's content, as
      // the next two lines check.
      assertEquals(List.of(lib.resolve("b.jar")), classPath(mergedJar));
      assertEquals("old", entry(mergedJar, "pa/A.txt"));
      assertEquals(null, entry(mergedJar, "pb/B.txt"));
      Path poms = home.resolve("demo/plugins/maven/com/oracle");
      for (String pom : List.of("demo.api.cp/1.0.0/demo.api.cp-1.0.0.pom", "demo.api.all/1.0.0/demo.api.all-1.0.0.pom"))
         assertTrue(Files.isRegularFile(poms.resolve(pom)), pom);

      String generator = "com.oracle.cie.gdr.external.impl.LibraryGeneratorImpl";
      String query = run(generator, "-oracleHome", home.toString(), "-modifiedFiles", "demo/lib/api/a.jar", "-query");
      assertTrue(query.contains(manifestJar.toString()) && query.contains(mergedJar.toString()), query);
      // Deleted so that the regeneration has to build it again.
      Files.delete(manifestJar);
      writeJar(lib.resolve("a.jar"), "pa/A.txt", "new");
      run(generator, "-oracleHome", home.toString(), "-modifiedFiles", "demo/lib/api/a.jar", "-patchID", "1");
      assertTrue(Files.isRegularFile(manifestJar));
      assertEquals("new", entry(mergedJar, "pa/A.txt"));
   }

   /** The files under a directory, with their modification times and sizes. */
   private static Map<Path, String> files(Path dir) throws Exception
   {
      try (Stream<Path> paths = Files.walk(dir))
      {
         return paths.filter(Files::isRegularFile)
                     .collect(Collectors.toMap(p -> p, p -> p.toFile().lastModified() + " " + p.toFile().length()));
      }
   }

   /** A component whose files lie in the older DataFilesExtracted directory of the ship home is installed too. */
   @Test
   public void installsFromTheOlderDataFilesExtractedDirectory() throws Exception
   {
      Path component = copyShipHome().resolve("Disk1/stage/Components/demo.base/1.0.0.0");
      // The component's files now lie only in DataFilesExtracted.
      Files.move(component.resolve("DataFiles"), component.resolve("DataFilesExtracted"));
      Path home = _dir.resolve("oh");
      run("examples/InstallDistribution.java", _dir.resolve("shiphome").toString(), home.toString());
      assertEquals("greeting=Hello from the demo", read(home.resolve("demo/config/demo.properties")).trim());
   }

   private Path copyShipHome() throws Exception
   {
      Path shipHome = _dir.resolve("shiphome");
      // Tests change the ship home, so they work on a copy and leave the examples directory as it
      // is.
      NioCopy.copy(Paths.get("examples/shiphome"), shipHome);
      return shipHome;
   }

   private static void writeJar(Path jar, String name, String content) throws Exception
   {
      try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar)))
      {
         out.putNextEntry(new JarEntry(name));
         out.write(content.getBytes(StandardCharsets.UTF_8));
         out.closeEntry();
      }
   }

   /** The Class-Path of a jar's manifest, resolved from where the jar lies. */
   private static List<Path> classPath(Path jar) throws Exception
   {
      try (JarFile file = new JarFile(jar.toFile()))
      {
         String classPath = file.getManifest().getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
         // Class-Path entries are separated by spaces and relative to the jar's directory, and
         // normalizing lets entries with .. compare equal to plain paths.
         return Stream.of(classPath.split(" ")).map(p -> jar.getParent().resolve(p).normalize()).toList();
      }
   }

   /** The content of an entry of a jar, null if it has none. */
   private static String entry(Path jar, String name) throws Exception
   {
      try (JarFile file = new JarFile(jar.toFile()))
      {
         JarEntry entry = file.getJarEntry(name);
         return (entry != null) ? new String(file.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8) : null;
      }
   }

   private String run(String program, String... args) throws Exception
   {
      return run(0, program, args);
   }

   /**
    * Runs a program (a class or a single-file source) in a new JVM with the test class path.
    *
    * @param exitValue the exit value it must end with
    * @return what it printed on its standard output
    */
   private String run(int exitValue, String program, String... args) throws Exception
   {
      List<String> command = new ArrayList<String>();
      // This uses the test JVM's own launcher, or java from the path when that is unknown, and a
      // program ending in .java is launched as a single-file source.
      Collections.addAll(command, ProcessHandle.current().info().command().orElse("java"), "-cp",
                         System.getProperty("java.class.path"), program);
      Collections.addAll(command, args);
      // stderr.txt is overwritten by each run, so it holds only the last program's errors.
      Process process = new ProcessBuilder(command).redirectError(_dir.resolve("stderr.txt").toFile()).start();
      // Standard output is read to its end before waitFor, so a child that fills the pipe cannot
      // stall.
      String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      assertTrue(process.waitFor(120, TimeUnit.SECONDS));
      // The failure message carries the program's errors.
      assertEquals(exitValue, process.exitValue(), program + ": " + read(_dir.resolve("stderr.txt")));
      return out;
   }

   private static String read(Path file) throws Exception
   {
      return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
   }
}
