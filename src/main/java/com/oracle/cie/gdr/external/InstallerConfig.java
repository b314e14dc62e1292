package com.oracle.cie.gdr.external;

import com.oracle.cie.gdr.dao.cmn.Reference;

/**
 * Configuration entry points offered to installers.
 */
public class InstallerConfig
{
   /**
    * Static entry points only; no instances.
    */
   private InstallerConfig()
   {
   }

   /**
    * Creates a reference to a distribution, feature set or component.
    *
    * @param name the name
    * @param version the version
    * @return a detached reference holding the name and version
    */
   public static Reference createReference(String name, String version)
   {
      // A new reference on every call; nothing here checks that the name and version exist.
      return new Reference(name, version, null);
   }
}
