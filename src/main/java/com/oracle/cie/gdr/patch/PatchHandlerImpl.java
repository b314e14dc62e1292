/*
 * Checks, applies and rolls back patches against one home, keeping the home's registry,
 * string-substituted templates, product variables and generated libraries in step with the patched
 * files. getPatchCheckResults gives each patch component a Result, by comparing it with installed
 * components when applying or with registry records when rolling back. processPatchUsingPaths then
 * runs either the update flow or the ordered distribution, feature-set and component upgrade
 * steps, persists the locked registry, and runs the follow-up steps. One lazily locked registry
 * and a copy of it taken before any change are shared by all steps, and the copy is what
 * revertChanges restores after a failure. analyzePatch is a separate entry point that only
 * validates metadata and stores check results on inventory entries.
 */
package com.oracle.cie.gdr.patch;

import com.oracle.cie.common.Version;
import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.IObjectStore;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.DistributionTarget;
import com.oracle.cie.gdr.DummyHome;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.common.NLS;
import com.oracle.cie.gdr.dao.cmn.QuickReference;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.Stringsubs;
import com.oracle.cie.gdr.dao.cpd.StringsubsDefinition;
import com.oracle.cie.gdr.dao.cpd.StringsubsFileEntry;
import com.oracle.cie.gdr.dao.cpd.StringsubsGroup;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.rgy.BaseInfoReference;
import com.oracle.cie.gdr.dao.rgy.ComponentInfo;
import com.oracle.cie.gdr.dao.rgy.FeatureInfo;
import com.oracle.cie.gdr.dao.rgy.Registry;
import com.oracle.cie.gdr.dao.rgy.SessionAction;
import com.oracle.cie.gdr.dao.rgy.SessionInfo;
import com.oracle.cie.gdr.dependency.FeatureSelectionTarget;
import com.oracle.cie.gdr.dependency.FeatureSelectionTargetFactory;
import com.oracle.cie.gdr.external.LibraryGenerator;
import com.oracle.cie.gdr.external.impl.LibraryGeneratorImpl;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.helpers.DistributionHelper;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.helpers.RegenerationHelper;
import com.oracle.cie.gdr.helpers.RegistryHelper;
import com.oracle.cie.gdr.libraries.LibraryException;
import com.oracle.cie.gdr.nio.NioCopy;
import com.oracle.cie.gdr.nio.NioDelete;
import com.oracle.cie.gdr.nio.NioHelper;
import com.oracle.cie.gdr.services.ProductFamilyService;
import com.oracle.cie.gdr.services.VariableResolverService;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.gdr.utils.LocalizedGdrException;
import com.oracle.cie.nextgen.common.version.VersionHelper;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.glcm.opatch.common.api.BasePatchFactory;
import oracle.glcm.opatch.common.api.ComponentCheckResult;
import oracle.glcm.opatch.common.api.Patch;
import oracle.glcm.opatch.common.api.PatchCheckResults;
import oracle.glcm.opatch.common.api.PatchInventory;
import oracle.glcm.opatch.common.api.PatchSubType;
import oracle.glcm.opatch.common.api.Result;
import oracle.glcm.opatch.common.api.install.FileState;
import oracle.glcm.opatch.common.api.install.InventoryComponentInfo;
import oracle.glcm.opatch.common.impl.PatchFactoryImpl;
import oracle.glcm.opatch.common.impl.PatchInventoryImpl;
import oracle.glcm.opatch.common.impl.install.InventoryComponentInfoImpl;

/**
 * Holds per-run state (locked registry handler, registry session, created files, component cache),
 * so one instance serves one patch operation; the three metadata handlers receive this object and
 * call back into it for the home, registry and session.
 */
public class PatchHandlerImpl implements InternalPatchHandler {
  private static final Logger _log = Logger.getLogger(PatchHandlerImpl.class.getName());

  private Home _home;
  /**
   * Created on the first getLockedRegistry call and kept, so every step in a run locks and unlocks
   * through the same handler.
   */
  private PatchLockedRegistryHandler _patchLockedRegistryHandler;
  /**
   * Cached on the first getRegistrySession call; its action is fixed from then on for this
   * instance.
   */
  private SessionInfo _registrySession;
  /**
   * Paths recorded through addCreatedFile; revertChanges deletes each of them if processing fails.
   */
  private Set<Path> _createdFiles = new HashSet<Path>();
  /**
   * Optional hook for variable setup and backup permissions; every use is guarded by a null check,
   * so string substitution also works without it.
   */
  private StringSubsEnvHandler _stringSubsEnvHandler;
  /**
   * Component archives keyed by name and version, loaded from the component metadata home; filled
   * by executeStringSubs or updateProductVars and reused by the other within the same run.
   */
  private Map<Reference, Component> _componentCache = new HashMap<Reference, Component>();
  
  /**
   * These handlers are built in the constructor without a patch so analyzePatch can use them; the
   * apply path sets the patch on them before use, while rollback builds fresh instances instead.
   */
  DistributionMetaDataPatchHandler _distributionMetaDataPatchHandler;
  FeatureSetMetaDataPatchHandler _featureSetMetaDataPatchHandler;
  ComponentMetaDataPatchHandler _componentMetaDataPatchHandler;

  /**
   * Resolves the path to a Home through Home.getHome, and then applies the same null check as the
   * Home constructor.
   */
  public PatchHandlerImpl(Path home) throws GdrException, IOException,
  DataHandlerException {
    this(Home.getHome(home));
  }

  /**
   * A null home is rejected with a localized exception before any handler is built, so every later
   * getHome() call can rely on a value.
   */
  public PatchHandlerImpl(Home home) throws GdrException {
    if (home == null) {
      LocalizedGdrException ex = new LocalizedGdrException("70001");
      _log.throwing(PatchHandlerImpl.class.getName(), "PatchHandlerImpl", ex);
      throw ex;
    }

    _home = home;

    // Each handler is given this instance with null for the patch and other inputs;
    // applyDistributionUpgradePatches and its siblings fill them in before applying.
    _distributionMetaDataPatchHandler = new DistributionMetaDataPatchHandler(this, null);
    _featureSetMetaDataPatchHandler = new FeatureSetMetaDataPatchHandler(this, null);
    _componentMetaDataPatchHandler = new ComponentMetaDataPatchHandler(this, null, null, null);
  }

  @Override
  public Home getHome() {
    return _home;
  }
  
  public StringSubsEnvHandler getStringSubsEnvHandler() {
    return _stringSubsEnvHandler;
  }

  @Override
  public void setStringSubsEnvHandler(StringSubsEnvHandler stringSubsEnvHandler) {
    _stringSubsEnvHandler = stringSubsEnvHandler;
  }
  
  /**
   * Lazily creates the lock handler for the home, so the registry is only locked once a step needs
   * it.
   */
  @Override
  public Registry getLockedRegistry() throws GdrException {
    if (_patchLockedRegistryHandler == null) {
      _patchLockedRegistryHandler = new PatchLockedRegistryHandler(getHome());
    }

    return _patchLockedRegistryHandler.getLockedRegistry();
  }

  /**
   * Does nothing when no registry was ever locked; persistChanges true writes the locked registry
   * back, false releases it without saving.
   */
  protected void unlockRegistry(boolean persistChanges) throws GdrException {
    if (_patchLockedRegistryHandler != null) {
      _patchLockedRegistryHandler.unlockRegistry(persistChanges);
    }
  }

  /**
   * Returns the live set rather than a copy, so callers see files recorded later in the run.
   */
  public Set<Path> getCreatedFiles() {
    return _createdFiles;
  }

  /**
   * Null paths are ignored; a path added twice is kept once because the store is a set.
   */
  @Override
  public void addCreatedFile(Path file) {
    if (file != null) {
      _createdFiles.add(file);
    }
  }

  /**
   * Defaults to the upgrade action, so a later call with any other action on this instance throws.
   */
  @Override
  public SessionInfo getRegistrySession() throws GdrException {
    return getRegistrySession(SessionAction.upgrade);
  }

  /**
   * The first call creates the session on the locked registry with the given action; e.g. after
   * getRegistrySession() has created an upgrade session, getRegistrySession(SessionAction.patch)
   * throws instead of returning a second session.
   */
  @Override
  public SessionInfo getRegistrySession(SessionAction sessionAction) throws GdrException {
    if (_registrySession == null) {
      _registrySession =
        RegistryHelper
        .getInstance(getHome().getClassLoader())
        .getRegistrySession(getLockedRegistry(), sessionAction);
    } else if (_registrySession.getAction() != sessionAction) {
      throw new GdrException("Attempt to obtain registry session with session action " + sessionAction
                             + " when existing session already exists with action " + _registrySession.getAction());
    }
    return _registrySession;
  }

  /**
   * Rejects a null patch with a localized exception; rollback selects registry-based checks,
   * otherwise installed components are compared with the patch's components.
   */
  @Override
  public PatchCheckResults getPatchCheckResults(Patch patch,
                                                boolean rollback) throws GdrException {
    if (patch == null) {
      LocalizedGdrException ex = new LocalizedGdrException("70002");
      _log.throwing(PatchHandlerImpl.class.getName(), "getPatchCheckResults", ex);
      throw ex;
    }

    if (!rollback) {
      return getApplyPatchCheckResults(patch);
    } else {
      return getRollbackPatchCheckResults(patch);
    }
  }

