/*
 * Stand-in for the outside com.oracle.cie.dependency.graph.EdgeFilter (not served by any registry):
 * only the members GDR calls.
 */
package com.oracle.cie.dependency.graph;

import java.util.List;

/**
 * Chooses and orders the edges a traversal follows from a vertex.
 */
public interface EdgeFilter<K, V, EK, E, G>
{
   /**
    * @return the edges to follow from {@code vertex}, in the order given; null follows none
    */
   List<E> filter(G graph, V vertex, List<E> edges);
}
