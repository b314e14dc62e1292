package com.oracle.cie.gdr.orchestration.lifecycle;

/**
 * The phases of an installation in which install actions run, in the order they run.
 */
public enum InstallPhase
{
   /** After the components were installed, before the installation is recorded as complete. */
   POST_PROCESS,

   /** After the installation was recorded as complete. */
   FINISH
}
