package com.oracle.cie.gdr.helpers;

import com.oracle.cie.gdr.dao.di.DistributionInfo;

/**
 * Reads and writes distribution info documents ({@link DistributionInfo}), the repository
 * artifact that goes with a distribution.
 */
public class DistributionInfoHelper extends GdrHelper<DistributionInfo>
{
   /** The namespace of the distribution info documents. */
   public static final String NAMESPACE = "http://xmlns.oracle.com/cie/gdr/di";

   /** The root element of a distribution info document. */
   public static final String DISTRIBUTION_INFO = "distribution-info";

   /** The directory of the distribution info documents under a meta-data home. */
   public static final String DISTRIBUTION_INFO_DIR = "distributions/info";

   private static DistributionInfoHelper _instance;

   private DistributionInfoHelper(ClassLoader classLoader)
   {
      super(DistributionInfo.class, classLoader);
   }

   /**
    * @return the helper for GDR's own data objects
    */
   public static synchronized DistributionInfoHelper getInstance()
   {
      if (_instance == null)
      {
         _instance = new DistributionInfoHelper(null);
      }
      return _instance;
   }

   @Override
   public String getNamespace()
   {
      return NAMESPACE;
   }

   @Override
   public String getRootElement()
   {
      return DISTRIBUTION_INFO;
   }

   @Override
   public String getPath()
   {
      return DISTRIBUTION_INFO_DIR;
   }
}
