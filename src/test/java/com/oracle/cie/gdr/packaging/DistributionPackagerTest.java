package com.oracle.cie.gdr.packaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.helpers.PatchAttachmentInfoHelper;
import com.oracle.cie.gdr.helpers.PlatformInfoHelper;
import com.oracle.cie.gdr.nio.NioCopy;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.spi.ToolProvider;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The build example (examples/PackageDistribution.java) packages the distribution of the example
 * ship home with a newer build of demo.tools, and the installer example installs from the result,
 * each run in a JVM of its own as the README shows, on a copy of the examples whose newer build has
 * a jar built the usual way (javac, jar cf) that holds a class and removes a file of the older build.
 */
public class DistributionPackagerTest
{
   @TempDir
   Path _dir;

   @Test
   public void packagesTheShipHomeMetadataAndInstallsFromIt() throws Exception
   {
      // the newer build's jar: a class and a properties file, deflated by jar cf
      NioCopy.copy(Paths.get("examples"), _dir.resolve("examples"));
      Path classes = _dir.resolve("classes");
      Path source = Files.writeString(Files.createDirectories(_dir.resolve("src")).resolve("Tool.java"),
         "package demo; public class Tool implements java.util.function.Supplier<String> "
         + "{ public String get() { return \"tool\"; } }");
      tool("javac", "--release", "8", "-d", classes.toString(), source.toString());
      Files.writeString(classes.resolve("demo/tools.properties"), "name=demo tools");
      Path jar = _dir.resolve("examples/packaging/demo.tools-1.0.0.0.1/DataFiles/files/lib/demo-tools.jar");
      Files.delete(jar);
      tool("jar", "cf", jar.toString(), "-C", classes.toString(), ".");
      // the older build's bin/legacy.sh, which the newer build removes
      Path oldTools = _dir.resolve("examples/shiphome/Disk1/stage/Components/demo.tools/1.0.0.0");
      Files.writeString(oldTools.resolve("DataFiles/files/bin/legacy.sh"), "echo legacy");
      Path compDef = oldTools.resolve("compDef.xml");
      Files.writeString(compDef, read(compDef).replace("</directory>", "<file dest=\"legacy.sh\"/></directory>"));

      Path shipHome = _dir.resolve("shiphome");
      run("examples/PackageDistribution.java", "examples/shiphome", "Demo", "1.0.0.0", shipHome.toString());

      Path stage = shipHome.resolve("Disk1/stage");
      for (String written : List.of("distributions/Demo_1.0.0.0.xml", "featuresets/demo.core_1.0.0.0.xml",
                                    "featuresets/dependencies/demo.tools_1.0.0.0.xml", "installer/installer-info.xml",
                                    "../launcher.properties"))
      {
         assertTrue(Files.isRegularFile(stage.resolve(written)), written);
      }
      // Pack200 on the jar of demo.tools, whose payload is the newer build's alone
      assertTrue(read(stage.resolve("Components/demo.tools/1.0.0.0/compDef.xml")).contains("pack=\"true\""));
      assertFalse(entries(stage.resolve("Components/demo.tools/1.0.0.0/DataFiles/files")).contains("bin/legacy.sh"));
      // the metadata patch of BUG_LIST with the files CarbDiff found changed, attached to the ship home
      try (ZipFile patch = new ZipFile(stage.resolve("patches/p35000001_metadata.zip").toFile()))
      {
         String inventory = new String(patch.getInputStream(patch.getEntry("35000001/etc/config/inventory.xml"))
                                            .readAllBytes(), StandardCharsets.UTF_8);
         assertTrue(inventory.contains("<copy path=\"bin/demo.sh\""), inventory);
         assertFalse(inventory.contains("bin/legacy.sh"), inventory);
      }
      assertTrue(read(stage.resolve("info/patch-attachment-info.xml")).contains("<patch-info id=\"35000001\">"));

      Path home = _dir.resolve("oh");
      run("examples/InstallDistribution.java", shipHome.toString(), home.toString(), _dir.resolve("oraInv").toString());
      assertEquals("echo demo tools, patched", Files.readAllLines(home.resolve("demo/bin/demo.sh")).get(1));
      // the Pack200 file of the jar unpacks to the same entries, and its class runs
      Path installed = home.resolve("demo/lib/demo-tools.jar");
      assertEquals(entries(jar), entries(installed));
      try (URLClassLoader loader = new URLClassLoader(new URL[] { installed.toUri().toURL() }, null))
      {
         assertEquals("tool", ((Supplier<?>) loader.loadClass("demo.Tool").getConstructor().newInstance()).get());
      }

      // a distribution the source does not hold
      assertThrows(NoSuchFileException.class,
                   () -> new DistributionPackager(new MetaDataHome(Paths.get("examples/shiphome/Disk1/stage"), true),
                                                  "NoSuch", "1.0.0.0", Set.of(226), null, Map.of()));
   }

