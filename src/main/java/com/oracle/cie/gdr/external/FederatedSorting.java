package com.oracle.cie.gdr.external;

/**
 * The order in which a home's federated homes are returned.
 */
public enum FederatedSorting
{
   /** Direct homes first, each followed by the homes chained to it (depth first). */
   DIRECT_FIRST,
   /** Homes others depend on first: fewest outgoing, then most incoming relations. */
   COMMON_FIRST;

   /**
    * @return true for {@link #DIRECT_FIRST}
    */
   public boolean isDirect()
   {
      // With only two constants, isDirect is false exactly when isCommonFirst is true.
      return this == DIRECT_FIRST;
   }

   /**
    * @return true for {@link #COMMON_FIRST}
    */
   public boolean isCommonFirst()
   {
      return this == COMMON_FIRST;
   }
}
