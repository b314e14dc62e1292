/*
 * Merges two jars that share the entry p/Same.txt into lib/merged/ab.jar through LibraryJarMerger.
 * Each entry's content names its source jar, so the merged content shows which copy won. `merger`
 * writes both jars and builds the merger over their exploded library entries in a fixed order.
 * With a resolver of type KeepFirst for *.txt, a.jar's copy is kept. With no resolvers,
 * `mergeJars` throws and leaves no output jar. KeepFirstFileResolver keeps the first descriptor of
 * a conflict and removes the rest.
 */
package com.oracle.cie.gdr.merger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.cmn.FileResolver;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.LibraryEntry;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.libraries.LibraryEntryLocation;
import com.oracle.cie.gdr.libraries.LibraryHandlerException;
import com.oracle.cie.gdr.libraries.LibraryTarget;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * LibraryJarMerger merges the jars of a library into one, a conflicting entry settled by the
 * file resolver the library names for it (looked up by type), or failing the merge by default.
 */
public class LibraryJarMergerTest
{
   /**
    * Each test gets a fresh directory, and `merger` rewrites both jars there.
    */
   @TempDir
   Path _home;

   @Test
   public void mergesJarsWithTheConflictSettledByTheNamedResolver() throws Exception
   {
      // The wildcard matches all three .txt entries, but only p/Same.txt occurs in both jars and
      // so forms a conflict.
      FileResolver resolver = new FileResolver(ComponentHelper.getInstance().create("file-resolver"));
      resolver.setWildcard("*.txt");
      resolver.getDataHandler().setAttribute("type", "KeepFirst");

      merger(List.of(resolver)).mergeJars();

      try (JarFile merged = new JarFile(_home.resolve("lib/merged/ab.jar").toFile()))
      {
         // Content is "entry of jar", so "p/Same.txt of a.jar" shows that the first jar in
         // location order supplied the kept copy.
         assertEquals("p/A.txt of a.jar", read(merged, "p/A.txt"));
         assertEquals("p/B.txt of b.jar", read(merged, "p/B.txt"));
         assertEquals("p/Same.txt of a.jar", read(merged, "p/Same.txt"));
      }
      // Only ab.jar remains in the output directory, so the merge leaves nothing else there.
      try (var left = Files.list(_home.resolve("lib/merged")))
      {
         assertEquals(List.of("ab.jar"), left.map(p -> p.getFileName().toString()).toList());
      }
   }

   @Test
   public void failsOnAConflictNoResolverSettles() throws Exception
   {
      // The conflicting entry's name must appear in the cause's message; the message is also
      // passed as the failure text.
      LibraryHandlerException e = assertThrows(LibraryHandlerException.class, () -> merger(null).mergeJars());
      assertTrue(e.getCause().getMessage().contains("p/Same.txt"), e.getCause().getMessage());
      // A failed merge leaves no partial ab.jar behind.
      assertFalse(Files.exists(_home.resolve("lib/merged/ab.jar")));
   }

   /** Merges lib/a.jar and lib/b.jar (both holding p/Same.txt), exploded, into lib/merged/ab.jar. */
   private LibraryJarMerger merger(List<FileResolver> resolvers) throws Exception
   {
      Files.createDirectories(_home.resolve("lib/merged"));
      writeJar(_home.resolve("lib/a.jar"), "p/A.txt", "p/Same.txt");
      writeJar(_home.resolve("lib/b.jar"), "p/B.txt", "p/Same.txt");
      Home home = Home.getHome(_home);
      LibraryTarget target = new LibraryTarget(new Component("merge.comp", "1.0.0.0", getClass().getClassLoader()),
                                               null, null, home);
      // A LinkedHashSet keeps a.jar before b.jar. That order decides which copy counts as first
      // for the KeepFirst resolver.
      Set<LibraryEntryLocation> locations = new LinkedHashSet<LibraryEntryLocation>();
      for (String jar : List.of("a.jar", "b.jar"))
      {
         LibraryEntry entry = new LibraryEntry();
         entry.setName(jar);
         entry.setExplode(Boolean.TRUE);
         locations.add(new LibraryEntryLocation(entry, target, home, "lib", jar));
      }
      return new LibraryJarMerger(locations, Mode.INSTALL, _home, _home.resolve("lib/merged").toString(), "",
                                  "lib/merged/ab.jar", "ab.jar", resolvers, null, null);
   }

   private static void writeJar(Path jar, String... names) throws Exception
   {
      // Each entry's bytes are its name plus " of " plus the jar's file name, for example
      // "p/Same.txt of b.jar".
      try (OutputStream file = Files.newOutputStream(jar); JarOutputStream out = new JarOutputStream(file))
      {
         for (String name : names)
         {
            out.putNextEntry(new JarEntry(name));
            out.write((name + " of " + jar.getFileName()).getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
         }
      }
   }

   private static String read(JarFile jar, String name) throws Exception
   {
      // The bytes are decoded as UTF-8, the charset `writeJar` encoded them with.
      return new String(jar.getInputStream(jar.getJarEntry(name)).readAllBytes(), StandardCharsets.UTF_8);
   }
}

/**
 * The file resolver of type {@code KeepFirst} the test's library names: keeps the entry of the
 * first jar.
 */
class KeepFirstFileResolver implements IFileConflictResolver
{
   public KeepFirstFileResolver()
   {
   }

   @Override
   public void resolve(EntryDescriptorCollection entries, List<EntryDescriptor> conflict, Path destFile,
                       Path conflictsDir)
   {
      // `subList(1, size)` is every descriptor but the first: for the two copies of p/Same.txt,
      // that is b.jar's copy. A one-element conflict removes an empty list. An empty conflict
      // would make `subList` throw IndexOutOfBoundsException.
      entries.remove(conflict.subList(1, conflict.size()));
   }
}
