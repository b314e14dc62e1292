/*
 * Stand-in for the outside com.oracle.cie.nextgen.common.utils.UtilityOps (not served by any registry):
 * the session time stamp, fixed when the class is first used.
 */
package com.oracle.cie.nextgen.common.utils;

import java.util.Calendar;

public class UtilityOps
{
   private static final long _sessionTimeStamp = System.currentTimeMillis();

   public static Calendar getStoredSessionTimeStampCalendar()
   {
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(_sessionTimeStamp);
      return calendar;
   }
}
