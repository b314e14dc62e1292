/*
 * Stand-in for the outside com.oracle.cie.dependency.graph.EdgeFactory (not served by any registry):
 * only the members GDR calls.
 */
package com.oracle.cie.dependency.graph;

/**
 * Makes the edge of a {@link DirectedGraph} between two vertices.
 */
public interface EdgeFactory<EK, V, E>
{
   /**
    * @return a new edge from {@code source} to {@code target}
    */
   E create(V source, V target, EK key);
}
