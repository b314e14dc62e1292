/*
 * Stand-in for the outside com.oracle.cie.common.util.logging.LogFactory (not served by any
 * registry): sets up java.util.logging for a command line tool.
 */
package com.oracle.cie.common.util.logging;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

public class LogFactory
{
   private static final LogFactory _factory = new LogFactory();

   public static LogFactory getFactory()
   {
      return _factory;
   }

   /**
    * Replaces the handlers of the root logger by one writing to the log at the level.
    *
    * @param log "stdout", "stderr", or the path of a log file (appended to)
    * @param level a java.util.logging level name or number (e.g. INFO, FINE)
    * @throws IllegalArgumentException if the level is not one
    * @throws UncheckedIOException if the log file cannot be opened
    */
   public void setupLogging(String log, String level)
   {
      Level logLevel = Level.parse(level.trim().toUpperCase());
      Handler handler;
      if ("stdout".equalsIgnoreCase(log) || "stderr".equalsIgnoreCase(log))
      {
         PrintStream stream = "stdout".equalsIgnoreCase(log) ? System.out : System.err;
         handler = new StreamHandler(stream, new SimpleFormatter())
         {
            @Override
            public synchronized void publish(LogRecord record)
            {
               super.publish(record);
               flush();
            }

            @Override
            public synchronized void close()
            {
               // the console stream stays open
               flush();
            }
         };
      }
      else
      {
         try
         {
            handler = new FileHandler(log, true);
         }
         catch (IOException e)
         {
            throw new UncheckedIOException("Cannot open the log file " + log, e);
         }
         handler.setFormatter(new SimpleFormatter());
      }
      handler.setLevel(logLevel);
      Logger root = Logger.getLogger("");
      for (Handler old : root.getHandlers())
         root.removeHandler(old);
      root.addHandler(handler);
      root.setLevel(logLevel);
   }
}
