package com.oracle.cie.gdr.dao.rgy;

import com.oracle.cie.common.dao.DataHandlerHelper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.RegistryHelper;

import java.util.List;

/**
 * The registry entry of a feature set of an installed distribution.
 */
public class FeatureInfo extends BaseInfoReference
{
   /**
    * @param dataHandler the entry's element
    */
   public FeatureInfo(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @param classLoader the class loader of the registry, may be null
    * @param name the feature set name
    * @param version the feature set version
    */
   public FeatureInfo(ClassLoader classLoader, String name, String version)
   {
      // Builds a new "feature" element through the registry helper of the given class loader. The
      // name and version are set only after the element is wrapped.
      this(RegistryHelper.getInstance(classLoader).create("feature"));
      setName(name);
      setVersion(version);
   }

   /**
    * @return a new list of the feature set's component entries
    */
   public List<ComponentInfo> getComponents()
   {
      return DataHandlerHelper.getWrapperList(getSingleOccuranceComplexValue("components"), "component", ComponentInfo.class);
   }

   /**
    * @param component the entry of a component of the feature set
    */
   public void addComponent(ComponentInfo component)
   {
      // The "components" container is created with the first component. A component added twice is
      // recorded twice.
      getSingleOccuranceComplexValue("components", true).addComplexValue("component", component.getDataHandler());
   }

   /**
    * @param singleton true if the feature set is a singleton
    */
   public void setSingleton(boolean singleton)
   {
      setAttribute("singleton", singleton);
   }

   /**
    * @return a detached deep copy of the entry
    */
   public FeatureInfo copy()
   {
      return new FeatureInfo(getDataHandler().copy());
   }
}
