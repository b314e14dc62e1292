/*
 * Stand-in for the outside com.oracle.cie.dependency.graph.VertexFactory (not served by any registry):
 * only the members GDR calls.
 */
package com.oracle.cie.dependency.graph;

/**
 * Makes the vertex of a {@link DirectedGraph} for a key.
 */
public interface VertexFactory<K, V>
{
   /**
    * @return a new vertex holding the key
    */
   V create(K key);
}
