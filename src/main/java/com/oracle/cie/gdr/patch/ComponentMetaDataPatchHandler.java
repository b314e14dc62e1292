/*
 * Keeps component metadata and registry entries in step with a patch. Applying a patch merges its
 * upgrade component definitions into each component's archive directory, records patch levels on
 * registry sessions, and installs or de-installs the components the patch adds or removes; rolling
 * back reverses those files and sessions. Static methods rebuild the merged definition under each
 * component version's patches directory from the patch tracker's xml diffs and file maps, then
 * register apply or remove scripts for files replaced while in use. getPatchMetaDataComponent
 * fills the component and path maps, and analyzeUpgradePatches builds the feature set map from
 * them. applyUpgradePatches reads all three when installing or de-installing, so those calls must
 * run before it.
 */
package com.oracle.cie.gdr.patch;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.cie.common.util.reporting.logging.LoggingReporter;
import com.oracle.cie.common.xmldiff.XmlDiffApplicator;
import com.oracle.cie.common.xmldiff.XmlDiffException;
import com.oracle.cie.common.xmldiff.XmlDiffTree;
import com.oracle.cie.common.xmldiff.XmlDiffTreeFilter;
import com.oracle.cie.dependency.DependencyException;
import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.DistributionTarget;
import com.oracle.cie.gdr.FileTarget;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.carbdiff.Strategy;
import com.oracle.cie.gdr.dao.cmn.QuickReference;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.FileMap;
import com.oracle.cie.gdr.dao.dbd.DirectoryMap;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.rgy.ComponentInfo;
import com.oracle.cie.gdr.dao.rgy.DistributionInfo;
import com.oracle.cie.gdr.dao.rgy.FeatureInfo;
import com.oracle.cie.gdr.dao.rgy.PatchInfo;
import com.oracle.cie.gdr.dao.rgy.SessionAction;
import com.oracle.cie.gdr.dao.rgy.SessionInfo;
import com.oracle.cie.gdr.dao.rgy.TargetInfo;
import com.oracle.cie.gdr.deinstallation.DeInstallationSession;
import com.oracle.cie.gdr.deinstallation.DeInstaller;
import com.oracle.cie.gdr.deinstallation.PatchComponentArchiveDeInstaller;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.helpers.DistributionHelper;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.helpers.LocaleInfoHelper;
import com.oracle.cie.gdr.helpers.PlatformInfoHelper;
import com.oracle.cie.gdr.helpers.RegenerationHelper;
import com.oracle.cie.gdr.helpers.RegistryHelper;
import com.oracle.cie.gdr.installation.Installer;
import com.oracle.cie.gdr.installation.PatchComponentArchiveInstallationSession;
import com.oracle.cie.gdr.installation.PatchComponentArchiveInstaller;
import com.oracle.cie.gdr.installation.ReferenceCounter;
import com.oracle.cie.gdr.nio.NioCopy;
import com.oracle.cie.gdr.nio.NioDelete;
import com.oracle.cie.gdr.nio.NioHelper;
import com.oracle.cie.gdr.orchestration.InstallActionException;
import com.oracle.cie.gdr.orchestration.InstallActionFactory;
import com.oracle.cie.gdr.orchestration.InstallActionHelper;
import com.oracle.cie.gdr.selection.Status;
import com.oracle.cie.gdr.services.PatchTrackerService;
import com.oracle.cie.gdr.services.ServiceHolder;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.gdr.utils.PatchScriptHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.glcm.opatch.common.api.ComponentCheckResult;
import oracle.glcm.opatch.common.api.Patch;
import oracle.glcm.opatch.common.api.PatchCheckResults;
import oracle.glcm.opatch.common.api.PatchInventory;
import oracle.glcm.opatch.common.api.Result;
import oracle.glcm.opatch.common.api.install.InventoryComponentInfo;

/**
 * The shared base class works on ComponentInfo registry entries; the overridden methods give it
 * component-specific version comparison, rollback of installs and de-installs, and feature set
 * analysis.
 */
public class ComponentMetaDataPatchHandler extends SharedPatchMetaDataHandler<ComponentInfo>
{
  private static final Logger _log =
      Logger.getLogger(com.oracle.cie.gdr.patch.ComponentMetaDataPatchHandler.class.getName());

  /**
   * Bound to the home's class loader in the constructor; used for archive directory paths and for
   * loading and saving component definitions.
   */
  private ComponentHelper _componentHelper;

  /**
   * Dereferenced directly by performComponentInstallation and deinstallComponent to read the patch
   * UPI, so it must be non-null before either runs; where it is null, component filtering falls
   * back to the installed components.
   */
  private PatchCheckResults _patchCheckResults;
  /**
   * When null, applyUpgradePatches skips the scan for deleted file targets; when set, entries are
   * compared with Path equality against destinations built from the home path.
   */
  private List<Path>  _affectedFilePaths;

  /**
   * Components found in the patches being applied, keyed by their reference.
   */
  private Map<Reference, Component>  _componentMap = new HashMap<>();

  /**
   * Maps component archive or component definition paths to the reference of the component loaded from them.
   */
  private Map<Path, Reference> _componentRefMap = new HashMap<>();

  /**
   * Map of {@code FeatureSet} to all components that are being patched by a particular {@code ComponentMetaDataPatchHandler}
   */
  private Map<FeatureSet, Set<Component>> _featureSetMap = new HashMap<>();

  /**
   *  Container to keep track of overwritten files during patching.
   */
  private Map<ComponentReference, Map<File, File>> _overwrittenFilesMap = new HashMap<>();

  /**
   * The helper is taken for the home's class loader so that definitions load with the same classes
   * as the home; the results and affected paths can be replaced later through the setters.
   */
  public ComponentMetaDataPatchHandler(InternalPatchHandler patchHandler, Patch patch, PatchCheckResults patchCheckResults, List<Path> affectedFilePaths)
  {
    super(patchHandler, patch);
    _componentHelper = ComponentHelper.getInstance(patchHandler.getHome().getClassLoader());
    _patchCheckResults = patchCheckResults;
    _affectedFilePaths = affectedFilePaths;
  }

  public PatchCheckResults getPatchCheckResults(){
    return _patchCheckResults;
  }

  /**
   * Replacing the results changes which components the next applyUpgradePatches treats as
   * processed and which patch UPI the installers and de-installers record.
   */
  public void setPatchCheckResults(PatchCheckResults patchCheckResults){
    this._patchCheckResults = patchCheckResults;
  }

  public List<Path> getAffectedFilePaths(){
    return _affectedFilePaths;
  }

  public void setAffectedFilePaths(List<Path> affectedFilePaths){
    this._affectedFilePaths = affectedFilePaths;
  }

