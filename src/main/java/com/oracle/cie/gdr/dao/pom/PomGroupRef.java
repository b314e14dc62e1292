package com.oracle.cie.gdr.dao.pom;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

/**
 * A {@code pom-group-ref} of a feature set POM: a component pom group whose POMs it depends on.
 */
public class PomGroupRef extends AbstractDataHandlerWrapper
{
   /**
    * @param dataHandler the element
    */
   public PomGroupRef(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @return the group name
    */
   public String getName()
   {
      // Name and version together identify a PomGroup.
      return getStringAttribute("name");
   }

   /**
    * @return the group version
    */
   public String getVersion()
   {
      return getStringAttribute("version");
   }

   /**
    * @return the version range the POMs of the group are depended on with, or null
    */
   public String getDependencyVersion()
   {
      // Null when absent; callers then have no version range for the group's POMs.
      return getStringAttribute("dependency-version");
   }
}