  /**
   * Gives each patch component a Result and localized details by matching it by name against
   * installed components; the metadata component only gets its result after the loop, once it is
   * known whether any other component will be processed.
   */
  private PatchCheckResults getApplyPatchCheckResults(Patch patch) {
    PatchCheckResults results =
      BasePatchFactory.instance().getPatchCheckResults(patch);

    // Upgrade patches may process a higher patch level or skip an older one; bug-fix patches only
    // pass on an exact version and patch-level match.
    boolean upgradePatch = (patch.getPatchSubType() == PatchSubType.UPGRADE);
    List<PatchInventory.Component> patchComponents = patch.getComponents();
    if ((patchComponents != null) && (!patchComponents.isEmpty())) {

      // Uses the cached bootstrap component set when DummyHome holds one for this home's path,
      // otherwise the components the home reports as installed.
      Set<ComponentReference> installedComponents =
        (DummyHome.getInstance().hasCachedBootstrapComponents(_home.getHome()) ?
         DummyHome.getInstance().getCachedBootstrapComponents(_home.getHome())
         : getHome().getInstalledComponents());

      PatchInventory.Component metaDataComponent = null;
      boolean componentsWillBeProcessed = false;
      for (PatchInventory.Component patchComponent : patchComponents) {
        // The metadata component (matched by its fixed name) is remembered and skipped here; its
        // result depends on the others.
        if ("oracle.nextgen.metadata".equals(patchComponent.getName())) {
          metaDataComponent = patchComponent;
          continue;
        }

        Result result = null;
        String details = null;

        List<ComponentReference> matchingInstalledComponents =
          FeatureSetHelper.getInstance(_home.getClassLoader())
          .getMatchingComponentRefs(patchComponent.getName(),
                                    installedComponents);

        // No installed component with this name: a required patch component becomes an error
        // result, an optional one is ignored.
        if (matchingInstalledComponents.isEmpty()) {
          result =
              (patchComponent.isRequired() ? Result.ERR_NOT_FOUND
                                             : Result.IGNORE_NOT_FOUND);
          details =
              NLS.getPublishedMessage("26001", patchComponent.getName(),
                                      getVersionDescription(patchComponent),
                                      patch.getPatchUpi(), getHome());
        } else {
          // Each installed match gets its own comparison, so one name installed at several
          // versions yields several results.
          List<Result> componentResults = new ArrayList<Result>();
          for (ComponentReference compRef : matchingInstalledComponents) {
            componentResults.add(getApplyVersionCompareResult(patchComponent,
                                                              compRef,
                                                              upgradePatch));
          }
          // getHighLevelResult reduces the list to one Result; indexOf then picks the first
          // installed reference whose result equals it, and that reference is the one named in the
          // details message.
          Result componentCheckResult =
            Result.getHighLevelResult(componentResults);
          ComponentReference compRef =
            matchingInstalledComponents.get(componentResults.indexOf(componentCheckResult));
          // On a version mismatch, an upgrade patch keeps the mismatch result, while a bug-fix
          // patch is handled like a missing component, by required flag.
          if (componentCheckResult.isVersionMismatch()) {
            if (upgradePatch) {
              result = componentCheckResult;
              details =
                  NLS.getPublishedMessage("26002", compRef.getName(),
                                          getVersionDescription(compRef),
                                          getVersionDescription(patchComponent),
                                          patch.getPatchUpi());
            } else {
              result =
                  (patchComponent.isRequired() ? Result.ERR_NOT_FOUND
                                                 : Result.IGNORE_NOT_FOUND);
              details =
                  NLS.getPublishedMessage("26002", patchComponent.getName(),
                                          getVersionDescription(patchComponent),
                                          patch.getPatchUpi(), getHome());
            }
          } else if (componentCheckResult.isProcessingNotRequired()) {
            result = componentCheckResult;
            details =
                NLS.getPublishedMessage("26003", compRef.getName(),
                                        getVersionDescription(compRef),
                                        getVersionDescription(patchComponent),
                                        patch.getPatchUpi());
          } else {
            result = componentCheckResult;
            if (upgradePatch) {
              details =
                  NLS.getPublishedMessage("26004", compRef.getName(),
                                          getVersionDescription(compRef),
                                          getHome(),
                                          getVersionDescription(patchComponent),
                                          patch.getPatchUpi());
            } else {
              details =
                  NLS.getPublishedMessage("26005", compRef.getName(),
                                          getVersionDescription(compRef),
                                          getVersionDescription(patchComponent),
                                          getHome(), patch.getPatchUpi());
            }
          }
        }

        // Becomes true as soon as one non-metadata component will be processed.
        if (!componentsWillBeProcessed && result.isProcessComponent()) {
          componentsWillBeProcessed = true;
        }

        results.setResult(patchComponent, result, details);
      }

      // The metadata component is processed only if at least one other component is; otherwise it
      // needs no processing.
      if (metaDataComponent != null) {
        results.setResult(metaDataComponent,
                          (componentsWillBeProcessed ? Result.PROCESS_COMPONENT
                                                     :
                           Result.PROCESSING_NOT_REQUIRED), null);
      }
    }

    return results;
  }

  /**
   * Checks a rollback by looking up the registry component infos recorded for the patch UPI and
   * comparing their patch levels with the patch's; upgrade patches also fail when a later patch
   * session has touched the same component or feature set.
   */
  private PatchCheckResults getRollbackPatchCheckResults(Patch patch) {
    PatchCheckResults results =
      BasePatchFactory.instance().getPatchCheckResults(patch);

    RegistryHelper registryHelper =
      RegistryHelper.getInstance(getHome().getClassLoader());

    List<ComponentInfo> componentInfosForPatch =
      registryHelper.getComponentInfosForPatch(getHome().getRegistry(),
                                               patch.getPatchUpi());
    // When the registry has no records for this patch, installed component infos matching each
    // patch component's name and version are used instead, and a warning is logged.
    if (componentInfosForPatch.isEmpty()) {
      _log.warning("Unable to locate any component-info entries in registry which "
                   + "correspond to the specified patch " + patch.getPatchUpi());
      Collection<ComponentInfo> installedComponentInfos =
        registryHelper.getInstalledComponentInfos(getHome().getRegistry());
      for (PatchInventory.Component patchComponent : patch.getComponents()) {
        componentInfosForPatch.addAll(registryHelper.getComponentInfos(installedComponentInfos,
                                                                       patchComponent.getName(),
                                                                       patchComponent.getVersion(),
                                                                       false));
      }
    }

    boolean upgradePatch = (patch.getPatchSubType() == PatchSubType.UPGRADE);
    List<PatchInventory.Component> patchComponents = patch.getComponents();
    if ((patchComponents != null) && (!patchComponents.isEmpty())) {

      PatchInventory.Component metaDataComponent = null;
      boolean componentsWillBeProcessed = false;
      for (PatchInventory.Component patchComponent : patchComponents) {
        Result result = null;
        String details = null;
        if ("oracle.nextgen.metadata".equals(patchComponent.getName())) {
          metaDataComponent = patchComponent;
          continue;
        }

        List<ComponentInfo> componentInfos =
          registryHelper.getComponentInfos(componentInfosForPatch,
                                           patchComponent.getName(),
                                           patchComponent.getVersion(), false);
        // No matching record: the component is ignored whatever its required flag, unlike the
        // apply check.
        if (componentInfos.isEmpty()) {
          result = Result.IGNORE_NOT_FOUND;
          details =
              NLS.getPublishedMessage("26006", patchComponent.getName(),
                                      getVersionDescription(patchComponent),
                                      patch.getPatchUpi(), getHome());
        } else {
          // Any record whose patch level differs from the patch's sets VERSION_MISMATCH; the
          // result is never reset in this loop, so one mismatch is enough, and the last one's
          // details are kept.
          for (ComponentInfo componentInfo : componentInfos) {
            int compareResult =
              comparePatchLevels(componentInfo.getPatchLevel(),
                                 patchComponent.getPatchLevel());
            if (compareResult != 0) {
              result = Result.VERSION_MISMATCH;
              details =
                  NLS.getPublishedMessage("26007", patchComponent.getName(),
                                          getVersionDescription(patchComponent),
                                          patch.getPatchUpi(), getHome());
            }
          }

          // Only upgrade patches without a mismatch check for later sessions; bug-fix rollbacks
          // skip this step.
          if ((result == null) && upgradePatch) {
            for (ComponentInfo componentInfo : componentInfos) {
              List<String> supersedingPatches =
                getSupersedingPatches(componentInfo, patch, registryHelper);
              if (!supersedingPatches.isEmpty()) {
                result = Result.VERSION_MISMATCH;
                details =
                    NLS.getPublishedMessage("26008", patchComponent.getName(),
                                            getVersionDescription(patchComponent),
                                            getHome(), supersedingPatches,
                                            patch.getPatchUpi());
              }
            }

            // Feature infos for the patch are looked up for every patch component, so a superseded
            // feature set marks each component of the patch as mismatched.
            List<FeatureInfo> featureInfosForPatch =
              registryHelper.getFeatureInfosForPatch(getHome().getRegistry(),
                                                     patch.getPatchUpi());
            for (FeatureInfo featureInfo : featureInfosForPatch) {
              List<String> supersedingPatches =
                getSupersedingPatches(featureInfo, patch, registryHelper);
              if (!supersedingPatches.isEmpty()) {
                result = Result.VERSION_MISMATCH;
                details =
                    NLS.getPublishedMessage("26009", patchComponent.getName(),
                                            getVersionDescription(patchComponent),
                                            getHome(), supersedingPatches,
                                            patch.getPatchUpi());
              }
            }
          }

          // No mismatch and no later session found, so the component will be rolled back.
          if (result == null) {
            result = Result.PROCESS_COMPONENT;
            details =
                NLS.getPublishedMessage("26010", patchComponent.getName(),
                                        getVersionDescription(patchComponent),
                                        patch.getPatchUpi(), getHome());
          }
        }

        // Same flag logic as the apply check, so the metadata component follows whether anything
        // else is rolled back.
        if (!componentsWillBeProcessed && result.isProcessComponent()) {
          componentsWillBeProcessed = true;
        }

        results.setResult(patchComponent, result, details);
      }

      if (metaDataComponent != null) {
        results.setResult(metaDataComponent,
                          (componentsWillBeProcessed ? Result.PROCESS_COMPONENT
                                                     :
                           Result.PROCESSING_NOT_REQUIRED), null);
      }
    }

    return results;
  }

