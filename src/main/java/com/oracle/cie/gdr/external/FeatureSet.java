package com.oracle.cie.gdr.external;

import java.util.Collection;

/**
 * A feature set of a distribution.
 */
public interface FeatureSet
{
   /**
    * @return the feature set name
    */
   String getName();

   /**
    * @return the feature set version
    */
   String getVersion();

   /**
    * @return the feature set type, may be null
    */
   String getType();

   /**
    * @return the feature set sub-type, may be null
    */
   String getSubType();

   /**
    * @return the components of the feature set
    * @throws InventoryException the components cannot be read
    */
   Collection<Component> getComponents() throws InventoryException;
}
