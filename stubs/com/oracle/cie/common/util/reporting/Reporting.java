/*
 * Stand-in for the outside com.oracle.cie.common.util.reporting.Reporting (not served by any
 * registry): only the members GDR calls. Progress is logged by the callers themselves.
 */
package com.oracle.cie.common.util.reporting;

import com.oracle.cie.common.util.reporting.logging.LoggingReporter;

import java.util.logging.Level;

/**
 * The reporters progress is reported to; there is a default reporter until it is stopped.
 */
public class Reporting
{
   private static final LoggingReporter _defaultReporter = new LoggingReporter(Level.INFO);

   public static synchronized void addReporter(LoggingReporter reporter)
   {
   }

   public static LoggingReporter getDefaultReporter()
   {
      return _defaultReporter;
   }

   /**
    * Stops a reporter: nothing is reported to it any more.
    */
   public static synchronized void stop(LoggingReporter reporter)
   {
   }
}
