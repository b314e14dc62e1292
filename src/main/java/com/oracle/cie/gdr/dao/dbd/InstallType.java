package com.oracle.cie.gdr.dao.dbd;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.dao.cmn.ResourceBundleInfo;
import com.oracle.cie.gdr.helpers.DistributionHelper;

import java.util.List;
import java.util.Set;

/**
 * An install type of a distribution (e.g. Typical, Complete): the feature sets it selects.
 */
public class InstallType extends AbstractDataHandlerWrapper
{
   /**
    * Kept only in memory, like the resource bundle; neither is written to the element.
    */
   private Set<FeatureSetReference> _fullFeatures;
   private ResourceBundleInfo _resourceBundleInfo;

   /**
    * @param dataHandler the install type's element
    */
   public InstallType(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @param name the name of the install type
    */
   public InstallType(String name)
   {
      this(DistributionHelper.getInstance().create("install-type"));
      // The name is stored as an attribute and read back by getName.
      setAttribute("name", name);
   }

   /**
    * @return the name of the install type
    */
   public String getName()
   {
      return getStringAttribute("name");
   }

   /**
    * @return a new list of the references to the feature sets the install type names
    */
   public List<FeatureSetReference> getFeatures()
   {
      // A new list on every call; it holds only the feature sets this type names, not the full set
      // given to setFullFeatures.
      return getComplexValueWrappedList("feature", FeatureSetReference.class);
   }

   /**
    * @return true if this is the default install type
    */
   public boolean isDefault()
   {
      return getBooleanAttribute("default");
   }

   /**
    * @param isDefault true if this is the default install type
    */
   public void setDefault(boolean isDefault)
   {
      // Nothing here clears the default flag on the other install types of the distribution.
      setAttribute("default", isDefault);
   }

   /**
    * @return true if this is the custom install type
    */
   public boolean isCustom()
   {
      return getBooleanAttribute("custom");
   }

   /**
    * @param fullFeatures all feature sets of the distribution, each selected as this install type says
    */
   public void setFullFeatures(Set<FeatureSetReference> fullFeatures)
   {
      // Kept by reference, not copied, so later changes to the set show through.
      _fullFeatures = fullFeatures;
   }

   /**
    * @param resourceBundleInfo the resource bundle of the distribution
    */
   public void setResourceBundleInfo(ResourceBundleInfo resourceBundleInfo)
   {
      _resourceBundleInfo = resourceBundleInfo;
   }
}