  /**
   * Finds this patch's session among the reference's sorted sessions and returns the patch ids of
   * every upgrade or patch session with a higher id; e.g. with the current session id 5 and
   * upgrade or patch sessions 3, 5, 7 and 9, the ids of sessions 7 and 9 are returned.
   */
  private List<String> getSupersedingPatches(BaseInfoReference baseInfoReference,
                                             Patch patch,
                                             RegistryHelper registryHelper) {
    List<String> supersedingPatches = new ArrayList<String>();

    List<SessionInfo> sortedSessionInfos = baseInfoReference.getSortedSessions();
    SessionInfo currentPatchSession =
        registryHelper.getSessionInfoForPatch(sortedSessionInfos,
                                              patch.getPatchUpi());
    // A record that was matched to this patch must carry its session; otherwise an
    // IllegalStateException ends the check.
    if (currentPatchSession == null) {
        throw new IllegalStateException("Unable to locate session info for patch " + patch.getPatchUpi());
    }
    int currentPatchSessionId = currentPatchSession.getId();

    List<SessionInfo> patchSessions =
      registryHelper.filterSessionInfos(sortedSessionInfos,
                                        SessionAction.upgrade,
                                        SessionAction.patch);
    for (SessionInfo sessionInfo : patchSessions) {
      if (sessionInfo.getId() > currentPatchSessionId) {
        supersedingPatches.add(sessionInfo.getPatchIds());
      }
    }

    return supersedingPatches;
  }

  /**
   * Defaults to VERSION_MISMATCH and only changes it in the cases below; e.g. patch 12.2 level 3
   * against installed 12.2 level 2 gives PROCESS_COMPONENT for an upgrade patch but stays
   * VERSION_MISMATCH for a bug-fix patch, and patch 12.1 against installed 12.2 gives
   * PROCESSING_NOT_REQUIRED for an upgrade patch.
   */
  private Result getApplyVersionCompareResult(PatchInventory.Component patchComponent,
                                              ComponentReference installedComponent,
                                              boolean upgradePatch) {
    Result result = Result.VERSION_MISMATCH;
    Version patchesCompVer = new Version(patchComponent.getVersion());
    Version installedVer = new Version(installedComponent.getVersion());
    int versionCompare = patchesCompVer.compareTo(installedVer);
    if (versionCompare == 0) {
      // Versions match. If this is an upgrade patch, make sure it passes if
      // the installed component is an older patch level. If it's a bug fix
      // release, make sure it only passes if it's the same patch level.
      int patchLevelCompare =
        comparePatchLevels(patchComponent.getPatchLevel(),
                           installedComponent.getPatchLevel());
      if (upgradePatch) {
        if (patchLevelCompare <= 0) {
          result = Result.PROCESSING_NOT_REQUIRED;
        } else {
          result = Result.PROCESS_COMPONENT;
        }
      } else {
        if (patchLevelCompare == 0) {
          result = Result.PROCESS_COMPONENT;
        }
      }
    } else if (upgradePatch) {
      // Versions don't match, but if the installed version is newer than
      // what this patch has to offer, no processing is required.
      if (versionCompare < 0) {
        result = Result.PROCESSING_NOT_REQUIRED;
      }
    }

    return result;
  }

  /**
   * Returns a negative number when the first level is lower, zero when equal and positive when
   * higher; e.g. an empty level and "1" compare as "0" against "1", which is negative.
   */
  private int comparePatchLevels(String patchLevelA,
                                 String patchLevelB) {
    // Note for some components, the patch level will not have been provided.
    // so treat an empty patch level like a patch level of 0.
    Version patchComponentPatchLevelVersion =
      new Version((StringUtil.isNullOrEmpty(patchLevelA, true) ? "0" : patchLevelA));
    Version installedComponentPatchLevelVersion =
      new Version((StringUtil.isNullOrEmpty(patchLevelB, true) ? "0" : patchLevelB));

    return patchComponentPatchLevelVersion.compareTo(installedComponentPatchLevelVersion);
  }

  private String getVersionDescription(ComponentReference componentReference) {
    return getVersionDescription(componentReference.getVersion(),
                                 componentReference.getPatchLevel());
  }

  private String getVersionDescription(PatchInventory.Component patchComponent) {
    return getVersionDescription(patchComponent.getVersion(),
                                 patchComponent.getPatchLevel());
  }

  /**
   * Appends a localized patch-level label and the level when one is given; e.g. "12.2" with level
   * "3" becomes "12.2 <label> 3", and a null or empty level leaves the base version unchanged.
   */
  private String getVersionDescription(String baseVersion,
                                       String patchLevel) {
    String versionDescription = baseVersion;
    if (!StringUtil.isNullOrEmpty(patchLevel, true)) {
      versionDescription +=
          (" " + NLS.getString("PatchHandlerImpl.patch.level") + " " +
           patchLevel);
    }

    return versionDescription;
  }

  /**
   * Wraps the plain file list as MODIFIED paths and passes no overwritten-files map, so an upgrade
   * rollback made through this method gets null for it.
   */
  @Override
  public void processPatch(Patch patch,
                           boolean rollback,
                           List<File> affectedFiles,
                           PatchCheckResults patchCheckResults) throws GdrException {
    Map<FileState, List<Path>> affectedFilePaths =
        new HashMap<FileState, List<Path>>();
    List<Path> paths = new ArrayList<Path>();
    affectedFilePaths.put(FileState.MODIFIED, paths);
    for (File file : affectedFiles) {
      paths.add(NioHelper.getInstance().getPath(file));
    }

    processPatchUsingPaths(patch, rollback, affectedFilePaths, null,
                           patchCheckResults);
  }

