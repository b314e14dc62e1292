package com.oracle.cie.gdr.orchestration;

import com.oracle.cie.gdr.orchestration.action.impl.CommonInstallAction;

import java.util.List;

/**
 * Holds the install actions of an operation and what they work on.
 */
public class InstallActionManager
{
   private final InstallActionTarget _target;
   private final List<CommonInstallAction> _actions;

   /**
    * @param target what the actions work on
    * @param actions the actions, in the order they run within a phase
    */
   public InstallActionManager(InstallActionTarget target, List<CommonInstallAction> actions)
   {
      _target = target;
      // The list is stored as given, not copied, so later changes the caller makes to it show
      // through getInstallActions.
      _actions = actions;
   }

   /**
    * @return what the actions work on
    */
   public InstallActionTarget getInstallActionTarget()
   {
      return _target;
   }

   /**
    * @return the actions, in the order they run within a phase
    */
   public List<CommonInstallAction> getInstallActions()
   {
      return _actions;
   }

   /**
    * @return an executor running the operation with the actions
    */
   public InstallActionExecutor getInstallActionExecutor()
   {
      // Each call returns a new executor over this manager; none is cached here.
      return new InstallActionExecutor(this);
   }
}
