/*
 * Runs patch flows against a copy of the sample home. `patchesTheSampleHome` runs
 * `patchAndRollBack` twice on the same home, so the second round only passes if the first round's
 * rollbacks restored every file, record and count. Each round applies and rolls back an update
 * patch through PatchHandler, records it in and removes it from the inventory through
 * HomeOperationsImpl, sees a patch for an unknown component refused, and applies and rolls back an
 * upgrade patch whose components come as archives. The other tests check that rollback restores
 * the templates of two components, and that analysis reports a generated client jar. The helpers
 * write patch metadata at PatchFactoryImpl.INVENTORY_PATH and wrap components as
 * PatchComponentInfo.
 */
package com.oracle.cie.gdr.patch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.cie.gdr.DistributionTarget;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.HomeTest;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.rgy.ComponentInfo;
import com.oracle.cie.gdr.external.impl.LibraryGeneratorImpl;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import oracle.glcm.opatch.common.api.ComponentCheckResult;
import oracle.glcm.opatch.common.api.Patch;
import oracle.glcm.opatch.common.api.PatchCheckResults;
import oracle.glcm.opatch.common.api.PatchSubType;
import oracle.glcm.opatch.common.api.Result;
import oracle.glcm.opatch.common.api.install.FileState;
import oracle.glcm.opatch.common.api.install.HomeOperationsFactory;
import oracle.glcm.opatch.common.api.install.InventoryComponentInfo;
import oracle.glcm.opatch.common.api.install.PatchComponentInfo;
import oracle.glcm.opatch.common.api.install.PatchInfo;
import oracle.glcm.opatch.common.impl.PatchFactoryImpl;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/**
 * The patching tool's path through GDR on a copy of the sample home (src/test/resources/homes/oh),
 * twice in a row: an update patch checked, applied, recorded and rolled back through the patch handler;
 * a patch for a component the home does not hold refused; an upgrade patch carrying component archives
 * applied and rolled back through HomeOperationsImpl.
 */
public class PatchHomeTest
{
   /**
    * Holds the home copy under "oh" and each patch's directory under patches/<id>.
    */
   @TempDir
   Path _dir;

   @Test
   public void patchesTheSampleHome() throws Exception
   {
      Path oh = HomeTest.copySampleHome(_dir.resolve("oh"));
      // In the second round, anything the first round left behind would break an assertion. For
      // example, a count of 2 instead of "1" under refcount, or a leftover FIXED_BY in
      // patches/compDef.xml.
      patchAndRollBack(oh);
      patchAndRollBack(oh);
   }

