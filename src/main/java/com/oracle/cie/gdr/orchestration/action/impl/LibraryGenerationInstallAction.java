/*
 * During the post-process phase of an install, runs each post-process feature's operation, then
 * library processing. It then marks components that replace others for regeneration and processes
 * pending POM files. A failure in a single feature operation is only logged, while any later
 * exception makes the whole action fail.
 */
package com.oracle.cie.gdr.orchestration.action.impl;

import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.helpers.RegenerationHelper;
import com.oracle.cie.gdr.installation.DefaultInstallerWrapper;
import com.oracle.cie.gdr.installation.Installer;
import com.oracle.cie.gdr.libraries.LibraryProcessorManager;
import com.oracle.cie.gdr.maven.PomProcessor;
import com.oracle.cie.gdr.orchestration.InstallActionFactory;
import com.oracle.cie.gdr.orchestration.InstallActionResult;
import com.oracle.cie.gdr.orchestration.InstallActionTarget;
import com.oracle.cie.gdr.orchestration.lifecycle.InstallPhase;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Represents the logic that generates libraries (e.g., FMW HK2).
 */
public class LibraryGenerationInstallAction extends CommonInstallAction {

  private static final Logger _log = Logger.getLogger(LibraryGenerationInstallAction.class.getName());

  public LibraryGenerationInstallAction(InstallActionTarget target) {
    super(target);
  }

  @Override
  public String getName() {
    return "library-generation";
  }

  @Override
  public String getDisplayName() {
    return "Library Generation";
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
    Set<FeatureSet> affectedSingletonFeatures = new LinkedHashSet<FeatureSet>();
    Set<Component> affectedSingletonComponents = new LinkedHashSet<Component>();

    try {
      Set<FeatureSet> features = installer.getPostProcessFeatures();
      for (FeatureSet feature : features) {
        // Each feature runs in its own try block, so one failing feature neither stops the others
        // nor fails the action.
        try {
          installer.processPostFeatureOperation(feature);
        } catch (Exception e) {
          _log.log(Level.WARNING, "Failure occurred while post processing feature set " + feature, e);
        }
      }

      // Runs only after every feature operation has been attempted.
      LibraryProcessorManager.processLibraries();
      if (!affectedSingletonFeatures.isEmpty()) {
        RegenerationHelper.getInstance().addModifiedFeatureSets(affectedSingletonFeatures);
      }
      // Components whose hasReplaces is true are kept in iteration order and passed to the
      // regeneration helper only if there is at least one.
      for (Component comp : installer.getComponents()) {
        if (comp.hasReplaces()) {
          affectedSingletonComponents.add(comp);
        }
      }
      if (!affectedSingletonComponents.isEmpty()) {
        RegenerationHelper.getInstance().addModifiedComponents(affectedSingletonComponents);
      }
      // Pending POMs need an InstallerWrapper, so the installer is wrapped; this runs last, after
      // the regeneration marks are recorded.
      PomProcessor.processPendingPOMs(new DefaultInstallerWrapper(installer), Mode.INSTALL);

    } catch (Exception e) {
      return InstallActionFactory.getFailureResult(this, "Failure occurred during post featureset processing.", e);
    }
    return InstallActionFactory.getSuccessResult(this);
  }

}
