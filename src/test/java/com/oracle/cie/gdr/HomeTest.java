package com.oracle.cie.gdr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.pch.Patch;
import com.oracle.cie.gdr.dao.rgy.Registry;
import com.oracle.cie.gdr.external.FederatedRelationship;
import com.oracle.cie.gdr.external.FederatedSorting;
import com.oracle.cie.gdr.external.impl.LibraryGeneratorImpl;
import com.oracle.cie.gdr.helpers.RegenerationHelper;
import com.oracle.cie.gdr.nio.NioCopy;
import com.oracle.cie.gdr.services.ServiceHolder;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.io.TempDir;

/**
 * An installed home read through Home.getHome (sample home in src/test/resources/homes/oh).
 */
public class HomeTest
{
   @TempDir
   Path _dir;

   /**
    * Home.getHome caches every home it reads, federated and peer homes too.
    */
   @AfterEach
   public void clearHomeCache()
   {
      Home.clearCache();
   }

   /**
    * Copies the sample home to a new directory.
    */
   public static Path copySampleHome(Path target) throws IOException
   {
      NioCopy.copy(Paths.get("src/test/resources/homes/oh"), target);
      return target;
   }

   /**
    * Copies the sample home to a new directory, its component oracle.comp.a 1.0.0.0 (in lib, with
    * its file a.jar) declaring the given libraries, and asking for POMs if pomGen is true.
    */
   public static Path copySampleHome(Path target, String libraries, boolean pomGen) throws IOException
   {
      Path compDef = copySampleHome(target).resolve("inventory/Components/oracle.comp.a/1.0.0.0/compDef.xml");
      String text = Files.readString(compDef).replace("</component-def>", libraries + "</component-def>");
      Files.writeString(compDef, pomGen ? text.replace("version=\"1.0.0.0\">", "version=\"1.0.0.0\" pom-gen=\"true\">") : text);
      return target;
   }

   /**
    * For the tests that regenerate libraries: after each test the regeneration state of the JVM is
    * forgotten, and the logging LibraryGeneratorImpl sets up is undone.
    */
   public static class Regeneration implements BeforeEachCallback, AfterEachCallback
   {
      private final Logger _generatorLog = Logger.getLogger(LibraryGeneratorImpl.class.getName());
      private Level _generatorLevel;
      private Handler[] _rootHandlers;
      private Level _rootLevel;

      @Override
      public void beforeEach(ExtensionContext context)
      {
         _generatorLevel = _generatorLog.getLevel();
         _rootHandlers = Logger.getLogger("").getHandlers();
         _rootLevel = Logger.getLogger("").getLevel();
      }

      @Override
      public void afterEach(ExtensionContext context)
      {
         RegenerationHelper.reset();
         _generatorLog.setLevel(_generatorLevel);
         Logger root = Logger.getLogger("");
         for (Handler handler : root.getHandlers())
            root.removeHandler(handler);
         for (Handler handler : _rootHandlers)
            root.addHandler(handler);
         root.setLevel(_rootLevel);
      }
   }

   @Test
   public void readsInstalledInventoryComponentsAndFederatedHome() throws Exception
   {
      Path oh = copySampleHome(_dir.resolve("oh"));
      Path sibling = Files.createDirectories(_dir.resolve("sibling/inventory"));
      Files.write(sibling.resolve("registry.xml"),
                  ("<registry xmlns=\"http://xmlns.oracle.com/cie/gdr/rgy\" home=\"" + sibling.getParent() + "\"/>").getBytes());

      Home home = Home.getHome(oh);
      List<String> names = new ArrayList<String>();
      for (DistributionTarget target : home.getInstalledDistributions())
         names.add(target.getDistributionName() + " " + target.getDistributionVersion());
      for (FeatureSet fs : home.getInstalledFeatures())
         names.add(fs.getName() + " " + fs.getVersion());
      for (ComponentReference ref : home.getInstalledComponents())
         names.add(ref.getName() + " " + ref.getVersion());
      for (Patch patch : home.getInstalledPatches())
         names.add(patch.getPatchId());
      assertEquals(new TreeSet<String>(List.of("DistOne 1.0.0.0", "DistTwo 2.0.0.0", "fs.one 1.0.0.0", "fs.two 2.0.0.0",
                                               "oracle.comp.a 1.0.0.0", "oracle.comp.b 1.0.0.0", "oracle.comp.c 2.0.0.0",
                                               "12345")), new TreeSet<String>(names));

      // the component definition of an installed component, and the files of its target
      DistributionTarget dist = home.getInstalledDistribution("DistOne", "1.0.0.0");
      ComponentLoader loader = new ComponentLoader(home.getMetaDataHome(), new ServiceHolder(), Mode.DEINSTALL,
                                                   dist.getInstalledFeatureSets(), dist.getDistribution().getDirectoryMap());
      Component component = loader.getComponent("oracle.comp.a", "1.0.0.0");
      List<String> dests = new ArrayList<String>();
      for (ComponentTarget target : component.getComponentTargets())
         for (FileTarget file : target.getFileTargets())
            dests.add(file.getDest());
      assertTrue(dests.containsAll(List.of("lib/a.jar", "lib/conf/a.properties")), dests.toString());

      // lock, change and save the registry: the change is read back through getHome
      assertTrue(home.getFederatedHomes(FederatedRelationship.ALL, false).isEmpty());
      Registry registry = home.lockRegistry();
      registry.setFederatedHomes(Collections.singletonList(sibling.getParent().toString()));
      home.unlockRegistry();
      Set<Home> federated = Home.getHome(oh).getFederatedHomes(FederatedRelationship.ALL, false);
      assertEquals(1, federated.size());
      assertEquals(sibling.getParent(), federated.iterator().next().getHomePath());
   }

