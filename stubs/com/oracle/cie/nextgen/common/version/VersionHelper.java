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

   /**
    * Compares two dotted versions part by part, as {@link com.oracle.cie.common.Version} does.
    *
    * @return -1, 0 or 1 as {@code versionA} is lower than, equal to or higher than {@code versionB}
    */
   public static int compare(String versionA, String versionB)
   {
      return Integer.signum(new com.oracle.cie.common.Version(versionA).compareTo(new com.oracle.cie.common.Version(versionB)));
   }

   /**
    * Compares the first {@code parts} parts of two dotted versions (missing parts count as 0).
    *
    * @return -1, 0 or 1 as {@code versionA} is lower than, equal to or higher than {@code versionB}
    */
   public static int compare(String versionA, String versionB, int parts)
   {
      return compare(firstParts(versionA, parts), firstParts(versionB, parts));
   }

   private static String firstParts(String version, int parts)
   {
      String[] split = version.trim().split("[._-]");
      return String.join(".", java.util.Arrays.copyOf(split, Math.min(parts, split.length)));
   }
}
