/*
 * Each test starts from a fresh copy of the sample home in which oracle.comp.a declares client
 * library aclient, exploded from a.jar, and in which lib/a.jar holds one entry, p/A.txt. The
 * regeneration test drives main as a command line, rewrites a.jar between runs and reads p/A.txt
 * back from the built client jar. The query test takes snapshots of every file's modification time
 * around each query, so that any write, added file or removed file shows up as a difference.
 */
package com.oracle.cie.gdr.external.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.cie.gdr.HomeTest;
import com.oracle.cie.gdr.libraries.LibraryException;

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
      _home = HomeTest.copySampleHome(_dir.resolve("oh"),
         "<library name=\"aclient\" type=\"client\"><entry name=\"a.jar\" explode=\"true\"/></library>", true);
      // Files.newOutputStream does not create parent directories, so lib must exist before
      // writeJar writes lib/a.jar.
      Files.createDirectories(_home.resolve("lib"));
      writeJar("old");
   }

   @Test
   public void regeneratesTheClientJarFromTheChangedFile() throws Exception
   {
      // main takes flag and value pairs, and the modified file is given relative to the home, so
      // this first run builds the client jar from the "old" a.jar.
      LibraryGeneratorImpl.main("-oracleHome", _home.toString(), "-modifiedFiles", "lib/a.jar", "-patchID", "1");
      assertEquals("old", clientEntry());

      writeJar("new");
      // The second run must replace the existing client jar's entry with the "new" content.
      LibraryGeneratorImpl.main("-oracleHome", _home.toString(), "-modifiedFiles", "lib/a.jar", "-patchID", "1");
      assertEquals("new", clientEntry());

      // Without -oracleHome, main throws LibraryException to the caller.
      assertThrows(LibraryException.class, () -> LibraryGeneratorImpl.main("-modifiedFiles", "lib/a.jar"));
   }

   @Test
   public void queryReportsTheLibrariesBuiltFromTheFileAndChangesNothing() throws Exception
   {
      // Each modified file maps to a set of its changed entries, which is empty here.
      Map<Path, Set<String>> modified = Map.of(Paths.get("lib/a.jar"), Set.of());
      Map<Path, Long> before = files();
      // Before main has built the client jar, the query finds no library.
      assertEquals(Set.of(), new LibraryGeneratorImpl(_home).queryLibraryPaths(modified));
      assertEquals(before, files());

      LibraryGeneratorImpl.main("-oracleHome", _home.toString(), "-modifiedFiles", "lib/a.jar", "-patchID", "1");
      before = files();
      // After main built aclient, the query names its absolute path,
      // lib/modules/clients/aclient_1.0.0.jar.
      Set<Path> libraries = new LibraryGeneratorImpl(_home).queryLibraryPaths(modified);
      Path aclient = _home.resolve("lib/modules/clients/aclient_1.0.0.jar");
      assertTrue(libraries.contains(aclient), libraries.toString());
      assertEquals(before, files());

      // "all" stands for every file for that query only: the client jar is not built from a.properties
      Map<Path, Set<String>> properties = Map.of(Paths.get("lib/conf/a.properties"), Set.of());
      assertEquals(libraries, new LibraryGeneratorImpl(_home).queryLibraryPaths(Map.of(Paths.get("all"), Set.of())));
      assertFalse(new LibraryGeneratorImpl(_home).queryLibraryPaths(properties).contains(aclient));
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
      // Each path maps to its modification time in milliseconds, so a rewritten file changes its
      // value and a new file adds a key.
      Map<Path, Long> files = new TreeMap<Path, Long>();
      // The stream from Files.walk holds open directories until it is closed, hence the
      // try-with-resources.
      try (Stream<Path> paths = Files.walk(_home))
      {
         for (Path p : (Iterable<Path>) paths::iterator)
            if (Files.isRegularFile(p) && !p.startsWith(_home.resolve("cfgtoollogs")))
               files.put(p, Files.getLastModifiedTime(p).toMillis());
      }
      return files;
   }
}
