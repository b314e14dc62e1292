/*
 * Stand-in for the outside com.oracle.cie.dependency.mgmt.Version (not served by any registry):
 * only the members GDR calls.
 */
package com.oracle.cie.dependency.mgmt;

/**
 * An artifact version: a base version, optionally followed by {@code -<qualifier>}
 * (e.g. {@code 12.2.1.0.0-150101.1200}). Made by {@link DependencyManagementFactory}.
 */
public class Version
{
   private final String _version;

   protected Version(String version)
   {
      _version = version;
   }

   /**
    * @return the whole version
    */
   public String getVersion()
   {
      return _version;
   }

   /**
    * @return the version without its qualifier
    */
   public String getBaseVersion()
   {
      int dash = _version.indexOf('-');
      return dash < 0 ? _version : _version.substring(0, dash);
   }

   /**
    * Compares the dotted versions part by part, as {@link com.oracle.cie.common.Version} does.
    */
   public int compareTo(Version other)
   {
      return new com.oracle.cie.common.Version(_version).compareTo(new com.oracle.cie.common.Version(other._version));
   }
}