  /**
   * Main entry point: checks must show no failures; the registry is copied and current component
   * states are captured before anything changes; the update or upgrade flow runs; and on any
   * exception the changes are reverted and the exception is rethrown.
   */
  @Override
  public void processPatchUsingPaths(Patch patch,
                                     boolean rollback,
                                     Map<FileState, List<Path>> affectedFilePathsMap,
                                     Map<ComponentReference, Map<File, File>> overwrittenFilesMap,
                                     PatchCheckResults patchCheckResults) throws GdrException {
    if (patch == null) {
      LocalizedGdrException ex = new LocalizedGdrException("70002");
      _log.throwing(PatchHandlerImpl.class.getName(), "processPatch", ex);
      throw ex;
    }

    // Results supplied by the caller are trusted as given; they are only computed here when
    // absent.
    if (patchCheckResults == null) {
      patchCheckResults = getPatchCheckResults(patch, rollback);
    }

    // Any failed component check aborts the run before the registry is copied or changed.
    Set<ComponentCheckResult> failures = patchCheckResults.getFailureResults();
    if (!failures.isEmpty()) {
      LocalizedGdrException ex =
        new LocalizedGdrException("70003", null, failures);
      _log.throwing(PatchHandlerImpl.class.getName(), "processPatch", ex);
      throw ex;
    }

    
    // Snapshot of the registry before processing; revertChanges restores distributions and
    // sessions from it, and a rollback reads this patch's component records from it after the live
    // registry has been changed.
    Registry unmodifiedRegistry = getLockedRegistry().copy();

    // Captured before any change so updateProductVars can pair each component's new product
    // variables with the ones it had before patching.
    Map<Reference, Component> previousComponentStates = 
      ComponentMetaDataPatchHandler.loadCurrentComponents(this, patchCheckResults);
    
    // All file states are merged into one list; null lists in the map are skipped and a null map
    // gives an empty list.
    List<Path> affectedFilePaths = new ArrayList<Path>();
    if (affectedFilePathsMap != null) {
      for (List<Path> paths : affectedFilePathsMap.values()) {
        if (paths != null) {
          affectedFilePaths.addAll(paths);
        }
      }
    }
    try {
      // Any subtype other than UPGRADE takes the update flow; only its registry work runs before
      // the persisting unlock.
      if (patch.getPatchSubType() != PatchSubType.UPGRADE) {
        processUpdatePatch(patch, patchCheckResults, rollback,
                           RegenerationHelper.getInstance());
        // Unlock registry and persist any changes made up to this point.
        unlockRegistry(true);
        
        updateProductVars(patchCheckResults, previousComponentStates);

        // Applying substitutes into the patched templates; rollback instead copies back the
        // template backups saved when the patch was applied.
        if (!rollback) {
          executeStringSubs(patch, affectedFilePaths, patchCheckResults);
        } else {
          restoreStringSubsTemplateBackup(patch, patchCheckResults, unmodifiedRegistry);  
        }
                
        // In the update flow libraries are always regenerated, while the upgrade flow can turn
        // this off with a system property.
        regenerateLibraries(patch, affectedFilePaths);
      } else {
        // Upgrade apply runs distributions, then feature sets, then components; each stage is
        // wrapped in its own localized error so a failure names the stage that broke.
        if (!rollback) {
          try {
            applyDistributionUpgradePatches(patch);
          } catch (Exception e) {
            LocalizedGdrException ex =
              new LocalizedGdrException("70007", e, getHome());
            _log.throwing(PatchHandlerImpl.class.getName(), "processPatch",
                          ex);
            throw ex;
          }

          try {
            applyFeatureSetUpgradePatches(patch);
          } catch (Exception e) {
            LocalizedGdrException ex =
              new LocalizedGdrException("70008", e, getHome());
            _log.throwing(PatchHandlerImpl.class.getName(), "processPatch",
                          ex);
            throw ex;
          }

          try {
            applyComponentUpgradePatches(patch, patchCheckResults,
                                         affectedFilePaths);
          } catch (Exception e) {
            LocalizedGdrException ex =
              new LocalizedGdrException("70009", e, getHome());
            _log.throwing(PatchHandlerImpl.class.getName(), "processPatch",
                          ex);
            throw ex;
          }
        } else {
          // Upgrade rollback runs in a different order: components first (restoring overwritten
          // files), then distributions, then feature sets.
          try {
            rollbackComponentUpgradePatches(patch, patchCheckResults,
                                            overwrittenFilesMap);
          } catch (Exception e) {
            LocalizedGdrException ex =
              new LocalizedGdrException("70012", e, getHome());
            _log.throwing(PatchHandlerImpl.class.getName(), "processPatch",
                          ex);
            throw ex;
          }

          try {
            rollbackDistributionUpgradePatches(patch);
          } catch (Exception e) {
            LocalizedGdrException ex =
              new LocalizedGdrException("70010", e, getHome());
            _log.throwing(PatchHandlerImpl.class.getName(), "processPatch",
                          ex);
            throw ex;
          }

          try {
            rollbackFeatureSetUpgradePatches(patch);
          } catch (Exception e) {
            LocalizedGdrException ex =
              new LocalizedGdrException("70011", e, getHome());
            _log.throwing(PatchHandlerImpl.class.getName(), "processPatch",
                          ex);
            throw ex;
          }
        }

        // Unlock registry and persist any changes made up to this point.
        unlockRegistry(true);
        
        updateProductVars(patchCheckResults, previousComponentStates);

        if (!rollback) {
          executeStringSubs(patch, affectedFilePaths, patchCheckResults);
        } else {
          restoreStringSubsTemplateBackup(patch, patchCheckResults, unmodifiedRegistry);
        }

        // Boolean.getBoolean is true only when the system property exists and equals "true"
        // ignoring case, so regeneration runs unless it is set that way.
        if (!Boolean.getBoolean("PatchHandlerImpl.disable.library.regen")) {
          regenerateLibraries(patch, affectedFilePaths);
        }
      }
    } catch (Exception e) {
      try {
        _log.log(Level.SEVERE,
                 "Patch processing failed, attempting to revert changes....",
                 e);
        revertChanges(unmodifiedRegistry);
      } catch (Throwable t) {
        _log.log(Level.SEVERE, "Failed to revert patching changes.", t);
      }

      throw e;
    } finally {
      try {
        unlockRegistry(false);
      } catch (GdrException e) {
        _log.log(Level.SEVERE, "Failed to unlock registry.", e);
      }
      RegenerationHelper.reset();
    }
  }
  
  /**
   * Runs the analyze step of the distribution, feature-set and component handlers, in that order,
   * and then validateMetaData; results are stored on the inventory entries instead of being
   * returned, and checked failures are wrapped in one localized error.
   */
  public void analyzePatch(Set<FeatureSet> featureSetsToAdd, Set<FeatureSet> featureSetsToRemove, Set<FeatureSet> featureSetsToUpgrade,
                           Map<InventoryComponentInfo, Component> componentsToAdd, Map<InventoryComponentInfo, Component> componentsToRemove, 
                           InventoryComponentInfo metaDataComponent) throws GdrException {

    try {
      analyzeDistributionUpgradePatches();
      analyzeFeatureSetUpgradePatches();
      analyzeComponentUpgradePatches();
      validateMetaData(featureSetsToAdd, featureSetsToRemove, featureSetsToUpgrade, componentsToAdd, componentsToRemove,
                       metaDataComponent);
    } catch (GdrException | IOException | DataHandlerException e) {
      LocalizedGdrException ex =
          new LocalizedGdrException("70017", e, getHome());
        _log.throwing(PatchHandlerImpl.class.getName(), "analyzePatch", ex);
        throw ex;
    }
  }
  
