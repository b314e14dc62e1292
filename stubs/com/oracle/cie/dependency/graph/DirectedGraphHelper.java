/*
 * Stand-in for the outside com.oracle.cie.dependency.graph.DirectedGraphHelper (not served by any
 * registry): only the members GDR calls.
 */
package com.oracle.cie.dependency.graph;

import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Graph traversals.
 */
public class DirectedGraphHelper
{
   /**
    * {@link #depthFirstEdgeTraversal(DirectedGraph, VisitorAdaptor, Object, boolean, EdgeFilter)}
    * with no filter.
    */
   public static <K, V, EK, E extends DefaultEdge<V, EK>, G extends DirectedGraph<K, V, EK, E>> void
      depthFirstEdgeTraversal(G graph, VisitorAdaptor<K, V, EK, E, G> visitor, V start, boolean directed)
   {
      depthFirstEdgeTraversal(graph, visitor, start, directed, null);
   }

   /**
    * Depth-first traversal over the edges from {@code start}. The edges of a vertex are pushed on a
    * stack in the order the filter returns them, so the last one is followed first. Each vertex is passed
    * once to {@link VisitorAdaptor#preVisit}, {@code start} first with a null edge, every other vertex
    * with the edge it was reached over; the traversal goes on past it only if preVisit returns true.
    *
    * @param directed true to follow outgoing edges only, false to follow outgoing and incoming edges
    * @param filter chooses and orders the edges of each vertex, or null to take them all as they are
    */
   public static <K, V, EK, E extends DefaultEdge<V, EK>, G extends DirectedGraph<K, V, EK, E>> void
      depthFirstEdgeTraversal(G graph, VisitorAdaptor<K, V, EK, E, G> visitor, V start, boolean directed,
                              EdgeFilter<K, V, EK, E, G> filter)
   {
      Set<V> seen = Collections.newSetFromMap(new IdentityHashMap<V, Boolean>());
      seen.add(start);
      Deque<Map.Entry<E, V>> stack = new ArrayDeque<Map.Entry<E, V>>();
      if (visitor.preVisit(null, start))
         pushEdges(graph, start, directed, filter, stack);
      while (!stack.isEmpty())
      {
         Map.Entry<E, V> next = stack.pop();
         V vertex = next.getValue();
         if (seen.add(vertex) && visitor.preVisit(next.getKey(), vertex))
            pushEdges(graph, vertex, directed, filter, stack);
      }
   }

   private static <K, V, EK, E extends DefaultEdge<V, EK>, G extends DirectedGraph<K, V, EK, E>> void
      pushEdges(G graph, V vertex, boolean directed, EdgeFilter<K, V, EK, E, G> filter, Deque<Map.Entry<E, V>> stack)
   {
      List<E> edges = new ArrayList<E>(graph.getOutgoingEdges(vertex));
      if (!directed)
         edges.addAll(graph.getIncomingEdges(vertex));
      if (filter != null)
         edges = filter.filter(graph, vertex, edges);
      if (edges != null)
         for (E edge : edges)
            stack.push(new AbstractMap.SimpleEntry<E, V>(edge, edge.getSource() == vertex ? edge.getTarget() : edge.getSource()));
   }
}
