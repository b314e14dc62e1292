// Host: the patching tool (OPatch). Patches an Oracle home through GDR: reads each patch's
// metadata, copies the patch's files into the home (keeping the files it overwrites, to put them
// back on rollback), then calls GDR: PatchHandlerFactory/PatchHandler to check, apply and roll back
// an update patch, HomeOperationsImpl to analyse, apply and roll back an upgrade patch and to record
// the patches in the inventory; keeps a copy of each applied patch's metadata in
// <home>/inventory/oneoffs/<id>, where the bug list of the inventory is read from; lists the inventory
// (InventoryDump) as "opatch lsinventory" does. The overwritten files are kept in a temporary
// directory removed at the end.
// Usage:
//   java -cp "target/gdr.jar:target/lib/*" examples/PatchHome.java <oracleHome> [patchesDir]
// patchesDir (default examples/patches) holds the patches 30000001 (update of demo.base and
// demo.api), 40000001 (upgrade to Demo 1.0.0.1, with the component archive of demo.extra) and
// 30000002 (for a component the home does not hold), each as etc/config/inventory.xml (the
// patch metadata) and files/ (its files, laid out as in the home).
import com.oracle.cie.common.util.IObjectStore;
import com.oracle.cie.gdr.nio.NioDelete;
import com.oracle.cie.gdr.orchestration.action.impl.StringSubsInstallAction;
import com.oracle.cie.gdr.patch.HomeOperationsImpl;
import com.oracle.cie.gdr.patch.PatchHandler;
import com.oracle.cie.gdr.patch.PatchHandlerFactory;
import com.oracle.cie.gdr.patch.StringSubsEnvHandler;
import com.oracle.cie.gdr.tools.InventoryDump;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import oracle.glcm.opatch.common.api.ComponentCheckResult;
import oracle.glcm.opatch.common.api.Patch;
import oracle.glcm.opatch.common.api.PatchCheckResults;
import oracle.glcm.opatch.common.api.PatchInventory;
import oracle.glcm.opatch.common.api.Result;
import oracle.glcm.opatch.common.api.install.ComponentInfo;
import oracle.glcm.opatch.common.api.install.FileState;
import oracle.glcm.opatch.common.api.install.HomeOperationsFactory;
import oracle.glcm.opatch.common.api.install.InventoryComponentInfo;
import oracle.glcm.opatch.common.api.install.PatchComponentInfo;
import oracle.glcm.opatch.common.api.install.PatchInfo;
import oracle.glcm.opatch.common.helpers.PatchHelper;
import oracle.glcm.opatch.common.impl.PatchFactoryImpl;

/**
 * Runs the whole sequence once against one home. It assumes the home starts without these patches,
 * because each patch is applied and then rolled back.
 */