  /**
   * Does nothing without a metadata component; otherwise the metadata result starts as
   * PROCESS_COMPONENT and any failed feature-set check turns it into METADATA_ERROR with details,
   * a later error replacing earlier details. Component entries to add or remove each receive their
   * own result afterwards.
   */
  private void validateMetaData(Set<FeatureSet> featureSetsToAdd, Set<FeatureSet> featureSetsToRemove, Set<FeatureSet> featureSetsToUpgrade,
                                Map<InventoryComponentInfo, Component> componentsToAdd, Map<InventoryComponentInfo, Component> componentsToRemove, 
                                InventoryComponentInfo metaDataComponent) throws GdrException {

    if (metaDataComponent != null) {
        PatchInventoryImpl inventory = new PatchInventoryImpl();
        PatchInventoryImpl.ComponentImpl metaDataPatchComponent = inventory.new ComponentImpl(metaDataComponent.getName(), 
                                                                                              metaDataComponent.getVersion(),
                                                                                              metaDataComponent.getPatchLevel(),
                                                                                              "");
        
        ComponentCheckResult metaDataCompCheckResult = PatchFactoryImpl.instance().createComponentCheckResult(metaDataPatchComponent);
        metaDataCompCheckResult.setResult(Result.PROCESS_COMPONENT);
        // Each added feature set must belong to a distribution in the feature-set handler's map;
        // the first one without a distribution sets an error and ends the add checks.
        String details;
        // FeatureSets to add
        for (FeatureSet feature : featureSetsToAdd) {
          Distribution dist = null;
          for (Map.Entry<Distribution, Set<FeatureSet>> entry : getFeatureSetMetaDataPatchHandler().getDistributionMap().entrySet()) {
            if (entry.getValue().contains(feature)) {
              dist = entry.getKey();
              break;
            }
          }
          if (dist != null) {
            for (DistributionTarget installedDistTarget : getHome().getInstalledDistributions()) {
              Set<FeatureSet> installedFeatures = installedDistTarget.getInstalledFeatureSets();
              // In another installed distribution, a same-name feature set at a higher version
              // blocks the add; e.g. installed 2.0 elsewhere against an added 1.0 gives a compare
              // result above 0 and an error.
              if (!installedDistTarget.getDistributionName().equals(dist.getName())) {
                // Check the installed FeatureSets in the currently installed Distributions to see if this new add isn't a lower version, not allowed in 
                // this scenario
                for (FeatureSet installedFeature : installedFeatures) {
                  if (installedFeature.getName().equals(feature.getName())) {
                    if (VersionHelper.compare(installedFeature.getVersion(), feature.getVersion()) > 0) {
                      metaDataCompCheckResult.setResult(Result.METADATA_ERROR);
                      details = "FeatureSet " + feature.getName() + " " + feature.getVersion() +
                                " already has a higher version installed as part of Distribution " + 
                                installedDistTarget.getDistributionName() + " " + installedDistTarget.getDistributionVersion();
                      metaDataCompCheckResult.setDetails(details);
                      _log.severe(details);
                      break;
                    }
                  }
                }
              } else {
                // In the owning distribution, an exact installed match skips that distribution;
                // otherwise a same-name installed feature set blocks the add only when the new one
                // is a singleton.
                if (installedFeatures.contains(feature)) {
                  _log.warning("FeatureSet " + feature.getName() + " " + feature.getVersion() + " is already installed. Skipping.");
                  continue;
                }
                for (FeatureSet installedFeature : installedFeatures) {
                  // Part of the same distribution. If a FeatureSet of the same name is installed
                  // and the new one is a singleton, it's an error
                  if (installedFeature.getName().equals(feature.getName())) {
                    if (feature.isSingleton()) {
                      metaDataCompCheckResult.setResult(Result.METADATA_ERROR);
                      details = "FeatureSet " + installedFeature.getName() + " " + installedFeature.getVersion() +
                                " is already installed in the Home and is singleton. Installation of version " + feature.getVersion() + 
                                " can't proceed";
                      metaDataCompCheckResult.setDetails(details);
                      _log.severe(details);
                      break;
                    }
                  }
                }
              }
            }
          } else {
            metaDataCompCheckResult.setResult(Result.METADATA_ERROR);
            details = "Distribution not found for FeatureSet " + feature.getName() + " " +
                      feature.getVersion();
            metaDataCompCheckResult.setDetails(details);
            _log.severe(details);
            break;
          }
        }
        // FeatureSets to remove
        for (FeatureSet feature: featureSetsToRemove) {
          Distribution dist = null;
          for (Map.Entry<Distribution, Set<FeatureSet>> entry : getFeatureSetMetaDataPatchHandler().getDistributionMap().entrySet()) {
            if (entry.getValue().contains(feature)) {
              dist = entry.getKey();
              break;
            }
          }
          if (dist == null) {
            _log.warning("Distribution not found for FeatureSet " + feature.getName() + " " +
                         feature.getVersion() + ", the featureset will be deinstalled from all distributions.");
            break;
          }
          for (DistributionTarget installedDistTarget : getHome().getInstalledDistributions()) {
            if (installedDistTarget.getDistributionName().equals(dist.getName())) {
              if (installedDistTarget.getFeatureSet(feature.getName(), feature.getVersion()) == null) {
                _log.warning("FeatureSet " + feature.getName() + " " + feature.getVersion() + " is not currently installed " +
                             "for Distribution " + installedDistTarget.getDistributionName() + " " +
                             installedDistTarget.getDistributionVersion() + ". Skipping deinstallation.");
                break;
              } 
            } 
          }
        }
        
        // FeatureSets to upgrade
        for (FeatureSet feature : featureSetsToUpgrade) {
          Distribution dist = null;
          for (Map.Entry<Distribution, Set<FeatureSet>> entry : getFeatureSetMetaDataPatchHandler().getDistributionMap().entrySet()) {
            if (entry.getValue().contains(feature)) {
              dist = entry.getKey();
              break;
            }
          }
          if (dist != null || feature.isSingleton()) {
            for (DistributionTarget installedDistTarget : getHome().getInstalledDistributions()) {
              Set<FeatureSet> installedFeatures = installedDistTarget.getInstalledFeatureSets();
              boolean found = false;
              // In the owning distribution, the upgrade counts as found when the exact feature set
              // or any same-name one is installed (a higher installed version only logs a
              // warning); no same-name feature set there is an error.
              if (dist != null && installedDistTarget.getDistributionName().equals(dist.getName())) {
                if (!installedFeatures.contains(feature)) {
                  for (FeatureSet installedFeature : installedFeatures) {
                    if (installedFeature.getName().equals(feature.getName())) {
                      found = true;
                      if (VersionHelper.compare(installedFeature.getVersion(), feature.getVersion()) > 0) {
                        _log.warning("FeatureSet " + installedFeature.getName() + " " + installedFeature.getVersion() +
                                     " is already installed in the Home. Upgrade of version " + feature.getVersion() +
                                     " will be skipped.");
                      }
                      break;
                    }
                  }
                } else {
                  found = true;
                  _log.warning("FeatureSet " + feature.getName() + " " + feature.getVersion() + " is already installed. Skipping.");
                }
                if (!found) {
                  metaDataCompCheckResult.setResult(Result.METADATA_ERROR);
                  details = "FeatureSet " + feature.getName() + " not found in the distribution " + dist + ", upgrade can't continue.";
                  _log.severe(details);
                  metaDataCompCheckResult.setDetails(details);
                  break;
                }
              } 
              // The distribution loop stops at the first distribution where the feature set was
              // found.
              if (found) {
                break;
              }
            }
          } else {
            metaDataCompCheckResult.setResult(Result.METADATA_ERROR);
            details = "Distribution not found for FeatureSet " + feature.getName() + " " +
                      feature.getVersion();
            metaDataCompCheckResult.setDetails(details);
            _log.severe(details);
            break;
          }
        }
        
        // Only without earlier errors, builds the expected installed set and resolves
        // prerequisites, so that dependency problems also surface as metadata errors.
        if (!metaDataCompCheckResult.getResult().isMetaDataError()) {
          Set<FeatureSet> installedFeatures = getHome().getInstalledFeatures();
          // Remove any installed FeatureSets from the list that are being upgraded
          for (FeatureSet featureToUpgrade : featureSetsToUpgrade) {
            for (Iterator<FeatureSet> installedIterator = installedFeatures.iterator(); installedIterator.hasNext(); ) {
              FeatureSet installedFeature = installedIterator.next();
              if (installedFeature.getName().equals(featureToUpgrade.getName())) {
                // only remove the FeatureSet if it's lower then the one in the list
                if (VersionHelper.compare(featureToUpgrade.getVersion(), installedFeature.getVersion()) > 0) {
                  featureToUpgrade.addReplaces(installedFeature);
                  installedIterator.remove();
                  break;
                }
              }
            }
          }

          installedFeatures.addAll(featureSetsToUpgrade);
          installedFeatures.removeAll(featureSetsToRemove);
          FeatureSelectionTarget selectionTarget =
            FeatureSelectionTargetFactory.getFeatureSelectionTarget(featureSetsToAdd, installedFeatures);
          List<FeatureSet> ordered = selectionTarget.getOrderedItems();
          try {
            // Walks the selection target's ordered items and selects each one that is neither
            // installed nor selected together with its prerequisites; any exception becomes a
            // metadata error instead of being thrown.
            for (FeatureSet feature : ordered) {
              if (!selectionTarget.isInstalled(feature) && !selectionTarget.isSelected(feature)) {
                selectionTarget.selectWithPrerequisites(feature, true);
              }
            }
          } catch (Exception e) {
            details = "Error validating the FeatureSet metadata.";
            _log.severe(details);
            _log.throwing(this.getClass().getName(), "validateMetaData", e);
            metaDataCompCheckResult.setResult(Result.METADATA_ERROR);
            metaDataCompCheckResult.setDetails(details);
          }
        }
        ((InventoryComponentInfoImpl)metaDataComponent).setComponentCheckResult(metaDataCompCheckResult);
        
        // For components to add: an exact installed name, version and patch level needs no
        // processing; otherwise a component found in a feature set of the component handler's map
        // is processed and takes that feature set's singleton flag; a component found in neither
        // is an error.
        for (Map.Entry<InventoryComponentInfo, Component> compEntry : componentsToAdd.entrySet()) {
          Component comp = compEntry.getValue();
          boolean found = false;
          PatchInventoryImpl.ComponentImpl patchComponent = inventory.new ComponentImpl(comp.getName(), 
                                                                                        comp.getVersion(),
                                                                                        comp.getPatchLevel(),
                                                                                        "");
          ComponentCheckResult compCheckResult = PatchFactoryImpl.instance().createComponentCheckResult(patchComponent);
          // Components that already exist need no processing
          if (getHome().getInstalledComponent(comp.getName(), comp.getVersion(), comp.getPatchLevel()) != null) {
            found = true;
            compCheckResult.setResult(Result.PROCESSING_NOT_REQUIRED);
          } 
          if (!found) {
            for (Map.Entry<FeatureSet, Set<Component>> featureSetEntry : getComponentMetaDataPatchHandler().getFeatureSetMap().entrySet()) {
              if (featureSetEntry.getValue().contains(comp)) {
                found = true;
                compCheckResult.setResult(Result.PROCESS_COMPONENT);
                comp.setSingleton(featureSetEntry.getKey().isSingleton());
                break;
              }
            }
          }
          if (found) {
            // A component to be processed is blocked when an installed component of the same name
            // exists and either of the two is a singleton.
            for (ComponentReference installedComp : getHome().getInstalledComponents()) {
              if (installedComp.getName().equals(comp.getName()) && compCheckResult.getResult() == Result.PROCESS_COMPONENT &&
                 (installedComp.isSingleton() || comp.isSingleton())) {
                 found = true;
                 details = "Component " + comp + " singleton: " + comp.isSingleton() + " cannot be installed " +
                             "because component " + installedComp + " singleton: " + installedComp.isSingleton() + 
                             " is already installed in the Home.";
                 compCheckResult.setResult(Result.METADATA_ERROR);
                 compCheckResult.setDetails(details);
                 _log.severe(details);
                 break;
              }
            }
          } else {
            details = "Unable to calculate parent FeatureSet for component " + comp;
            compCheckResult.setResult(Result.METADATA_ERROR);
            compCheckResult.setDetails(details);
            _log.severe(details);
          }
          ((InventoryComponentInfoImpl)compEntry.getKey()).setComponentCheckResult(compCheckResult);
        }
        
        // For components to remove: found in the feature-set map means processing, not installed
        // at this name and version is ignored, and installed without a parent feature set is an
        // error.
        for (Map.Entry<InventoryComponentInfo, Component> compEntry : componentsToRemove.entrySet()) {
          Component comp = compEntry.getValue();
          boolean found = false;
          PatchInventoryImpl.ComponentImpl patchComponent = inventory.new ComponentImpl(comp.getName(), 
                                                                                        comp.getVersion(),
                                                                                        comp.getPatchLevel(),
                                                                                        "");
          ComponentCheckResult compCheckResult = PatchFactoryImpl.instance().createComponentCheckResult(patchComponent);
          for (Map.Entry<FeatureSet, Set<Component>> featureSetEntry : getComponentMetaDataPatchHandler().getFeatureSetMap().entrySet()) {
            if (featureSetEntry.getValue().contains(comp)) {
              found = true;
              compCheckResult.setResult(Result.PROCESS_COMPONENT);
              break;
            }
          }
          if (!found) {
            if (getHome().getInstalledComponent(comp.getName(), comp.getVersion()) == null) {
              // Ignore components that are already not installed
              compCheckResult.setResult(Result.IGNORE_NOT_FOUND);
            } else {
              details = "Parent FeatureSet for Component " + comp.getName() + " " + comp.getVersion() + " could not be calculated.";
              _log.severe(details);
              compCheckResult.setResult(Result.METADATA_ERROR);
              compCheckResult.setDetails(details);
            }
          }
          ((InventoryComponentInfoImpl)compEntry.getKey()).setComponentCheckResult(compCheckResult);
        }
    }
}
  
  
  /**
   * Restores the registry only when the home reports it unlocked, meaning the run had already
   * persisted its changes; it locks again, copies distributions and sessions from the snapshot and
   * persists them. If the registry is still locked, the finally block in processPatchUsingPaths
   * releases it without saving.
   */
  private void revertChanges(Registry unmodifiedRegistry) throws GdrException {
    if ((!getHome().isRegistryLocked()) && (unmodifiedRegistry != null)) {
      Registry registry = getLockedRegistry();
      registry.setDistributions(unmodifiedRegistry.getDistributions());
      registry.setSessions(unmodifiedRegistry.getSessions());
      // Release registry and persist the restored distributions and sessions.
      unlockRegistry(true);
    }

    // Delete any files that were created during patching.
    for (Path file : getCreatedFiles()) {
      // Each created file is deleted on its own, so one failure is logged and the remaining files
      // are still tried.
      try {
        Files.delete(file);
      } catch (IOException e) {
        _log.log(Level.SEVERE, "Failed to delete file: " + file, e);
      }
    }
  }

