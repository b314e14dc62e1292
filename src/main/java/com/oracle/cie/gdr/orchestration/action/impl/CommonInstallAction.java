package com.oracle.cie.gdr.orchestration.action.impl;

import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.orchestration.InstallActionResult;
import com.oracle.cie.gdr.orchestration.InstallActionTarget;
import com.oracle.cie.gdr.orchestration.lifecycle.InstallPhase;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

/**
 * An install action: work done on the target in given phases of the operations of given modes.
 */
public abstract class CommonInstallAction
{
   /**
    * Several actions may share one target, so what one action changes through it is seen by the
    * others.
    */
   private final InstallActionTarget _target;

   /**
    * @param target what the action works on
    */
   public CommonInstallAction(InstallActionTarget target)
   {
      _target = target;
   }

   /**
    * @return what the action works on
    */
   public InstallActionTarget getTarget()
   {
      return _target;
   }

   /**
    * @return the name identifying the action
    */
   public abstract String getName();

   /**
    * @return the name of the action shown to users
    */
   public abstract String getDisplayName();

   /**
    * @return the modes of the operations the action runs in
    */
   public abstract Set<Mode> getInstallActionModes();

   /**
    * @param mode the mode of the operation
    * @return the phases the action runs in
    */
   public abstract Set<InstallPhase> getInstallPhases(Mode mode);

   /**
    * Does the work of the action.
    *
    * @return its outcome
    */
   public abstract InstallActionResult execute();

   /**
    * @param modes modes
    * @return a new set of the modes
    */
   protected Set<Mode> getModeSet(Mode... modes)
   {
      // EnumSet.copyOf throws IllegalArgumentException when given no modes, because an empty list
      // gives it no element type; a null mode throws NullPointerException. Pass at least one.
      return EnumSet.copyOf(Arrays.asList(modes));
   }

   /**
    * @param phases phases
    * @return a new set of the phases
    */
   protected Set<InstallPhase> getInstallPhaseSet(InstallPhase... phases)
   {
      // Same rule as for modes: at least one phase and no null phase, or EnumSet.copyOf throws.
      return EnumSet.copyOf(Arrays.asList(phases));
   }
}