   /** Every maintenance alias and alias mapping the build names reaches the metadata patch. */
   @Test
   public void keepsEveryMaintenanceAliasAndMappingInTheMetadataPatch() throws Exception
   {
      Path stage = _dir.resolve("shiphome/Disk1/stage");
      new DistributionPackager(new MetaDataHome(Paths.get("examples/shiphome/Disk1/stage"), true), "Demo", "1.0.0.0",
                               Set.of(PlatformInfoHelper.getInstance().getCurrentPlatformId()), null,
                               Map.of("BUG_LIST", "35000001",
                                      "MAINTENANCE_ALIAS", "A:k1:demo:bp:1.0:2024:patch,k2:demo:bp:1.0:2024:patch",
                                      "MAINTENANCE_ALIAS_MAPPING", "A:k1:CARB:demo.base:1.0.0.0;A:k2:CARB:demo.tools:1.0.0.0"))
         .saveShiphomeMetadata(stage.toFile());
      try (ZipFile patch = new ZipFile(stage.resolve("patches/p35000001_metadata.zip").toFile()))
      {
         String inventory = new String(patch.getInputStream(patch.getEntry("35000001/etc/config/inventory.xml"))
                                            .readAllBytes(), StandardCharsets.UTF_8);
         for (String expected : List.of("key=\"k1\"", "key=\"k2\"", "name=\"demo.base\"", "name=\"demo.tools\""))
            assertTrue(inventory.contains(expected), expected + " in " + inventory);
      }
   }

   /** Each patch of an archive that holds two is attached to the ship home. */
   @Test
   public void attachesEveryPatchOfAnArchive() throws Exception
   {
      Path patches = Files.createDirectories(_dir.resolve("patches"));
      String inventory = read(Paths.get("examples/patches/30000001/etc/config/inventory.xml"));
      try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(patches.resolve("bundle.zip"))))
      {
         for (String id : List.of("30000001", "30000009"))
         {
            zip.putNextEntry(new ZipEntry(id + "/etc/config/inventory.xml"));
            zip.write(inventory.replace("30000001", id).getBytes(StandardCharsets.UTF_8));
         }
      }
      Path stage = _dir.resolve("shiphome/Disk1/stage");
      new DistributionPackager(new MetaDataHome(Paths.get("examples/shiphome/Disk1/stage"), true), "Demo", "1.0.0.0",
                               Set.of(PlatformInfoHelper.getInstance().getCurrentPlatformId()), null,
                               Map.of(PatchAttachmentInfoHelper.STAGER_ARG_PATCH_ATTACHMENTS_LOCATION, patches.toString()))
         .saveShiphomeMetadata(stage.toFile());
      String info = read(stage.resolve("info/patch-attachment-info.xml"));
      for (String id : List.of("30000001", "30000009"))
         assertTrue(info.contains("<patch-info id=\"" + id + "\">"), info);
      assertTrue(Files.isRegularFile(stage.resolveSibling(PatchAttachmentInfoHelper.PATCH_ATTACHMENTS_DIR).resolve("bundle.zip")));
   }

   /**
    * Runs a single-file source program in a new JVM with the test class path, in the test's directory.
    */
   private void run(String program, String... args) throws Exception
   {
      List<String> command = new ArrayList<String>();
      Collections.addAll(command, ProcessHandle.current().info().command().orElse("java"), "-cp",
                         System.getProperty("java.class.path"), program);
      Collections.addAll(command, args);
      Path err = _dir.resolve("stderr.txt");
      Process process = new ProcessBuilder(command).directory(_dir.toFile()).redirectOutput(_dir.resolve("stdout.txt").toFile())
                                                   .redirectError(err.toFile()).start();
      assertTrue(process.waitFor(120, TimeUnit.SECONDS));
      assertEquals(0, process.exitValue(), program + " failed: " + read(err));
   }

   /**
    * Runs a tool of the JDK (javac, jar) in this JVM and checks that it succeeds.
    */
   public static void tool(String name, String... args)
   {
      assertEquals(0, ToolProvider.findFirst(name).orElseThrow().run(System.out, System.err, args), name);
   }

   private static List<String> entries(Path jar) throws Exception
   {
      try (ZipFile zip = new ZipFile(jar.toFile()))
      {
         return zip.stream().map(ZipEntry::getName).toList();
      }
   }

   private static String read(Path file) throws Exception
   {
      return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
   }
}
