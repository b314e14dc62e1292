package com.oracle.cie.gdr.installation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J7: the installer example (examples/InstallDistribution.java) installs the example ship home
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
      run("examples/InstallDistribution.java", "examples/shiphome", home.toString(), centralInventory.toString());

      // the files, with the component variable substituted
      assertEquals("greeting=Hello from the demo", read(home.resolve("demo/config/demo.properties")).trim());
      // the registry, as J1 prints it
      String dump = run("com.oracle.cie.gdr.tools.InventoryDump", "-oracle_home", home.toString());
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
   }

   @Test
   public void aShipHomeWithoutDistributionIsRefused() throws Exception
   {
      File empty = Files.createDirectories(_dir.resolve("empty")).toFile();
      GdrException e = assertThrows(GdrException.class,
                                    () -> new DistributionSessionImpl(empty, _dir.resolve("oh").toFile(), Set.of(),
                                                                      Set.of(), false));
      assertTrue(e.getMessage().startsWith("Unable to find distribution xml file"), e.getMessage());
      assertTrue(!Files.exists(_dir.resolve("oh")));
   }

   /**
    * A component variable whose value refers to a variable that has no value stops the installation
    * before it changes anything in the home.
    */
   @Test
   public void aVariableWithoutValueStopsTheInstallationBeforeItStarts() throws Exception
   {
      Path shipHome = _dir.resolve("shiphome");
      Path source = Paths.get("examples/shiphome");
      try (Stream<Path> paths = Files.walk(source))
      {
         for (Path p : (Iterable<Path>) paths::iterator)
            Files.copy(p, shipHome.resolve(source.relativize(p).toString()));
      }
      Path compDef = shipHome.resolve("Disk1/stage/Components/demo.base/1.0.0.0/compDef.xml");
      Files.writeString(compDef, Files.readString(compDef).replace("Hello from the demo", "Hello from %DEMO_USER%"));
      Path home = _dir.resolve("oh");

      run(1, "examples/InstallDistribution.java", shipHome.toString(), home.toString());
      assertTrue(read(_dir.resolve("stderr.txt")).contains("Failed to resolve component variable DEMO_GREETING"),
                 read(_dir.resolve("stderr.txt")));
      for (String untouched : List.of("inventory/registry.xml", "inventory/registry.pre", "demo", "oraInst.loc"))
      {
         assertTrue(!Files.exists(home.resolve(untouched)), untouched);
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
      Collections.addAll(command, ProcessHandle.current().info().command().orElse("java"), "-cp",
                         System.getProperty("java.class.path"), program);
      Collections.addAll(command, args);
      Process process = new ProcessBuilder(command).redirectError(_dir.resolve("stderr.txt").toFile()).start();
      String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      assertTrue(process.waitFor(120, TimeUnit.SECONDS));
      assertEquals(exitValue, process.exitValue(), program + ": " + read(_dir.resolve("stderr.txt")));
      return out;
   }

   private static String read(Path file) throws Exception
   {
      return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
   }
}
