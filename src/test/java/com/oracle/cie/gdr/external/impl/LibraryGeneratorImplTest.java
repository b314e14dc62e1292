package com.oracle.cie.gdr.external.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.cie.gdr.HomeTest;
import com.oracle.cie.gdr.helpers.RegenerationHelper;
import com.oracle.cie.gdr.libraries.LibraryException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J3: LibraryGeneratorImpl regenerates the client jar a component of an installed home builds from
 * a changed file, and in query mode reports the libraries built from it and changes nothing.
 */
public class LibraryGeneratorImplTest
{
   @TempDir
   Path _dir;

   private Path _home;
   private Handler[] _rootHandlers;
   private Level _rootLevel;

   /**
    * The sample home, whose component oracle.comp.a (lib/a.jar) builds the client jar aclient
    * from a.jar, with POMs.
    */
   @BeforeEach
   public void setUp() throws Exception
   {
      _home = HomeTest.copySampleHome(_dir.resolve("oh"));
      Path compDef = _home.resolve("inventory/Components/oracle.comp.a/1.0.0.0/compDef.xml");
      Files.writeString(compDef, Files.readString(compDef)
         .replace("version=\"1.0.0.0\">", "version=\"1.0.0.0\" pom-gen=\"true\">")
         .replace("</component-def>",
                  "<library name=\"aclient\" type=\"client\"><entry name=\"a.jar\" explode=\"true\"/></library></component-def>"));
      Files.createDirectories(_home.resolve("lib"));
      writeJar("old");
      // main sets up the logging of the JVM, and the regeneration state is the JVM's
      _rootHandlers = Logger.getLogger("").getHandlers();
      _rootLevel = Logger.getLogger("").getLevel();
   }

   @AfterEach
   public void restoreLoggingAndRegenerationState() throws Exception
   {
      RegenerationHelper.setUp(new LinkedHashMap<Path, Set<String>>(), false, null);
      Logger root = Logger.getLogger("");
      for (Handler handler : root.getHandlers())
         root.removeHandler(handler);
      for (Handler handler : _rootHandlers)
         root.addHandler(handler);
      root.setLevel(_rootLevel);
   }

   @Test
   public void regeneratesTheClientJarFromTheChangedFile() throws Exception
   {
      LibraryGeneratorImpl.main("-oracleHome", _home.toString(), "-modifiedFiles", "lib/a.jar", "-patchID", "1");
      assertEquals("old", clientEntry());

      writeJar("new");
      LibraryGeneratorImpl.main("-oracleHome", _home.toString(), "-modifiedFiles", "lib/a.jar", "-patchID", "1");
      assertEquals("new", clientEntry());

      assertThrows(LibraryException.class, () -> LibraryGeneratorImpl.main("-modifiedFiles", "lib/a.jar"));
   }

   @Test
   public void queryReportsTheLibrariesBuiltFromTheFileAndChangesNothing() throws Exception
   {
      Map<Path, Set<String>> modified = Map.of(Paths.get("lib/a.jar"), Set.of());
      Map<Path, Long> before = files();
      assertEquals(Set.of(), new LibraryGeneratorImpl(_home).queryLibraryPaths(modified));
      assertEquals(before, files());

      LibraryGeneratorImpl.main("-oracleHome", _home.toString(), "-modifiedFiles", "lib/a.jar", "-patchID", "1");
      before = files();
      Set<Path> libraries = new LibraryGeneratorImpl(_home).queryLibraryPaths(modified);
      assertTrue(libraries.contains(_home.resolve("lib/modules/clients/aclient_1.0.0.jar")), libraries.toString());
      assertEquals(before, files());
   }

   private void writeJar(String content) throws Exception
   {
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
      try (Stream<Path> paths = Files.walk(_home))
      {
         for (Path p : (Iterable<Path>) paths::iterator)
            if (Files.isRegularFile(p) && !p.startsWith(_home.resolve("cfgtoollogs")))
               files.put(p, Files.getLastModifiedTime(p).toMillis());
      }
      return files;
   }
}
