/*
 * Tests LibraryGeneratorImpl, driving it through main with -oracleHome, -modifiedFiles and
 * -patchID, or through queryLibraryPaths, on a fresh copy of the sample home for each test. setUp
 * declares the client library aclient on oracle.comp.a and writes lib/a.jar holding one entry,
 * p/A.txt. The tests rewrite that jar, run the generator, and read the entry back from
 * lib/modules/clients/aclient_1.0.0.jar. files() takes a snapshot of modification times before and
 * after a query, and HomeTest.Regeneration resets the regeneration and logging state after each
 * test.
 */
package com.oracle.cie.gdr.external.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.cie.gdr.HomeTest;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.libraries.LibraryException;
import com.oracle.cie.gdr.packaging.DistributionPackagerTest;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/**
 * LibraryGeneratorImpl regenerates the client jar a component of an installed home builds from
 * a changed file, and in query mode reports the libraries built from it and changes nothing.
 */
@ExtendWith(HomeTest.Regeneration.class)
public class LibraryGeneratorImplTest
{
   @TempDir
   Path _dir;

   private Path _home;

   /**
    * The sample home, whose component oracle.comp.a (lib/a.jar) builds the client jar aclient
    * from a.jar, with POMs.
    */
   @BeforeEach
   public void setUp() throws Exception
   {
      // The library XML is inserted before the closing component-def tag of oracle.comp.a, and
      // true also marks that component pom-gen.
      _home = HomeTest.copySampleHome(_dir.resolve("oh"),
         "<library name=\"aclient\" type=\"client\"><entry name=\"a.jar\" explode=\"true\"/></library>", true);
      // writeJar opens lib/a.jar directly, so the directory must exist first; createDirectories
      // does nothing if it already exists.
      Files.createDirectories(_home.resolve("lib"));
      writeJar("old");
   }

   @Test
   public void regeneratesTheClientJarFromTheChangedFile() throws Exception
   {
      LibraryGeneratorImpl.main("-oracleHome", _home.toString(), "-modifiedFiles", "lib/a.jar", "-patchID", "1");
      // The first run builds the client jar, so its p/A.txt carries the "old" text that setUp
      // wrote.
      assertEquals("old", clientEntry());

      // Rewriting a.jar and running again must replace the client jar's content, so a stale jar
      // from the first run would fail the next assertion.
      writeJar("new");
      LibraryGeneratorImpl.main("-oracleHome", _home.toString(), "-modifiedFiles", "lib/a.jar", "-patchID", "1");
      assertEquals("new", clientEntry());

      // Without -oracleHome, main throws LibraryException instead of generating anything.
      assertThrows(LibraryException.class, () -> LibraryGeneratorImpl.main("-modifiedFiles", "lib/a.jar"));
   }

   @Test
   public void queryReportsTheLibrariesBuiltFromTheFileAndChangesNothing() throws Exception
   {
      Map<Path, Set<String>> modified = Map.of(Paths.get("lib/a.jar"), Set.of());
      Map<Path, Long> before = files();
      // Before any run has built aclient, the query reports no library, and the snapshot shows it
      // wrote nothing.
      assertEquals(Set.of(), new LibraryGeneratorImpl(_home).queryLibraryPaths(modified));
      assertEquals(before, files());

      // Generating first puts aclient_1.0.0.jar on disk; the snapshot is taken again afterwards,
      // so only the query's own writes are compared.
      LibraryGeneratorImpl.main("-oracleHome", _home.toString(), "-modifiedFiles", "lib/a.jar", "-patchID", "1");
      before = files();
      Set<Path> libraries = new LibraryGeneratorImpl(_home).queryLibraryPaths(modified);
      Path aclient = _home.resolve("lib/modules/clients/aclient_1.0.0.jar");
      assertTrue(libraries.contains(aclient), libraries.toString());
      assertEquals(before, files());

      // "all" stands for every file for that query only: the client jar is not built from a.properties
      Map<Path, Set<String>> properties = Map.of(Paths.get("lib/conf/a.properties"), Set.of());
      assertEquals(libraries, new LibraryGeneratorImpl(_home).queryLibraryPaths(Map.of(Paths.get("all"), Set.of())));
      assertFalse(new LibraryGeneratorImpl(_home).queryLibraryPaths(properties).contains(aclient));
   }

