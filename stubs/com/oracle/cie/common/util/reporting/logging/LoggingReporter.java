/*
 * Stand-in for the outside com.oracle.cie.common.util.reporting.logging.LoggingReporter (not served
 * by any registry): only the members GDR calls.
 */
package com.oracle.cie.common.util.reporting.logging;

import java.util.logging.Level;

/**
 * A reporter writing to java.util.logging at a level.
 */
public class LoggingReporter
{
   public LoggingReporter(Level level)
   {
   }
}
