/*
 * During the post-process phase of an install, applies string substitutions to each post-process
 * component that declares them, then copies file permissions from the original files onto the
 * backups the substitution created. Before each component's substitution, the product family map
 * of the federated Oracle homes is stored in that component's namespace object store. The
 * templates directory and the Oracle home path are worked out once and passed to every
 * substitution. The first exception ends the loop and returns a failure result.
 */
package com.oracle.cie.gdr.orchestration.action.impl;

import com.oracle.cie.common.util.IObjectStore;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.helpers.PlatformInfoHelper;
import com.oracle.cie.gdr.installation.Installer;
import com.oracle.cie.gdr.nio.NioHelper;
import com.oracle.cie.gdr.orchestration.InstallActionFactory;
import com.oracle.cie.gdr.orchestration.InstallActionResult;
import com.oracle.cie.gdr.orchestration.InstallActionTarget;
import com.oracle.cie.gdr.orchestration.lifecycle.InstallPhase;
import com.oracle.cie.gdr.services.ProductFamilyService;
import com.oracle.cie.gdr.services.VariableResolverService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Represents the logic that does string subs.
 */
public class StringSubsInstallAction extends CommonInstallAction {

  private static final Logger _log = Logger.getLogger(StringSubsInstallAction.class.getName());
  /**
   * Name of the subdirectory of the inventory directory that is passed to the substitution as its
   * templates location.
   */
  public static final String TEMPLATES_DIR = "Templates";

  public StringSubsInstallAction(InstallActionTarget target) {
    super(target);
  }

  @Override
  public String getName() {
    return "string-substitution";
  }

  @Override
  public String getDisplayName() {
    return "String Substitution";
  }

  @Override
  public Set<Mode> getInstallActionModes() {
    return getModeSet(Mode.INSTALL);
  }

  @Override
  public Set<InstallPhase> getInstallPhases(Mode mode) {
    return getInstallPhaseSet(InstallPhase.POST_PROCESS);
  }

  @Override
  public InstallActionResult execute() {
    Installer installer = this.getTarget().getInstaller();
    // A null set means there is nothing to substitute, and the action succeeds.
    Set<Component> components = installer.getPostProcessComponents();
    String oracleHomeStr = installer.getHome().getHomePath().toString();
    Path templatesDir = installer.getHome().getInventoryDirectoryPath().resolve(TEMPLATES_DIR);

    try {
      if (components != null) {

        //get the productFamilies Map
        Map<String,String> productFamiliesMap = ProductFamilyService.getInstance().getFederatedOracleHomeProductFamiliesMap(installer);

        for (Component component : components) {
          //make the product families available to the component's string subs
          if (component.hasStringsubs()) {

            IObjectStore componentObjectStore = VariableResolverService.getVariableResolverService().
                                                                                getObjectStore(component.getNamespace());
            componentObjectStore.storeAll(productFamiliesMap);

            // Returns a map from each original file path to its backup path, which goes straight
            // to fixBackupPermissions.
            Map<String,String> backupFiles =
              ComponentHelper.getInstance().stringsub(component, VariableResolverService.getVariableResolverService(),
                                                      templatesDir, oracleHomeStr);
            // Permissions are fixed for each component right after its substitution, so an
            // IOException here also skips the remaining components.
            fixBackupPermissions(backupFiles);
          }
        }
      }
    } catch (Exception e) {
      return InstallActionFactory.getFailureResult(this, "String subs failed", e);
    }
    return InstallActionFactory.getSuccessResult(this);
  }

  /**
   * This ensures that permissions on backup files are set to those of the original files.
   * <p/>
   * Only done on non-Windows platforms.
   *
   * @param backupFiles map of original file paths to their backup file paths
   */
  public static void fixBackupPermissions(Map<String,String> backupFiles) throws IOException {
    // Windows is detected from the platform helper's current platform id, not from the file
    // system.
    final boolean windows = 
        PlatformInfoHelper.getInstance().isInWindowsGroup(PlatformInfoHelper.getInstance().getCurrentPlatformId());

    if (!windows && (backupFiles != null) && (backupFiles.size() > 0)) {
      for (Map.Entry<String,String> entry : backupFiles.entrySet()) {
        // get the permissions of the original file
        final Set<PosixFilePermission> originalPerms =
          Files.getPosixFilePermissions(NioHelper.getInstance().getPath(entry.getKey()));

        // set the permissions on the backup file
        Path backedupFile = NioHelper.getInstance().getPath(entry.getValue());
        _log.finest
        (
          new StringBuilder()
            .append("Setting permissions of backed up file \"")
            .append(backedupFile)
            .append("\"")
            .append(" to ")
            .append(PosixFilePermissions.toString(originalPerms))
            .toString()
        );

        // Copies the exact permission set; for example, an original with rwxr-x--- leaves the
        // backup with rwxr-x--- too.
        Files.setPosixFilePermissions(backedupFile, originalPerms);

      }
    } else {
      _log.finest("Backup files map is null or empty");
    }
  }

}
