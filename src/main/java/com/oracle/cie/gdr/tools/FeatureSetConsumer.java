package com.oracle.cie.gdr.tools;

import com.oracle.cie.dependency.dao.DependencyRef;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;

import java.io.File;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Finds, among a set of feature sets, the consumers of each one (the feature sets that depend on it)
 * and tells whether a feature set may be consumed by them. A feature set whose consumption type is
 * {@value #PRIVATE_CONSUMPTION} may only be consumed by feature sets defined in the same meta-data
 * home; any other feature set may be consumed by all.
 */
public class FeatureSetConsumer
{
   /** The consumption type of feature sets that only their own meta-data home may consume. */
   public static final String PRIVATE_CONSUMPTION = "private";

   private static final Logger _log = Logger.getLogger(FeatureSetConsumer.class.getName());

   private final Path _metaDataHome;
   private final Map<FeatureSet, Set<FeatureSet>> _consumers = new LinkedHashMap<FeatureSet, Set<FeatureSet>>();

   /**
    * @param metaDataHomeDir the meta-data home the feature sets are packaged from
    * @param featureSets the feature sets, with their consumers
    */
   public FeatureSetConsumer(File metaDataHomeDir, Set<FeatureSet> featureSets)
   {
      // Normalized to an absolute path so the startsWith check in isConsumable compares it with
      // consumer locations resolved the same way, including relative or ".." forms.
      _metaDataHome = metaDataHomeDir.toPath().toAbsolutePath().normalize();
      FeatureSetHelper helper = FeatureSetHelper.getInstance();
      for (FeatureSet consumer : featureSets)
      {
         for (DependencyRef ref : helper.getFeatureDependencies(consumer))
         {
            FeatureSet consumed = helper.getFeatureDependency(ref, featureSets);
            // A dependency found outside the given feature sets (null) does not count, and neither
            // does a feature set depending on itself.
            if (consumed != null && !consumed.equals(consumer))
            {
               Set<FeatureSet> consumers = _consumers.get(consumed);
               if (consumers == null)
               {
                  consumers = new LinkedHashSet<FeatureSet>();
                  _consumers.put(consumed, consumers);
               }
               consumers.add(consumer);
            }
         }
      }
   }

   /**
    * @param featureSet a feature set of the set
    * @return true if its consumption type allows all its consumers in the set
    */
   public boolean isConsumable(FeatureSet featureSet)
   {
      Set<FeatureSet> consumers = _consumers.get(featureSet);
      // A feature set nobody consumes, and one whose consumption type is not private, is always
      // consumable.
      if (consumers == null || !PRIVATE_CONSUMPTION.equals(featureSet.getConsumptionType()))
      {
         return true;
      }
      for (FeatureSet consumer : consumers)
      {
         Path location = consumer.getFeatureSetFileLocationPath();
         // Path.startsWith compares whole name elements, so "/md2/x" is not under "/md". A
         // consumer with no file location counts as outside the meta-data home.
         if (location == null || !location.toAbsolutePath().normalize().startsWith(_metaDataHome))
         {
            _log.warning("The private feature set " + featureSet + " is consumed by " + consumer
                         + ", which is not defined in " + _metaDataHome);
            // The first consumer from outside decides; any later consumers are not checked or
            // logged.
            return false;
         }
      }
      return true;
   }
}
