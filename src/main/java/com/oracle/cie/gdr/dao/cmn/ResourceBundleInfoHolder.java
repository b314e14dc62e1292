package com.oracle.cie.gdr.dao.cmn;

/**
 * Meta-data that has localized resources: a name and version, and where its resource bundle is.
 */
public interface ResourceBundleInfoHolder
{
   /**
    * @return the name
    */
   String getName();

   /**
    * @return the version
    */
   String getVersion();

   /**
    * @return where the resource bundle is, or null if there is none
    */
   ResourceBundleInfo getResourceBundleInfo();

   /**
    * @param resourceBundleInfo where the resource bundle is, may be null
    */
   void setResourceBundleInfo(ResourceBundleInfo resourceBundleInfo);
}
