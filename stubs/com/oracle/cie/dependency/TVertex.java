/*
 * Stand-in for the outside com.oracle.cie.dependency.TVertex (not served by any registry):
 * only the members GDR calls.
 */
package com.oracle.cie.dependency;

/**
 * A vertex of a dependency graph; its key is a {@link VKey}.
 */
public class TVertex
{
   private final Object _key;

   public TVertex(Object key)
   {
      _key = key;
   }

   public Object getKey()
   {
      return _key;
   }
}
