package com.oracle.cie.gdr.tools;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.dependency.dao.DependencyRef;
import com.oracle.cie.gdr.DistributionLoaderFactory;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Finds the feature sets of a distribution that a feature set depends on.
 */
public class FeatureSetDependencyAnalyzer
{
   private final Set<FeatureSet> _featureSets;
   private final FeatureSetHelper _featureSetHelper;

   /**
    * Loads the feature sets of a distribution.
    *
    * @param metaDataHome the meta-data home of the distribution
    * @param name the distribution name
    * @param version the distribution version
    * @throws IOException a meta-data file cannot be read
    * @throws DataHandlerException a meta-data file is not a valid document
    * @throws GdrException the distribution cannot be loaded
    */
   public FeatureSetDependencyAnalyzer(MetaDataHome metaDataHome, String name, String version)
      throws IOException, DataHandlerException, GdrException
   {
      _featureSets = DistributionLoaderFactory.getDistributionLoader(metaDataHome, name, version).getFeatureSets();
      _featureSetHelper = FeatureSetHelper.getInstance(metaDataHome.getClassLoader());
   }

   /**
    * @param featureSet a feature set
    * @return the feature sets of the distribution it depends on, directly or through others, in
    *         the order they are met; dependencies the distribution does not hold are left out
    * @throws GdrException the feature set is null
    */
   public Collection<FeatureSet> getFeatureSetDependencies(FeatureSet featureSet) throws GdrException
   {
      if (featureSet == null)
      {
         throw new GdrException("The feature set whose dependencies are analyzed was null.");
      }
      Set<FeatureSet> dependencies = new LinkedHashSet<FeatureSet>();
      // Breadth-first walk over the dependency graph. The linked set keeps the order in which
      // dependencies are met and stops revisits, so cycles end.
      Deque<FeatureSet> pending = new ArrayDeque<FeatureSet>();
      pending.add(featureSet);
      while (!pending.isEmpty())
      {
         for (DependencyRef ref : _featureSetHelper.getFeatureDependencies(pending.remove()))
         {
            FeatureSet dependency = _featureSetHelper.getFeatureDependency(ref, _featureSets);
            // add returns false for a feature set already met, so each one is queued and expanded
            // only once. The starting feature set is never listed, even when a cycle leads back to
            // it.
            if (dependency != null && !dependency.equals(featureSet) && dependencies.add(dependency))
            {
               pending.add(dependency);
            }
         }
      }
      return dependencies;
   }
}
