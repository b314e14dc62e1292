package com.oracle.cie.gdr.dao.rgy;

/**
 * The action of a registry session (stored in lower case, as the constants are named).
 */
public enum SessionAction
{
   /**
    * The constant names are the stored values and are read back with valueOf. Renaming a constant
    * makes existing registries unreadable.
    */
   install, deinstall, upgrade, patch
}
