package com.oracle.cie.gdr.external;

/**
 * How a federated Oracle home is related to the home that asks for it. A home is "direct" when this
 * home's registry names it, "chained" when a direct or chained home names it, and "incoming" when
 * the relation goes the other way (the other home names this one).
 */
public enum FederatedRelationship
{
   /** Homes named by this home's registry. */
   DIRECT_DEPENDENCY,
   /** Homes reached through the registries of the homes this home names. */
   CHAINED_DEPENDENCY,
   /** Homes whose registry names this home. */
   INCOMING_DIRECT_DEPENDENCY,
   /** Homes that reach this home through a chain of registries. */
   INCOMING_CHAINED_DEPENDENCY,
   /** Homes chained in either direction. */
   BIDIRECTIONAL_CHAINED_DEPENDENCY,
   /** Related homes that are neither direct nor chained dependencies. */
   AFFILIATE,
   /** Every related home. */
   ALL;

   /**
    * @return true for {@link #DIRECT_DEPENDENCY}
    */
   public boolean isDirectDependency()
   {
      // Each test matches exactly one constant: ALL does not make any other test true, so a caller
      // accepting every relation must check isAll too.
      return this == DIRECT_DEPENDENCY;
   }

   /**
    * @return true for {@link #CHAINED_DEPENDENCY}
    */
   public boolean isChainedDependency()
   {
      return this == CHAINED_DEPENDENCY;
   }

   /**
    * @return true for {@link #INCOMING_DIRECT_DEPENDENCY}
    */
   public boolean isIncomingDirect()
   {
      return this == INCOMING_DIRECT_DEPENDENCY;
   }

   /**
    * @return true for {@link #INCOMING_CHAINED_DEPENDENCY}
    */
   public boolean isIncomingChained()
   {
      return this == INCOMING_CHAINED_DEPENDENCY;
   }

   /**
    * @return true for {@link #BIDIRECTIONAL_CHAINED_DEPENDENCY}
    */
   public boolean isBidirectionalChained()
   {
      return this == BIDIRECTIONAL_CHAINED_DEPENDENCY;
   }

   /**
    * @return true for {@link #AFFILIATE}
    */
   public boolean isAffiliate()
   {
      return this == AFFILIATE;
   }

   /**
    * @return true for {@link #ALL}
    */
   public boolean isAll()
   {
      // ALL is a constant of its own, not a union of the others; this is the only test that is
      // true for it.
      return this == ALL;
   }
}
