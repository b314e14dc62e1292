package com.oracle.cie.gdr.dao.nfo;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.InstallerInfoHelper;

/**
 * What the installer of a ship home needs to know of it: the distributions it packages, with
 * their components and feature sets, and the feature sets it needs from other distributions.
 */
public class InstallerInfo extends AbstractDataHandlerWrapper
{
   /**
    * Each name is shared by a getter and its setter, so they read and write the same element.
    */
   private static final String INSTALLER_PACKAGE_INFO = "installer-package-info";
   private static final String EXTERNAL_DEPS = "external-deps";

   /**
    * @param dataHandler the root element
    */
   public InstallerInfo(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * Creates an empty installer info.
    */
   public InstallerInfo()
   {
      // The root element name comes from the helper, so created and parsed files agree.
      this(InstallerInfoHelper.getInstance().create(InstallerInfoHelper.INSTALLER_INFO));
   }

   /**
    * @param platform the OUI id of the platform the ship home is for
    */
   public void setPlatform(int platform)
   {
      // Stored as a decimal string, e.g. 46 becomes "46".
      setAttribute("platform", String.valueOf(platform));
   }

   /**
    * @return the distributions the ship home packages, or null if none is recorded
    */
   public InstallerPackageInfo getInstallerPackageInfo()
   {
      // Reading never adds an element to the document.
      return getInstallerPackageInfo(false);
   }

   /**
    * @param create true to add an empty one if none is recorded
    * @return the distributions the ship home packages, or null if none is recorded and
    *         {@code create} is false
    */
   public InstallerPackageInfo getInstallerPackageInfo(boolean create)
   {
      // Pass true when the result is about to be filled, so a missing element does not yield null.
      return getSingleOccuranceComplexValueWrapped(INSTALLER_PACKAGE_INFO, InstallerPackageInfo.class, create);
   }

   /**
    * @return the feature sets needed from other distributions, or null if none are
    */
   public ExternalDeps getExternalDeps()
   {
      return getSingleOccuranceComplexValueWrapped(EXTERNAL_DEPS, ExternalDeps.class);
   }

   /**
    * @param externalDeps the feature sets needed from other distributions, null for none
    */
   public void setExternalDeps(ExternalDeps externalDeps)
   {
      setSingleOccuranceComplexValueWrapped(EXTERNAL_DEPS, externalDeps);
   }
}