  /**
   * Runs in a fixed order: merge upgrade definitions and update patch levels, then de-install and
   * install the components the inventory marks as removed or added, then update registry entries
   * for components whose processing was not required.
   */
  @Override
  public void applyUpgradePatches() throws GdrException, IOException, DataHandlerException
  {


    // Get all the component def files from the patch metadata homes that are for upgrade archives.
    List<PatchInventory.Component> patchComponents = getProcessedPatchComponents(getPatch(), getPatchCheckResults(), getPatchHandler().getHome());
    // With no processed components the method returns at once, so no install, de-install or
    // processing-not-required registry updates happen for this patch either.
    if (patchComponents == null || patchComponents.isEmpty())
    {
      return;
    }


    MetaDataHome metaDataHome =
        getPatchHandler().getHome().getMetaDataHome();

    // Collect patch components that are being upgraded, installed or de-installed
    Set<Component> upgradeComponents = new HashSet<>();
    Set<Component> installComponents = new HashSet<>();
    Set<Component> deinstallComponents = new HashSet<>();
    // Each component qualifies as an upgrade only if the patch placed an upgrade definition for it
    // in the archive directory.
    for (PatchInventory.Component patchComponent : patchComponents)
    {
      // Exclude the metadata component.
      if ("oracle.nextgen.metadata".equals(patchComponent.getName()))
      {
        // The component named by this literal is skipped here and in the processing-not-required
        // loop below.
        continue;
      }

      // Builds <archive dir of name and version>/upgrades/<patch UPI>/<component definition file
      // name>.
      Path patchCompDefFile =
          _componentHelper.getComponentArchiveDir(metaDataHome.getGdrMetaDataHomePath(), patchComponent.getName(), patchComponent.getVersion())
              .resolve("upgrades")
              .resolve(getPatch().getPatchUpi())
              .resolve(ComponentHelper.getComponentDefFileName());
      if (Files.exists(patchCompDefFile))
      {
        upgradeComponents.add(_componentHelper.getRootWrapper(patchCompDefFile));
      }
    }

    // Left null until first needed; the processing-not-required loop below loads it only if the
    // upgrade block did not.
    List<ComponentInfo> allComponentInfos = null;

    // Now merge each upgrade component definition with the existing component definition in the archive.
    if (!upgradeComponents.isEmpty())
    {
      // A copy of the component infos of all distributions in the locked registry, read once and
      // reused for every upgrade component.
      allComponentInfos = new ArrayList<>(getRegistryHelper().getComponentInfos(getPatchHandler().getLockedRegistry().getDistributions()));
      for (Component upgradeComponent : upgradeComponents)
      {
        // Obtain matching components
        List<ComponentInfo> matchingInfos = getMatchingInstalledRegistryInfos(allComponentInfos,
            upgradeComponent.getName(),
            upgradeComponent.getVersion().replace(".", "\\."));
        // With no matching installed registry entry the upgrade definition is neither merged nor
        // saved.
        if (!matchingInfos.isEmpty())
        {
          // Update matching component info normally
          Map<SessionInfo, ComponentInfo> updatedComponentInfos =
              applyPatchRegistryInfo(matchingInfos,
                  upgradeComponent.getVersion(), upgradeComponent.getPatchLevel());

          // Update patch level and previous patch level
          if (!updatedComponentInfos.isEmpty())
          {
            // Each session gets the new patch level, and also the entry's old level as its
            // previous level; a null or empty old level leaves the session's previous level unset.
            for (Map.Entry<SessionInfo, ComponentInfo> entry : updatedComponentInfos.entrySet())
            {
              String patchLevel = upgradeComponent.getPatchLevel();

              String previousPatchLevel = entry.getValue().getPatchLevel();
              if (!StringUtil.isNullOrEmpty(previousPatchLevel, true))
              {
                entry.getKey().setPreviousPatchLevel(previousPatchLevel);
              }

              // The entry's level is overwritten only after its old value has been copied to the
              // session, so this order must be kept.
              entry.getValue().setPatchLevel(patchLevel);
              entry.getKey().setPatchLevel(patchLevel);
            }

            // Apply upgrade definition to the main component definition
            Path componentVersionDir = _componentHelper.getComponentArchiveDir(metaDataHome.getGdrMetaDataHomePath(),
                upgradeComponent.getName(), upgradeComponent.getVersion());
            // A null patch id gives the base name "upgrade-" plus the definition file name, which
            // holds the latest merged upgrade.
            Path upgradeCompDefFile = getUpgradeCompDefFile(componentVersionDir, null);

            Path origCompDefFile;
            // If an earlier patch left a base upgrade copy, the merge builds on it; otherwise it
            // starts from the original definition in the version directory.
            if (Files.exists(upgradeCompDefFile))
            {
              // Previous patches exist, so we must merge with the latest existing upgrade copy
              origCompDefFile = upgradeCompDefFile;
            } else
            {
              // This must be the first patch for which the original initial component definition is valid.
              origCompDefFile = componentVersionDir.resolve(ComponentHelper.getComponentDefFileName());
            }
            Component previousCompDef = _componentHelper.getRootWrapper(origCompDefFile);
            // Merge the new file maps and update in the components collection
            List<FileMap> fileMaps = previousCompDef.getFileMaps();
            // Collects file targets whose destination no longer exists on disk but is listed among
            // the affected paths.
            List<Path> affectedFilePaths = getAffectedFilePaths();
            if(affectedFilePaths!=null){
              List<FileTarget> deletedFiles = new ArrayList<>();

              // Targets come from the component's cache or are computed from its installed
              // distributions; see getComponentTargets.
              Collection<ComponentTarget> componentTargets = getComponentTargets(getPatchHandler().getHome(), previousCompDef);
              for (ComponentTarget compTarget : componentTargets)
              {
                for (FileTarget fileTarget : compTarget.getFileTargets())
                {
                  // The destination is the home path, a separator and the target's relative dest
                  // joined as text, so affected paths must have this same form to match.
                  Path destFile = NioHelper.getInstance().getPath(getPatchHandler().getHome().getHome()+ File.separator+fileTarget.getDest());
                  if(!Files.exists(destFile) && affectedFilePaths.contains(destFile)){
                    deletedFiles.add(fileTarget);
                  }
                }
              }

              for (FileMap filemap : fileMaps){
                for(com.oracle.cie.gdr.dao.cpd.File file: filemap.getFiles()){
                  file.getDest();
                }
              }
            }
            // The list belongs to the loaded previous definition; the upgrade's file maps are
            // appended after the earlier ones, and the combined list replaces the upgrade
            // component's own maps.
            fileMaps.addAll(upgradeComponent.getFileMaps());
            upgradeComponent.setFileMaps(fileMaps);

            Path componentPatchDir = componentVersionDir.resolve("patches");
            // The merged definition lives at <version dir>/patches/<definition file name>.
            Path mergedCompDefFile = componentPatchDir.resolve(ComponentHelper.getComponentDefFileName());

            // The same content goes to the merged file and to the base upgrade copy, so the next
            // patch's merge at the branch above starts from this result.
            _componentHelper.save(upgradeComponent, mergedCompDefFile);
            _componentHelper.save(upgradeComponent, upgradeCompDefFile);

            // Always cache the component with the patch id specific name so that it can be rolled back later properly.
            _componentHelper.save(upgradeComponent, getUpgradeCompDefFile(componentVersionDir, getPatch().getPatchUpi()));
          }
        }
      }
    }

    // Only a PatchWrapper carries inventory components with add or remove actions, so other patch
    // types skip install and de-install here.
    if (getPatch() instanceof HomeOperationsImpl.PatchWrapper)
    {
      List<InventoryComponentInfo>  inventoryComponents =
          ((HomeOperationsImpl.PatchWrapper) getPatch()).getInventoryComponents();
      if (inventoryComponents != null)
      {
        for (InventoryComponentInfo inventoryComp : inventoryComponents )
        {
          // Components without a check result, or whose result does not ask for processing, are
          // ignored.
          if (inventoryComp.getComponentCheckResult() != null &&
              inventoryComp.getComponentCheckResult().getResult().isProcessComponent())
          {
            if (inventoryComp.getAction().isAdd())
            {
              // The lookup needs _componentMap to already hold a QuickReference equal to this name
              // and version, as getPatchMetaDataComponent stores them.
              installComponents.add(_componentMap.get(new
                  QuickReference(inventoryComp.getName(), inventoryComp.getVersion())));
            }
            else if (inventoryComp.getAction().isRemove()) {
              deinstallComponents.add(_componentMap.get(new
                  QuickReference(inventoryComp.getName(), inventoryComp.getVersion())));
            }
          }
        }
      }
    }
    // perform de-installation of detected de-install components
    if (!deinstallComponents.isEmpty())
    {
      // Removals from this patch are processed before additions.
      performComponentDeinstallation(deinstallComponents);
    }
    if (!installComponents.isEmpty())
    {
      performComponentInstallation(installComponents);

    }

    // Now handle situation for components in the patch where processing was not required.
    List<PatchInventory.Component> processingNotRequiredComponents =
        getResultFilteredPatchComponents(Result.PROCESSING_NOT_REQUIRED, getPatch(),
            getPatchCheckResults(), getPatchHandler().getHome(), false);

    // Because the installed-component fallback is disabled, a null check result gives an empty
    // list and this loop does nothing.
    if (processingNotRequiredComponents != null && !processingNotRequiredComponents.isEmpty())
    {
      for (PatchInventory.Component patchComponent : processingNotRequiredComponents)
      {
        // Exclude the metadata component.
        if ("oracle.nextgen.metadata".equals(patchComponent.getName()))
        {
          continue;
        }

        // Loaded here only if no upgrade component caused the earlier load.
        if (allComponentInfos == null)
        {
          allComponentInfos = new ArrayList<>(getRegistryHelper().getComponentInfos(getPatchHandler().getLockedRegistry().getDistributions()));
        }
        // Obtain matching components
        List<ComponentInfo> matchingInfos =
            getMatchingInstalledRegistryInfos(allComponentInfos,
                patchComponent.getName(), patchComponent.getVersion().replace(".", "\\."));
        // Registry entries are updated without merging any definition, since these components ship
        // nothing that needs processing.
        applyPatchRegistryInfo(matchingInfos, patchComponent.getVersion(), patchComponent.getPatchLevel(), true);
      }

    }


  }

