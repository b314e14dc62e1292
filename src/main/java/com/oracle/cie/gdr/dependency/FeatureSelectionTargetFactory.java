package com.oracle.cie.gdr.dependency;

import com.oracle.cie.gdr.dao.ftr.FeatureSet;

import java.util.Set;

/**
 * Creates the {@link FeatureSelectionTarget}s feature sets are selected in.
 */
public final class FeatureSelectionTargetFactory
{
   /**
    * Static factory only; no instances.
    */
   private FeatureSelectionTargetFactory()
   {
   }

   /**
    * @param featureSets the feature sets that can be selected
    * @param installedFeatureSets the feature sets already installed, which meet prerequisites
    *           without being selected; may be null
    * @return a target with nothing selected
    */
   public static FeatureSelectionTarget getFeatureSelectionTarget(Set<FeatureSet> featureSets,
                                                                  Set<FeatureSet> installedFeatureSets)
   {
      // Each call gives a new, independent target; the constructor copies both sets, so later
      // changes to the arguments do not reach it, and a null featureSets fails there.
      return new FeatureSelectionTarget(featureSets, installedFeatureSets);
   }
}