   private void patchAndRollBack(Path oh) throws Exception
   {
      Path componentB = oh.resolve("inventory/Components/oracle.comp.b/1.0.0.0");

      // update patch 30000001 for oracle.comp.b: a diff adding a variable to its definition, copied in first
      Patch update = patch("30000001", "oracle.comp.b");
      // The diff sits under the component's patches/<id> directory and is named
      // name_version.xdiff. It adds a FIXED_BY variable to the component definition, and after the
      // patch is applied that variable shows up in patches/compDef.xml.
      write(componentB.resolve("patches/30000001/oracle.comp.b_1.0.0.0.xdiff"),
            "<xml-diff><add first=\"true\"><target><step name=\"component-def\" key-attribute=\"name\""
            + " key=\"oracle.comp.b\"/></target><content><variable xmlns=\"" + ComponentHelper.NAMESPACE
            + "\" name=\"FIXED_BY\" value=\"30000001\"/></content></add></xml-diff>");
      // the patch's lib/b.properties, a string-substitution template, replaces the home's template until rollback
      Path template = oh.resolve("inventory/Templates/lib/b.properties");
      // The template holds "before" and the home file holds "patched". Applying the patch must
      // copy the home file's content into the template, and rollback must put "before" back.
      write(template, "before");
      write(oh.resolve("lib/b.properties"), "patched");
      // The string-substitution group names lib/b.properties by its absolute path. The same file
      // is also the entry of library bclient.
      write(componentB.resolve("compDef.xml"), "<component-def xmlns=\"" + ComponentHelper.NAMESPACE + "\" name=\"oracle.comp.b\" version=\"1.0.0.0\">"
            + "<file-map symbol=\"LIB_DIR\" source=\"files\" expanded=\"true\"><file dest=\"b.properties\"/></file-map>"
            + "<library name=\"bclient\"><entry name=\"b.properties\"/></library>"
            + "<stringsubs><group id=\"b\"><file-entry name=\"" + oh.resolve("lib/b.properties") + "\"/></group></stringsubs></component-def>");
      PatchHandler handler = PatchHandlerFactory.getPatchHandler(oh);
      // The check must select oracle.comp.b, and only it, for processing.
      PatchCheckResults results = handler.getPatchCheckResults(update, false);
      assertEquals(Set.of("oracle.comp.b"), names(results, Result.PROCESS_COMPONENT));
      // lib/b.properties is passed as the file the patch changed, which is what puts "patched"
      // into the template.
      handler.processPatch(update, false, List.of(oh.resolve("lib/b.properties").toFile()), results);
      assertEquals("patched", Files.readString(template));
      assertEquals(List.of("oracle.comp.b"), componentsOfPatch(oh, "30000001"));
      assertTrue(Files.readString(componentB.resolve("patches/compDef.xml")).contains("FIXED_BY"));
      // After the patch is applied, a 30000001.applied marker sits in the component's patches
      // directory.
      assertTrue(Files.exists(componentB.resolve("patches/30000001.applied")));

      HomeOperationsFactory factory = HomeOperationsFactory.getInstance();
      Map<oracle.glcm.opatch.common.api.install.ComponentInfo, ComponentCheckResult> checked = new HashMap<>();
      // The inventory record maps the component to the check result the handler produced for it.
      checked.put(factory.getComponentInfo("oracle.comp.b", "1.0.0.0"),
                  results.getComponentCheckResults(Result.PROCESS_COMPONENT).iterator().next());
      PatchInfo record = factory.getPatchInfo("30000001", "30000001", null, checked, null, false, List.of("30000001"),
                                              "fix", null, null, null, Calendar.getInstance());
      HomeOperationsImpl operations = new HomeOperationsImpl(oh);
      operations.addPatchToInventory(record);
      // Only after `saveInventory` does the record exist as inventory/patches/30000001.xml.
      operations.saveInventory();
      assertTrue(Files.exists(oh.resolve("inventory/patches/30000001.xml")));
      assertEquals(Set.of("30000001"), operations.getInstalledPatchesFromInventory(Set.of("30000001")).keySet());

      handler = PatchHandlerFactory.getPatchHandler(oh);
      // Rollback uses a new handler and checks with rollback set to true; the same single
      // component must again need processing.
      results = handler.getPatchCheckResults(update, true);
      assertEquals(Set.of("oracle.comp.b"), names(results, Result.PROCESS_COMPONENT));
      handler.processPatch(update, true, new ArrayList<File>(), results);
      operations = new HomeOperationsImpl(oh);
      // A new HomeOperationsImpl removes the record, and `saveInventory` writes the removal.
      operations.removePatchFromInventory(record);
      operations.saveInventory();
      assertEquals(List.of(), componentsOfPatch(oh, "30000001"));
      assertFalse(Files.exists(componentB.resolve("patches/compDef.xml")));
      assertEquals("before", Files.readString(template));
      assertFalse(Files.exists(oh.resolve("inventory/patches/30000001.xml")));
      assertTrue(operations.getInstalledPatchesFromInventory(Set.of("30000001")).isEmpty());
      // Removing the only record must not leave an empty `<patches/>` element in the registry.
      assertFalse(Files.readString(oh.resolve("inventory/registry.xml")).contains("<patches/>"));

      // a patch for a component the home does not hold is refused
      Patch foreign = patch("30000002", "oracle.comp.z");
      // `handler` is reassigned above, so the lambda cannot capture it; `foreignHandler` and
      // `refused` are effectively final.
      PatchHandler foreignHandler = PatchHandlerFactory.getPatchHandler(oh);
      PatchCheckResults refused = foreignHandler.getPatchCheckResults(foreign, false);
      assertEquals(Set.of("oracle.comp.z"), names(refused, Result.ERR_NOT_FOUND));
      assertThrows(GdrException.class, () -> foreignHandler.processPatch(foreign, false, new ArrayList<File>(), refused));

      // upgrade patch 40000001: DistOne 1.0.0.1 adds fs.new, whose components oracle.comp.m and .n come as archives
      Path inventory = oh.resolve("inventory");
      write(inventory.resolve("distributions/upgrades/40000001/DistOne_1.0.0.1.xml"),
            Files.readString(inventory.resolve("distributions/DistOne_1.0.0.0.xml"))
               .replace("version=\"1.0.0.0\"\n", "version=\"1.0.0.1\"\n")
               .replace("</feature-set-group>", "<feature name=\"fs.new\" version=\"1.0.0.0\"/></feature-set-group>"));
      write(inventory.resolve("featuresets/install/40000001/fs.new_1.0.0.0.xml"),
            "<feature-set-def xmlns=\"http://xmlns.oracle.com/cie/gdr/ftr\" name=\"fs.new\" version=\"1.0.0.0\">"
            + "<components><component name=\"oracle.comp.m\" version=\"1.0.0.0.0\"/>"
            + "<component name=\"oracle.comp.n\" version=\"1.0.0.0.0\"/></components></feature-set-def>");
      for (String name : List.of("m", "n"))
      {
         // Each component's archive goes under install/40000001 of its inventory directory and is
         // named name-version with the .carb extension.
         Path carb = inventory.resolve("Components/oracle.comp." + name + "/1.0.0.0.0/install/40000001/oracle.comp." + name
                                       + "-1.0.0.0.0.carb");
         Files.createDirectories(carb.getParent());
         try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(carb)))
         {
            String dir = "nginstall/stage/Components/oracle.comp." + name + "/1.0.0.0.0/";
            entry(jar, dir + "compDef.xml", "<component-def xmlns=\"" + ComponentHelper.NAMESPACE + "\" name=\"oracle.comp." + name
                  + "\" version=\"1.0.0.0.0\"><file-map symbol=\"LIB_DIR\" source=\"files\" expanded=\"true\">"
                  + "<file dest=\"" + name + ".txt\"/></file-map></component-def>");
            // The data file's content is the component's letter, and its compDef maps it to m.txt
            // or n.txt in LIB_DIR.
            entry(jar, dir + "DataFilesExtracted/files/" + name + ".txt", name);
         }
      }
      Map<File, File> patchFiles = new LinkedHashMap<File, File>();
      try (Stream<Path> files = Files.walk(inventory))
      {
         // Every regular file written for 40000001 is mapped to itself, as a patch file that
         // already sits in place. LinkedHashMap keeps the order of the walk.
         files.filter(p -> p.toString().contains("40000001") && Files.isRegularFile(p))
              .forEach(p -> patchFiles.put(p.toFile(), p.toFile()));
      }
      // All these files belong to the metadata component; none is given to oracle.comp.m or
      // oracle.comp.n.
      PatchComponentInfo metadata = component("oracle.nextgen.metadata", "1.0.0.0.0", patchFiles);
      operations = new HomeOperationsImpl(oh);
      Map<oracle.glcm.opatch.common.api.install.ComponentInfo, ComponentCheckResult> components = new HashMap<>();
      List<InventoryComponentInfo> inventoryComponents = new ArrayList<InventoryComponentInfo>();
      for (InventoryComponentInfo component : operations.getApplyInventoryComponents("40000001", Set.of(metadata)))
      {
         // Every component the analysis returns must need processing. Only the metadata
         // component's result goes into the patch info's map, but all components go into the
         // inventory list.
         assertEquals(Result.PROCESS_COMPONENT, component.getComponentCheckResult().getResult(), component.getName());
         if (component.getName().equals("oracle.nextgen.metadata"))
         {
            // the library of oracle.comp.b, which only the update patch touched, is no part of the upgrade
            assertEquals(Map.of(), component.getAffectedFiles());
            components.put(component, component.getComponentCheckResult());
         }
         inventoryComponents.add(component);
      }
      // The boolean after the empty file-state map is false here, to apply, and true in the
      // rollback below.
      operations.processPatch(factory.getPatchInfo("40000001", "40000001", PatchSubType.UPGRADE, components,
                                                   new HashMap<FileState, List<File>>(), false, null, null, null, null,
                                                   inventoryComponents, Calendar.getInstance()));
      for (String name : List.of("m", "n"))
      {
         assertTrue(Files.exists(oh.resolve("lib/" + name + ".txt")));
         // Each new component's reference count file holds "1" after one apply.
         assertEquals("1", Files.readString(inventory.resolve("refcount/components/oracle.comp." + name + "/1.0.0.0.0.count")));
      }
      assertEquals(Set.of("DistOne 1.0.0.1", "DistTwo 2.0.0.0"), distributions(oh));
      assertTrue(Home.getHome(oh).getInstalledComponents().contains(new ComponentReference("oracle.comp.n", "1.0.0.0.0")));

      operations = new HomeOperationsImpl(oh);
      // The rollback works from the components the inventory holds for 40000001, looked up by
      // patch id.
      inventoryComponents = operations.getRollbackInventoryComponents(List.of("40000001")).get("40000001");
      operations.processPatch(factory.getPatchInfo("40000001", "40000001", PatchSubType.UPGRADE, components,
                                                   new HashMap<FileState, List<File>>(), true, null, null, null, null,
                                                   inventoryComponents, Calendar.getInstance()));
      for (String name : List.of("m", "n"))
      {
         assertFalse(Files.exists(oh.resolve("lib/" + name + ".txt")));
         // Rollback removes each component's refcount directory, not just its count file.
         assertFalse(Files.exists(inventory.resolve("refcount/components/oracle.comp." + name)));
      }
      assertEquals(Set.of("DistOne 1.0.0.0", "DistTwo 2.0.0.0"), distributions(oh));
      assertFalse(Files.readString(inventory.resolve("registry.xml")).contains("original-version"));
      assertFalse(Home.getHome(oh).getInstalledComponents().contains(new ComponentReference("oracle.comp.n", "1.0.0.0.0")));
      assertFalse(Files.exists(inventory.resolve("featuresets/fs.new_1.0.0.0.xml")));
      assertFalse(Files.exists(inventory.resolve("refcount/featuresets/fs.new")));
   }

   /** The rollback of an update patch restores the string-substitution templates of each of its components. */
   @Test
   public void rollbackRestoresTheTemplatesOfEveryComponentOfThePatch() throws Exception
   {
      Path oh = HomeTest.copySampleHome(_dir.resolve("oh"));
      Path dir = _dir.resolve("patches/30000005");
      // Patch 30000005 requires oracle.comp.a at patch level 1.0.0.0.1 and oracle.comp.b with no
      // patch level.
      write(dir.resolve(PatchFactoryImpl.INVENTORY_PATH), "<oneoff_inventory><patch_id number=\"30000005\"/><required_components>"
            + "<component internal_name=\"oracle.comp.a\" version=\"1.0.0.0\" patch_level=\"1.0.0.0.1\" opt_req=\"R\"/>"
            + "<component internal_name=\"oracle.comp.b\" version=\"1.0.0.0\" opt_req=\"R\"/></required_components></oneoff_inventory>");
      Patch update = PatchFactoryImpl.instance().createPatch(dir.toString());
      List<File> patched = new ArrayList<File>();
      // Both components get the same setup: a template holding "before", a home file holding
      // "patched", and a compDef whose string-substitution group names that file by its absolute
      // path.
      for (String name : List.of("a", "b"))
      {
         write(oh.resolve("inventory/Templates/lib/" + name + ".properties"), "before");
         write(oh.resolve("lib/" + name + ".properties"), "patched");
         patched.add(oh.resolve("lib/" + name + ".properties").toFile());
         write(oh.resolve("inventory/Components/oracle.comp." + name + "/1.0.0.0/compDef.xml"), "<component-def xmlns=\"" + ComponentHelper.NAMESPACE
               + "\" name=\"oracle.comp." + name + "\" version=\"1.0.0.0\"><file-map symbol=\"LIB_DIR\" source=\"files\" expanded=\"true\">"
               + "<file dest=\"" + name + ".properties\"/></file-map><stringsubs><group id=\"" + name + "\"><file-entry name=\""
               + oh.resolve("lib/" + name + ".properties") + "\"/></group></stringsubs></component-def>");
      }
      PatchHandler handler = PatchHandlerFactory.getPatchHandler(oh);
      // Each step uses a new handler: apply with the two changed files, then roll back with none.
      handler.processPatch(update, false, patched, handler.getPatchCheckResults(update, false));
      handler = PatchHandlerFactory.getPatchHandler(oh);
      handler.processPatch(update, true, new ArrayList<File>(), handler.getPatchCheckResults(update, true));
      for (String name : List.of("a", "b"))
         assertEquals("before", Files.readString(oh.resolve("inventory/Templates/lib/" + name + ".properties")), name);
   }

   /** The analysis of a patch reports as generated the client jar built from a home file the patch brings. */
   @Test
   @ExtendWith(HomeTest.Regeneration.class)
   public void analysisReportsTheClientJarBuiltFromAFileThePatchBrings() throws Exception
   {
      // Adds a client library aclient that holds a.jar exploded.
      Path oh = HomeTest.copySampleHome(_dir.resolve("oh"),
         "<library name=\"aclient\" type=\"client\"><entry name=\"a.jar\" explode=\"true\"/></library>", false);
      Files.createDirectories(oh.resolve("lib"));
      try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(oh.resolve("lib/a.jar"))))
      {
         entry(jar, "p/A.txt", "old");
      }
      // Runs the library generator on the home with lib/a.jar as the modified file, before the
      // analysis below.
      LibraryGeneratorImpl.main("-oracleHome", oh.toString(), "-modifiedFiles", "lib/a.jar");
      // The patch file is only a key mapped to the home file lib/a.jar; the test never creates it.
      Map<File, File> files = Map.of(_dir.resolve("patches/40000002/files/lib/a.jar").toFile(), oh.resolve("lib/a.jar").toFile());

      List<File> generated = null;
      // The metadata component is handed in with no files. The analysis reports the regenerated
      // client jar on it under FileState.GENERATED. If no metadata component comes back,
      // `generated` stays null and the assertion fails.
      for (InventoryComponentInfo component : new HomeOperationsImpl(oh).getApplyInventoryComponents("40000002",
         Set.of(component("oracle.nextgen.metadata", "1.0.0.0.0", Map.of()), component("oracle.comp.a", "1.0.0.0", files))))
      {
         if (component.getName().equals("oracle.nextgen.metadata"))
            generated = component.getAffectedFiles().get(FileState.GENERATED);
      }
      assertEquals(List.of(oh.resolve("lib/modules/clients/aclient_1.0.0.jar").toFile()), generated);
   }

   /** A component of a patch as the patching tool hands it in, with its files: patch file to home file. */
   private static PatchComponentInfo component(String name, String version, Map<File, File> files)
   {
      // The patch level is always null, and the file map is returned as given.
      return new PatchComponentInfo()
      {
         public String getName()
         {
            return name;
         }

         public String getVersion()
         {
            return version;
         }

         public String getPatchLevel()
         {
            return null;
         }

         public Map<File, File> getPatchFiles()
         {
            return files;
         }
      };
   }

   /** A patch as the patching tool reads it from its metadata, for required components of version 1.0.0.0. */
   private Patch patch(String id, String... components) throws Exception
   {
      // With no patch_sub_type, this is an update patch. Every component is required (opt_req R)
      // at version 1.0.0.0.
      StringBuilder metadata = new StringBuilder("<oneoff_inventory><patch_id number=\"" + id + "\"/><required_components>");
      for (String component : components)
         metadata.append("<component internal_name=\"" + component + "\" version=\"1.0.0.0\" opt_req=\"R\"/>");
      Path dir = _dir.resolve("patches").resolve(id);
      // The second round reuses the same ids, so this overwrites the metadata file written in the
      // first round.
      write(dir.resolve(PatchFactoryImpl.INVENTORY_PATH), metadata + "</required_components></oneoff_inventory>");
      return PatchFactoryImpl.instance().createPatch(dir.toString());
   }

   private static Set<String> names(PatchCheckResults results, Result result)
   {
      // A TreeSet sorts the names and drops duplicates, so the set compares equal to Set.of
      // regardless of order.
      Set<String> names = new TreeSet<String>();
      for (ComponentCheckResult checked : results.getComponentCheckResults(result))
         names.add(checked.getComponent().getName());
      return names;
   }

   /** @return the names of the components the registry records the patch on */
   static List<String> componentsOfPatch(Path oh, String upi) throws Exception
   {
      Home home = Home.getHome(oh);
      List<String> names = new ArrayList<String>();
      for (ComponentInfo info : home.getRegistryHelper().getComponentInfosForPatch(home.getRegistry(), upi))
         names.add(info.getName());
      return names;
   }

   private static Set<String> distributions(Path oh) throws Exception
   {
      Set<String> names = new TreeSet<String>();
      for (DistributionTarget target : Home.getHome(oh).getInstalledDistributions())
         names.add(target.getDistributionName() + " " + target.getDistributionVersion());
      return names;
   }

   private static void write(Path file, String text) throws Exception
   {
      // Parent directories are created when missing. `writeString` replaces any existing content.
      Files.createDirectories(file.getParent());
      Files.writeString(file, text);
   }

   private static void entry(JarOutputStream jar, String name, String text) throws Exception
   {
      jar.putNextEntry(new ZipEntry(name));
      // The text is encoded with the platform's default charset.
      jar.write(text.getBytes());
      jar.closeEntry();
   }
}