  /**
   * Compares the registry entry's version and patch level against the given pair using the base
   * class's string comparison.
   */
  @Override
  protected int compareVersions(ComponentInfo registryInfo, String versionB, String patchLevelB)
  {
    return compareVersions(registryInfo.getVersion(), registryInfo.getPatchLevel(), versionB,
        patchLevelB);
  }

  /**
   * The base class first rolls back the registry entries tied to this patch UPI. Each rolled-back
   * entry then takes its patch level from its last remaining upgrade session. Its definition files
   * are deleted and, if that session names an earlier patch with a saved copy, restored from that
   * copy.
   */
  @Override
  public void rollbackUpgradePatches() throws GdrException, IOException, DataHandlerException
  {

    List<ComponentInfo> componentInfosForPatch =
        getRegistryHelper().getComponentInfosForPatch(getPatchHandler().getLockedRegistry(), getPatch().getPatchUpi(), true);

    List<SharedPatchMetaDataHandler<ComponentInfo>.RolledBackRegistryInfo> rolledBack = rollbackPatchRegistryInfo(componentInfosForPatch);
    if (!rolledBack.isEmpty())
    {
      for (SharedPatchMetaDataHandler<ComponentInfo>.RolledBackRegistryInfo info : rolledBack)
      {
        ComponentInfo componentInfo = info.getRegistryInfo();
        SessionInfo previousUpgrade = null;

        String previousPatchId = null;
        // The last element of the filtered, sorted session list is taken as the upgrade to return
        // to; with no upgrade sessions left, the patch level becomes null.
        List<SessionInfo> previousUpgrades =
            getRegistryHelper().filterSessionInfos(componentInfo.getSortedSessions(), SessionAction.upgrade);
        if (!previousUpgrades.isEmpty())
        {
          previousUpgrade = previousUpgrades.get(previousUpgrades.size() - 1);
          previousPatchId = previousUpgrade.getOriginatingPatchId();
        }
        // Update the patch level after the registry information has been rolled back
        // to the previous session.
        componentInfo.setPatchLevel(previousUpgrade != null ? previousUpgrade.getPatchLevel() : null);

        Path componentVersionDir =
            _componentHelper.getComponentArchiveDir(getPatchHandler().getHome().getMetaDataHome().getGdrMetaDataHomePath(),
                componentInfo.getName(), componentInfo.getVersion());

        Path componentPatchDir = componentVersionDir.resolve("patches");

        // Remove the merged component definition
        Path mergedCompDefFile = componentPatchDir.resolve(ComponentHelper.getComponentDefFileName());
        // Deleting the merged file and both upgrade copies leaves the original definition in force
        // when no earlier patch copy exists, because later merges fall back to it.
        Files.deleteIfExists(mergedCompDefFile);

        // Delete base component upgrade file
        Path upgradeCompDefFile = getUpgradeCompDefFile(componentVersionDir, null);
        Files.deleteIfExists(upgradeCompDefFile);

        // Delete the patch specific copy
        Files.deleteIfExists(getUpgradeCompDefFile(componentVersionDir, getPatch().getPatchUpi()));

        // Reinstates the state after the earlier patch by copying its patch-specific copy over
        // both the merged file and the base upgrade copy.
        if (!StringUtil.isNullOrEmpty(previousPatchId, true))
        {
          // Copy the previous patch specific upgrade definition
          Path previousUpgradeCompDefFile = getUpgradeCompDefFile(componentVersionDir, previousPatchId);
          if (Files.exists(previousUpgradeCompDefFile))
          {
            NioCopy.copyFile(previousUpgradeCompDefFile, mergedCompDefFile);
            NioCopy.copyFile(previousUpgradeCompDefFile, upgradeCompDefFile);
          }
        }
      }
    }
  }

  /**
   * With definition file name D, a null or empty id gives upgrade-D and id p1 gives p1-upgrade-D,
   * both inside the given version directory.
   */
  private static Path getUpgradeCompDefFile(Path componentVersionDir, String patchId)
  {
    String name = (!StringUtil.isNullOrEmpty(patchId, true) ? patchId + "-" : "") +
        "upgrade-" + ComponentHelper.getComponentDefFileName();
    return componentVersionDir.resolve(name);
  }

