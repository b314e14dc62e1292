package com.oracle.cie.gdr.libraries;

import com.oracle.cie.common.Version;
import com.oracle.cie.common.util.StringUtil;

/**
 * The version a library is looked up by. An empty version matches every library version.
 */
public class LibraryVersion
{
   private final String _version;

   /**
    * @param version the version, may be null or empty
    */
   public LibraryVersion(String version)
   {
      _version = version;
   }

   /**
    * @param version the version of a library
    * @return true if this version is empty, or names the same version (trailing zero parts aside)
    */
   public boolean matches(String version)
   {
      // A null or empty version here is a wildcard.
      if (StringUtil.isNullOrEmpty(_version, true))
      {
         return true;
      }
      // With a version of its own, a null or empty library version never matches.
      return !StringUtil.isNullOrEmpty(version, true) && new Version(_version).equals(new Version(version));
   }

   /**
    * @return the version as given
    */
   @Override
   public String toString()
   {
      return _version;
   }
}
