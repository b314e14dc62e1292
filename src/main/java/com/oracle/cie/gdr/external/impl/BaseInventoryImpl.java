package com.oracle.cie.gdr.external.impl;

import com.oracle.cie.gdr.DistributionLoaderFactory;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.external.Component;
import com.oracle.cie.gdr.external.FeatureSet;
import com.oracle.cie.gdr.external.InventoryException;
import com.oracle.cie.gdr.helpers.DistributionHelper;

import java.io.File;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The base of the inventories: the meta-data home they read, and the wrapping of its feature sets
 * and components into the shared {@link InventoryCache}.
 */
public abstract class BaseInventoryImpl
{
   /** The meta-data home of the inventory. */
   protected MetaDataHome _metaDataHome;

   /** The mode the meta-data is read for: an inventory reads what is installed. */
   protected Mode _mode = Mode.DEINSTALL;

   /**
    * Creates an inventory whose meta-data home the subclass sets.
    */
   protected BaseInventoryImpl()
   {
      super();
   }

   /**
    * @param metaDataHome the directory of the meta-data
    * @return the meta-data home of the inventory
    * @throws InventoryException the meta-data home cannot be loaded
    */
   protected abstract MetaDataHome loadMetaDataHome(File metaDataHome) throws InventoryException;

   /**
    * @return the components of all the distributions of the meta-data home
    * @throws InventoryException the distributions cannot be loaded
    */
   public Collection<Component> getComponents() throws InventoryException
   {
      // A set drops a reference equal to one already added, so a component shared by several
      // distributions is wrapped once, in the order first met.
      Set<ComponentReference> references = new LinkedHashSet<ComponentReference>();
      try
      {
         // This runs inside the try, so a missing meta-data home also surfaces as an
         // InventoryException; the subclass must set it before calling.
         for (Distribution distribution : DistributionHelper.getInstance(_metaDataHome.getClassLoader())
            .getDistributions(_metaDataHome))
         {
            references.addAll(DistributionLoaderFactory.getDistributionLoader(_metaDataHome, distribution.getName(),
               distribution.getVersion()).getDistributionTarget().getComponents());
         }
      }
      catch (Exception exception)
      {
         // Any failure, including runtime ones, is wrapped, and one distribution that fails to
         // load abandons the whole list.
         throw new InventoryException(exception);
      }
      return getComponents(references);
   }

   /**
    * @param name the component name
    * @param version the component version
    * @return the component of the meta-data home with the name and version, or null
    * @throws InventoryException the distributions cannot be loaded
    */
   public Component getComponent(String name, String version) throws InventoryException
   {
      // Every call loads all the distributions again and scans them; the first match wins, and a
      // null name or version matches nothing, giving null.
      for (Component component : getComponents())
      {
         if (component.getName().equals(name) && component.getVersion().equals(version))
         {
            return component;
         }
      }
      return null;
   }

   /**
    * Wraps feature sets, taking the wrappers from the cache when they are there.
    *
    * @param featureSets the feature set data access objects
    * @return the feature set wrappers
    * @throws InventoryException the cache cannot be used
    */
   Collection<FeatureSet> getFeatureSets(Collection<com.oracle.cie.gdr.dao.ftr.FeatureSet> featureSets)
      throws InventoryException
   {
      Collection<FeatureSet> wrappers = new LinkedHashSet<FeatureSet>();
      for (com.oracle.cie.gdr.dao.ftr.FeatureSet featureSet : featureSets)
      {
         // Wrappers are cached per meta-data home, name and version, so a cached one keeps the
         // mode it was built with, not this inventory's mode.
         FeatureSet wrapper =
            InventoryCache.getInstance().getFeatureSet(_metaDataHome, featureSet.getName(), featureSet.getVersion());
         if (wrapper == null)
         {
            wrapper = new FeatureSetImpl(featureSet, _metaDataHome, _mode);
            InventoryCache.getInstance().putFeatureSet(_metaDataHome, wrapper);
         }
         wrappers.add(wrapper);
      }
      return wrappers;
   }

   /**
    * Wraps components, taking the wrappers from the cache when they are there.
    *
    * @param componentReferences the component references
    * @return the component wrappers
    * @throws InventoryException the cache cannot be used
    */
   Collection<Component> getComponents(Collection<ComponentReference> componentReferences) throws InventoryException
   {
      return ComponentImpl.getComponents(componentReferences, _metaDataHome, _mode);
   }
}
