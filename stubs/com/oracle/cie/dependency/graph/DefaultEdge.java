/*
 * Stand-in for the outside com.oracle.cie.dependency.graph.DefaultEdge (not served by any registry):
 * only the members GDR calls.
 */
package com.oracle.cie.dependency.graph;

/**
 * A directed edge from a source vertex to a target vertex; {@code EK} is the type of the key the
 * graph files it under.
 */
public class DefaultEdge<V, EK>
{
   private final V _source;
   private final V _target;

   public DefaultEdge(V source, V target)
   {
      _source = source;
      _target = target;
   }

   public V getSource()
   {
      return _source;
   }

   public V getTarget()
   {
      return _target;
   }

   /**
    * Makes {@link DefaultEdge} edges.
    */
   public static class DefaultEdgeFactory<V, EK> implements EdgeFactory<EK, V, DefaultEdge<V, EK>>
   {
      public DefaultEdge<V, EK> create(V source, V target, EK key)
      {
         return new DefaultEdge<V, EK>(source, target);
      }
   }
}