   /**
    * A client jar asking for HK2 metadata, in a home whose HK2 component (oracle.comp.a renamed)
    * brings six jars before the javax.inject shared library (oracle.comp.b renamed) is read: the
    * generator loads from the jars of both, here from the shared library's jar.
    */
   @Test
   public void generatesHK2MetadataFromTheJarsOfEveryHK2Component() throws Exception
   {
      Path inventory = _home.resolve("inventory");
      Path hk2Def = inventory.resolve("Components/oracle.comp.a/1.0.0.0/compDef.xml");
      // The client library now asks for HK2 metadata at META-INF/hk2, and five more file entries
      // join a.jar, making the six jars of the HK2 component.
      Files.writeString(hk2Def, Files.readString(hk2Def)
                                    .replace("type=\"client\"", "type=\"client\" hk2-gen=\"true\" hk2-location=\"META-INF/hk2\"")
                                    .replace("<file dest=\"a.jar\" source=\"a.jar\"/>",
                                             "<file dest=\"a.jar\" source=\"a.jar\"/><file dest=\"hk2-1.jar\"/><file dest=\"hk2-2.jar\"/>"
                                             + "<file dest=\"hk2-3.jar\"/><file dest=\"hk2-4.jar\"/><file dest=\"hk2-5.jar\"/>"));
      // oracle.comp.b's definition is replaced so that its only file is the javax.inject jar,
      // mapped to LIB_DIR.
      Files.writeString(inventory.resolve("Components/oracle.comp.b/1.0.0.0/compDef.xml"),
         "<component-def xmlns=\"" + ComponentHelper.NAMESPACE + "\" name=\"oracle.comp.b\" version=\"1.0.0.0\">"
         + "<file-map symbol=\"LIB_DIR\" source=\"files\" expanded=\"true\">"
         + "<file dest=\"javax.inject.javax.inject.jar\"/></file-map></component-def>");
      // The names are replaced in every inventory file, so all references to the two components
      // follow them.
      rename(inventory, "oracle.comp.a", "oracle.wls.shared.with.inst");
      rename(inventory, "oracle.comp.b", "oracle.wls.jrf.tenancy.common.sharedlib");
      // An empty but valid jar is written for each new entry, so every file the HK2 component
      // lists exists in lib.
      for (int i = 1; i <= 5; i++)
         new JarOutputStream(Files.newOutputStream(_home.resolve("lib/hk2-" + i + ".jar"))).close();
      // the HK2 metadata generator, the test's own, in the shared library's jar: it writes the location next to the jar
      Path src = Files.createDirectories(_dir.resolve("src"));
      String plugin = "package com.oracle.weblogic.hk2.installer.plugin; public class ";
      // The stub writes its location argument to a file named after the target jar plus ".hk2",
      // which the last assertion reads.
      Files.writeString(src.resolve("HK2InstallationMetadataGenerator.java"), plugin + "HK2InstallationMetadataGenerator { "
         + "public void generateIntoJARFile(java.io.File jar, java.util.List<?> l, String location, boolean verbose, "
         + "java.io.File f) throws java.io.IOException { java.nio.file.Files.writeString(java.nio.file.Paths.get(jar + \".hk2\"), location); } }");
      // The generator's factory: getInstance gives a factory, and the factory hands out the stub
      // generator.
      Files.writeString(src.resolve("HK2InstallationMetadataGeneratorFactory.java"), plugin
         + "HK2InstallationMetadataGeneratorFactory { public static Object getInstance() { return new HK2InstallationMetadataGeneratorFactory(); } "
         + "public Object getHK2InstallationMetadataGenerator(ClassLoader loader) { return new HK2InstallationMetadataGenerator(); } }");
      Path classes = _dir.resolve("classes");
      // The stub is compiled in this JVM and jarred only into the shared library's jar, so the
      // generator can find it nowhere else.
      DistributionPackagerTest.tool("javac", "-d", classes.toString(), src.resolve("HK2InstallationMetadataGenerator.java").toString(),
                                    src.resolve("HK2InstallationMetadataGeneratorFactory.java").toString());
      DistributionPackagerTest.tool("jar", "cf", _home.resolve("lib/javax.inject.javax.inject.jar").toString(), "-C",
                                    classes.toString(), ".");

      LibraryGeneratorImpl.main("-oracleHome", _home.toString(), "-modifiedFiles", "lib/a.jar", "-patchID", "1");
      // The file holds the hk2-location from compDef.xml, so the stub ran against the client jar
      // with that location.
      assertEquals("META-INF/hk2", Files.readString(_home.resolve("lib/modules/clients/aclient_1.0.0.jar.hk2")));
   }

   /** Renames a component in every file of the inventory, and its directory. */
   private static void rename(Path inventory, String from, String to) throws Exception
   {
      try (Stream<Path> paths = Files.walk(inventory))
      {
         // The cast turns the stream's iterator method into an Iterable for the for-each; only
         // regular files are rewritten.
         for (Path p : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator)
            Files.writeString(p, Files.readString(p).replace(from, to));
      }
      // The directory is moved after the walk's stream has been closed, so the walk never meets
      // the renamed path.
      Files.move(inventory.resolve("Components/" + from), inventory.resolve("Components/" + to));
   }

   private void writeJar(String content) throws Exception
   {
      // Each call replaces lib/a.jar with a jar holding the single entry p/A.txt, whose UTF-8 text
      // clientEntry reads back.
      try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(_home.resolve("lib/a.jar"))))
      {
         out.putNextEntry(new JarEntry("p/A.txt"));
         out.write(content.getBytes(StandardCharsets.UTF_8));
         out.closeEntry();
      }
   }

   private String clientEntry() throws Exception
   {
      try (JarFile jar = new JarFile(_home.resolve("lib/modules/clients/aclient_1.0.0.jar").toFile()))
      {
         return new String(jar.getInputStream(jar.getJarEntry("p/A.txt")).readAllBytes(), StandardCharsets.UTF_8);
      }
   }

   /** The files of the home but its logs, with their modification times. */
   private Map<Path, Long> files() throws Exception
   {
      Map<Path, Long> files = new TreeMap<Path, Long>();
      // Files under cfgtoollogs are left out, so log output from a run does not count as a change
      // to the home.
      try (Stream<Path> paths = Files.walk(_home))
      {
         for (Path p : (Iterable<Path>) paths::iterator)
            if (Files.isRegularFile(p) && !p.startsWith(_home.resolve("cfgtoollogs")))
               files.put(p, Files.getLastModifiedTime(p).toMillis());
      }
      return files;
   }
}
