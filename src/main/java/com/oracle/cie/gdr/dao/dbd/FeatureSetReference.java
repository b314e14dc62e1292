package com.oracle.cie.gdr.dao.dbd;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.helpers.DistributionHelper;

/**
 * A reference from a distribution (a feature set group or an install type) to a feature set,
 * with the flags the distribution gives it.
 */
public class FeatureSetReference extends Reference
{
   /**
    * @param dataHandler the reference's element
    */
   public FeatureSetReference(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @param classLoader the class loader of the distribution, may be null
    */
   public FeatureSetReference(ClassLoader classLoader)
   {
      // The element is named "feature", the name install types and feature set groups use for
      // their references.
      this(DistributionHelper.getInstance(classLoader).create("feature"));
   }

   /**
    * @param name the feature set name
    * @param version the feature set version
    */
   public FeatureSetReference(String name, String version)
   {
      this(name, version, null);
   }

   /**
    * @param name the feature set name
    * @param version the feature set version
    * @param classLoader the class loader of the distribution, may be null
    */
   public FeatureSetReference(String name, String version, ClassLoader classLoader)
   {
      // A null class loader is passed on to the helper as it is.
      this(classLoader);
      setName(name);
      setVersion(version);
   }

   /**
    * @return true if the feature set belongs to another distribution
    */
   public boolean isExternal()
   {
      return getBooleanAttribute("external");
   }

   /**
    * @return true if the feature set must be installed
    */
   public boolean isRequired()
   {
      return getBooleanAttribute("required");
   }

   /**
    * @return true if the feature set is shown to the user
    */
   public boolean isVisible()
   {
      return getBooleanAttribute("visible");
   }

   /**
    * @return true if the feature set is selected
    */
   public boolean isSelected()
   {
      return getBooleanAttribute("selected");
   }

   /**
    * @param selected true if the feature set is selected
    */
   public void setSelected(boolean selected)
   {
      // This is the only flag this class can set; the other flags are read as the distribution
      // gives them.
      setAttribute("selected", selected);
   }

   /**
    * @return true unless the reference says the feature set is not generic
    */
   public boolean isGeneric()
   {
      String generic = getStringAttribute("generic");
      // Unlike the other flags, a missing attribute means generic; any value other than "true",
      // case ignored, means not generic.
      return generic == null || Boolean.parseBoolean(generic);
   }

   /**
    * @return true if the feature set is installed as an upgrade
    */
   public boolean isUpgradeInstalled()
   {
      return getBooleanAttribute("upgrade-installed");
   }
}
