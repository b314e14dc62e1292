package com.oracle.cie.gdr.utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs commands when the JVM exits, such as patch scripts that replace files the running
 * process still holds open.
 */
public class RuntimeExecShutdownHook extends Thread
{
   private static final Logger _log = Logger.getLogger(RuntimeExecShutdownHook.class.getName());

   /**
    * Created and registered with the runtime on the first addExec only; later calls just queue
    * more commands on the same hook.
    */
   private static RuntimeExecShutdownHook _hook;

   private final List<Exec> _execs = new ArrayList<Exec>();

   private static class Exec
   {
      private final List<String> _commands;
      private final File _dir;
      private final Map<String, String> _env;
      private final boolean _shell;

      Exec(List<String> commands, File dir, Map<String, String> env, boolean shell)
      {
         _commands = commands;
         _dir = dir;
         _env = env;
         _shell = shell;
      }
   }

   /**
    * Queues commands to run at JVM exit.
    *
    * @param commands the commands, run one after the other
    * @param dir the working directory
    * @param env variables added to the environment, may be null
    * @param shell true to run each command line through the system shell (so redirections work)
    */
   public static synchronized void addExec(List<String> commands, File dir, Map<String, String> env, boolean shell)
   {
      if (_hook == null)
      {
         _hook = new RuntimeExecShutdownHook();
         Runtime.getRuntime().addShutdownHook(_hook);
      }
      _hook._execs.add(new Exec(commands, dir, env, shell));
   }

   @Override
   public void run()
   {
      // A backslash separator marks Windows, which gets cmd /c; everything else gets sh -c.
      boolean windows = File.separatorChar == '\\';
      for (Exec exec : _execs)
      {
         for (String command : exec._commands)
         {
            ProcessBuilder pb = exec._shell
               ? (windows ? new ProcessBuilder("cmd", "/c", command) : new ProcessBuilder("sh", "-c", command))
               : new ProcessBuilder(command.split(" "));
            pb.directory(exec._dir);
            if (exec._env != null)
               pb.environment().putAll(exec._env);
            // The commands write to the JVM's own console.
            pb.inheritIO();
            try
            {
               // Each command is waited for before the next starts. Its exit code is not checked,
               // so a failing command does not stop the rest.
               pb.start().waitFor();
            }
            catch (IOException | InterruptedException e)
            {
               // Failures are only logged; the remaining commands and queued execs still run.
               _log.log(Level.WARNING, "Unable to run " + command, e);
            }
         }
      }
   }
}
