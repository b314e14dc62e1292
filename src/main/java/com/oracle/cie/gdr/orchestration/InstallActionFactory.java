package com.oracle.cie.gdr.orchestration;

import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.installation.Installer;
import com.oracle.cie.gdr.orchestration.action.impl.CommonInstallAction;
import com.oracle.cie.gdr.orchestration.action.impl.StringSubsInstallAction;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates the results of install actions, and the manager of the install actions of a patch's
 * component archive installation, whose executor runs that whole installation for the patch
 * handler. The installer of a distribution (the host) hands its own install actions to a
 * {@link InstallActionManager} and runs them with its executor.
 */
public class InstallActionFactory
{
   private static final Logger _log = Logger.getLogger(InstallActionFactory.class.getName());

   private InstallActionFactory()
   {
   }

   /**
    * The install actions of the installation of a patch's component archives into a home that is
    * already installed: only string substitution; the patch regenerates the libraries itself,
    * and the home is already in the central inventory.
    *
    * @param installer the installer
    * @return the manager of the installation's install actions
    */
   public static InstallActionManager getPatchInstallActionManager(Installer installer)
   {
      InstallActionTarget target = getInstallActionTarget(installer);
      List<CommonInstallAction> actions = new ArrayList<CommonInstallAction>();
      // String substitution is the only action added; the list order is the run order.
      actions.add(new StringSubsInstallAction(target));
      return new InstallActionManager(target, actions);
   }

   /**
    * @param action the action
    * @return the result of an action that succeeded
    */
   public static InstallActionResult getSuccessResult(CommonInstallAction action)
   {
      if (_log.isLoggable(Level.FINE))
      {
         _log.fine("Install action " + action.getName() + " succeeded.");
      }
      // A success result carries no message and no exception.
      return new InstallActionResult(true, null, null);
   }

   /**
    * @param action the action
    * @param message the description of the failure
    * @param exception the cause of the failure, may be null
    * @return the result of an action that failed
    */
   public static InstallActionResult getFailureResult(CommonInstallAction action, String message, Exception exception)
   {
      // Every failure is logged at SEVERE here, before the executor turns it into an exception.
      _log.log(Level.SEVERE, "Install action " + action.getName() + " failed: " + message, exception);
      return new InstallActionResult(false, message, exception);
   }

   private static InstallActionTarget getInstallActionTarget(Installer installer)
   {
      // The target always has Mode.INSTALL, with the session's service holder and the home path of
      // the installer.
      return new InstallActionTarget(Mode.INSTALL, installer.getInstallationSession().getServiceHolder(), installer,
                                     installer.getHome().getHomePath());
   }
}
