package com.oracle.cie.gdr.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.cie.gdr.HomeTest;
import com.oracle.cie.gdr.external.impl.LibraryGeneratorImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The regeneration state RegenerationHelper keeps for the JVM from one library query or
 * regeneration to the next: the modified file "all" stands for every file for that run only.
 */
public class RegenerationHelperTest
{
   @TempDir
   Path _dir;

   private final Level _generatorLevel = Logger.getLogger(LibraryGeneratorImpl.class.getName()).getLevel();

   @AfterEach
   public void restoreRegenerationStateAndLogLevel() throws Exception
   {
      RegenerationHelper.setUp(new LinkedHashMap<Path, Set<String>>(), false, null);
      Logger.getLogger(LibraryGeneratorImpl.class.getName()).setLevel(_generatorLevel);
   }

   @Test
   public void allFilesHoldsForOneQueryOnly() throws Exception
   {
      Path home = HomeTest.copySampleHome(_dir.resolve("oh"));
      // oracle.comp.a (in lib) builds the client jar aclient from its a.jar, not from its conf/a.properties
      Path compDef = home.resolve("inventory/Components/oracle.comp.a/1.0.0.0/compDef.xml");
      Files.writeString(compDef, Files.readString(compDef).replace("</component-def>",
         "<library name=\"aclient\"><entry name=\"a.jar\" explode=\"true\"/></library></component-def>"));
      Files.createDirectories(home.resolve("lib"));
      try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(home.resolve("lib/a.jar"))))
      {
         out.putNextEntry(new JarEntry("p/A.txt"));
         out.closeEntry();
      }
      Path aclient = home.resolve("lib/modules/clients/aclient_1.0.0.jar");
      new LibraryGeneratorImpl(home).regenerateLibraryPaths(Map.of(Paths.get("lib/a.jar"), Set.of()), null, false);
      assertTrue(Files.isRegularFile(aclient));

      Map<Path, Set<String>> properties = Map.of(Paths.get("lib/conf/a.properties"), Set.of());
      assertEquals(Set.of(), new LibraryGeneratorImpl(home).queryLibraryPaths(properties));
      assertEquals(Set.of(aclient), new LibraryGeneratorImpl(home).queryLibraryPaths(Map.of(Paths.get("all"), Set.of())));
      assertEquals(Set.of(), new LibraryGeneratorImpl(home).queryLibraryPaths(properties));
   }
}
