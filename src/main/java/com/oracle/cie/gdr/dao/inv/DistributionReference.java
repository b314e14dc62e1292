package com.oracle.cie.gdr.dao.inv;

import com.oracle.cie.common.dao.IDataHandler;

/**
 * An installed distribution in an inventory dump or comparison, with its installed feature sets.
 */
public class DistributionReference extends InventoryReference
{
   /**
    * @param dataHandler the distribution's element
    */
   public DistributionReference(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @param name the distribution name
    * @param version the distribution version
    * @param featureSetGroup the installed feature sets, or null if there are none
    */
   public DistributionReference(String name, String version, FeatureSetGroupReference featureSetGroup)
   {
      super("distribution", name, version);
      // getFeatureSetGroup adds an empty feature-sets element later if none is set here.
      setSingleOccuranceComplexValueWrapped("feature-sets", featureSetGroup);
   }

   /**
    * @return the installed feature sets; an empty group, added to this element, if there are none (a dump
    *         leaves the element out), so that a comparison can add to it
    */
   public FeatureSetGroupReference getFeatureSetGroup()
   {
      // create is true, so a read adds an empty feature-sets child when none exists. Callers never
      // get null, but the element changes.
      return getSingleOccuranceComplexValueWrapped("feature-sets", FeatureSetGroupReference.class, true);
   }
}
