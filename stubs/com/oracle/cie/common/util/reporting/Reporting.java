/*
 * Stand-in for the outside com.oracle.cie.common.util.reporting.Reporting (not served by any
 * registry): only the members GDR calls.
 */
package com.oracle.cie.common.util.reporting;

import com.oracle.cie.common.util.reporting.logging.LoggingReporter;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * The reporters progress is reported to; there is a default reporter until it is stopped.
 */
public class Reporting
{
   private static final LoggingReporter _defaultReporter = new LoggingReporter(Level.INFO);
   private static final List<LoggingReporter> _reporters = new ArrayList<LoggingReporter>();

   static
   {
      _reporters.add(_defaultReporter);
   }

   public static synchronized void addReporter(LoggingReporter reporter)
   {
      if (!_reporters.contains(reporter))
         _reporters.add(reporter);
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
      _reporters.remove(reporter);
   }
}
