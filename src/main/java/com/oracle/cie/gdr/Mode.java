package com.oracle.cie.gdr;

/**
 * The operation GDR loads meta-data for: installing into a home, removing from a home, or
 * packaging a ship home or a component.
 */
public enum Mode
{
   /** Install into a home. */
   INSTALL,

   /**
    * Load what an installation would install without installing it (e.g. to query the files a
    * feature set would create); no directory map is needed.
    */
   QUERY_INSTALL,

   /** Remove from a home. */
   DEINSTALL,

   /** Package a ship home from a source home. */
   PACKAGE_SHIPHOME,

   /** Package a component archive from a source home. */
   PACKAGE_COMPONENT;

   /**
    * @return true when installing, a query installation included
    */
   public boolean isInstallMode()
   {
      // QUERY_INSTALL counts as installing, so checks on isInstallMode also run for queries; use
      // isQueryInstallMode to tell them apart.
      return this == INSTALL || this == QUERY_INSTALL;
   }

   /**
    * @return true for a query installation
    */
   public boolean isQueryInstallMode()
   {
      return this == QUERY_INSTALL;
   }

   /**
    * @return true when removing from a home
    */
   public boolean isDeInstallMode()
   {
      return this == DEINSTALL;
   }

   /**
    * @return true when packaging a ship home or a component
    */
   public boolean isPackagingMode()
   {
      // DEINSTALL is neither installing nor packaging, and no mode is both.
      return isShiphomePackagingMode() || isComponentPackagingMode();
   }

   /**
    * @return true when packaging a ship home
    */
   public boolean isShiphomePackagingMode()
   {
      return this == PACKAGE_SHIPHOME;
   }

   /**
    * @return true when packaging a component
    */
   public boolean isComponentPackagingMode()
   {
      return this == PACKAGE_COMPONENT;
   }
}
