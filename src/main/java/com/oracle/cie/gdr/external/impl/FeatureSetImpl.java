package com.oracle.cie.gdr.external.impl;

import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.external.Component;
import com.oracle.cie.gdr.external.FeatureSet;
import com.oracle.cie.gdr.external.InventoryException;

import java.util.Collection;

/**
 * A feature set of a meta-data home, wrapping its data access object.
 */
public class FeatureSetImpl implements FeatureSet
{
   private final com.oracle.cie.gdr.dao.ftr.FeatureSet _featureSet;
   private final MetaDataHome _metaDataHome;
   private final Mode _mode;

   /**
    * @param featureSet the feature set data access object
    * @param metaDataHome the meta-data home the feature set belongs to
    * @param mode the mode the meta-data is read for
    */
   FeatureSetImpl(com.oracle.cie.gdr.dao.ftr.FeatureSet featureSet, MetaDataHome metaDataHome, Mode mode)
   {
      _featureSet = featureSet;
      _metaDataHome = metaDataHome;
      _mode = mode;
   }

   @Override
   public String getName()
   {
      // The getters read the data access object on every call, so they show its current values.
      return _featureSet.getName();
   }

   @Override
   public String getVersion()
   {
      return _featureSet.getVersion();
   }

   @Override
   public String getType()
   {
      return _featureSet.getType();
   }

   @Override
   public String getSubType()
   {
      return _featureSet.getSubType();
   }

   /**
    * The components the feature set references, each a {@link ComponentImpl}.
    */
   @Override
   public Collection<Component> getComponents() throws InventoryException
   {
      // Each call wraps the references again, but through the shared cache, so one name and
      // version gives the same component object each time.
      return ComponentImpl.getComponents(_featureSet.getComponentReferences(), _metaDataHome, _mode);
   }

   @Override
   public boolean equals(Object o)
   {
      if (this == o)
      {
         return true;
      }
      if (!(o instanceof FeatureSetImpl))
      {
         return false;
      }
      FeatureSetImpl that = (FeatureSetImpl) o;
      // The meta-data home and mode are ignored. Since the name and version come from the data
      // access object, changing them breaks lookups in hash sets.
      return getName().equals(that.getName()) && getVersion().equals(that.getVersion());
   }

   @Override
   public int hashCode()
   {
      return 31 * getName().hashCode() + getVersion().hashCode();
   }
}