  /**
   * Runs the update handlers with internal set to true (no home refresh) and then writes or
   * removes registry entries; the feature-set entries use the modified feature sets collected by
   * the helper during the first call, so the order of these two calls matters.
   */
  public void processUpdatePatch(Patch patch,
                                 PatchCheckResults patchCheckResults,
                                 boolean rollback,
                                 RegenerationHelper libraryRegenerationHelper) throws GdrException {
    processUpdatePatch(patch.getPatchUpi(), rollback,
                       libraryRegenerationHelper, true);

    if (!rollback) {
      ComponentMetaDataPatchHandler.applyUpdatePatchRegistryEntries(this,
                                                                    patch,
                                                                    patchCheckResults);
      FeatureSetMetaDataPatchHandler.applyUpdatePatchRegistryEntries(this,
                                                                     patch,
                                                                     libraryRegenerationHelper.getModifiedFeatureSets());
    } else {
      ComponentMetaDataPatchHandler.rollbackUpdatePatchRegistryEntries(this,
                                                                       patch);
      FeatureSetMetaDataPatchHandler.rollbackUpdatePatchRegistryEntries(this,
                                                                        patch);
    }
  }

  /**
   * Variant for callers of the interface: internal is false, so the home is refreshed when
   * anything changed.
   */
  @Override
  public void processUpdatePatch(String patchID,
                                 boolean rollback,
                                 RegenerationHelper regenerationHelper)
                                 throws GdrException {
    processUpdatePatch(patchID, rollback, regenerationHelper, false);
  }

  /**
   * Applying processes feature-set update patches before component ones and adds both results to
   * the regeneration helper; rollback removes the component update patch and then the feature-set
   * one by patch id. Each direction wraps failures in its own localized error.
   */
  private void processUpdatePatch(String patchID,
                                  boolean rollback,
                                  RegenerationHelper regenerationHelper,
                                  boolean internal)
                                  throws GdrException {
    if (!rollback) {
      try {
        Map<String, Set<FeatureSet>> affectedFeatures =
          FeatureSetMetaDataPatchHandler.processFeatureSetUpdatePatches(this);
        regenerationHelper.addModifiedFeatureSets(affectedFeatures);

        Map<String, Set<Component>> affectedComponents =
          ComponentMetaDataPatchHandler.processComponentUpdatePatches(this);
        regenerationHelper.addModifiedComponents(affectedComponents);

        // The refresh is skipped for internal calls and when neither map has entries, i.e. nothing
        // was changed.
        if (!internal &&
            (!affectedFeatures.isEmpty() || !affectedComponents.isEmpty())) {
          _home.refresh();
        }
      } catch (Exception e) {
        LocalizedGdrException ex =
          new LocalizedGdrException("70005", e, getHome());
        _log.throwing(PatchHandlerImpl.class.getName(), "processUpdatePatch",
                      ex);
        throw ex;
      }
    } else {
      try {
        ComponentMetaDataPatchHandler.removeComponentUpdatePatch(this, patchID);
        FeatureSetMetaDataPatchHandler.removeFeatureSetUpdatePatch(this, patchID);
      } catch (Exception e) {
        LocalizedGdrException ex =
          new LocalizedGdrException("70006", e, getHome());
        _log.throwing(PatchHandlerImpl.class.getName(), "processUpdatePatch",
                      ex);
        throw ex;
      }
    }
  }

  private void analyzeDistributionUpgradePatches() throws GdrException,
                                                             IOException,
                                                             DataHandlerException {
    _distributionMetaDataPatchHandler.analyzeUpgradePatches();
  }

  /**
   * Reuses the constructor's handler, which analyzePatch may already have filled, and sets the
   * patch on it before applying.
   */
  private void applyDistributionUpgradePatches(Patch patch) throws GdrException,
                                                             IOException,
                                                             DataHandlerException {
    _distributionMetaDataPatchHandler.setPatch(patch);
    _distributionMetaDataPatchHandler.applyUpgradePatches();
  }

  /**
   * Rollback builds a fresh handler bound to the patch instead of reusing the analyze-time one.
   */
  private void rollbackDistributionUpgradePatches(Patch patch) throws GdrException,
                                                                     IOException,
                                                                     DataHandlerException {
    DistributionMetaDataPatchHandler distributionMetaDataPatchHandler =
      new DistributionMetaDataPatchHandler(this, patch);
    distributionMetaDataPatchHandler.rollbackUpgradePatches();
  }

  private void analyzeFeatureSetUpgradePatches() throws GdrException,
                                                        IOException,
                                                        DataHandlerException {
    _featureSetMetaDataPatchHandler.analyzeUpgradePatches();
  }

  private void applyFeatureSetUpgradePatches(Patch patch) throws GdrException,
                                                        IOException,
                                                        DataHandlerException {
    _featureSetMetaDataPatchHandler.setPatch(patch);
    _featureSetMetaDataPatchHandler.applyUpgradePatches();
  }

  private void rollbackFeatureSetUpgradePatches(Patch patch) throws GdrException,
                                                                    IOException,
                                                                    DataHandlerException {
    FeatureSetMetaDataPatchHandler featureSetMetaDataPatchHandler =
      new FeatureSetMetaDataPatchHandler(this, patch);
    featureSetMetaDataPatchHandler.rollbackUpgradePatches();
  }

  private void analyzeComponentUpgradePatches() throws GdrException,
                                                       IOException,
                                                       DataHandlerException {
    _componentMetaDataPatchHandler.analyzeUpgradePatches();
  }

  /**
   * The shared component handler needs the patch, check results and affected files set before
   * applyUpgradePatches runs.
   */
  private void applyComponentUpgradePatches(Patch patch,
                                            PatchCheckResults patchCheckResults,
                                            List<Path> affectedFilePaths) throws GdrException,
                                                                               IOException,
                                                                               DataHandlerException {
    _componentMetaDataPatchHandler.setPatch(patch);
    _componentMetaDataPatchHandler.setPatchCheckResults(patchCheckResults);
    _componentMetaDataPatchHandler.setAffectedFilePaths(affectedFilePaths);
    _componentMetaDataPatchHandler.applyUpgradePatches();
  }

  /**
   * Overwritten files are restored only after the component rollback; the map may be null when the
   * run started from processPatch.
   */
  private void rollbackComponentUpgradePatches(Patch patch,
                                               PatchCheckResults patchCheckResults,
                                               Map<ComponentReference, Map<File, File>> overwrittenFilesMap) throws GdrException,
                                                                                                                    IOException,
                                                                                                                    DataHandlerException {
    ComponentMetaDataPatchHandler componentMetaDataPatchHandler =
      new ComponentMetaDataPatchHandler(this, patch, patchCheckResults, null);
    componentMetaDataPatchHandler.setOverwrittenFiles(overwrittenFilesMap);
    componentMetaDataPatchHandler.rollbackUpgradePatches();
    componentMetaDataPatchHandler.restoreOverwrittenFiles();
  }

