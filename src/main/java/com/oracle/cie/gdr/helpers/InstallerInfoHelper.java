package com.oracle.cie.gdr.helpers;

import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.FileMap;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.dbd.FeatureSetReference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.nfo.ExternalDeps;
import com.oracle.cie.gdr.dao.nfo.ExternalFeatureReference;
import com.oracle.cie.gdr.dao.nfo.InstallerComponentInfo;
import com.oracle.cie.gdr.dao.nfo.InstallerDistributionInfo;
import com.oracle.cie.gdr.dao.nfo.InstallerFeatureInfo;
import com.oracle.cie.gdr.dao.nfo.InstallerInfo;
import com.oracle.cie.gdr.dao.nfo.InstallerPackageInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads and writes the installer info of a ship home ({@link InstallerInfo}),
 * {@code <meta-data home>/installer/installer-info.xml}: per distribution, the disk of each
 * component and the installed size of each feature set, and the feature sets needed from other
 * distributions.
 */
public class InstallerInfoHelper extends GdrHelper<InstallerInfo>
{
   /** The namespace of the installer info. */
   public static final String NAMESPACE = "http://xmlns.oracle.com/cie/gdr/nfo";

   /** The root element of the installer info. */
   public static final String INSTALLER_INFO = "installer-info";

   /** The directory of the installer info under a meta-data home. */
   public static final String INSTALLER_INFO_DIR = "installer";

   /**
    * Shared helper, created on the first call to getInstance under the class lock.
    */
   private static InstallerInfoHelper _instance;

   private InstallerInfoHelper()
   {
      super(InstallerInfo.class, null);
   }