  /**
   * Re-merges the component definitions of all component versions whose patch tracker status has changed, applying the
   * xml diffs and file maps of the patches that are not removed.
   * @param patchHandler patch handler
   * @return {@code Map} of patch id to the components affected by that patch where the patch is not applied.
   */
  public static Map<String, Set<Component>> processComponentUpdatePatches(InternalPatchHandler patchHandler) throws
                                                                                                             GdrException,
                                                                                                             IOException,
                                                                                                             DataHandlerException
  {
    // Results are gathered over every component version: patch components not yet applied by patch
    // id, removed patch ids, and affected components by patch id; the linked collections keep
    // encounter order.
    ComponentHelper componentHelper = ComponentHelper.getInstance(patchHandler.getHome().getClassLoader());
    Map<String, Collection<Component>>  notAppliedPatchComponents = new LinkedHashMap<>();
    Set<String> removedPatches = new LinkedHashSet<>();
    Map<String, Set<Component>> affectedComponents = new LinkedHashMap<>();
    // Get all the component xml files from the components directory.
    Path componentsDir =
        patchHandler.getHome().getMetaDataHome().getComponentMetaDataHomePath().resolve(componentHelper.getShipHomePath());
    // With no components directory the walk is skipped, but scripts are still processed with empty
    // collections and an empty map is returned.
    if (Files.exists(componentsDir))
    {
      // Visit and filter traverse the component directories
      try (DirectoryStream<Path> componentNameDirs =
               Files.newDirectoryStream(componentsDir,
                   new DirectoryStream.Filter<Path>()
                   {
                     @Override
                     public boolean accept(Path entry) throws IOException
                     {
                       // Only subdirectories count; plain files in the components directory are
                       // ignored.
                       return Files.isDirectory(entry);
                     }
                   }))
      {

        for (Path componentNameDir : componentNameDirs)
        {
          try (DirectoryStream<Path> componentVersionDirs =
                   Files.newDirectoryStream(componentNameDir,
                       new DirectoryStream.Filter<Path>()
                       {
                         @Override
                         public boolean accept(Path entry) throws IOException
                         {
                           return Files.isDirectory(entry);
                         }
                       }))
          {


            // Apply all patch specific assets
            for (Path componentVersionDir : componentVersionDirs)
            {
              // The layout walked is <components dir>/<name>/<version>/patches, and each patches
              // directory has its own tracker.
              Path componentPatchDir = componentVersionDir.resolve("patches");
              if (Files.exists(componentPatchDir))
              {
                // Load current file tracker data
                PatchTrackerService tracker =
                    PatchTrackerService.getPatchApplicationTrackerService(componentPatchDir);
                // A version whose tracker reports no status change is skipped entirely, so its
                // merged definition stays as it is and it is recorded for no patch.
                if (tracker.statusChanged())
                {
                  // Keep a record of the current statuses as they are reset below.
                  Map<String, PatchTrackerService.PatchStatus> originalPatchStatuses =
                      new LinkedHashMap<>(tracker.getPatchStatuses());
                  // Merged component definition xml file in the patches directory
                  Path mergedCompDefFile =
                      componentPatchDir.resolve(ComponentHelper.getComponentDefFileName());
                  // Base definition is the upgrade definition if present, otherwise the original component definition.
                  Path upgradeCompDefFile = getUpgradeCompDefFile(componentVersionDir, null);
                  Path origCompDefFile;
                  if (Files.exists(upgradeCompDefFile))
                  {
                    // Previous patches exist, so we must merge with the latest existing upgrade copy
                    origCompDefFile = upgradeCompDefFile;
                  } else
                  {
                    // This must be the first patch for which the original initial component definition is valid.
                    origCompDefFile = componentVersionDir.resolve(ComponentHelper.getComponentDefFileName());
                  }
                  // This object is changed in place by the xml diff applicator below, so it ends
                  // up holding the patched document.
                  Component originalCompDef = componentHelper.getRootWrapper(origCompDefFile);

                  // The statuses were copied above because they are reset here; the copy drives
                  // the not-applied grouping and the affected map later.
                  tracker.resetStatuses();

                  Files.deleteIfExists(mergedCompDefFile);
                  // Checked again after deleteIfExists, so a file that could not be removed stops
                  // the rebuild instead of leaving a stale merge.
                  if (Files.exists(mergedCompDefFile))
                  {
                    throw new IOException(
                        "Unable to delete patched component definition cache xml file " + mergedCompDefFile);
                  }

                  // Diffs from every patch that is not removed are pooled in tracker order and
                  // merged into one tree before being applied.
                  Collection<Path> xmlDiffs = new ArrayList<>();
                  // Get all xml diffs from patch tracker directory so they might be merged into a single diff tree.
                  Map<String, Path> patchCompDefFiles = new LinkedHashMap<>();
                  Set<String> patchIds = tracker.getPatchIds();
                  for (String patchId : patchIds)
                  {
                    // Removed patches contribute no xml diffs or file maps
                    if(!tracker.isPatchRemoved(patchId)) {
                      Path patchIdDir = tracker.getPatchIdDirPath(patchId);
                      // A patch id with no directory adds neither diffs nor a definition.
                      if (Files.exists(patchIdDir))
                      {
                        // Collect the xml diff files of the patch
                        try (DirectoryStream<Path> xmlDiffFiles =
                                 Files.newDirectoryStream(patchIdDir, new DirectoryStream.Filter<Path>()
                                 {
                                   @Override
                                   public boolean accept(Path pathname) throws IOException
                                   {
                                     // Only regular files whose name ends in .xdiff are taken as
                                     // diffs.
                                     return Files.isRegularFile(pathname) &&
                                         pathname.getFileName().toString().endsWith(".xdiff");
                                   }
                                 }))
                        {

                          for (Path xmlDiffFile : xmlDiffFiles)
                          {
                            xmlDiffs.add(xmlDiffFile);
                          }
                        }

                        // Top level patch component definition
                        Path patchCompDef = patchIdDir.resolve(ComponentHelper.getComponentDefFileName());
                        if (Files.exists(patchCompDef))
                        {
                          // The patch's own definition file is kept by patch id so that its file
                          // maps can be appended later.
                          patchCompDefFiles.put(patchId, patchCompDef);
                        }
                      }
                    }else{
                      // Removed ids are gathered across all versions; the set drops duplicates so
                      // each remove script is registered once.
                      removedPatches.add(patchId);
                    }
                  }

                  if (!xmlDiffs.isEmpty())
                  {
                    // Now merge xdiffs
                    XmlDiffTree xmlDiffTrees[] = new XmlDiffTree[xmlDiffs.size()];
                    // The array has exactly one slot per collected diff file, so the index ends at
                    // its length.
                    int treeIndex = 0;
                    for (Path xmlDiffFile : xmlDiffs)
                    {
                      // Each stream is closed after its tree is loaded with the home's class
                      // loader.
                      try (InputStream is = Files.newInputStream(xmlDiffFile)) {
                        xmlDiffTrees[treeIndex++] =
                            XmlDiffTree.load(is, patchHandler.getHome().getClassLoader());
                      }
                    }
                    try
                    {
                      // One tree is used as is; two or more are combined with XmlDiffTree.merge
                      // into a single tree.
                      XmlDiffTree mergedDiffTree =
                          (xmlDiffTrees.length == 1) ? xmlDiffTrees[0] : XmlDiffTree.merge(xmlDiffTrees);
                        if(_log.isLoggable(Level.FINEST)){
                          _log.finest("Applying merged diff tree to " + originalCompDef +" component : " + mergedDiffTree);
                        }
                      XmlDiffTreeFilter xmldiffTreeFilter = null;
                      // If no default filter can be obtained, the failure is logged as a warning
                      // and the applicator gets a null filter.
                      try {
                        xmldiffTreeFilter = componentHelper.getDefaultXmlDiffTreeFilter(null);
                      }catch(GdrException ex){
                        _log.log(Level.WARNING, ex.getMessage(), ex);
                      }

                      XmlDiffApplicator xmlDiff =
                          new XmlDiffApplicator(originalCompDef.getDataHandler(), mergedDiffTree, xmldiffTreeFilter);
                      // Do not bail because cannot modify because of missing elements
                      xmlDiff.setTolerateMissingElements(true);
                      // Missing elements are tolerated so that a diff aimed at elements that are
                      // absent does not stop the apply.
                      xmlDiff.apply();
                    } catch (XmlDiffException ex)
                    {
                      // By this point the tracker statuses have been reset and the merged file
                      // deleted.
                      throw new GdrException(
                          "Failed to apply xml diff to component definition " + origCompDefFile, ex);
                    }
                    // Cache the merged component definition xml document
                    componentHelper.save(originalCompDef, mergedCompDefFile);
                  }

                  // Stays null when no patch definition or file map is found; the affected map
                  // then uses the base definition, which carries any applied diffs.
                  Component mergedCompDef = null;
                  if (!patchCompDefFiles.isEmpty())
                  {

                    List<FileMap> patchFileMaps = new ArrayList<>();
                    // Collect the file maps of all patch component definitions.
                    for (Map.Entry<String, Path> entry : patchCompDefFiles.entrySet())
                    {
                      String patchId = entry.getKey();
                      Path patchCompDefFile = entry.getValue();
                      // Each patch definition is loaded fresh, and its file maps are added in
                      // tracker order.
                      Component patchCompDef = componentHelper.getRootWrapper(patchCompDefFile);
                      patchFileMaps.addAll(patchCompDef.getFileMaps());

                      // Uses the status from before the reset, so a patch counts as not applied
                      // according to the tracker state at entry.
                      PatchTrackerService.PatchStatus patchStatus = originalPatchStatuses.get(patchId);
                      if (patchStatus.isNotApplied())
                      {
                        // Track the component definitions of patches that were not applied yet.
                        Collection<Component> components = notAppliedPatchComponents.get(patchId);
                        // Creates the list the first time a patch id is seen, so one patch
                        // collects definitions from every component version it touches.
                        if (components == null)
                        {
                          components = new ArrayList<>();
                          notAppliedPatchComponents.put(patchId, components);
                        }
                        components.add(patchCompDef);
                      }
                    }

                    // Append the patch file maps to the merged component definition.
                    if (!patchFileMaps.isEmpty())
                    {
                      // Start from the merged definition if one was written, otherwise the base definition
                      if (Files.exists(mergedCompDefFile))
                      {
                        // The merged file exists here only if diffs were applied in this pass,
                        // because it was deleted earlier; otherwise the base definition is
                        // reloaded.
                        mergedCompDef = componentHelper.getRootWrapper(mergedCompDefFile);
                      } else
                      {
                        mergedCompDef = componentHelper.getRootWrapper(origCompDefFile);
                      }
                      List<FileMap> mergedFileMaps = mergedCompDef.getFileMaps();
                      // Patch file maps follow the base or diffed definition's own maps, in
                      // tracker order of patches.
                      mergedFileMaps.addAll(patchFileMaps);

                      // Update completely projected patched component definition in the current component
                      mergedCompDef.setFileMaps(mergedFileMaps);
                      componentHelper.save(mergedCompDef, mergedCompDefFile);
                    }
                  }
                  // Record this component as affected for every patch that was not applied.
                  for (Map.Entry<String, PatchTrackerService.PatchStatus> entry : originalPatchStatuses.entrySet())
                  {
                      // Each patch whose pre-reset status is not applied gets this version's
                      // definition, the one with patch file maps when it was built.
                      if (!entry.getValue().isApplied())
                      {
                          String patchId = entry.getKey();
                          Set<Component> affected = affectedComponents.get(patchId);
                          if(affected == null){
                              affected = new LinkedHashSet<>();
                              affectedComponents.put(entry.getKey(), affected);
                          }
                          if(mergedCompDef !=null){
                              affected.add(mergedCompDef);
                          }else{
                              affected.add(originalCompDef);
                          }
                      }
                  }
                  // Called only after the merged definition and records for this version are
                  // complete.
                  tracker.patchesApplied();
                }
              }
            }
          }
        }
      }
    }
    // Generate and register the patch scripts for not applied and removed patches.
    processReplacementInUsePatches(patchHandler, notAppliedPatchComponents, removedPatches);
      // Keys are patch ids in first-seen order; each set holds the rebuilt definitions of the
      // components that patch affects.
      return affectedComponents;
  }

