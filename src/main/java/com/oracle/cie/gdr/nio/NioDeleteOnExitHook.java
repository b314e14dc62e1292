package com.oracle.cie.gdr.nio;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Deletes paths when the JVM exits, for files still in use or left behind. The paths are deleted
 * in the order they were added, so files added before their directory are gone by the time the
 * directory is deleted.
 */
public class NioDeleteOnExitHook extends Thread
{
   private static NioDeleteOnExitHook _hook;

   /** path -> delete recursively */
   private final Map<Path, Boolean> _paths = new LinkedHashMap<Path, Boolean>();

   private NioDeleteOnExitHook()
   {
   }

   /**
    * Deletes the path, with everything under it, when the JVM exits.
    *
    * @param path the file or directory
    */
   public static void add(Path path)
   {
      add(path, true);
   }

   /**
    * Deletes the path when the JVM exits.
    *
    * @param path the file or directory
    * @param recursive true to delete a directory with everything under it; false to delete a
    *        directory only when it is empty by then
    */
   public static synchronized void add(Path path, boolean recursive)
   {
      if (_hook == null)
      {
         _hook = new NioDeleteOnExitHook();
         // The hook is registered once, on the first add, and serves every path added later.
         Runtime.getRuntime().addShutdownHook(_hook);
      }
      Path absolute = path.toAbsolutePath();
      // Removing before putting moves a path added again to the end of the order, since
      // LinkedHashMap otherwise keeps its first position. Its latest recursive flag wins.
      _hook._paths.remove(absolute);
      _hook._paths.put(absolute, recursive);
   }

   @Override
   public void run()
   {
      // This takes the class lock that add uses, so an add during shutdown waits instead of
      // changing the map while it is being iterated.
      synchronized (NioDeleteOnExitHook.class)
      {
         for (Map.Entry<Path, Boolean> entry : _paths.entrySet())
            NioDelete.delete(entry.getKey(), entry.getValue());
      }
   }
}
