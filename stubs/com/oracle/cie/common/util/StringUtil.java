/*
 * Stand-in for the outside com.oracle.cie.common.util.StringUtil (not served by any registry):
 * only the members GDR calls.
 */
package com.oracle.cie.common.util;

public class StringUtil
{
   public static boolean isNullOrEmpty(String value)
   {
      return value == null || value.isEmpty();
   }

   public static boolean isNullOrEmpty(String value, boolean trim)
   {
      return value == null || (trim ? value.trim() : value).isEmpty();
   }
}