    /**
     * Must generate patch scripts and register for those patches that have components that have been put in use by patching.
     * Only those patches where the components are actually already installed.
     * @param patchHandler patch handler
     * @param appliedPatches collection of applied patches which have a collection of component definitions contained
     * @param removedPatches ids of removed patches whose remove scripts are registered
     */
  public static void processReplacementInUsePatches(InternalPatchHandler patchHandler,
                                                     Map<String, Collection<Component>> appliedPatches, Set<String> removedPatches) throws GdrException, IOException
  {

      // The caller passes the not-applied patch components here. A patch gets an apply script only
      // if at least one of its file targets comes from a file map of that same patch and uses a
      // replacement-in-use strategy.
      if (appliedPatches != null && !appliedPatches.isEmpty()) {
          for (Map.Entry<String, Collection<Component>> entry : appliedPatches.entrySet()) {
              String patchId = entry.getKey();
              List<FileTarget>    filesTargets = new ArrayList<>();
              for (Component component : entry.getValue()) {
                  // Null when a component has no cached targets and is not installed in any
                  // distribution, so such components add nothing.
                  Collection<ComponentTarget> componentTargets = getComponentTargets(patchHandler.getHome(), component);
                  if (componentTargets != null) {
                      // Only consider component targets belonging to this patch.
                      for (ComponentTarget componentTarget : componentTargets) {
                          // Targets from the base file maps or from other patches' maps are
                          // skipped, so the script covers only this patch's files.
                          if (componentTarget.getComponentFileMap().isPatch() && componentTarget.getComponentFileMap().getPatch().equals(patchId)) {
                              List<FileTarget> fileTargets = componentTarget.getFileTargets();
                              for (FileTarget fileTarget : fileTargets) {
                                  if (fileTarget.isFile()) {
                                      // An action with no known strategy yields null and is
                                      // skipped.
                                      Strategy strategy = Strategy.getStrategy(fileTarget.getAction());
                                      if (strategy != null && strategy.isReplacementInUse()) {
                                          filesTargets.add(fileTarget);
                                      }
                                  }
                              }
                          }
                      }
                  }
              }
              if(!filesTargets.isEmpty())
              {
                  // Generate the patch script which will handle re-application to the original live files.
                  PatchScriptHandler patchScriptGenerator = new PatchScriptHandler(patchHandler.getHome().getHome(), patchId);
                  patchScriptGenerator.generate(filesTargets);
                  patchScriptGenerator.registerApplyScript();

              }

          }
      }
      if(removedPatches != null && !removedPatches.isEmpty()){
        for(String patchId: removedPatches){
            PatchScriptHandler patchScriptGenerator = new PatchScriptHandler(patchHandler.getHome().getHome(), patchId);
            // A removed patch's remove script is registered only if its file already exists.
            if(patchScriptGenerator.getRemoveScript().exists()) {
                patchScriptGenerator.registerRemoveScript();
            }
        }
      }
  }

  /**
   * Removes a set of patch components matching the patch Id from patch tracking and processes the xmlDiffs of the remaining component xmlDiffs.
   * @param patchHandler patch handler
   * @param patchId of component to be removed
   */
  public static void removeComponentUpdatePatch(InternalPatchHandler patchHandler, String patchId) throws GdrException, IOException, DataHandlerException {

    // A null or empty id fails before any directory is touched.
    if (StringUtil.isNullOrEmpty(patchId))
    {
      GdrException ex = new GdrException("The patch id specified was null or empty.");
      _log.throwing(PatchHandlerImpl.class.getName(), "removeComponentPatch", ex);
      throw ex;
    }
    // Set once any component version had a directory for this patch, so the full rebuild runs only
    // when something was deleted.
    boolean patchRemoved = false;
    // Get all the component xml files from the components directory.
    Path componentsDir =
        patchHandler.getHome().getMetaDataHome().getComponentMetaDataHomePath().resolve(ComponentHelper.getInstance(patchHandler.getHome().getClassLoader()).getShipHomePath());
    if (Files.exists(componentsDir))
    {
      // Visit and filter traverse the component directories
      try (DirectoryStream<Path> componentNameDirs =
               Files.newDirectoryStream(componentsDir,
                   new DirectoryStream.Filter<Path>()
                   {
                     @Override
                     public boolean accept(Path entry) throws IOException
                     {
                       return Files.isDirectory(entry);
                     }
                   }))
      {

        for (Path componentNameDir : componentNameDirs)
        {
          try (DirectoryStream<Path> componentVersionDirs =
                   Files.newDirectoryStream(componentNameDir,
                       new DirectoryStream.Filter<Path>()
                       {
                         @Override
                         public boolean accept(Path entry) throws IOException
                         {
                           return Files.isDirectory(entry);
                         }
                       }))
          {


            // Apply all patch specific assets
            for (Path componentVersionDir : componentVersionDirs)
            {
              Path componentPatchDir = componentVersionDir.resolve("patches");
              if (Files.exists(componentPatchDir))
              {
                // Delete the patch directory of the component version.
                Path patchDir = componentPatchDir.resolve(patchId);
                if(Files.exists(patchDir)){
                    NioDelete.delete(patchDir);
                    patchRemoved = true;
                }
              }
            }
          }
        }
      }
    }
    // Recalculate all components that have been patched
    if(patchRemoved) {
      // Rebuilds every changed component version; the returned map of affected components is not
      // used here.
      ComponentMetaDataPatchHandler.processComponentUpdatePatches(patchHandler);
    }
  }

  /**
   * Returns the targets cached on the component if present. Otherwise it merges the directory maps
   * of every installed distribution containing the component, computes de-install mode targets
   * over that map, and caches them on the component. When no distribution has it installed, the
   * result is null and nothing is cached, so the next call repeats the lookup.
   */
  public static Collection<ComponentTarget> getComponentTargets(Home home, Component component)
      throws GdrException {
    Collection<ComponentTarget> componentTargets = component.getComponentTargets();
    if (componentTargets == null)
    {
      Collection<DistributionTarget> distributionTargets =
          home.getInstalledDistributions(
              new ComponentReference(component.getName(), component.getVersion()));
      if (distributionTargets != null && !distributionTargets.isEmpty())
      {
        List<DirectoryMap>   directoryMaps = new ArrayList<>();
        for (DistributionTarget distributionTarget : distributionTargets)
        {
          directoryMaps.add(distributionTarget.getDirectoryMap());
        }
        DirectoryMap directoryMap =
            DistributionHelper.getInstance(home.getClassLoader()).mergeDirectoryMaps(directoryMaps);

        componentTargets =
            FeatureSetHelper.getInstance(home.getClassLoader()).getComponentTargets(Mode.DEINSTALL, component, directoryMap, new ServiceHolder(), null);
        component.setComponentTargets(componentTargets);
      }
    }
    return componentTargets;
  }

  /**
   * Components the check results mark for processing; without results, the patch's components that
   * are installed in the home.
   */
  public static List<PatchInventory.Component>
  getProcessedPatchComponents(Patch patch, PatchCheckResults patchCheckResults, Home home)
  {
    return getResultFilteredPatchComponents( Result.PROCESS_COMPONENT, patch, patchCheckResults, home, true);

  }

  /**
   * Never returns null: with check results it lists the component of each result matching the
   * filter. Without results, and only if the fallback is allowed, it narrows the patch's own
   * component list to installed ones; otherwise it returns an empty list.
   */
  public static List<PatchInventory.Component>
  getResultFilteredPatchComponents(Result resultFilter, Patch patch, PatchCheckResults patchCheckResults, Home home, boolean
      useInstalledAsBackup)
  {
    List<PatchInventory.Component> patchComponents = null;
    // Get all parsed patch components.
    if(patchCheckResults != null) {
      patchComponents =
          new ArrayList<>();
      Set<ComponentCheckResult> processComponents = patchCheckResults.getComponentCheckResults(resultFilter);
      for (ComponentCheckResult result : processComponents) {
        patchComponents.add(result.getComponent());
      }
    } else if(useInstalledAsBackup)
    {
      // Without check results, filter the patch inventory to the installed components.
      patchComponents = patch.getComponents();
      Set<ComponentReference> installedComponents = home.getInstalledComponents();
      // Entries are removed through the iterator of the list returned by patch.getComponents().
      // For example, with installed (a, 1.0) and patch components (a, 1.0) and (b, 2.0), only (a,
      // 1.0) remains.
      for (Iterator<PatchInventory.Component> it = patchComponents.iterator(); it.hasNext(); ) {
        PatchInventory.Component patchComponent = it.next();
        if(!installedComponents.contains(new ComponentReference(patchComponent.getName(), patchComponent.getVersion()))){
          // Not installed so exclude.
          it.remove();
        }
      }
    }
    return (patchComponents != null) ? patchComponents : new ArrayList<PatchInventory.Component>();
  }

