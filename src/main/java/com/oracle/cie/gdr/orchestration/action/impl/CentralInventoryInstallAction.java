/*
 * Records the new Oracle home in a central inventory during the finish phase of an install, and
 * does nothing on deinstall. execute takes the inventory location from CUSTOM_INVENTORY_LOC, then
 * from the inventory_loc property of the file named by INVPTR_LOC, and otherwise from the
 * installer home's inventory directory. It loads the existing inventory file or creates a new
 * inventory, adds a home entry with the next index, saves it, and writes an oraInst.loc pointer
 * file. Any exception becomes a failure result.
 */
package com.oracle.cie.gdr.orchestration.action.impl;

import com.oracle.cie.common.comdev.ComdevHelper;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.Version;
import com.oracle.cie.gdr.dao.cin.CentralInventory;
import com.oracle.cie.gdr.dao.cin.Home;
import com.oracle.cie.gdr.helpers.CentralInventoryHelper;
import com.oracle.cie.gdr.nio.NioHelper;
import com.oracle.cie.gdr.orchestration.InstallActionFactory;
import com.oracle.cie.gdr.orchestration.InstallActionResult;
import com.oracle.cie.gdr.orchestration.InstallActionTarget;
import com.oracle.cie.gdr.orchestration.lifecycle.InstallPhase;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributes;
import java.util.Properties;
import java.util.Set;

/**
 *  Represents the logic that saves the central inventory.
 */
public class CentralInventoryInstallAction extends CommonInstallAction {

  public CentralInventoryInstallAction(InstallActionTarget target) {
    super(target);
  }

  @Override
  public String getName() {
    return "central-inventory";
  }

  @Override
  public String getDisplayName() {
    return "Central Inventory";
  }

  @Override
  public Set<Mode> getInstallActionModes() {
    return getModeSet(Mode.INSTALL,
                      Mode.DEINSTALL);
  }

  @Override
  public Set<InstallPhase> getInstallPhases(Mode mode) {
    return getInstallPhaseSet(InstallPhase.FINISH);
  }

  @Override
  public InstallActionResult execute() {
    try {
      if (this.getTarget().getMode().isInstallMode()) {
        String customInvLoc =
          this.getTarget().getServiceHolder().getVariableResolverService().get("CUSTOM_INVENTORY_LOC");
        // With no custom location, the inventory pointer file is tried next.
        if (StringUtil.isNullOrEmpty(customInvLoc, true)) {
          String invPtrLoc = this.getTarget().getServiceHolder().getVariableResolverService().get("INVPTR_LOC");
          if (StringUtil.isNullOrEmpty(invPtrLoc, true)) {
            customInvLoc = null;
          } else {
            Path invPtrLocPath = NioHelper.getInstance().getPath(invPtrLoc);
            // A pointer path that does not exist is an error, not a fallback, so the action fails.
            if (Files.exists(invPtrLocPath)) {
              Properties properties = new Properties();
              try (InputStream is = Files.newInputStream(invPtrLocPath)) {
                properties.load(is);
              }
              // If the file has no inventory_loc entry this gives null, which the next check
              // treats the same as having no custom location.
              customInvLoc = properties.getProperty("inventory_loc");
            } else {
              throw new GdrException("The INVPTR_LOC provided did not exist: " + invPtrLoc);
            }
          }
        }
        Path centralInventoryPath = null;
        // Without any custom location, the installer home's own inventory directory is used.
        if (StringUtil.isNullOrEmpty(customInvLoc, true)) {
          centralInventoryPath = this.getTarget().getInstaller().getHome().getInventoryDirectoryPath();
        } else {
          centralInventoryPath = NioHelper.getInstance().getPath(customInvLoc);
        }
        Path inventoryXmlPath = CentralInventoryHelper.getInstance().getInventoryXmlPath(centralInventoryPath);
        CentralInventory centralInventory;
        if (Files.exists(inventoryXmlPath)) {
          centralInventory = CentralInventoryHelper.getInstance().getCentralInventory(inventoryXmlPath);
        } else {
          // A new inventory gets the running release version and a fixed minimum version before
          // its first home is added.
          centralInventory = new CentralInventory();
          centralInventory.setSavedWith(Version.getReleaseVersion());
          centralInventory.setMinimumVer("2.1.0.6.0");
        }
        // The name is OracleHome plus one more than the highest existing index; for example, a
        // highest index of 2 gives OracleHome3.
        int homeIndex = centralInventory.getHighestIdx() + 1;
        String homeName = "OracleHome" + homeIndex;
        String homeType = "O";
        centralInventory.addHome(new Home(homeName, this.getTarget().getHomePath().toString(), homeType));
        // The inventory is saved before the pointer file is written, so a failure while writing
        // the pointer still leaves the new home recorded.
        CentralInventoryHelper.getInstance().save(centralInventory, inventoryXmlPath);
        String group = null;
        Path oraInstLocPath = null;
        // On non-Windows systems the pointer goes into the new home and carries the group that
        // owns the home directory, read without following a symlink at that path. On Windows the
        // group stays null and the pointer goes into the installer home's inventory directory.
        if (!ComdevHelper.isWindows()) {
          // place oraInst.loc into ${ORACLE_HOME}
          PosixFileAttributes posixFileAttributes =
            Files.readAttributes(this.getTarget().getHomePath(), PosixFileAttributes.class,
                                 new LinkOption[] { LinkOption.NOFOLLOW_LINKS });
          group = posixFileAttributes.group().toString();
          oraInstLocPath = this.getTarget().getHomePath().resolve("oraInst.loc");
        } else {
          oraInstLocPath = this.getTarget().getInstaller().getHome().getInventoryDirectoryPath().resolve("oraInst.loc");
        }

        CentralInventoryHelper.getInstance().createOraInvPtr(centralInventoryPath, oraInstLocPath, group);
      } else if (this.getTarget().getMode().isDeInstallMode()) {
        // nothing is done on deinstall
      }
    } catch (Exception e) {
      // Every exception, including a missing INVPTR_LOC file, is returned as a failure result and
      // not thrown on.
      return InstallActionFactory.getFailureResult(this, "Failed to create central inventory.", e);
    }
    return InstallActionFactory.getSuccessResult(this);
  }

}
