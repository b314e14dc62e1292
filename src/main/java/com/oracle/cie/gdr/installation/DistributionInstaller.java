package com.oracle.cie.gdr.installation;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.ComponentLoader;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.nfo.ExternalFeatureReference;
import com.oracle.cie.gdr.helpers.DistributionHelper;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.session.DistributionSessionImpl;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Installs the selected feature sets of a ship home's distribution into an Oracle home.
 */
public class DistributionInstaller extends CommonInstaller
{
   private final DistributionSessionImpl _distributionSession;

   /**
    * @param distributionSession the session, with its feature sets selected
    * @param variableMap the installation's variables (names and values), may be null
    * @throws IOException a meta-data file cannot be read
    * @throws DataHandlerException a meta-data file is not valid
    * @throws GdrException the session is null or has no home
    */
   public DistributionInstaller(DistributionSessionImpl distributionSession, Map<String, String> variableMap)
      throws IOException, DataHandlerException, GdrException
   {
      super(distributionSession, variableMap);
      // The session is also kept as its own type for the distribution-specific calls below.
      _distributionSession = distributionSession;
   }

   /**
    * @return a new set of the selected feature sets and their prerequisites, in installation order
    */
   @Override
   public Set<FeatureSet> getSelectedFeatures()
   {
      return _distributionSession.getSelectedFeatures();
   }

   /**
    * @return the components of each selected feature set; empty until feature sets are selected
    */
   @Override
   public Map<FeatureSet, Collection<Component>> getComponentsMap()
   {
      ComponentLoader componentLoader = _distributionSession.getComponentLoader();
      // The loader is null until feature sets are selected. The empty map is new on each call, so
      // changes to it are not kept.
      return componentLoader != null ? componentLoader.getComponentsMap()
                                     : new LinkedHashMap<FeatureSet, Collection<Component>>();
   }

   /**
    * Writes the definitions of the distribution and of its feature sets into the home's
    * inventory, where the home reads its installed distributions from.
    *
    * @param inventoryDir the home's inventory directory
    */
   @Override
   public void saveHomeMetadata(Path inventoryDir) throws GdrException, DataHandlerException, IOException
   {
      // Both helpers use the home's class loader, so what is saved is read back with the same data
      // classes.
      ClassLoader classLoader = getHome().getClassLoader();
      DistributionHelper distributionHelper = DistributionHelper.getInstance(classLoader);
      // The distribution is written before the feature sets. If saving the feature sets fails, the
      // distribution file is already in the inventory.
      distributionHelper.saveDistribution(getDistribution(), inventoryDir.resolve(distributionHelper.getPath()));
      FeatureSetHelper featureSetHelper = FeatureSetHelper.getInstance(classLoader);
      // This saves every feature set of the distribution, not only the selected ones.
      featureSetHelper.saveFeatureSets(getFeatureSets(), inventoryDir.resolve(featureSetHelper.getPath()));
   }

   @Override
   public Distribution getDistribution()
   {
      return _distributionSession.getDistributionTarget().getDistribution();
   }

   /**
    * @return the feature sets of the distribution (with those they depend on)
    */
   @Override
   public Set<FeatureSet> getFeatureSets()
   {
      return _distributionSession.getDistributionLoader().getFeatureSets();
   }

   @Override
   public Map<ExternalFeatureReference, List<Reference>> getExternalDistributions()
   {
      return _distributionSession.getExternalDistributions();
   }
}
