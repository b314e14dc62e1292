/*
 * Stand-in for the outside com.oracle.cie.nextgen.common.utils.Util (not served by any registry):
 * only the members GDR calls.
 */
package com.oracle.cie.nextgen.common.utils;

import java.io.File;
import java.io.IOException;

public class Util
{
   /**
    * @return the canonical form of the path
    */
   public static String getCanonicalPath(String path) throws IOException
   {
      return new File(path).getCanonicalPath();
   }
}
