package com.oracle.cie.gdr.dao.nfo;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

/**
 * The installer's information about one distribution of a ship home.
 */
public class InstallerDistributionInfo extends AbstractDataHandlerWrapper
{
   /**
    * @param dataHandler the element
    */
   public InstallerDistributionInfo(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @param name the component's name
    * @param version the component's version
    * @return the installer's information about the component, or null if it has none
    */
   public InstallerComponentInfo getComponentInfo(String name, String version)
   {
      for (InstallerComponentInfo info : getComplexValueWrappedList("component", InstallerComponentInfo.class))
      {
         if (name.equals(info.getName()) && version.equals(info.getVersion()))
            return info;
      }
      return null;
   }
}