public class PatchHome
{
   public static void main(String[] args) throws Exception
   {
      // The patching tool keeps GDR's log in its own log file; only errors are shown here.
      Logger.getLogger("").setLevel(Level.SEVERE);
      Path home = Paths.get(args[0]).toAbsolutePath();
      // The default patches directory is relative to the working directory.
      Path patches = Paths.get(args.length > 1 ? args[1] : "examples/patches").toAbsolutePath();
      HomeOperationsFactory factory = HomeOperationsFactory.getInstance();
      Path backupDir = Files.createTempDirectory("patch-backup");

      // A patch for a component the home does not hold: the check refuses it.
      Patch foreign = PatchFactoryImpl.instance().createPatch(patches.resolve("30000002").toString());
      // The check runs as an apply (rollback false). The patch counts as refused as soon as any
      // failure result exists.
      PatchCheckResults results = PatchHandlerFactory.getPatchHandler(home).getPatchCheckResults(foreign, false);
      report("check " + foreign.getPatchId(), results);
      System.out.println(foreign.getPatchId() + (results.getFailureResults().isEmpty() ? " accepted" : " refused"));

      // An update patch: check, copy its files, apply, record in the inventory.
      Path updateDir = patches.resolve("30000001");
      Patch update = PatchFactoryImpl.instance().createPatch(updateDir.toString());
      PatchHandler handler = PatchHandlerFactory.getPatchHandler(home);
      // A string-substitution environment is supplied before the check, giving ORACLE_HOME as the
      // absolute home path.
      handler.setStringSubsEnvHandler(new Environment(home));
      results = handler.getPatchCheckResults(update, false);
      report("check " + update.getPatchId(), results);
      // The snapshot is taken before the patch files are copied, so the copied files also appear
      // in the change report.
      Map<Path, String> before = snapshot(home);
      Map<Path, Path> backups = new LinkedHashMap<Path, Path>();
      List<File> files = copyPatchFiles(updateDir, home, backupDir.resolve(update.getPatchId()), backups);
      // The handler runs against files already copied into the home and the results of the check
      // above.
      handler.processPatch(update, false, files, results);
      HomeOperationsImpl operations = new HomeOperationsImpl(home);
      // Passing no component map makes patchInfo derive the components from the check's
      // PROCESS_COMPONENT results.
      PatchInfo updateInfo = patchInfo(factory, update, null, results, null, false, null);
      operations.addPatchToInventory(updateInfo);
      operations.saveInventory();
      keepMetadata(updateDir, home, update.getPatchId());
      changes("applied " + update.getPatchId(), home, before, backups.keySet());
      InventoryDump.main(new String[] {"-oracle_home", home.toString()});

      // Roll it back: put the overwritten files back, check, roll back, take the record out.
      before = snapshot(home);
      // For the update patch, the files are restored before the rollback check and processing, so
      // both see the home's original files.
      restoreFiles(backups);
      // A new handler is created and its environment set again for the rollback.
      handler = PatchHandlerFactory.getPatchHandler(home);
      handler.setStringSubsEnvHandler(new Environment(home));
      // The files list passed below still names the home paths copied at apply. By now they have
      // been restored or deleted.
      results = handler.getPatchCheckResults(update, true);
      report("rollback check " + update.getPatchId(), results);
      handler.processPatch(update, true, files, results);
      operations = new HomeOperationsImpl(home);
      operations.removePatchFromInventory(updateInfo);
      operations.saveInventory();
      NioDelete.delete(home.resolve(PatchHelper.ONEOFFS_DIR).resolve(update.getPatchId()));
      changes("rolled back " + update.getPatchId(), home, before, backups.keySet());
      InventoryDump.main(new String[] {"-oracle_home", home.toString()});

      // An upgrade patch carrying a component archive, through the installer's home operations:
      // copy its files, analyse, apply, record.
      Path upgradeDir = patches.resolve("40000001");
      Patch upgrade = PatchFactoryImpl.instance().createPatch(upgradeDir.toString());
      before = snapshot(home);
      // The map is reused, so it must be cleared to hold only this patch's overwritten and added
      // files for its rollback.
      backups.clear();
      Map<File, File> patchFiles = new LinkedHashMap<File, File>();
      for (File file : copyPatchFiles(upgradeDir, home, backupDir.resolve(upgrade.getPatchId()), backups))
      {
         // Maps each patch-side file to its home file, for example <home>/lib/a.txt to
         // <patches>/40000001/files/lib/a.txt.
         patchFiles.put(upgradeDir.resolve("files").resolve(home.relativize(file.toPath()).toString()).toFile(), file);
      }
      Set<PatchComponentInfo> patchComponents = new LinkedHashSet<PatchComponentInfo>();
      for (PatchInventory.Component component : upgrade.getComponents())
      {
         // Every component receives the same map, holding all files of the patch.
         patchComponents.add(new PatchComponent(component, patchFiles));
      }
      operations = new HomeOperationsImpl(home);
      Map<ComponentInfo, ComponentCheckResult> checked = new LinkedHashMap<ComponentInfo, ComponentCheckResult>();
      Map<FileState, List<File>> affected = new HashMap<FileState, List<File>>();
      List<InventoryComponentInfo> inventoryComponents = new ArrayList<InventoryComponentInfo>();
      for (InventoryComponentInfo component : operations.getApplyInventoryComponents(upgrade.getPatchUpi(), patchComponents))
      {
         System.out.println("analysis " + upgrade.getPatchId() + ": " + component.getName() + " " + component.getVersion()
                            + " " + component.getAction() + " " + component.getComponentCheckResult().getResult()
                            + " " + component.getAffectedFiles());
         Result result = component.getComponentCheckResult().getResult();
         // A single component that neither needs processing nor needs no processing stops the run
         // before the patch is processed or recorded.
         if (!result.isProcessComponent() && !result.isProcessingNotRequired())
         {
            throw new IllegalStateException(upgrade.getPatchId() + " cannot be applied: " + component.getComponentCheckResult());
         }
         // Only the oracle.nextgen.metadata component's check result is passed on as the patch's
         // checked components.
         if ("oracle.nextgen.metadata".equals(component.getName()))
         {
            checked.put(component, component.getComponentCheckResult());
         }
         for (Map.Entry<FileState, List<File>> entry : component.getAffectedFiles().entrySet())
         {
            // Affected files are merged across all components, grouped by file state.
            affected.computeIfAbsent(entry.getKey(), state -> new ArrayList<File>()).addAll(entry.getValue());
         }
         inventoryComponents.add(component);
      }
      PatchInfo upgradeInfo = patchInfo(factory, upgrade, checked, null, affected, false, inventoryComponents);
      operations.processPatch(upgradeInfo);
      operations.addPatchToInventory(upgradeInfo);
      operations.saveInventory();
      keepMetadata(upgradeDir, home, upgrade.getPatchId());
      changes("applied " + upgrade.getPatchId(), home, before, backups.keySet());
      InventoryDump.main(new String[] {"-oracle_home", home.toString()});

      // Roll it back: analyse, roll back, put the files back, take the record out.
      before = snapshot(home);
      operations = new HomeOperationsImpl(home);
      List<InventoryComponentInfo> rollbackComponents =
         operations.getRollbackInventoryComponents(List.of(upgrade.getPatchUpi())).get(upgrade.getPatchUpi());
      for (InventoryComponentInfo component : rollbackComponents)
      {
         System.out.println("rollback analysis " + upgrade.getPatchId() + ": " + component.getName() + " "
                            + component.getVersion() + " " + component.getAction());
      }
      // Rollback reuses the checked results and affected files from the apply. Unlike the update
      // patch, files are restored only after processing.
      operations.processPatch(patchInfo(factory, upgrade, checked, null, affected, true, rollbackComponents));
      restoreFiles(backups);
      // The record removed is the one added at apply.
      operations.removePatchFromInventory(upgradeInfo);
      operations.saveInventory();
      NioDelete.delete(home.resolve(PatchHelper.ONEOFFS_DIR).resolve(upgrade.getPatchId()));
      changes("rolled back " + upgrade.getPatchId(), home, before, backups.keySet());
      InventoryDump.main(new String[] {"-oracle_home", home.toString()});
      NioDelete.delete(backupDir);
   }

