/*
 * Stand-in for the outside com.oracle.cie.common.util.DiffReport (not served by any registry):
 * only the members GDR calls.
 */
package com.oracle.cie.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the differences found while comparing two archives: for each changed entry, a
 * description of the change.
 */
public class DiffReport
{
   private final boolean _showBinaryDiff;
   private final List<String[]> _diffs = new ArrayList<String[]>();

   /**
    * @param showBinaryDiff true to describe where binary files differ, not only that they do
    */
   public DiffReport(boolean showBinaryDiff)
   {
      _showBinaryDiff = showBinaryDiff;
   }

   /**
    * @param entry the changed entry
    * @param description how it changed
    * @param details more on the change, may be null
    */
   public synchronized void addDiff(String entry, String description, String details)
   {
      _diffs.add(new String[] { entry, description, details });
   }

   public boolean getShowBinaryDiff()
   {
      return _showBinaryDiff;
   }
}
