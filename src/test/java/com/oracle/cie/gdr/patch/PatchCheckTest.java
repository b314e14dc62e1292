package com.oracle.cie.gdr.patch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.oracle.cie.gdr.HomeTest;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.glcm.opatch.common.api.ComponentCheckResult;
import oracle.glcm.opatch.common.api.Patch;
import oracle.glcm.opatch.common.api.PatchCheckResults;
import oracle.glcm.opatch.common.api.Result;
import oracle.glcm.opatch.common.impl.PatchFactoryImpl;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The patch check of the patch handler on a copy of the sample home (src/test/resources/homes/oh:
 * oracle.comp.a 1.0.0.0 at patch level 1.0.0.0.1, oracle.comp.b 1.0.0.0, oracle.comp.c 2.0.0.0), with
 * patch 12345 of oracle.comp.a made an upgrade patch that bug-fix patch 12346 followed.
 */
public class PatchCheckTest
{
   @TempDir
   Path _dir;

   @Test
   public void checksPatchesAgainstTheVersionsAndPatchesTheHomeHolds() throws Exception
   {
      Path oh = HomeTest.copySampleHome(_dir.resolve("oh"));
      Path registry = oh.resolve("inventory/registry.xml");
      // Marks patch 12345's session as an upgrade and adds a third session after it for bug-fix
      // patch 12346 at the same version and patch level. The session count goes from 2 to 3 to
      // match.
      Files.writeString(registry, Files.readString(registry)
         .replace("sessions=\"2\"", "sessions=\"3\"")
         .replace("action=\"patch\" date=\"2024-06-01T09:00:00.000Z\" version",
                  "action=\"upgrade\" date=\"2024-06-01T09:00:00.000Z\" version")
         .replace("originating-patch-id=\"12345\"/>",
                  "originating-patch-id=\"12345\"/><session id=\"3\" action=\"patch\" date=\"2024-07-01T09:00:00.000Z\""
                  + " version=\"1.0.0.0\" patch-level=\"1.0.0.0.1\" patch-ids=\"12346\" originating-patch-id=\"12346\"/>"));

      // a bug-fix patch applies only to the version and patch level installed: else a required
      // component is missing and an optional one is skipped; with nothing to patch, nor is the metadata
      assertEquals(Map.of("oracle.comp.a", Result.ERR_NOT_FOUND, "oracle.comp.b", Result.ERR_NOT_FOUND,
                          "oracle.comp.c", Result.IGNORE_NOT_FOUND,
                          "oracle.nextgen.metadata", Result.PROCESSING_NOT_REQUIRED),
                   check(oh, false, patch("30000003", null, "oracle.comp.a 1.0.0.0", "oracle.comp.b 1.0.0.1",
                                          "?oracle.comp.c 1.0.0.0", "oracle.nextgen.metadata 1.0.0.0")));
      // an upgrade patch upgrades a lower patch level of the installed version; a version or patch
      // level the home already has or passed needs nothing, a version the home does not reach is refused
      assertEquals(Map.of("oracle.comp.a", Result.PROCESS_COMPONENT, "oracle.comp.b", Result.PROCESSING_NOT_REQUIRED,
                          "oracle.comp.c", Result.PROCESSING_NOT_REQUIRED,
                          "oracle.nextgen.metadata", Result.PROCESS_COMPONENT),
                   check(oh, false, patch("40000003", "upgrade", "oracle.comp.a 1.0.0.0 1.0.0.0.2",
                                          "oracle.comp.b 1.0.0.0", "oracle.comp.c 1.0.0.0",
                                          "oracle.nextgen.metadata 1.0.0.0")));
      assertEquals(Map.of("oracle.comp.a", Result.PROCESSING_NOT_REQUIRED, "oracle.comp.c", Result.VERSION_MISMATCH),
                   check(oh, false, patch("40000004", "upgrade", "oracle.comp.a 1.0.0.0 1.0.0.0.1",
                                          "oracle.comp.c 3.0.0.0")));

      // the upgrade patch cannot be rolled back while the bug-fix patch applied after it is there;
      // the bug-fix patch can
      assertEquals(Map.of("oracle.comp.a", Result.VERSION_MISMATCH),
                   check(oh, true, patch("12345", "upgrade", "oracle.comp.a 1.0.0.0 1.0.0.0.1")));
      // Nothing was applied after 12346, so it can be rolled back.
      assertEquals(Map.of("oracle.comp.a", Result.PROCESS_COMPONENT),
                   check(oh, true, patch("12346", null, "oracle.comp.a 1.0.0.0 1.0.0.0.1")));
   }