   /**
    * The patch as the installer's home operations take it, with the check results of its
    * components (given, or taken from the results of the patch handler's check).
    */
   private static PatchInfo patchInfo(HomeOperationsFactory factory, Patch patch,
                                      Map<ComponentInfo, ComponentCheckResult> components, PatchCheckResults results,
                                      Map<FileState, List<File>> affected, boolean rollback,
                                      List<InventoryComponentInfo> inventoryComponents)
   {
      // When no component map is given, results must not be null. Only PROCESS_COMPONENT results
      // whose component name matches a patch component are kept.
      if (components == null)
      {
         components = new LinkedHashMap<ComponentInfo, ComponentCheckResult>();
         for (PatchInventory.Component component : patch.getComponents())
         {
            for (ComponentCheckResult result : results.getComponentCheckResults(Result.PROCESS_COMPONENT))
            {
               if (result.getComponent().getName().equals(component.getName()))
               {
                  components.put(factory.getComponentInfo(component.getName(), component.getVersion()), result);
               }
            }
         }
      }
      // Only the first patch inventory is used. It must hold at least one bug, because the first
      // bug's description becomes the patch description.
      PatchInventory inventory = patch.getPatchInventories().get(0);
      List<String> bugs = new ArrayList<String>();
      for (PatchInventory.Bug bug : inventory.getBugs())
      {
         bugs.add(bug.getNumber());
      }
      return factory.getPatchInfo(patch.getPatchId(), patch.getPatchUpi(),
                                  patch.getPatchSubType(), components, affected,
                                  rollback, bugs, inventory.getBugs().get(0).getDescription(), new ArrayList<String>(),
                                  List.of(Locale.ENGLISH), inventoryComponents, Calendar.getInstance());
   }

   private static void report(String what, PatchCheckResults results)
   {
      // Every component result is printed, grouped in the declaration order of Result.
      for (Result result : Result.values())
      {
         for (ComponentCheckResult checked : results.getComponentCheckResults(result))
         {
            System.out.println(what + ": " + checked.getComponent().getName() + " " + result);
         }
      }
   }

   /**
    * Copies the files of a patch into the home. The files it overwrites are kept aside in backupDir.
    *
    * @return the files copied into the home
    */
   private static List<File> copyPatchFiles(Path patchDir, Path home, Path backupDir, Map<Path, Path> backups)
      throws IOException
   {
      Path files = patchDir.resolve("files");
      List<File> copied = new ArrayList<File>();
      try (Stream<Path> walk = Files.walk(files))
      {
         // Files are sorted so copies and backups happen in the same order on every run.
         for (Path source : (Iterable<Path>) walk.filter(Files::isRegularFile).sorted()::iterator)
         {
            String relative = files.relativize(source).toString();
            Path dest = home.resolve(relative);
            Path backup = null;
            if (Files.exists(dest))
            {
               // Backups mirror the patch layout under a directory per patch id. Files.copy
               // without REPLACE_EXISTING throws if a backup of that file already exists.
               backup = backupDir.resolve(relative);
               Files.createDirectories(backup.getParent());
               Files.copy(dest, backup);
            }
            // A null backup marks a file the patch added, which restoreFiles deletes instead of
            // restoring.
            backups.put(dest, backup);
            Files.createDirectories(dest.getParent());
            Files.copy(source, dest, StandardCopyOption.REPLACE_EXISTING);
            copied.add(dest.toFile());
         }
      }
      return copied;
   }

