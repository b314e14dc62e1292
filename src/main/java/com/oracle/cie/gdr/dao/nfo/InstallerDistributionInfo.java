package com.oracle.cie.gdr.dao.nfo;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.InstallerInfoHelper;

import java.util.List;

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
      // Matches need both name and version to be equal; the first match in document order wins. A
      // null name or version throws NullPointerException.
      for (InstallerComponentInfo info : getComplexValueWrappedList("component", InstallerComponentInfo.class))
      {
         if (name.equals(info.getName()) && version.equals(info.getVersion()))
            return info;
      }
      // Also null when the distribution has no component entries at all.
      return null;
   }

   /**
    * @param name the distribution name
    * @param version the distribution version
    */
   public InstallerDistributionInfo(String name, String version)
   {
      // Gives the element the name "distribution", the same name InstallerPackageInfo lists its
      // distributions under.
      this(InstallerInfoHelper.getInstance().create("distribution"));
      setAttribute("name", name);
      setAttribute("version", version);
   }

   /**
    * @return the distribution name
    */
   public String getName()
   {
      return getStringAttribute("name");
   }

   /**
    * @return the distribution version
    */
   public String getVersion()
   {
      return getStringAttribute("version");
   }

   /**
    * @param componentInfos the installer's information about the distribution's components
    */
   public void setComponentInfos(List<InstallerComponentInfo> componentInfos)
   {
      // Written under "component", the name getComponentInfo searches.
      setComplexValueWrappedList("component", componentInfos);
   }

   /**
    * @param name the feature set's name
    * @param version the feature set's version
    * @return the installer's information about the feature set, or null if it has none
    */
   public InstallerFeatureInfo getFeatureInfo(String name, String version)
   {
      for (InstallerFeatureInfo info : getComplexValueWrappedList("feature", InstallerFeatureInfo.class))
      {
         // Same matching rule as getComponentInfo: both name and version, first match wins, null
         // arguments throw.
         if (name.equals(info.getName()) && version.equals(info.getVersion()))
            return info;
      }
      return null;
   }

   /**
    * @param featureInfos the installer's information about the distribution's feature sets
    */
   public void setFeatureInfos(List<InstallerFeatureInfo> featureInfos)
   {
      // Written under "feature", the name getFeatureInfo searches.
      setComplexValueWrappedList("feature", featureInfos);
   }

   /**
    * @return the bugs the distribution fixes, or null if none are recorded
    */
   public BugInfo getBugInfo()
   {
      return getSingleOccuranceComplexValueWrapped("bug-info", BugInfo.class);
   }

   /**
    * @param bugInfo the bugs the distribution fixes, null to remove them
    */
   public void setBugInfo(BugInfo bugInfo)
   {
      setSingleOccuranceComplexValueWrapped("bug-info", bugInfo);
   }
}