  /**
   * For each processed patch component, every matching registry component info gets its own copy
   * of the handler's patch session, tagged with the patch UPI as both a patch id and the
   * originating id.
   */
  public static void applyUpdatePatchRegistryEntries(InternalPatchHandler patchHandler, Patch patch,
                                               PatchCheckResults patchCheckResults) throws GdrException
  {
    List<PatchInventory.Component> patchComponents = getProcessedPatchComponents(patch, patchCheckResults, patchHandler.getHome());
    if(patchComponents == null || patchComponents.isEmpty()){
      return;
    }

    RegistryHelper registryHelper = RegistryHelper.getInstance(patchHandler.getHome().getClassLoader());
    List<ComponentInfo> allComponentInfos  =
        new ArrayList<>(registryHelper.getComponentInfos(patchHandler.getLockedRegistry().getDistributions()));
    for( PatchInventory.Component patchComponent : patchComponents) {

      // Only add to the registry if processing was required.
      List<ComponentInfo> componentInfos = registryHelper.getComponentInfos(allComponentInfos,
          patchComponent.getName(),patchComponent.getVersion(), false);
      for(ComponentInfo componentInfo : componentInfos){
        // Copied per component info so no two entries share one session object.
        SessionInfo sessionInfo = patchHandler.getRegistrySession(SessionAction.patch).copy();
        sessionInfo.addPatchId(patch.getPatchUpi());
        sessionInfo.setOriginatingPatchId(patch.getPatchUpi());
        // To make it easier to map targets to component, add the component version to the session.
        sessionInfo.setVersion(patchComponent.getVersion());
        String patchLevel = patchComponent.getPatchLevel();
        if (!StringUtil.isNullOrEmpty(patchLevel, true)) {
          sessionInfo.setPatchLevel(patchLevel);
        }
        componentInfo.addSession(sessionInfo, false);
      }
    }
  }


  /**
   * Undoes applyUpdatePatchRegistryEntries by removing, from each component info linked to the
   * patch, every patch-action session whose patch ids include this patch UPI.
   */
  public static void rollbackUpdatePatchRegistryEntries(InternalPatchHandler patchHandler, Patch patch) throws GdrException
  {

    RegistryHelper registryHelper = RegistryHelper.getInstance(patchHandler.getHome().getClassLoader());

    List<ComponentInfo> patchComponentInfos =
        registryHelper.getComponentInfosForPatch(patchHandler.getLockedRegistry(), patch.getPatchUpi());

    // Remove the patch sessions of this patch from all component infos
    for( ComponentInfo componentInfo :patchComponentInfos) {

      List<SessionInfo> sessionInfos = componentInfo.getSessions();
      int originalSize = sessionInfos.size();
      for( Iterator<SessionInfo> it = sessionInfos.iterator(); it.hasNext(); ) {
        SessionInfo sessionInfo = it.next();
        // Sessions with other actions, or patch sessions of other patches, are kept.
        if (sessionInfo.getAction() == SessionAction.patch && sessionInfo.getPatchIdsSet().contains(patch.getPatchUpi())) {
          it.remove();
        }
      }
      // The sessions are written back only when the count dropped, so entries with nothing removed
      // are left untouched.
      if(originalSize != sessionInfos.size()) {
        componentInfo.setSessions(sessionInfos);
      }
    }
  }

  /**
   * Loads the components to be processed from the ship home.
   * @param patchHandler patch handler
   * @param patchCheckResults patch check results
   * @return map of current patched components
   */
  public static Map<Reference, Component> loadCurrentComponents(InternalPatchHandler patchHandler, PatchCheckResults patchCheckResults) throws GdrException {
    // patchCheckResults is dereferenced without a null check, so callers must pass results.
    Map<Reference, Component>  patchedComponents = new HashMap<>();

    // Only process components that have been validated in the results.
    Set<ComponentCheckResult> processedComponents = patchCheckResults.getComponentCheckResults(Result.PROCESS_COMPONENT);
    if(!processedComponents.isEmpty()) {
      ComponentHelper componentHelper = ComponentHelper.getInstance(patchHandler.getHome().getClassLoader());
      Path metaDataDir = patchHandler.getHome().getMetaDataHome().getGdrMetaDataHomePath();
      for (ComponentCheckResult componentCheckResult : processedComponents) {
        PatchInventory.Component patchComponent = componentCheckResult.getComponent();
        Reference quickRef = new QuickReference(patchComponent.getName(), patchComponent.getVersion());
        // A component that fails to load is logged as a warning and left out, so the map can have
        // fewer entries than processed components.
        try {
          Component component = componentHelper.getComponentArchiveFromShipHome(metaDataDir, quickRef);
          patchedComponents.put(quickRef, component);
        } catch (Exception e) {
          _log.log(Level.WARNING, "Failed to load component: " + quickRef, e);
        }
      }
    }

    return patchedComponents;
  }


  /**
   * Installs each patch component that is not yet installed, together with the feature sets that
   * reference it, into the installed distributions carrying those features. A component already in
   * the home only has its registry entries updated.
   */
  private void performComponentInstallation(Set<Component> components)
      throws GdrException, DataHandlerException, IOException {
    Set<Integer> platforms = PlatformInfoHelper.getInstance().getPlatformIds("ALL_PLATFORMS");
    // The property value has its first and last characters dropped and "en" appended, so [fr,de]
    // becomes fr,de,en; if the property is unset or empty, only en is used.
    String selectedLocales = System.getProperty("SELECTED_LANGUAGES");

    if (selectedLocales == null || selectedLocales.isEmpty()) {
      selectedLocales = "en";
    } else {
      selectedLocales = selectedLocales.substring(1, selectedLocales.length() - 1);
      selectedLocales = selectedLocales + "," + "en";
    }

    //convert from string representation to Locale object.
    Set<String> langsSet = new HashSet<>();
    // Locale strings are turned into Locale objects, then back into their string form, and then
    // into the numeric ids the installer session takes.
    for (Locale locale : LocaleInfoHelper.getInstance().getLocaleSetFromStr(selectedLocales)) {
      langsSet.add(locale.toString());
    }

    //Convert from set<Locale> to set<Integer>
    Set<Integer> locales = LocaleInfoHelper.getInstance().getLocaleIds(langsSet).keySet();
    HashMap<String, String> variableMap = new HashMap<>();
    // A session installs every component of the feature sets it is given.
    Set<Component> installedComponents = new HashSet<>();

    // Components installed as part of an earlier component's feature sets are skipped, so each
    // feature set is installed only once per call.
    for (Component component : components) {
      if (installedComponents.contains(component)) {
        continue;
      }
      // For an installed component no files are installed; only its matching registry entries get
      // the patch version and level.
      if (getPatchHandler().getHome().isComponentInstalled(component.getName(),
          component.getVersion())) {
        // Component is already installed, so only update the matching registry entries.
        List<ComponentInfo> allComponentInfos = new ArrayList<>(getRegistryHelper().getComponentInfos(getPatchHandler().getLockedRegistry().getDistributions()));
        List<ComponentInfo> matchingInfos =
            getMatchingInstalledRegistryInfos(allComponentInfos,
                component.getName(),
                component.getVersion().replace(".", "\\."));
        applyPatchRegistryInfo(matchingInfos, component.getVersion(), component.getPatchLevel(), true);
        continue;
      }

      MetaDataHome metaDataHome = new MetaDataHome(component.getArchiveLocationPath(), false, true);

      // The lookup is by archive location path, so the component must have been loaded through the
      // path-keyed getPatchMetaDataComponent with that same path.
      Reference patchMetaDataRef = _componentRefMap.get(component.getArchiveLocationPath());

      Set<Reference> componentRefs = new HashSet<>();
      componentRefs.add(patchMetaDataRef);

      // Reduce feature map to components in patch.
      Map<FeatureSet, Set<Component>>   featureSetMap = new HashMap<>();
      // Keeps only the feature sets that contain a component with this component's name and
      // version.
      for(FeatureSet featureSet : _featureSetMap.keySet())
      {
        Set<Component> featureComponents = _featureSetMap.get(featureSet);
        if ((components != null) && (!components.isEmpty()))
        {
          // Only consider features referencing components in the patch currently being applied.
          for (Component comp : featureComponents)
          {
            if (comp.getName().equals(component.getName()) && comp.getVersion().equals(component.getVersion()))
            {
              featureSetMap.put(featureSet, featureComponents);
            }
          }
        }
      }

      Set<Distribution> distributions = new HashSet<>();
      // Only registry distributions that are installed are considered, and a distribution is added
      // when any of its features matches a kept feature set by name and version.
      for (DistributionInfo distInfo : this.getPatchHandler().getLockedRegistry().getDistributions()) {
        if (!distInfo.getStatus().isNotInstalled()) {
          for (FeatureInfo fInfo : distInfo.getFeatures()) {
            for (FeatureSet fs : featureSetMap.keySet()) {
              if (fInfo.getName().equals(fs.getName()) &&
                  fInfo.getVersion().equals(fs.getVersion()))
                distributions.add(DistributionHelper.getInstance().getDistribution(
                    this.getPatchHandler().getHome().getMetaDataHome(), distInfo.getName(),
                    distInfo.getVersion()));
            }
          }
        }
      }

      // Every component of the kept feature sets is marked, since the session below installs them
      // all.
      for (Set<Component> featureComponents : featureSetMap.values()) {
        installedComponents.addAll(featureComponents);
      }

      // The install directories come from merging the directory maps of the chosen distributions.
      DirectoryMap directoryMap = DistributionHelper.getInstance().mergeDirectoryMaps(distributions);
      try {
        PatchComponentArchiveInstallationSession installerSession =
            new PatchComponentArchiveInstallationSession(metaDataHome,
                getPatchHandler().getHome(),
                componentRefs,
                directoryMap,
                platforms,
                locales,
                _componentMap,
                featureSetMap,
                distributions);
        // The installer records the patch UPI and works on a copy of the handler's registry
        // session.
        Installer installer = new PatchComponentArchiveInstaller(installerSession, variableMap,
            getPatchHandler().getLockedRegistry(), _patchCheckResults.getPatch().getPatchUpi(), getPatchHandler().getRegistrySession().copy());

        // The logging reporter uses this logger's level, or Level.ALL when the logger has no level
        // set.
        Reporting
            .addReporter(new LoggingReporter(_log.getLevel() == null ? Level.ALL : _log.getLevel()));
        Reporting.stop(Reporting.getDefaultReporter()); //to prevent stacking of reporting
        InstallActionFactory
            .getPatchInstallActionManager(installer).getInstallActionExecutor().execute();
      } catch (DependencyException | InstallActionException | IOException e) {
        String message =
            "Patch ComponentArchive Installation for component: " + componentRefs + " failed.";
        _log.throwing(getClass().getName(), "performComponentInstallation(Set<Component>)", e);
        throw new GdrException(message, e);
      }

    }
  }

