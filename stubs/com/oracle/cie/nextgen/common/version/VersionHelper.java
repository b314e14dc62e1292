/*
 * Stand-in for the outside com.oracle.cie.nextgen.common.version.VersionHelper (not served by any registry).
 */
package com.oracle.cie.nextgen.common.version;

public class VersionHelper
{
   /**
    * @return the first segments of a version: ("1.8.0_31", 2) gives "1.8"; null when it has fewer
    */
   public static String getVersionPrefix(String version, int segments)
   {
      String[] parts = version.split("[._-]");
      if (parts.length < segments)
         return null;
      return String.join(".", java.util.Arrays.copyOf(parts, segments));
   }
}
