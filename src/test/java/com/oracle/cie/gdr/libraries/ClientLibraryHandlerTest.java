package com.oracle.cie.gdr.libraries;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.oracle.cie.gdr.HomeTest;
import com.oracle.cie.gdr.external.impl.LibraryGeneratorImpl;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/**
 * The client jars the libraries of a component of the sample home give when they are regenerated
 * (JarLibraryHandler, ClientLibraryHandler): where they go, how they are named and what their
 * manifest says, and which existing jars of a higher library version are kept.
 */
@ExtendWith(HomeTest.Regeneration.class)
public class ClientLibraryHandlerTest
{
   @TempDir
   Path _dir;

   @Test
   public void placesNamesAndKeepsClientJarsAsTheLibrariesSay() throws Exception
   {
      // oracle.comp.a 1.0.0.0 (in lib) builds each library from its a.jar
      String entry = "<entry name=\"a.jar\" explode=\"true\"/>";
      // Five libraries all built from the same a.jar, so each differs from the others only in the
      // attribute under test.
      Path home = HomeTest.copySampleHome(_dir.resolve("oh"),
         "<library name=\"inner\" visibility=\"internal\" suppress-manifest-properties=\"Created-By,Team\">" + entry +
         "<manifest><attribute name=\"Team\" value=\"t\"/><attribute name=\"Area\" value=\"a\"/></manifest></library>" +
         "<library name=\"plain\" suppress-version=\"true\">" + entry + "</library>" +
         "<library name=\"kept\">" + entry + "</library>" +
         "<library name=\"older\">" + entry + "</library>" +
         "<library name=\"overwritten\" overwrite-higher-version=\"true\">" + entry + "</library>", false);
      // The source jar has no Library-Version, so any Library-Version a client jar ends up with is
      // the component's 1.0.0.0.
      writeJar(home.resolve("lib/a.jar"), null);
      Path clients = home.resolve("lib/modules/clients");
      writeJar(clients.resolve("kept_1.0.0.jar"), "2.0.0.0");
      writeJar(clients.resolve("older_1.0.0.jar"), "0.9.0.0");
      writeJar(clients.resolve("overwritten_1.0.0.jar"), "2.0.0.0");

      // The map keys source jars relative to the home, and each value names that jar's changed
      // entries. None are named here.
      new LibraryGeneratorImpl(home).regenerateLibraryPaths(Map.of(Paths.get("lib/a.jar"), Set.of()), null, false);

      // internal visibility: under modules/internal/clients; the manifest without the suppressed attributes
      Attributes inner = manifest(home.resolve("lib/modules/internal/clients/inner_1.0.0.jar"));
      assertEquals("oracle.comp.a", inner.getValue(Attributes.Name.IMPLEMENTATION_TITLE));
      assertEquals("inner", inner.getValue(Attributes.Name.SPECIFICATION_TITLE));
      assertEquals("1.0.0", inner.getValue(Attributes.Name.SPECIFICATION_VERSION));
      assertEquals("1.0.0.0", inner.getValue("Library-Version"));
      assertEquals("a", inner.getValue("Area"));
      assertNull(inner.getValue("Team"));
      assertNull(inner.getValue("Created-By"));
      // An internal library's jar is written only under modules/internal/clients, not also under
      // clients.
      assertFalse(Files.exists(clients.resolve("inner_1.0.0.jar")));
      // suppress-version: no version in the name
      assertEquals("1.0.0.0", manifest(clients.resolve("plain.jar")).getValue("Library-Version"));
      assertFalse(Files.exists(clients.resolve("plain_1.0.0.jar")));
      // an existing jar of a higher library version is kept, unless overwrite-higher-version is set
      assertEquals("2.0.0.0", manifest(clients.resolve("kept_1.0.0.jar")).getValue("Library-Version"));
      assertEquals("1.0.0.0", manifest(clients.resolve("older_1.0.0.jar")).getValue("Library-Version"));
      assertEquals("1.0.0.0", manifest(clients.resolve("overwritten_1.0.0.jar")).getValue("Library-Version"));
   }

   /**
    * Writes a jar holding p/A.txt, with a manifest of the library version if one is given.
    */
   /** A client jar regenerated for one modified entry of its source jar takes that entry's new content. */
   @Test
   public void updatesTheChangedEntryOfAnExistingClientJar() throws Exception
   {
      Path home = HomeTest.copySampleHome(_dir.resolve("oh"),
         "<library name=\"plain\" suppress-version=\"true\"><entry name=\"a.jar\" explode=\"true\"/></library>", false);
      writeJar(home.resolve("lib/a.jar"), null);
      new LibraryGeneratorImpl(home).regenerateLibraryPaths(Map.of(Paths.get("lib/a.jar"), Set.of()), null, false);

      // The source jar is rewritten with p/A.txt holding "b" instead of "a".
      try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(home.resolve("lib/a.jar"))))
      {
         out.putNextEntry(new JarEntry("p/A.txt"));
         out.write("b".getBytes(StandardCharsets.UTF_8));
         out.closeEntry();
      }
      // Only p/A.txt is named as changed, and plain.jar already exists from the first
      // regeneration.
      new LibraryGeneratorImpl(home).regenerateLibraryPaths(Map.of(Paths.get("lib/a.jar"), Set.of("p/A.txt")), null, false);

      try (JarFile jar = new JarFile(home.resolve("lib/modules/clients/plain.jar").toFile()))
      {
         assertEquals("b", new String(jar.getInputStream(jar.getJarEntry("p/A.txt")).readAllBytes(), StandardCharsets.UTF_8));
      }
   }

   /**
    * A null libraryVersion stands for a source jar. A given one stands for a client jar left by an
    * earlier regeneration.
    */
   private static void writeJar(Path jar, String libraryVersion) throws IOException
   {
      Manifest manifest = new Manifest();
      manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
      if (libraryVersion != null)
         manifest.getMainAttributes().putValue("Library-Version", libraryVersion);
      // The clients directories may not exist yet in the copied home.
      Files.createDirectories(jar.getParent());
      try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest))
      {
         out.putNextEntry(new JarEntry("p/A.txt"));
         out.write("a".getBytes(StandardCharsets.UTF_8));
         out.closeEntry();
      }
   }

   private static Attributes manifest(Path jar) throws IOException
   {
      try (JarFile file = new JarFile(jar.toFile()))
      {
         // Every jar read here has a manifest, since getManifest returns null for a jar without
         // one.
         return file.getManifest().getMainAttributes();
      }
   }
}
