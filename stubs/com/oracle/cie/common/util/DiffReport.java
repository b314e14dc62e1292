/*
 * Stand-in for the outside com.oracle.cie.common.util.DiffReport (not served by any registry):
 * only the members GDR calls. GDR makes no report itself; it hands on one its caller gives.
 */
package com.oracle.cie.common.util;

/**
 * Collects the differences found while comparing two archives: for each changed entry, a
 * description of the change.
 */
public class DiffReport
{
   /**
    * @param entry the changed entry
    * @param description how it changed
    * @param details more on the change, may be null
    */
   public synchronized void addDiff(String entry, String description, String details)
   {
   }

   /**
    * @return true to describe where binary files differ, not only that they do
    */
   public boolean getShowBinaryDiff()
   {
      return false;
   }
}
