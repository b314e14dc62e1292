package com.oracle.cie.gdr.platform;

/**
 * A name an OUI platform answers to: the platform's own name, or the name of a group the platform
 * belongs to (for example "linux", "unix" or "ALL_PLATFORMS"), with the platform's operating
 * system family.
 */
public class PlatformInfoHolder
{
   private final String _name;
   private final String _osFamily;

   /**
    * @param name the platform or group name
    * @param osFamily the operating system family ("unix" or "windows"), null for the generic platform
    */
   public PlatformInfoHolder(String name, String osFamily)
   {
      _name = name;
      _osFamily = osFamily;
   }

   /**
    * @return the operating system family ("unix" or "windows"), null for the generic platform
    */
   public String getOsFamily()
   {
      return _osFamily;
   }

   /**
    * @param name a platform or group name
    * @return true if this holder answers to the name, ignoring case
    */
   public boolean matches(String name)
   {
      // A null name never matches, since equalsIgnoreCase(null) is false.
      return _name.equalsIgnoreCase(name);
   }
}
