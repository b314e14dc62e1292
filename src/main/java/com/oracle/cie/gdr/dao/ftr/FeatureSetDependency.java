package com.oracle.cie.gdr.dao.ftr;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.dependency.dao.Dependency;

/**
 * The dependency definition of a feature set, kept in a file of its own.
 */
public class FeatureSetDependency extends AbstractDataHandlerWrapper
{
   /**
    * @param dataHandler the definition's root element
    */
   public FeatureSetDependency(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @param create true to add an empty dependency element when there is none
    * @return the dependencies of the feature set, or null
    */
   public Dependency getDependency(boolean create)
   {
      return getSingleOccuranceComplexValueWrapped("dependencies", Dependency.class, create);
   }
}