  /**
   * Each component is removed from disk first and then marked de-installed in the registry. Its
   * reference is found by definition location path, the key the path-keyed
   * getPatchMetaDataComponent stores.
   */
  private void performComponentDeinstallation(Set<Component> components) throws GdrException, IOException, DataHandlerException
  {
    for(Component component : components){
      Reference patchMetaDataRef = _componentRefMap.get(component.getCompDefLocationPath());
      deinstallComponent(patchMetaDataRef);
      // Update the matching registry entries for the de-installed component.
      List<ComponentInfo> allComponentInfos = new ArrayList<>(getRegistryHelper().getAllComponentInfos(getPatchHandler().getLockedRegistry()));
      List<ComponentInfo> matchingInfos =
          getMatchingInstalledRegistryInfos(allComponentInfos,
              component.getName(),
              component.getVersion().replace(".", "\\."));
      applyPatchDeinstallRegistryInfo(matchingInfos);
    }
  }

  /**
   * The de-installer works out the selected feature sets and their components for this one
   * reference. Each component is started, has its files removed only if the start returns true,
   * and is completed either way; the whole run sits between startDeInstall and completeDeInstall.
   */
  private void deinstallComponent(Reference componentReference) throws GdrException
  {
    Set<Reference> componentRefs = new HashSet<>();
    componentRefs.add(componentReference);
    try {
      @SuppressWarnings("resource")
      DeInstallationSession deInstallerSession =
          new DeInstallationSession(getPatchHandler().getHome().getHomePath().toFile());
      @SuppressWarnings("resource")
      DeInstaller deinstaller =
          new PatchComponentArchiveDeInstaller(deInstallerSession, componentRefs,
              getPatchHandler().getLockedRegistry(), _patchCheckResults.getPatch().getPatchUpi(),
              getPatchHandler().getRegistrySession().copy());
      Map<FeatureSet, Collection<Component>> componentMap = deinstaller.getComponentsMap();
      Set<FeatureSet> selectedFeatures = deinstaller.getSelectedFeatures();
      deinstaller.startDeInstall();
      for (FeatureSet feature : selectedFeatures) {
        Collection<Component> featureComponents = componentMap.get(feature);
        for (Component componentToDeinstall : featureComponents) {
          if (deinstaller.startComponentDeInstall(componentToDeinstall)) {
            InstallActionHelper.deInstallComponent(componentToDeinstall, deinstaller,
                getPatchHandler().getHome().getHomePath(), true);
          }
          deinstaller.completeComponentDeInstall(componentToDeinstall);
        }
      }
      deinstaller.completeDeInstall();
    } catch (IOException | DataHandlerException e) {
      throw new GdrException("Patch ComponentArchive DeInstallation for component: " +
          componentRefs + " failed.", e);
    }
  }

  /**
   * For each registry entry, finds a de-install session for the entry's current version and patch
   * level. If such a session already carries patch ids, this patch is simply added to it.
   * Otherwise the session, new or reused, becomes a de-install session for this patch and every
   * target is marked not installed with the session attached.
   */
  private void applyPatchDeinstallRegistryInfo(List<ComponentInfo> matchingInfos) throws GdrException
  {
    for(ComponentInfo registryInfo : matchingInfos){
      SessionInfo sessionInfo = null;

      List<SessionInfo>   sessionInfos =
          getRegistryHelper().getSessionInfos(registryInfo, SessionAction.deinstall);
      for(SessionInfo sinfo : sessionInfos){
        String version = sinfo.getVersion();
        String patchLevel = sinfo.getPatchLevel();
        // A null or empty session level becomes null, so a level-less session matches an entry
        // whose level is null; when several sessions match, the last one wins.
        patchLevel = !StringUtil.isNullOrEmpty(patchLevel, true) ? patchLevel.trim() : null;
        if(version!=null &&
            version.equals(registryInfo.getVersion()) && Objects.equals(registryInfo.getPatchLevel(),
            patchLevel)){
          sessionInfo =  sinfo;
        }
      }
      if(sessionInfo != null && !sessionInfo.getPatchIdsSet().isEmpty()){
        // Existing de-install session from a patch, so only add this patch id.
        sessionInfo.addPatchId(getPatch().getPatchUpi());
        continue;
      }
      // A new session is copied from the handler's session and tagged with the entry's version and
      // this patch as its origin; the entry itself is marked not installed.
      if(sessionInfo == null) {
        // Create de-installation session.
        sessionInfo = getPatchHandler().getRegistrySession().copy();
        sessionInfo.setVersion(registryInfo.getVersion());
        sessionInfo.setOriginatingPatchId(getPatch().getPatchUpi());
        registryInfo.addSession(sessionInfo, false);
        registryInfo.setStatus(com.oracle.cie.gdr.selection.Status.notinstalled);
      }
      sessionInfo.setAction(SessionAction.deinstall);
      sessionInfo.addPatchId(getPatch().getPatchUpi());
      List<TargetInfo> tinfos = registryInfo.getTargets();
      if (tinfos != null) {
        for (TargetInfo tinfo : tinfos) {
          tinfo.setStatus(com.oracle.cie.gdr.selection.Status.notinstalled);
          tinfo.addSession(sessionInfo);
        }
      }
    }
  }

