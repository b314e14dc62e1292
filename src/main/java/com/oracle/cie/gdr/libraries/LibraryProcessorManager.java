package com.oracle.cie.gdr.libraries;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Generates the libraries queued by {@link LibraryProcessor#process}, once all the feature sets of
 * an operation have been processed: each library once, in the order queued (the component
 * libraries of a feature set before its own libraries, which are built from them).
 */
public class LibraryProcessorManager
{
   /**
    * Keyed by library identity, in the order first queued. A library queued again keeps its first
    * processor and its place in the queue.
    */
   private static final Map<List<Object>, LibraryProcessor> _pending =
      new LinkedHashMap<List<Object>, LibraryProcessor>();

   private LibraryProcessorManager()
   {
   }

   /**
    * Queues a library; one already queued is kept.
    */
   static synchronized void add(LibraryProcessor processor)
   {
      _pending.putIfAbsent(processor.getIdentity(), processor);
   }

   /**
    * Generates the queued libraries and empties the queue.
    *
    * @throws LibraryHandlerException if a library cannot be generated; the libraries after it are
    *         not
    */
   public static void processLibraries() throws LibraryHandlerException
   {
      List<LibraryProcessor> processors;
      synchronized (LibraryProcessorManager.class)
      {
         // The queue is copied and cleared under the lock, and the processors run outside it.
         // Libraries queued while they run go into the emptied queue and wait for the next call,
         // and they never alter the list being iterated.
         processors = new ArrayList<LibraryProcessor>(_pending.values());
         _pending.clear();
      }
      for (LibraryProcessor processor : processors)
      {
         processor.run();
      }
   }
}
