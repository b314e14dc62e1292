package com.oracle.cie.gdr.dao.nfo;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

import java.util.List;

/**
 * The distributions a ship home packages.
 */
public class InstallerPackageInfo extends AbstractDataHandlerWrapper
{
   /**
    * The same element name the InstallerDistributionInfo(String, String) constructor gives its
    * element.
    */
   private static final String DISTRIBUTION = "distribution";

   /**
    * @param dataHandler the element
    */
   public InstallerPackageInfo(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @return a new list of the distributions, empty if there are none
    */
   public List<InstallerDistributionInfo> getInstallerDistributionInfo()
   {
      // Each element is wrapped as an InstallerDistributionInfo, whose lookups need both name and
      // version.
      return getComplexValueWrappedList(DISTRIBUTION, InstallerDistributionInfo.class);
   }

   /**
    * @param distributionInfos the distributions
    */
   public void setInstallerDistributionInfo(List<InstallerDistributionInfo> distributionInfos)
   {
      setComplexValueWrappedList(DISTRIBUTION, distributionInfos);
   }
}