   @Test
   public void refusesAMissingRegistryAndANullPath() throws Exception
   {
      Path empty = Files.createDirectories(_dir.resolve("empty"));
      assertFalse(Home.isValidHome(empty));
      Home home = Home.getHome(empty);
      assertTrue(home.getInstalledDistributions().isEmpty());
      assertEquals("Registry is not locked.", assertThrows(GdrException.class, home::unlockRegistry).getMessage());
      assertEquals("The home directory provided was null.",
                   assertThrows(GdrException.class, () -> Home.getHome((Path) null)).getMessage());
   }

   /**
    * The homes around home s: s names d, d names c (elsewhere); among the peers of s that carry the
    * federated marker, p names s, q names p, a names d, u names nobody, and x names s but its registry
    * places it elsewhere.
    */
   @Test
   public void relatesFederatedDirectChainedIncomingAndAffiliateHomes() throws Exception
   {
      Path homes = _dir.resolve("homes");
      Path s = writeHome(homes.resolve("s"), null, false, "d");
      writeHome(homes.resolve("d"), null, false, "../far/c");
      writeHome(_dir.resolve("far/c"), null, false);
      writeHome(homes.resolve("p"), null, true, "s");
      writeHome(homes.resolve("q"), null, true, "p");
      writeHome(homes.resolve("a"), null, true, "d");
      writeHome(homes.resolve("u"), null, true);
      writeHome(homes.resolve("x"), _dir.resolve("elsewhere/x"), true, "s");

      Home home = Home.getHome(s);
      assertEquals(List.of("d"), names(home.getFederatedHomes(FederatedRelationship.DIRECT_DEPENDENCY, false)));
      assertEquals(List.of("c", "d"), names(home.getFederatedHomes(FederatedRelationship.CHAINED_DEPENDENCY, false)));
      assertEquals(List.of("p"),
                   names(home.getFederatedHomes(FederatedRelationship.INCOMING_DIRECT_DEPENDENCY, false)));
      assertEquals(List.of("p", "q"),
                   names(home.getFederatedHomes(FederatedRelationship.INCOMING_CHAINED_DEPENDENCY, false)));
      assertEquals(List.of("c", "d", "p", "q"),
                   names(home.getFederatedHomes(FederatedRelationship.BIDIRECTIONAL_CHAINED_DEPENDENCY, false)));
      assertEquals(List.of("a", "p", "q"), names(home.getFederatedHomes(FederatedRelationship.AFFILIATE, false)));
      assertEquals(List.of("a", "c", "d", "p", "q", "s"),
                   names(home.getFederatedHomes(FederatedRelationship.ALL, FederatedSorting.DIRECT_FIRST, true)));
      // direct first, followed by the home chained to it
      List<Home> ordered = new ArrayList<Home>(home.getFederatedHomes(FederatedRelationship.ALL, false));
      assertEquals(List.of(homes.resolve("d"), _dir.resolve("far/c")),
                   List.of(ordered.get(0).getHomePath(), ordered.get(1).getHomePath()));
      // common first: fewest outgoing, then most incoming relations, then by name; u is not related
      List<String> common = new ArrayList<String>();
      for (Home federated : home.getFederatedHomes(FederatedRelationship.ALL, FederatedSorting.COMMON_FIRST, true))
         common.add(federated.getHomePath().getFileName().toString());
      assertEquals(List.of("c", "d", "p", "s", "a", "q"), common);
   }

   @Test
   public void seesTheHomeThatFederatesAHomeNamingNone() throws Exception
   {
      Path z = writeHome(_dir.resolve("homes/z"), null, true);
      writeHome(_dir.resolve("homes/x"), null, true, "z");

      assertEquals(List.of("x"),
                   names(Home.getHome(z).getFederatedHomes(FederatedRelationship.INCOMING_DIRECT_DEPENDENCY, false)));
   }

   /** Two homes whose registries name each other. */
   @Test
   public void relatesTwoHomesThatFederateEachOther() throws Exception
   {
      Path m = writeHome(_dir.resolve("homes/m"), null, true, "n");
      writeHome(_dir.resolve("homes/n"), null, true, "m");

      Home home = Home.getHome(m);
      assertEquals(List.of("n"), names(home.getFederatedHomes(FederatedRelationship.DIRECT_DEPENDENCY, false)));
      assertEquals(List.of("n"), names(home.getFederatedHomes(FederatedRelationship.INCOMING_DIRECT_DEPENDENCY, false)));
   }

   /**
    * Writes the registry of a home that names other homes (paths relative to the home's parent).
    *
    * @param recorded the location the registry records, or null for the home itself
    * @param marker true to mark the home federated
    */
   private static Path writeHome(Path home, Path recorded, boolean marker, String... federated) throws IOException
   {
      Path inventory = Files.createDirectories(home.resolve("inventory"));
      StringBuilder registry = new StringBuilder("<registry xmlns=\"http://xmlns.oracle.com/cie/gdr/rgy\" home=\""
                                                 + (recorded != null ? recorded : home) + "\">");
      for (String other : federated)
         registry.append("<federated-home>" + home.getParent().resolve(other).normalize() + "</federated-home>");
      Files.write(inventory.resolve("registry.xml"), (registry + "</registry>").getBytes());
      if (marker)
         Files.createFile(inventory.resolve("federated"));
      return home;
   }

   /**
    * @return the directory names of the homes, sorted
    */
   private static List<String> names(Set<Home> homes)
   {
      List<String> names = new ArrayList<String>();
      for (Home home : homes)
         names.add(home.getHomePath().getFileName().toString());
      Collections.sort(names);
      return names;
   }
}
