package com.oracle.cie.gdr.dao.ftr;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.dependency.dao.Dependency;

import java.net.URL;

/**
 * The dependency definition of a feature set, kept in a file of its own.
 */
public class FeatureSetDependency extends AbstractDataHandlerWrapper
{
   /**
    * Where the definition was read from. It is held in a field apart from the element, so it is
    * not part of the data.
    */
   private URL _location;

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
      // With create false, a definition without a dependencies element gives null. With true, an
      // empty one is added, so the element changes even on a read.
      return getSingleOccuranceComplexValueWrapped("dependencies", Dependency.class, create);
   }

   /**
    * @return the name of the feature set
    */
   public String getName()
   {
      return getStringAttribute("name");
   }

   /**
    * @return the version of the feature set
    */
   public String getVersion()
   {
      return getStringAttribute("version");
   }

   /**
    * @param location the file the definition was read from
    */
   public void setFeatureSetDependencyLocation(URL location)
   {
      _location = location;
   }
}