   /**
    * An upgrade patch that upgrades oracle.comp.a and finds oracle.comp.b already at what it brings
    * records itself on oracle.comp.b, which needed no processing, and on no other component.
    */
   @Test
   public void upgradePatchRecordsItselfOnTheComponentsThatNeedNoProcessing() throws Exception
   {
      Path oh = HomeTest.copySampleHome(_dir.resolve("oh"));
      Patch upgrade = patch("40000005", "upgrade", "oracle.comp.a 1.0.0.0 1.0.0.0.2", "oracle.comp.b 1.0.0.0");
      PatchHandler handler = PatchHandlerFactory.getPatchHandler(oh);
      // The results from the check are the ones processPatch is given, so the check must run
      // first.
      PatchCheckResults results = handler.getPatchCheckResults(upgrade, false);
      assertEquals(Map.of("oracle.comp.a", Result.PROCESS_COMPONENT, "oracle.comp.b", Result.PROCESSING_NOT_REQUIRED),
                   check(oh, false, upgrade));
      handler.processPatch(upgrade, false, new ArrayList<File>(), results);
      assertEquals(List.of("oracle.comp.b"), PatchHomeTest.componentsOfPatch(oh, "40000005"));
   }

   /**
    * @return the outcome of the check for each component of the patch, by name
    */
   private static Map<String, Result> check(Path oh, boolean rollback, Patch patch) throws Exception
   {
      PatchCheckResults results = PatchHandlerFactory.getPatchHandler(oh).getPatchCheckResults(patch, rollback);
      // If a component appeared under more than one result, the last in Result.values() order
      // would win.
      Map<String, Result> outcomes = new TreeMap<String, Result>();
      for (Result result : Result.values())
      {
         for (ComponentCheckResult checked : results.getComponentCheckResults(result))
            outcomes.put(checked.getComponent().getName(), result);
      }
      return outcomes;
   }

   /**
    * A patch as the patching tool reads it from its metadata.
    *
    * @param subType "upgrade" for an upgrade patch, null for a bug-fix patch
    * @param components each as "name version [patchLevel]", starting with '?' when optional
    */
   private Patch patch(String upi, String subType, String... components) throws Exception
   {
      StringBuilder metadata = new StringBuilder("<oneoff_inventory><patch_id number=\"" + upi + "\"/>");
      if (subType != null)
         metadata.append("<patch_sub_type>" + subType + "</patch_sub_type>");
      metadata.append("<required_components>");
      for (String component : components)
      {
         boolean optional = component.startsWith("?");
         // The split is on single spaces: the name, the version and an optional patch level, after
         // any leading '?' is stripped.
         String[] parts = component.substring(optional ? 1 : 0).split(" ");
         metadata.append("<component internal_name=\"" + parts[0] + "\" version=\"" + parts[1] + "\" opt_req=\""
                         + (optional ? "O" : "R") + "\"" + (parts.length > 2 ? " patch_level=\"" + parts[2] + "\"" : "")
                         + "/>");
      }
      // Each patch gets its own directory outside the home. Reusing a upi overwrites its metadata.
      Path dir = _dir.resolve("patches").resolve(upi);
      Files.createDirectories(dir.resolve(PatchFactoryImpl.INVENTORY_PATH).getParent());
      Files.writeString(dir.resolve(PatchFactoryImpl.INVENTORY_PATH), metadata + "</required_components></oneoff_inventory>");
      return PatchFactoryImpl.instance().createPatch(dir.toString());
   }
}