  /**
   * Runs only when some component is processed and affected files exist. For each processed
   * component with string-subs groups it prepares variables and keeps only the file entries that
   * resolve to affected files, then backs up templates and substitutes component by component.
   * Failures in the backup and substitution phase are wrapped in a localized error with the patch
   * UPI.
   */
  private void executeStringSubs(Patch patch,
                                 List<Path> affectedFiles,
                                 PatchCheckResults patchCheckResults) throws GdrException {
    Set<ComponentCheckResult> processedComponents =
        patchCheckResults
      .getComponentCheckResults(Result.PROCESS_COMPONENT);
    
    if ((!processedComponents.isEmpty()) &&
        (affectedFiles != null) &&
        (!affectedFiles.isEmpty())) {
      boolean globalObjectStoreInitialized = false;
      
      Map<Component, List<StringsubsGroup>> stringSubGroupMap =
        new LinkedHashMap<Component, List<StringsubsGroup>>();

      Home home = getHome();
      VariableResolverService variableService =
        VariableResolverService.getVariableResolverService();
      ComponentHelper compHelper =
        ComponentHelper.getInstance(home.getClassLoader());
      
      File componentMetadataHome =
        home.getMetaDataHome().getComponentMetaDataHome();
      for (ComponentCheckResult componentCheckResult: processedComponents) {
        PatchInventory.Component patchComponent = componentCheckResult.getComponent();
        if ("oracle.nextgen.metadata".equals(patchComponent.getName())) {
          continue;
        }
        
        Reference compRef =
          new QuickReference(patchComponent.getName(),
                             patchComponent.getVersion());
        // A component that cannot be loaded is logged and skipped, so one bad archive does not
        // stop substitution for the others.
        Component component =
          _componentCache.get(compRef);
        if (component == null) {
          try {
            component =
                compHelper.getComponentArchiveFromShipHome(componentMetadataHome,
                                                           compRef);
            _componentCache.put(compRef, component);
          } catch (Exception e) {
            _log.log(Level.WARNING, "Failed to load component: " + compRef, e);
            continue;
          }
        }
   
        Stringsubs componentStringSubs = component.getStringsubs();
        List<StringsubsGroup> stringSubsGroups =
          (componentStringSubs != null ? componentStringSubs.getGroups() : null);
        if (stringSubsGroups == null || stringSubsGroups.isEmpty()) {
          continue;
        }
        
        // The global variable store is set up once per call, and only when at least one component
        // actually has string-subs groups.
        if (!globalObjectStoreInitialized) {
          if (getStringSubsEnvHandler() != null) {
            getStringSubsEnvHandler().initVariables(variableService.getGlobalObjectStore());
          }
          globalObjectStoreInitialized = true;
        }
        
        // Resolve targets before initializing the component variables.
        component.setComponentTargets(ComponentMetaDataPatchHandler.getComponentTargets(home,
                                                                                       component));
        IObjectStore componentObjectStore =
          variableService.getObjectStore(component.getNamespace());

        compHelper.initComponentVariables(Collections.singletonList(component),
                                          variableService);

        // Product-family variables of every federated home are stored in the component's store so
        // file names and templates can refer to them.
        Set<Home> fohSet = home.getAllFederatedHomes(true);
        for (Home foh : fohSet) {
          for (String productFamily : foh.getProductFamilies()) {
            componentObjectStore
                .storeAll(ProductFamilyService.getInstance().generateProductFamilyVariables(productFamily,
                                                                                            foh.getHome().getAbsoluteFile()));
          }
        }

        for (StringsubsGroup stringsubsGroup : stringSubsGroups) {
          Map<Path, StringsubsFileEntry> patchedStringSubsFileEntries =
            new LinkedHashMap<Path, StringsubsFileEntry>();
          
          List<StringsubsFileEntry> fileEntries =
            stringsubsGroup.getFileEntries();
          for (StringsubsFileEntry fileEntry : fileEntries) {
          // The fileEntry may be relative to a variable, so always resolve this file.
            Path stringSubFile =
              NioHelper.getInstance()
                    .getPath(componentObjectStore.substitute(fileEntry.getName()));
            // Path.equals compares paths lexically, so a resolved entry only matches when it has
            // the same form as the affected path.
            if (affectedFiles.contains(stringSubFile)) {
              patchedStringSubsFileEntries.put(stringSubFile, fileEntry);
            }
          }
          
          if (!patchedStringSubsFileEntries.isEmpty()) {
            // Replaces the group's file entries with only the patched ones; this changes the group
            // of the cached component as well.
            stringsubsGroup
              .setFileEntries(new ArrayList<StringsubsFileEntry>(patchedStringSubsFileEntries.values()));
            List<StringsubsGroup> groups = stringSubGroupMap.get(component);
            if (groups == null) {
              groups = new ArrayList<StringsubsGroup>();
              stringSubGroupMap.put(component, groups);
            }
            groups.add(stringsubsGroup);
          }
        }
      }

      if (!stringSubGroupMap.isEmpty()) {
        try {
          Path templatesLoc =
            home.getInventoryDirectoryPath().resolve("Templates");
          Path templatesBackup =
            home.getInventoryDirectoryPath().resolve("Templates-Backup");
          Path originalTemplatesBackup = templatesBackup.resolve("originals");
          // The originals backup is taken once per home: only when it does not exist yet and the
          // Templates directory exists.
          if (!Files.exists(originalTemplatesBackup) && Files.isDirectory(templatesLoc)) {
            Map<Path, Path> filesCopied = copyDirectory(templatesLoc, originalTemplatesBackup);
            if (getStringSubsEnvHandler() != null) {
              getStringSubsEnvHandler().fixBackupPermissions(convertFileMapToStringPaths(filesCopied));
            }
          }

          for (Map.Entry<Component, List<StringsubsGroup>> entry : stringSubGroupMap.entrySet()) {
            StringsubsDefinition stringSubsDefinition =
              ComponentHelper.getInstance(home.getClassLoader()).getStringsubsDefinition(entry.getKey(),
                                                                                         entry.getValue());
            
            IObjectStore componentObjectStore =
              variableService.getObjectStore(entry.getKey().getNamespace());
            
            // Per-patch backups go under Templates-Backup/<patch UPI>/<name>_<version>; e.g. home
            // /h with entry /h/config/a.xml gives the relative path config/a.xml, so
            // Templates/config/a.xml is copied to Templates-Backup/<patch
            // UPI>/comp_1.0/config/a.xml.
            Path templatesBackupPatchDir =
              templatesBackup.resolve(patch.getPatchUpi()).resolve(entry.getKey()
                                                                   .getName()
                                                                   + "_" +
                                                                   entry.getKey()
                                                                   .getVersion());
  
            // Keep the templates as they are before the string substitution replaces them with the patch's.
            Map<String, String> patchBackupFiles = new HashMap<String, String>();
            for (StringsubsGroup stringsubsGroup : entry.getValue()) {
              for (StringsubsFileEntry fileEntry : stringsubsGroup.getFileEntries()) {
                String templatePath =
                  NioHelper.getInstance().getPath(home.getHome().getAbsolutePath())
                    .relativize(NioHelper.getInstance().getPath(componentObjectStore.substitute(fileEntry.getName())))
                    .toString();
                Path backupFile = templatesLoc.resolve(templatePath);
                Path patchDirBackupFile = templatesBackupPatchDir.resolve(templatePath);
                // A template already backed up for this patch is not copied again, so a repeated
                // run keeps the first backup.
                if (Files.exists(backupFile) && !Files.exists(patchDirBackupFile)) {
                  NioCopy.copyFile(backupFile, patchDirBackupFile);
                  patchBackupFiles.put(backupFile.toString(), patchDirBackupFile.toAbsolutePath().toString());
                }
              }
            }
            
            if (getStringSubsEnvHandler() != null) {
              getStringSubsEnvHandler().fixBackupPermissions(patchBackupFiles);
            }

            // Substitution writes into the Templates directory under the home path; the returned
            // file map only drives the permission fix.
            Map<String, String> backupFiles =
              ComponentHelper.getInstance(home.getClassLoader()).stringsub(stringSubsDefinition, 
                                                                           componentObjectStore,
                                                                           templatesLoc,
                                                                           home.getHome().getAbsolutePath());
            if (getStringSubsEnvHandler() != null) {
              getStringSubsEnvHandler().fixBackupPermissions(backupFiles);
            }
          }
        } catch (Exception e) {
          LocalizedGdrException ex =
            new LocalizedGdrException("70016", e, getHome(),
                                      patch.getPatchUpi());
          _log.throwing(PatchHandlerImpl.class.getName(), "executeStringSubs",
                        ex);
          throw ex;
        }
      }
    }
  }

