package com.oracle.cie.gdr.dao.cmn;

/**
 * A stand-alone reference made to look meta-data up by name and version.
 */
public class QuickReference extends Reference
{
   /**
    * @param name the name
    * @param version the version
    */
   public QuickReference(String name, String version)
   {
      // Passes a null class loader, which the Reference constructor accepts.
      super(name, version, null);
   }
}
