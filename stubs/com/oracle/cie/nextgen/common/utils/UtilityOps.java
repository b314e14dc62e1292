/*
 * Stand-in for the outside com.oracle.cie.nextgen.common.utils.UtilityOps (not served by any registry):
 * the session time stamp, fixed when the class is first used.
 */
package com.oracle.cie.nextgen.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class UtilityOps
{
   private static final long _sessionTimeStamp = System.currentTimeMillis();

   /**
    * @return the session time stamp, in milliseconds since the epoch
    */
   public static long getStoredSessionTimeStamp()
   {
      return _sessionTimeStamp;
   }

   public static Calendar getStoredSessionTimeStampCalendar()
   {
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(_sessionTimeStamp);
      return calendar;
   }

   /**
    * @param format a SimpleDateFormat pattern, or null for the installer's {@code yyyy-MM-dd_hh-mm-ssa}
    * @return the session time stamp in that format (the stand-in parses nothing, so it never throws
    *         ParseException)
    */
   public static String getSessionTimeStamp(String format) throws ParseException
   {
      return new SimpleDateFormat(format != null ? format : "yyyy-MM-dd_hh-mm-ssa", Locale.US)
         .format(new Date(_sessionTimeStamp));
   }
}