  /**
   * For each processed component, collects the originating patch ids from the sessions recorded
   * for this patch in the pre-rollback snapshot, copies each matching
   * Templates-Backup/<id>/<name>_<version> directory back into Templates and deletes it. A copy
   * failure only logs a warning.
   */
  private void restoreStringSubsTemplateBackup(Patch patch,
                                               PatchCheckResults patchCheckResults,
                                               Registry unmodifiedRegistry) {
    RegistryHelper registryHelper =
        RegistryHelper.getInstance(getHome().getClassLoader());

    List<ComponentInfo> componentInfosForPatch =
      registryHelper.getComponentInfosForPatch(unmodifiedRegistry,
                                               patch.getPatchUpi());
    
    if (!componentInfosForPatch.isEmpty()) {
      Path templatesLoc =
        getHome().getInventoryDirectoryPath().resolve("Templates");
      Path templatesBackup =
        getHome().getInventoryDirectoryPath().resolve("Templates-Backup");
    
      Set<ComponentCheckResult> processResults = 
        patchCheckResults.getComponentCheckResults(Result.PROCESS_COMPONENT);
      for (ComponentCheckResult result : processResults) {
        Set<String> originalPatchIds = new HashSet<String>();
        PatchInventory.Component component = result.getComponent();
        List<ComponentInfo> matchingCompInfos =
          registryHelper.getComponentInfos(componentInfosForPatch,
                                           component.getName(),
                                           component.getVersion(),
                                           false);
        for (ComponentInfo matchingCompInfo: matchingCompInfos) {
          SessionInfo sessionInfo =
            registryHelper.getSessionInfoForPatch(matchingCompInfo, patch.getPatchUpi());
          // The backup directory is named after the session's originating patch id rather than the
          // current patch UPI; empty or missing ids are skipped.
          String originalPatchId = sessionInfo.getOriginatingPatchId();
          if (!StringUtil.isNullOrEmpty(originalPatchId, true)) {
            originalPatchIds.add(originalPatchId);
          }
        }
    
        for (String patchId: originalPatchIds) {
          Path templatesBackupPatchDir =
            templatesBackup.resolve(patchId);
          Path templatesBackupPatchCompDir =
            templatesBackupPatchDir.resolve(component.getName() + "_" +
                                            component.getVersion());
          if (Files.isDirectory(templatesBackupPatchCompDir)) {
            try {
              Map<Path, Path> filesCopied = copyDirectory(templatesBackupPatchCompDir, templatesLoc);
              if (getStringSubsEnvHandler() != null) {
                getStringSubsEnvHandler().fixBackupPermissions(convertFileMapToStringPaths(filesCopied));
              }
              
              NioDelete.delete(templatesBackupPatchCompDir);
            } catch (IOException e) {
              _log.warning("Failed to restore string subs backup files from " +
                           templatesBackupPatchCompDir + " to " + templatesLoc);
            }
  
            NioDelete.delete(templatesBackupPatchCompDir);
          }
        }
      }
    }
  }
  
  /**
   * Skipped when the system property is "true" or nothing was processed; for each installed
   * distribution it pairs each processed component's new archive with its pre-patch state when
   * either has product variables, and hands the pairs to DistributionHelper. All errors are logged
   * as warnings, so product variables never fail the patch.
   */
  private void updateProductVars(PatchCheckResults patchCheckResults, Map<Reference, Component> previousComponentStates) {
    if (!Boolean.getBoolean("PatchHandlerImpl.disable.productVars.update")) {
      Set<ComponentCheckResult> processedComponents = 
        patchCheckResults.getComponentCheckResults(Result.PROCESS_COMPONENT);
      
      if (!processedComponents.isEmpty()) {        
        try {
          Home home = getHome();
          Collection<DistributionTarget> distTargets = home.getInstalledDistributions();
          ComponentHelper compHelper = ComponentHelper.getInstance(home.getClassLoader());
          File componentMetadataHome = home.getMetaDataHome().getComponentMetaDataHome();
          for (DistributionTarget distTarget : distTargets) {
            Set<ComponentReference> compRefs = distTarget.getInstalledComponents();
            HashMap<Component, Component> components = new HashMap<Component, Component>();
            for (ComponentReference compRef : compRefs) {
              for (ComponentCheckResult componentCheckResult: processedComponents) {
                PatchInventory.Component patchComponent = componentCheckResult.getComponent();
                Reference quickRef =
                  new QuickReference(patchComponent.getName(), patchComponent.getVersion());
                // An installed reference is matched by equals against a name-and-version reference
                // for each processed component; the inner loop stops at the first match.
                if (compRef.equals(quickRef)) {
                  Component component = _componentCache.get(quickRef);
                  if (component == null) {
                    try {
                      component = compHelper.getComponentArchiveFromShipHome(componentMetadataHome, compRef);
                      _componentCache.put(quickRef, component);
                    } catch (Exception e) {
                      _log.log(Level.WARNING, "Failed to load component: " + quickRef, e);
                    }
                  }
                  
                  Component previousComponentState = previousComponentStates.get(quickRef);
                  if ((component != null && !component.getProductVariables().isEmpty()) ||
                      (previousComponentState != null && !previousComponentState.getProductVariables().isEmpty())) {
                    // Add entries even if previousComponentState is null
                    components.put(component, previousComponentState);
                  }
                  
                  break;
                }
              }
            }
            
            if (!components.isEmpty()) {
              DistributionHelper.getInstance().updateProductVariables(home.getInventoryDirectoryPath(), components, 
                                                                      distTarget.getDistributionName(), distTarget.getDistributionVersion());             
            }
          }
        } catch (Exception e) {
          _log.log(Level.WARNING, "Failed to update product variables.", e);
        }
      }
    }    
  }
  
  /**
   * Converts each pair to absolute path strings for the permission fix; a null map gives an empty
   * map.
   */
  public static Map<String, String> convertFileMapToStringPaths(Map<Path, Path> map) {
    Map<String, String> stringMap = new HashMap<String, String>();
    
    if (map != null) {
      for (Map.Entry<Path, Path> entry : map.entrySet()) {
        stringMap.put(entry.getKey().toAbsolutePath().toString(), entry.getValue().toAbsolutePath().toString());
      }
    }
    
    return stringMap;
  }
  
  public static Map<Path, Path> copyDirectory(Path from, Path to) throws IOException {
    return copyDirectory(from, to, null);
  }
  
  /**
   * Returns every copied file mapped from source to destination; directories are not listed in the
   * map.
   */
  public static Map<Path, Path> copyDirectory(Path from, Path to, FileFilter filter) throws IOException {
    Map<Path, Path> filesCopied = new HashMap<Path, Path>();
    
    copyDirectory(from, to, filter, filesCopied);
    
    return filesCopied;
  }

  /**
   * Copies the tree under from into to, recursing into subdirectories; e.g. from /a with b/c.txt
   * and to /t copies /a/b/c.txt to /t/b/c.txt. An empty subdirectory is still created, because the
   * recursive call creates its target.
   */
  public static void copyDirectory(Path from, Path to, FileFilter filter, Map<Path, Path> filesCopied) throws IOException {
    if (from == null || !Files.isDirectory(from))
      throw new IllegalArgumentException("You must provide a valid directory to copy from.");

    // The target may be missing but must not be an existing regular file.
    if (to == null || (Files.exists(to) && !Files.isDirectory(to)))
      throw new IllegalArgumentException("You must provide a valid directory to copy to.");

    if (!Files.exists(to))
      Files.createDirectories(to);

    // For each path in the directory
    try (DirectoryStream<Path> directoryStream= Files.newDirectoryStream(from))
    {
      for (Path child: directoryStream) {
        if (Files.isDirectory(child)) { // If it is a directory, recurse
          copyDirectory(child, to.resolve(child.getFileName()), filter, filesCopied);
        } else { // If it is a file, copy it over to the new location
          Path dest = to.resolve(child.getFileName());
          
          NioCopy.copy(child, dest);
          if (filesCopied != null) {
            filesCopied.put(child, dest);
          }
        }
      }
    }
  }
  
  /**
   * Each affected file is paired with an empty ordered set of names and passed with the patch UPI
   * to a generator for this home's path.
   */
  private void regenerateLibraries(Patch patch,
                                   List<Path> affectedFiles) throws LibraryException {
    
    Map<Path, Set<String>> affectedFilesMap = new LinkedHashMap<Path, Set<String>>();
    for (Path affectedFile: affectedFiles) {
      affectedFilesMap.put(affectedFile, new LinkedHashSet<String>());
    }
    LibraryGenerator libraryGenerator =
        new LibraryGeneratorImpl(getHome().getHome());
    libraryGenerator.regenerateLibraryPaths(affectedFilesMap, patch.getPatchUpi(),
                                            false);
  }

  /**
   * These getters give validateMetaData access to the distribution and feature-set maps that the
   * analyze step filled.
   */
  public DistributionMetaDataPatchHandler getDistributionMetaDataPatchHandler() {
    return _distributionMetaDataPatchHandler;
  }

  public FeatureSetMetaDataPatchHandler getFeatureSetMetaDataPatchHandler() {
    return _featureSetMetaDataPatchHandler;
  }

  public ComponentMetaDataPatchHandler getComponentMetaDataPatchHandler() {
    return _componentMetaDataPatchHandler;
  }
}
