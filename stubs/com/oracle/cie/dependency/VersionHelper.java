/*
 * Stand-in for the outside com.oracle.cie.dependency.VersionHelper (not served by any registry):
 * only the members GDR calls.
 */
package com.oracle.cie.dependency;

import com.oracle.cie.common.Version;
import com.oracle.cie.dependency.dao.VersionRange;

import java.util.List;

public class VersionHelper
{
   /**
    * @return true if one of the ranges holds the version
    */
   public static boolean isVersionWithinRanges(Version version, List<VersionRange> ranges)
   {
      for (VersionRange range : ranges)
         if (range.contains(version))
            return true;
      return false;
   }
}
