/*
 * Stand-in for the outside com.oracle.cie.common.comdev.ComdevHelper (not served by any registry):
 * only the members GDR calls.
 */
package com.oracle.cie.common.comdev;

import java.io.File;

public class ComdevHelper
{
   /** True on Windows. */
   public static final boolean cIsWin32 = File.separatorChar == '\\';

   public static boolean isWindows()
   {
      return cIsWin32;
   }
}
