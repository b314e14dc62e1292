/*
 * Stand-in for the outside com.oracle.cie.dependency.dao.VersionRange (not served by any registry):
 * only the members GDR calls.
 */
package com.oracle.cie.dependency.dao;

import com.oracle.cie.common.Version;
import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

/**
 * A {@code version-range} element; its {@code range} attribute is written in interval notation:
 * {@code [1.0,2.0)} holds 1.0 up to but not including 2.0, an empty bound is open, and a plain
 * version holds only itself.
 */
public class VersionRange extends AbstractDataHandlerWrapper
{
   public VersionRange(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @return true if the range holds the version
    */
   public boolean contains(Version version)
   {
      String range = getStringAttribute("range").trim();
      if (!range.startsWith("[") && !range.startsWith("("))
         return version.equals(new Version(range));

      String[] bounds = range.substring(1, range.length() - 1).split(",", -1);
      String min = bounds[0].trim();
      String max = bounds[bounds.length - 1].trim();
      if (!min.isEmpty())
      {
         int c = version.compareTo(new Version(min));
         if (c < 0 || (c == 0 && range.startsWith("(")))
            return false;
      }
      if (!max.isEmpty())
      {
         int c = version.compareTo(new Version(max));
         if (c > 0 || (c == 0 && range.endsWith(")")))
            return false;
      }
      return true;
   }
}
