package com.oracle.cie.gdr.dao.ftr;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.dependency.FeatureDependencyManager;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;

import java.net.URL;
import java.util.List;

/**
 * A distribution compatibility file: under the distribution's name and version, the dependencies
 * of feature sets that replace those their own definitions give.
 */
public class FeatureSetDependencies extends AbstractDataHandlerWrapper
{
   /**
    * Where the file was read from. It is held in a field apart from the element, so it is not part
    * of the data.
    */
   private URL _location;

   /**
    * @param dataHandler the feature-set-dependencies element
    */
   public FeatureSetDependencies(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * Creates an empty set of dependencies.
    *
    * @param classLoader the class loader of the data objects, may be null
    */
   public FeatureSetDependencies(ClassLoader classLoader)
   {
      // The class loader is passed to the helper as given, even when null. The new element is
      // named by the dependency manager's FEATURE_SET_DEPENDENCIES.
      this(FeatureSetHelper.getInstance(classLoader).create(FeatureDependencyManager.FEATURE_SET_DEPENDENCIES));
   }

   /**
    * @return the name of the distribution the file is for
    */
   public String getName()
   {
      return getStringAttribute("name");
   }

   /**
    * @return the version of the distribution the file is for
    */
   public String getVersion()
   {
      return getStringAttribute("version");
   }

   /**
    * @return the feature set dependencies
    */
   public List<FeatureSetDependency> getFeatureSetDependencies()
   {
      // The getter and setter both use FEATURE_SET_DEPENDENCY as the child name, so they must keep
      // using the same constant to read what was written.
      return getComplexValueWrappedList(FeatureDependencyManager.FEATURE_SET_DEPENDENCY, FeatureSetDependency.class);
   }

   /**
    * @param dependencies the feature set dependencies
    */
   public void setFeatureSetDependencies(List<FeatureSetDependency> dependencies)
   {
      setComplexValueWrappedList(FeatureDependencyManager.FEATURE_SET_DEPENDENCY, dependencies);
   }

   /**
    * @param location the file the dependencies were read from
    */
   public void setFeatureSetDependenciesLocation(URL location)
   {
      _location = location;
   }
}