  /**
   * Removes the component's files and targets as a de-installation would. It then drops this
   * patch's PatchInfo, matched by patch id, and takes the patch UPI's session off each target,
   * leaving the target not installed.
   */
  @Override
  protected void performInstallationRollback(ComponentInfo componentInfo) throws GdrException
  {
    // Remove files and registry targets as if this component was a de-installation
    deinstallComponent(new Reference(componentInfo.getName(), componentInfo.getVersion()));
    // Remove this patch from the patches of the component.
    List<PatchInfo> patches = componentInfo.getPatches();
    PatchInfo       patchToRemove = null;
    for(PatchInfo patchInfo : patches)
    {
      // When several PatchInfo entries match, only the last one is removed.
      if (patchInfo.getPatchId().equals(getPatch().getPatchId()) == true)
      {
        patchToRemove = patchInfo;
      }
    }
    if (patchToRemove != null)
    {
      patches.remove(patchToRemove);
    }
    componentInfo.setPatches(patches);
    for( TargetInfo target : componentInfo.getTargets()) {
      List<SessionInfo> targetSessionInfos = target.getSessions();
      SessionInfo    targetSessionInfo =
          getRegistryHelper().getSessionInfoForPatch(targetSessionInfos, getPatch().getPatchUpi(), true);
      targetSessionInfos.remove(targetSessionInfo);
      target.setSessions(targetSessionInfos);
      target.setStatus(Status.notinstalled);
    }
  }

  /**
   * Reverses a patch de-install: each target loses this patch UPI's session and is marked
   * installed again. The component's reference counter rises by one per matching installed
   * registry entry, and the component is queued for regeneration.
   */
  @Override
  protected void performDeinstallationRollback(ComponentInfo registryInfo) throws GdrException
  {
    for( TargetInfo target : registryInfo.getTargets()) {
      List<SessionInfo> targetSessionInfos = target.getSessions();
      SessionInfo    targetSessionInfo =
          getRegistryHelper().getSessionInfoForPatch(targetSessionInfos, getPatch().getPatchUpi(), true);
      targetSessionInfos.remove(targetSessionInfo);
      target.setSessions(targetSessionInfos);
      target.setStatus(Status.installed);
    }
    // Increase the reference counter
    ReferenceCounter refCounter = ReferenceCounter.getReferenceCounter(getPatchHandler().getHome().getHomePath(),
        ReferenceCounter.RefType.components, registryInfo.getName(), registryInfo.getVersion());

    List<ComponentInfo>   allRegistryInfos = getRegistryHelper().getAllComponentInfos(getPatchHandler().getLockedRegistry());
    List<ComponentInfo> matchingInstalledInfos = getMatchingInstalledRegistryInfos(allRegistryInfos,
        registryInfo.getName(), registryInfo.getVersion());
    // The counter is raised once per matching entry, so two matching installed infos add two; with
    // none, it is unchanged before release.
    if(!matchingInstalledInfos.isEmpty()) {
      for (ComponentInfo cinfo : matchingInstalledInfos) {
        refCounter.increment();
      }
    }
    ReferenceCounter.releaseReferenceCounter(refCounter);
    // Register the restored component as modified for regeneration.
    try
    {
      // The component is reloaded from the home's metadata with the registry's version and patch
      // level, in install mode.
      MetaDataHome metadataHome = getPatchHandler().getHome().getMetaDataHome();
      ComponentReference compRef =
          new ComponentReference(registryInfo.getName(), registryInfo.getVersion());
      compRef.setPatchLevel(registryInfo.getPatchLevel());
      Component comp = _componentHelper.getComponent(metadataHome, compRef, Mode.INSTALL);
      Set<Component> modifiedComponents = new HashSet<>();
      modifiedComponents.add(comp);
      RegenerationHelper.getInstance().addModifiedComponents(modifiedComponents);
    } catch (IOException | DataHandlerException e)
    {
      throw new GdrException(e);
    }
  }

  /**
   * Links each loaded component to every loaded feature set whose component references contain its
   * key. Needs _componentMap filled first and a handler of type PatchHandlerImpl.
   */
  @Override
  protected void analyzeUpgradePatches() throws GdrException, IOException, DataHandlerException {

    // Map each loaded component to the loaded feature sets that reference it.
    for (Map.Entry<Reference, Component> compEntry : _componentMap.entrySet())
    {
      FeatureSetMetaDataPatchHandler featurePatchHandler = ((PatchHandlerImpl)getPatchHandler()).getFeatureSetMetaDataPatchHandler();
      for (FeatureSet feature : featurePatchHandler.getLoadedFeatureSets())
      {
        // The match relies on reference equality between the map key and the feature set's
        // component references.
        if (feature.getComponentReferences().contains(compEntry.getKey()))
        {
          addComponentToFeatureSetMap(feature, compEntry.getValue());
        }
      }
    }
  }

  /**
   * Creates the feature's set the first time the feature is seen; the set keeps each component
   * once.
   */
  private void addComponentToFeatureSetMap(FeatureSet feature, Component comp)
  {
    Set<Component> compSet = _featureSetMap.get(feature);
    if (compSet == null)
    {
      compSet = new HashSet<Component>();
      _featureSetMap.put(feature, compSet);
    }
    compSet.add(comp);
  }

  /**
   * Caches by archive path: the first call for a path parses its reference from the file name,
   * loads the component from the patch, and records both maps; later calls return the cached
   * component.
   */
  protected Component getPatchMetaDataComponent(MetaDataHome metaDataHome, Path carbPath)
          throws GdrException, IOException, DataHandlerException
  {
    Reference compRef = _componentRefMap.get(carbPath);
    Component comp = null;
    if (compRef == null)
    {
      compRef = getReference(carbPath.getFileName().toString());
      comp = ComponentHelper.getInstance().getComponentArchiveFromPatch(metaDataHome,
          compRef, carbPath);
      _componentRefMap.put(carbPath, compRef);
      _componentMap.put(compRef, comp);
    } else
    {
      comp = _componentMap.get(compRef);
    }
    return comp;
  }

  /**
   * Caches by definition path: the first call loads the definition and keys it by its own name and
   * version; later calls return the cached component.
   */
  protected Component getPatchMetaDataComponent(Path compDef)
          throws IOException, DataHandlerException
  {
    Reference compRef = _componentRefMap.get(compDef);
    Component comp = null;
    if (compRef == null)
    {
      comp = ComponentHelper.getInstance().getRootWrapper(compDef);
      compRef = new QuickReference(comp.getName(), comp.getVersion());
      _componentRefMap.put(compDef, compRef);
      _componentMap.put(compRef, comp);
    } else
    {
      comp = _componentMap.get(compRef);
    }
    return comp;
  }

  /**
   * Returns the live map, so changes by callers affect later installs.
   */
  protected Map<FeatureSet, Set<Component>> getFeatureSetMap()
  {
    return _featureSetMap;
  }

  /**
   * Takes the first two hyphen-separated parts as name and version. With comp-1.2.0.carb, the
   * parts are comp and 1.2.0.carb; "carb" sits at index 6, and cutting at index 5 gives version
   * 1.2.0.
   */
  private Reference getReference(String fileName) throws GdrException {
    // First attempt to get reference details based on common naming convention for CARBs.
    String[] compNameParts = fileName.split("-");
    // A name with no hyphen yields one part and falls through to the exception.
    if (compNameParts.length >= 2) {
      String name = compNameParts[0];
      String version = compNameParts[1];
      int extensionIndex = version.indexOf("carb");
      if (extensionIndex > -1) {
        version = version.substring(0, extensionIndex - 1);
      }
      return new QuickReference(name, version);
    }

    // Unable to get details from the name so throw an exception.
    throw new GdrException("CARB name " + fileName + " was not in the expected format.");
  }

  /**
   * Replaces the whole map; in each inner map, restoreOverwrittenFiles copies every value file
   * onto its key file.
   */
  public void setOverwrittenFiles(Map<ComponentReference, Map<File, File>> overwrittenFilesMap)
  {
    _overwrittenFilesMap = overwrittenFilesMap;
  }

  /**
   * A null or empty map restores nothing; otherwise every value file is copied over its key file,
   * for every component.
   */
  public void restoreOverwrittenFiles() throws IOException
  {
    if (_overwrittenFilesMap != null && !_overwrittenFilesMap.isEmpty())
    {
      for (Map<File, File> mapEntry : _overwrittenFilesMap.values())
      {
        for (Map.Entry<File, File> fileEntry : mapEntry.entrySet())
        {
          NioCopy.copy(fileEntry.getValue().toPath(), fileEntry.getKey().toPath());
        }
      }
    }
  }

}
