package com.oracle.cie.gdr.dao.dei;

import java.util.List;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

/**
 * The record of the files a home's installs added beyond the components' own (inventory/deinstall), used when deinstalling.
 */
public class DeInstallInfo extends AbstractDataHandlerWrapper
{
   /**
    * @param dataHandler the root element
    */
   public DeInstallInfo(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @return a new list of the components with extra files, never null
    */
   public List<DeInstallComponent> getComponents()
   {
      // Built anew on every call; feature sets are not in this list because they use the "feature"
      // element.
      return getComplexValueWrappedList("component", DeInstallComponent.class);
   }

   /**
    * @param components the components with extra files
    */
   public void setComponents(List<DeInstallComponent> components)
   {
      setComplexValueWrappedList("component", components);
   }

   /**
    * @return a new list of the feature sets with extra files, never null
    */
   public List<DeInstallFeature> getFeatures()
   {
      return getComplexValueWrappedList("feature", DeInstallFeature.class);
   }

   /**
    * @param features the feature sets with extra files
    */
   public void setFeatures(List<DeInstallFeature> features)
   {
      setComplexValueWrappedList("feature", features);
   }

   /**
    * @return a new list of the reference counts of shared files, never null
    */
   public List<DeInstallRefCount> getRefCounts()
   {
      return getComplexValueWrappedList("ref-count", DeInstallRefCount.class);
   }

   /**
    * @param refCounts the reference counts of shared files
    */
   public void setRefCounts(List<DeInstallRefCount> refCounts)
   {
      // Replaces all reference counts of the record at once.
      setComplexValueWrappedList("ref-count", refCounts);
   }

   /**
    * @return whether there is no component, feature set or reference count
    */
   public boolean isEmpty()
   {
      // Each list is built anew; the check stops at the first one that is not empty, so an empty
      // record reads all three.
      return getComponents().isEmpty() && getFeatures().isEmpty() && getRefCounts().isEmpty();
   }
}
