package com.oracle.cie.gdr.dao.nfo;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.InstallerInfoHelper;

import java.util.List;

/**
 * The feature sets a ship home's distributions need from other distributions.
 */
public class ExternalDeps extends AbstractDataHandlerWrapper
{
   /**
    * The getter and setter share this child name, so they read and write the same children.
    */
   private static final String FEATURE = "feature";

   /**
    * @param dataHandler the element
    */
   public ExternalDeps(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * Creates an empty list of external feature sets.
    */
   public ExternalDeps()
   {
      // The new element holds no feature children until setFeatures is called.
      this(InstallerInfoHelper.getInstance().create("external-deps"));
   }

   /**
    * @return a new list of the external feature sets, empty if there are none
    */
   public List<ExternalFeatureReference> getFeatures()
   {
      return getComplexValueWrappedList(FEATURE, ExternalFeatureReference.class);
   }

   /**
    * @param features the external feature sets
    */
   public void setFeatures(List<ExternalFeatureReference> features)
   {
      setComplexValueWrappedList(FEATURE, features);
   }
}