   /**
    * @return the helper
    */
   public static synchronized InstallerInfoHelper getInstance()
   {
      if (_instance == null)
      {
         _instance = new InstallerInfoHelper();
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
      return INSTALLER_INFO;
   }

   @Override
   public String getPath()
   {
      return INSTALLER_INFO_DIR;
   }

   /**
    * @param installerInfo the installer info, may be null
    * @return its first distribution, or null if there is none
    */
   public InstallerDistributionInfo getInstallerDistributionInfo(InstallerInfo installerInfo)
   {
      List<InstallerDistributionInfo> distributionInfos = getInstallerDistributionInfos(installerInfo);
      return distributionInfos.isEmpty() ? null : distributionInfos.get(0);
   }

   /**
    * @param installerInfo the installer info, may be null
    * @param name the distribution name
    * @param version the distribution version
    * @return the distribution, or null if the installer info has none of that name and version
    */
   public InstallerDistributionInfo getInstallerDistributionInfo(InstallerInfo installerInfo, String name,
                                                                 String version)
   {
      for (InstallerDistributionInfo distributionInfo : getInstallerDistributionInfos(installerInfo))
      {
         // The name and version are dereferenced only when at least one distribution exists, so a
         // null name or version fails only then. Both must match exactly.
         if (name.equals(distributionInfo.getName()) && version.equals(distributionInfo.getVersion()))
            return distributionInfo;
      }
      return null;
   }

   /**
    * @param distributionInfo a distribution of the installer info, may be null
    * @param name the feature set name
    * @param version the feature set version
    * @return the installed size in bytes of the feature set, 0 if none is recorded
    */
   public long getInstallerFeatureSize(InstallerDistributionInfo distributionInfo, String name, String version)
   {
      // A null distribution and an unrecorded feature set both give 0, so callers cannot tell them
      // apart.
      InstallerFeatureInfo featureInfo = distributionInfo == null ? null
                                                                  : distributionInfo.getFeatureInfo(name, version);
      return featureInfo == null ? 0 : featureInfo.getSize();
   }

   /**
    * Creates the installer's information about a distribution: the disk of each component and the
    * size of each feature set (the sizes of its components' files and libraries).
    *
    * @param name the distribution name
    * @param version the distribution version
    * @param componentsMap the components of each feature set of the distribution
    * @return the distribution's information
    */
   public InstallerDistributionInfo createInstallerDistributionInfo(String name, String version,
                                                                    Map<FeatureSet, Collection<Component>> componentsMap)
   {
      InstallerDistributionInfo distributionInfo = new InstallerDistributionInfo(name, version);
      setContents(distributionInfo, componentsMap);
      return distributionInfo;
   }

   /**
    * Brings the installer's information about a distribution up to date with its components, and
    * adds the distribution if the installer info does not have it.
    *
    * @param installerInfo the installer info
    * @param name the distribution name
    * @param version the distribution version
    * @param componentsMap the components of each feature set of the distribution
    */
   public void updateInstallerInfo(InstallerInfo installerInfo, String name, String version,
                                   Map<FeatureSet, Collection<Component>> componentsMap)
   {
      // The lookup needs both name and version to match, so another version of the same
      // distribution is added as a second entry and does not replace the first.
      InstallerDistributionInfo distributionInfo = getInstallerDistributionInfo(installerInfo, name, version);
      if (distributionInfo != null)
      {
         // The existing component and feature lists are replaced as a whole, not merged, so
         // entries for components no longer in the map are dropped.
         setContents(distributionInfo, componentsMap);
      }
      else
      {
         // Unlike the lookups, this branch needs a non-null installerInfo. A null one finds no
         // distribution and then fails here.
         InstallerPackageInfo packageInfo = installerInfo.getInstallerPackageInfo(true);
         List<InstallerDistributionInfo> distributionInfos = packageInfo.getInstallerDistributionInfo();
         distributionInfos.add(createInstallerDistributionInfo(name, version, componentsMap));
         // The list is set back so the addition holds whether or not the getter returns the
         // package's own list.
         packageInfo.setInstallerDistributionInfo(distributionInfos);
      }
   }

   /**
    * @param externalDistributions the feature sets needed from other distributions, with the
    *           distributions that provide them
    * @return them as installer information
    */
   public ExternalDeps getExternalDeps(Map<FeatureSetReference, Set<Distribution>> externalDistributions)
   {
      List<ExternalFeatureReference> features = new ArrayList<ExternalFeatureReference>();
      // One reference per feature set, in the map's iteration order. An empty map gives an
      // ExternalDeps with an empty feature list.
      for (Map.Entry<FeatureSetReference, Set<Distribution>> entry : externalDistributions.entrySet())
      {
         ExternalFeatureReference feature = new ExternalFeatureReference(entry.getKey().getName(),
                                                                         entry.getKey().getVersion());
         List<Reference> distributions = new ArrayList<Reference>();
         for (Distribution distribution : entry.getValue())
         {
            distributions.add(new Reference(distribution.getName(), distribution.getVersion(), null));
         }
         feature.setDistributions(distributions);
         features.add(feature);
      }
      ExternalDeps externalDeps = new ExternalDeps();
      externalDeps.setFeatures(features);
      return externalDeps;
   }

   private List<InstallerDistributionInfo> getInstallerDistributionInfos(InstallerInfo installerInfo)
   {
      InstallerPackageInfo packageInfo = installerInfo == null ? null : installerInfo.getInstallerPackageInfo();
      // When there is no package info, this is a fresh list, so adding to it changes nothing. That
      // is why updateInstallerInfo adds through getInstallerPackageInfo(true).
      return packageInfo == null ? new ArrayList<InstallerDistributionInfo>()
                                 : packageInfo.getInstallerDistributionInfo();
   }

   private void setContents(InstallerDistributionInfo distributionInfo,
                            Map<FeatureSet, Collection<Component>> componentsMap)
   {
      // Each component is measured once, even when several feature sets share it. The linked map
      // also lists each component once, in the order it is first met. Feature set sizes still
      // overlap. For example, with A = 10 bytes and B = 5 bytes, F1 {A, B} = 15 and F2 {A} = 10,
      // while A appears once in the component list.
      Map<Component, Long> componentSizes = new LinkedHashMap<Component, Long>();
      List<InstallerFeatureInfo> featureInfos = new ArrayList<InstallerFeatureInfo>();
      for (Map.Entry<FeatureSet, Collection<Component>> entry : componentsMap.entrySet())
      {
         long featureSize = 0;
         // A component that appears twice in one feature set's collection is added to that
         // feature's size twice.
         for (Component component : entry.getValue())
         {
            Long size = componentSizes.get(component);
            if (size == null)
            {
               size = getComponentSize(component);
               componentSizes.put(component, size);
            }
            featureSize += size;
         }
         featureInfos.add(new InstallerFeatureInfo(entry.getKey().getName(), entry.getKey().getVersion(),
                                                   featureSize));
      }
      List<InstallerComponentInfo> componentInfos = new ArrayList<InstallerComponentInfo>();
      // Component entries record only the disk. Sizes exist only as the feature set sums.
      for (Component component : componentSizes.keySet())
      {
         componentInfos.add(new InstallerComponentInfo(component.getName(), component.getVersion(),
                                                       component.getDisk()));
      }
      distributionInfo.setComponentInfos(componentInfos);
      distributionInfo.setFeatureInfos(featureInfos);
   }

   /**
    * Size is the component's libraries plus the file group of each of its file maps. With no file
    * maps, it is the libraries alone.
    */
   private long getComponentSize(Component component)
   {
      ComponentHelper componentHelper = ComponentHelper.getInstance();
      long size = componentHelper.getLibrariesSize(component);
      for (FileMap fileMap : component.getFileMaps())
      {
         size += componentHelper.getFileGroupSize(fileMap);
      }
      return size;
   }
}
