/*
 * Stand-in for the outside com.oracle.cie.nextgen.common.inputs.enums.OperationModeType (not served
 * by any registry): only the members GDR calls.
 */
package com.oracle.cie.nextgen.common.inputs.enums;

/**
 * The operation a command line asks for, named by its flag (e.g. {@code -regenerateLibraries}).
 */
public enum OperationModeType
{
   REGENERATE_LIBRARIES("regenerateLibraries"),
   INSTALLER_UPDATE("installerUpdate");

   private final String _flag;

   private OperationModeType(String flag)
   {
      _flag = flag;
   }

   /**
    * @return the command-line flag of the mode, without its leading "-"
    */
   public String getFlag()
   {
      return _flag;
   }

   public boolean isInstallerUpdate()
   {
      return this == INSTALLER_UPDATE;
   }
}
