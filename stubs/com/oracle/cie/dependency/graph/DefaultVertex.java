/*
 * Stand-in for the outside com.oracle.cie.dependency.graph.DefaultVertex (not served by any registry):
 * only the members GDR calls.
 */
package com.oracle.cie.dependency.graph;

/**
 * A vertex that holds its key.
 */
public class DefaultVertex<K>
{
   private final K _key;

   public DefaultVertex(K key)
   {
      _key = key;
   }

   public K getKey()
   {
      return _key;
   }

   /**
    * Makes {@link DefaultVertex} vertices.
    */
   public static class DefaultVertexFactory<K> implements VertexFactory<K, DefaultVertex<K>>
   {
      public DefaultVertex<K> create(K key)
      {
         return new DefaultVertex<K>(key);
      }
   }
}
