package com.oracle.cie.gdr.dao.dbd;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.dao.cmn.ResourceBundleInfo;
import com.oracle.cie.gdr.helpers.DistributionHelper;

import java.util.List;

/**
 * A group of feature sets of a distribution. Groups may hold nested groups.
 */
public class FeatureSetGroup extends AbstractDataHandlerWrapper
{
   /**
    * Not stored in the XML; handed down to the nested groups each time they are read.
    */
   private ResourceBundleInfo _resourceBundleInfo;

   /**
    * @param dataHandler the group's element
    */
   public FeatureSetGroup(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * Creates an empty group.
    *
    * @param name the group name
    */
   public FeatureSetGroup(String name)
   {
      this(DistributionHelper.getInstance().create("feature-set-group"));
      setAttribute("name", name);
   }

   /**
    * @return a new list of the references to the group's feature sets
    */
   public List<FeatureSetReference> getFeatures()
   {
      // Each call builds a new list; adding to it does not add a feature to the group, use
      // setFeatures for that.
      return getComplexValueWrappedList("feature", FeatureSetReference.class);
   }

   /**
    * @param features the references to the group's feature sets, null removes them
    */
   public void setFeatures(List<FeatureSetReference> features)
   {
      setComplexValueWrappedList("feature", features);
   }

   /**
    * @return a new list of the nested groups, which share this group's resource bundle
    */
   public List<FeatureSetGroup> getFeatureSetGroups()
   {
      List<FeatureSetGroup> featureSetGroups = getComplexValueWrappedList("feature-set-group", FeatureSetGroup.class);
      // The nested wrappers are new on every call, so the bundle has to be set on them each time;
      // with no bundle set they are returned without one.
      if (_resourceBundleInfo != null)
      {
         for (FeatureSetGroup featureSetGroup : featureSetGroups)
         {
            featureSetGroup.setResourceBundleInfo(_resourceBundleInfo);
         }
      }
      return featureSetGroups;
   }

   /**
    * @param resourceBundleInfo the resource bundle of the distribution
    */
   public void setResourceBundleInfo(ResourceBundleInfo resourceBundleInfo)
   {
      _resourceBundleInfo = resourceBundleInfo;
   }
}