   /** Keeps a copy of an applied patch's metadata in the home, where the patching tool reads the home's patches. */
   private static void keepMetadata(Path patchDir, Path home, String patchId) throws IOException
   {
      Path metadata = home.resolve(PatchHelper.ONEOFFS_DIR).resolve(patchId).resolve(PatchFactoryImpl.INVENTORY_PATH);
      Files.createDirectories(metadata.getParent());
      Files.copy(patchDir.resolve(PatchFactoryImpl.INVENTORY_PATH), metadata, StandardCopyOption.REPLACE_EXISTING);
   }

   /** Puts back the files a patch overwrote and removes those it added, if still there. */
   private static void restoreFiles(Map<Path, Path> backups) throws IOException
   {
      for (Map.Entry<Path, Path> entry : backups.entrySet())
      {
         // Entries are processed in insertion order, which is the order copyPatchFiles copied
         // them.
         if (entry.getValue() != null)
         {
            Files.copy(entry.getValue(), entry.getKey(), StandardCopyOption.REPLACE_EXISTING);
         }
         else
         {
            Files.deleteIfExists(entry.getKey());
         }
      }
   }

   /** @return the files of the home with their contents, but for the logs */
   private static Map<Path, String> snapshot(Path home) throws IOException
   {
      // A TreeMap orders the report by path.
      Map<Path, String> files = new TreeMap<Path, String>();
      try (Stream<Path> walk = Files.walk(home))
      {
         for (Path file : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator)
         {
            // Path.startsWith compares whole name elements, so only the cfgtoollogs directory is
            // skipped, not a name like cfgtoollogs2.
            if (!home.relativize(file).startsWith("cfgtoollogs"))
            {
               // ISO-8859-1 maps every byte to one character, so binary files also compare byte
               // for byte.
               files.put(home.relativize(file), new String(Files.readAllBytes(file), "ISO-8859-1"));
            }
         }
      }
      return files;
   }

   /** Prints what a step changed in the home, and the text of the patch's own files outside the inventory. */
   private static void changes(String step, Path home, Map<Path, String> before, Set<Path> patchFiles) throws IOException
   {
      System.out.println(step + ":");
      Map<Path, String> after = snapshot(home);
      for (Map.Entry<Path, String> file : after.entrySet())
      {
         String old = before.get(file.getKey());
         if (old == null || !old.equals(file.getValue()))
         {
            System.out.println((old == null ? "  + " : "  ~ ") + file.getKey());
         }
      }
      for (Path file : before.keySet())
      {
         if (!after.containsKey(file))
         {
            System.out.println("  - " + file);
         }
      }
      for (Path file : patchFiles)
      {
         Path relative = home.relativize(file);
         // Jar files and anything under inventory are left out because their text is not printed.
         // Newlines are shown as " | " to keep each file on one line.
         if (!relative.startsWith("inventory") && after.containsKey(relative) && !relative.toString().endsWith(".jar"))
         {
            System.out.println("  " + relative + ": " + after.get(relative).trim().replace("\n", " | "));
         }
      }
   }

   /** The variables of the patching session that the string substitutions use. */
   private static class Environment implements StringSubsEnvHandler
   {
      private final Path _home;

      Environment(Path home)
      {
         _home = home;
      }

      public void initVariables(IObjectStore globalObjectStore)
      {
         // The environment gives ORACLE_HOME as the home's absolute path.
         globalObjectStore.storeAll(Map.of("ORACLE_HOME", _home.toString()));
      }

      public void fixBackupPermissions(Map<String, String> backupFiles)
      {
         try
         {
            StringSubsInstallAction.fixBackupPermissions(backupFiles);
         }
         catch (IOException e)
         {
            // This method declares no checked exception, so the IOException is rethrown unchecked.
            throw new UncheckedIOException(e);
         }
      }
   }

   /** A component of the patch with the files the patch brings (patch file to file in the home). */
   private static class PatchComponent implements PatchComponentInfo
   {
      private final PatchInventory.Component _component;
      private final Map<File, File> _files;

      PatchComponent(PatchInventory.Component component, Map<File, File> files)
      {
         _component = component;
         _files = files;
      }

      public String getName()
      {
         return _component.getName();
      }

      public String getVersion()
      {
         return _component.getVersion();
      }

      public String getPatchLevel()
      {
         return _component.getPatchLevel();
      }

      public Map<File, File> getPatchFiles()
      {
         // This map is shared with every other component of the patch and is returned as is.
         return _files;
      }
   }
}
