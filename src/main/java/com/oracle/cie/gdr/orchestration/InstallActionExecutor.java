package com.oracle.cie.gdr.orchestration;

import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.installation.Installer;
import com.oracle.cie.gdr.orchestration.action.impl.CommonInstallAction;
import com.oracle.cie.gdr.orchestration.lifecycle.InstallPhase;
import com.oracle.cie.gdr.utils.GdrException;

import java.nio.file.Path;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs an installation with the install actions of its manager.
 */
public class InstallActionExecutor
{
   private static final Logger _log = Logger.getLogger(InstallActionExecutor.class.getName());

   private final InstallActionManager _manager;

   /**
    * The constructor is package-private, so an executor is only made for its manager inside this
    * package.
    */
   InstallActionExecutor(InstallActionManager manager)
   {
      _manager = manager;
   }

   /**
    * Runs the whole installation: starts it, installs the components of each selected feature set
    * (copying the files of their targets into the home), runs the {@link InstallPhase#POST_PROCESS}
    * actions, completes the installation and runs the {@link InstallPhase#FINISH} actions.
    *
    * @throws InstallActionException a step of the installation or an action failed
    */
   public void execute() throws InstallActionException
   {
      InstallActionTarget target = _manager.getInstallActionTarget();
      Installer installer = target.getInstaller();
      Path homePath = target.getHomePath();
      try
      {
         installer.startInstall();
         for (FeatureSet feature : installer.getSelectedFeatures())
         {
            if (installer.startFeatureInstall(feature))
            {
               for (Component component : installer.getComponents(feature))
               {
                  Map<String, Integer> overwritten = null;
                  // overwritten stays null for a component whose installation does not proceed;
                  // completeComponentInstall is called either way.
                  if (installer.startComponentInstall(component))
                  {
                     overwritten = InstallActionHelper.installComponent(component, installer, homePath);
                  }
                  installer.completeComponentInstall(component, overwritten);
               }
            }
            // This is called for every selected feature, including one that startFeatureInstall
            // declined.
            installer.completeFeatureInstall(feature);
         }
         // POST_PROCESS actions run after every file is copied but before the installation is
         // completed. FINISH actions run only after completion.
         execute(InstallPhase.POST_PROCESS);
         installer.completeInstall();
         execute(InstallPhase.FINISH);
      }
      catch (InstallActionException e)
      {
         // The exception is rethrown as is. Without this clause, the GdrException clause below
         // would wrap it a second time.
         throw e;
      }
      catch (GdrException e)
      {
         // Any other GdrException from the installer or from copying is wrapped with the home
         // path.
         throw new InstallActionException("The installation into " + homePath + " failed.", e);
      }
   }

   /**
    * Runs, in order, the actions of the manager that run in a phase of the operation's mode.
    *
    * @param phase the phase
    * @throws InstallActionException an action failed
    */
   public void execute(InstallPhase phase) throws InstallActionException
   {
      Mode mode = _manager.getInstallActionTarget().getMode();
      // Actions run in the manager's list order; the first failure stops the ones after it.
      for (CommonInstallAction action : _manager.getInstallActions())
      {
         // An action runs only when it supports the mode and lists this phase among that mode's
         // phases.
         if (action.getInstallActionModes().contains(mode) && action.getInstallPhases(mode).contains(phase))
         {
            if (_log.isLoggable(Level.FINE))
            {
               _log.fine("Running install action " + action.getName() + " in phase " + phase);
            }
            InstallActionResult result = action.execute();
            if (!result.isSuccess())
            {
               // The result's exception may be null, which gives an InstallActionException with no
               // cause.
               throw new InstallActionException(action.getDisplayName() + ": " + result.getMessage(),
                                                result.getException());
            }
         }
      }
   }
}
