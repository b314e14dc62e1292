package com.oracle.cie.gdr;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.dao.dbd.DirectoryMap;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.di.DistributionInfo;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.helpers.DistributionHelper;
import com.oracle.cie.gdr.helpers.DistributionInfoHelper;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.rest.Repository;

import java.io.File;
import java.io.IOException;
import java.util.Set;

/**
 * Loads one distribution of a meta-data home with its feature sets (and the feature sets they
 * depend on), and gives access to its patches. Use {@link DistributionLoaderFactory} to share
 * loaders.
 */
public class DistributionLoader
{
   /**
    * All fields are set once in the constructor.
    */
   private final MetaDataHome _metaDataHome;
   private final DistributionTarget _distributionTarget;
   private final FeatureLoader _featureLoader;
   private final PatchLoader _patchLoader;
   private final DistributionInfo _distributionInfo;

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
      _metaDataHome = metaDataHome;
      // The helpers come from the meta-data home's class loader.
      DistributionHelper distributionHelper = DistributionHelper.getInstance(metaDataHome.getClassLoader());
      Distribution distribution = distributionHelper.getDistribution(metaDataHome, name, version);
      // The constructor steps run in dependency order. Feature sets are read from the
      // distribution's references, the target needs the feature sets, and the patch loader needs
      // the target.
      _featureLoader = new FeatureLoader(metaDataHome, distributionHelper.getFeatureSetReferences(distribution));
      _distributionTarget = new DistributionTarget(distribution, _featureLoader.getFeatureSets());
      _patchLoader = new PatchLoader(metaDataHome, _distributionTarget);
      File gdrMetaDataHome = metaDataHome.getGdrMetaDataHome();
      // The distribution info is null when the meta-data home has no GDR meta-data home;
      // saveDistributionInfo then does nothing.
      _distributionInfo = gdrMetaDataHome == null ? null
         : DistributionInfoHelper.getInstance(metaDataHome.getClassLoader()).getDistributionInfo(gdrMetaDataHome, name,
                                                                                                 version);
   }

   /**
    * @return the distribution with its feature sets
    */
   public DistributionTarget getDistributionTarget()
   {
      return _distributionTarget;
   }

   /**
    * @return the loader of the distribution's feature sets
    */
   public FeatureLoader getFeatureLoader()
   {
      return _featureLoader;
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

   /**
    * @return the distribution info published with the distribution (its product families), or
    *         null if the meta-data home has none
    */
   public DistributionInfo getDistributionInfo()
   {
      return _distributionInfo;
   }

   /**
    * @return the meta-data home the distribution was read from
    */
   public MetaDataHome getMetaDataHome()
   {
      return _metaDataHome;
   }

   /**
    * @return the distribution
    */
   public Distribution getDistribution()
   {
      return _distributionTarget.getDistribution();
   }

   /**
    * @return the directory map of the distribution
    */
   public DirectoryMap getDirectoryMap()
   {
      return _distributionTarget.getDirectoryMap();
   }

   /**
    * Writes the distribution (and its resource jar) into a directory.
    *
    * @param directory the distributions directory of a meta-data home
    * @throws DataHandlerException the distribution cannot be written
    * @throws GdrException the directory is not valid
    * @throws IOException the directory or the resource jar cannot be written
    */
   public void saveDistribution(File directory) throws DataHandlerException, GdrException, IOException
   {
      DistributionHelper.getInstance(_metaDataHome.getClassLoader()).saveDistribution(getDistribution(), directory);
   }

   /**
    * Publishes the distribution (and its resource jar) in a repository.
    *
    * @param repository the repository
    * @throws DataHandlerException the distribution cannot be written
    * @throws GdrException the distribution cannot be published
    * @throws IOException a file cannot be written
    */
   public void saveDistribution(Repository repository) throws DataHandlerException, GdrException, IOException
   {
      DistributionHelper.getInstance(_metaDataHome.getClassLoader()).saveDistribution(getDistribution(), repository);
   }

   /**
    * Publishes the distribution info in a repository; does nothing if the distribution has none.
    *
    * @param repository the repository
    * @throws DataHandlerException the distribution info cannot be written
    * @throws GdrException the distribution info cannot be published
    * @throws IOException a file cannot be written
    */
   public void saveDistributionInfo(Repository repository) throws DataHandlerException, GdrException, IOException
   {
      if (_distributionInfo != null)
      {
         DistributionHelper.getInstance(_metaDataHome.getClassLoader()).saveDistributionInfo(_distributionInfo,
                                                                                              repository);
      }
   }
}
