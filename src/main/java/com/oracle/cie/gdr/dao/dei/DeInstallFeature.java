package com.oracle.cie.gdr.dao.dei;

import com.oracle.cie.common.dao.IDataHandler;

/**
 * A feature set whose install added files beyond its own, to remove when it is deinstalled: equal by
 * name and version.
 */
public class DeInstallFeature extends DeInstallComponent
{
   /**
    * @param dataHandler the feature set's element
    */
   public DeInstallFeature(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @param name the feature set name
    * @param version the feature set version
    */
   public DeInstallFeature(String name, String version)
   {
      // Same shape as a component, only stored under the "feature" element, which keeps it apart
      // from components in DeInstallInfo.
      super("feature", name, version);
   }
}
