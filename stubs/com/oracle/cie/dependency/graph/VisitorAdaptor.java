/*
 * Stand-in for the outside com.oracle.cie.dependency.graph.VisitorAdaptor (not served by any registry):
 * only the members GDR calls.
 */
package com.oracle.cie.dependency.graph;

import java.io.PrintStream;

/**
 * Visitor of a traversal by {@link DirectedGraphHelper}; subclasses override what they need.
 */
public class VisitorAdaptor<K, V, EK, E, G>
{
   private final PrintStream _trace;

   /**
    * @param trace where {@link #visit} traces, or null for no trace
    */
   public VisitorAdaptor(PrintStream trace)
   {
      _trace = trace;
   }

   /**
    * Called when the traversal reaches {@code vertex} over {@code edge} for the first time.
    *
    * @return true to go on past the vertex
    */
   public boolean preVisit(E edge, V vertex)
   {
      return true;
   }

   /**
    * Traces the visit of {@code vertex} over {@code edge}.
    */
   public void visit(E edge, V vertex)
   {
      if (_trace != null)
         _trace.println("visit " + vertex + " over " + edge);
   }
}
