package com.oracle.cie.gdr.selection;

/**
 * The installation status of a distribution, feature set, component, target or patch, as the
 * registry records it. An upgraded item is still installed: it was replaced in place by a newer
 * version.
 */
public enum Status
{
   installed, notinstalled, upgraded;

   /**
    * @return true if installed or upgraded
    */
   public boolean isInstalled()
   {
      // Upgraded counts as installed; only notinstalled does not.
      return this != notinstalled;
   }

   /**
    * @return true if upgraded
    */
   public boolean isUpgraded()
   {
      return this == upgraded;
   }

   /**
    * Reads a status as it is stored in an XML attribute.
    *
    * @param value the stored value, may be null
    * @return the status, {@link #notinstalled} when no value is stored
    */
   public static Status fromValue(String value)
   {
      // Surrounding whitespace is ignored, but valueOf is case-sensitive. An unknown value such as
      // "Installed" throws IllegalArgumentException.
      return (value == null || value.trim().isEmpty()) ? notinstalled : valueOf(value.trim());
   }

   /**
    * @return true if not installed
    */
   public boolean isNotInstalled()
   {
      return this == notinstalled;
   }
}
