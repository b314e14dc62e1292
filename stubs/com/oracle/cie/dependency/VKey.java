/*
 * Stand-in for the outside com.oracle.cie.dependency.VKey (not served by any registry):
 * only the members GDR calls.
 */
package com.oracle.cie.dependency;

import com.oracle.cie.dependency.dao.DependencyRef;

/**
 * Key of a dependency-graph vertex that stands for a dependency no item met.
 */
public class VKey
{
   private final DependencyRef _unresolvedDep;

   public VKey(DependencyRef unresolvedDep)
   {
      _unresolvedDep = unresolvedDep;
   }

   /**
    * @return the dependency the vertex stands for
    */
   public DependencyRef getUnresolvedDep()
   {
      return _unresolvedDep;
   }
}
