package com.oracle.cie.gdr;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.helpers.DistributionHelper;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.IOException;
import java.util.Set;

/**
 * Loads one distribution of a meta-data home with its feature sets (and the feature sets they
 * depend on), and gives access to its patches. Use {@link DistributionLoaderFactory} to share
 * loaders.
 */
public class DistributionLoader
{
   private final DistributionTarget _distributionTarget;
   private final PatchLoader _patchLoader;

   /**
    * Reads the distribution {@code distributions/<name>_<version>.xml} (or its repository
    * artifact) and the feature sets it references.
    *
    * @param metaDataHome the meta-data home
    * @param name the distribution name
    * @param version the distribution version
    * @throws IOException a meta-data file cannot be read
    * @throws DataHandlerException a meta-data file is not a valid document
    * @throws GdrException the distribution or a feature set cannot be found, or the distribution
    *            references no feature set
    */
   public DistributionLoader(MetaDataHome metaDataHome, String name, String version)
      throws IOException, DataHandlerException, GdrException
   {
      DistributionHelper distributionHelper = DistributionHelper.getInstance(metaDataHome.getClassLoader());
      Distribution distribution = distributionHelper.getDistribution(metaDataHome, name, version);
      FeatureLoader featureLoader =
         new FeatureLoader(metaDataHome, distributionHelper.getFeatureSetReferences(distribution));
      _distributionTarget = new DistributionTarget(distribution, featureLoader.getFeatureSets());
      _patchLoader = new PatchLoader(metaDataHome, _distributionTarget);
   }

   /**
    * @return the distribution with its feature sets
    */
   public DistributionTarget getDistributionTarget()
   {
      return _distributionTarget;
   }

   /**
    * @return the loader of the distribution's patches
    */
   public PatchLoader getPatchLoader()
   {
      return _patchLoader;
   }

   /**
    * @return a copy of the distribution's feature sets, in installation order
    */
   public Set<FeatureSet> getFeatureSets()
   {
      return _distributionTarget.getFeatureSets();
   }

   /**
    * @return the distribution's name
    */
   public String getDistributionName()
   {
      return _distributionTarget.getDistributionName();
   }

   /**
    * @return the distribution's version
    */
   public String getDistributionVersion()
   {
      return _distributionTarget.getDistributionVersion();
   }
}
