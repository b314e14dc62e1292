package com.oracle.cie.gdr.external;

import java.util.Collection;

/**
 * A distribution: the unit a home is installed from, made of feature sets.
 */
public interface Distribution
{
   /**
    * @return the distribution name
    */
   String getName();

   /**
    * @return the distribution version
    */
   String getVersion();

   /**
    * @return the feature sets of the distribution
    * @throws InventoryException the feature sets cannot be read
    */
   Collection<FeatureSet> getFeatureSets() throws InventoryException;
}
