package com.oracle.cie.gdr.dao.pom;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

/**
 * A {@code file} of a component POM: a file of the component the artifact consists of.
 */
public class PomFile extends AbstractDataHandlerWrapper
{
   /**
    * @param dataHandler the element
    */
   public PomFile(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @return the path of the file in the component
    */
   public String getLocation()
   {
      // The path within the component, not within the product home.
      return getStringAttribute("location");
   }

   /**
    * @return the Maven classifier of the file, or null
    */
   public String getClassifier()
   {
      // Null for the single file of an artifact that has only one.
      return getStringAttribute("classifier");
   }
}
