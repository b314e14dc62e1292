package com.oracle.cie.gdr;

import com.oracle.cie.gdr.dao.ftr.FeatureReference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;

import java.util.Collection;
import java.util.List;

/**
 * Whether a feature set can live next to another one, in the same ship home (packaging) or in the
 * same home (installation). Feature sets of different names always can; two versions of one feature
 * set can when either is multi-version, or one declares the other compatible, or, when installing,
 * the feature set upgrades the installed one.
 */
public class FeatureCompatibility
{
   private final FeatureSet _featureSet;
   private final FeatureSet _targetFeatureSet;
   private final Mode _mode;

   /**
    * @param featureSet the feature set to package or install
    * @param targetFeatureSet the feature set it must live next to
    * @param mode the operation: packaging or installation
    */
   public FeatureCompatibility(FeatureSet featureSet, FeatureSet targetFeatureSet, Mode mode)
   {
      _featureSet = featureSet;
      _targetFeatureSet = targetFeatureSet;
      _mode = mode;
   }

   /**
    * @return the feature set to package or install
    */
   public FeatureSet getFeatureSet()
   {
      return _featureSet;
   }

   /**
    * @return the feature set it must live next to
    */
   public FeatureSet getTargetFeatureSet()
   {
      return _targetFeatureSet;
   }

   /**
    * @return true if the two feature sets can live next to each other
    */
   public boolean isCompatible()
   {
      String name = _featureSet.getName();
      // A null name, different names or equal versions are compatible at once. The later checks
      // only see two versions of one feature set.
      if (name == null || !name.equals(_targetFeatureSet.getName())
          || _featureSet.getVersion().equals(_targetFeatureSet.getVersion()))
      {
         return true;
      }
      // The compatible declarations are checked both ways, so either side declaring the other is
      // enough.
      if (_featureSet.isMultiVersion() || _targetFeatureSet.isMultiVersion()
          || declaresCompatible(_featureSet, _targetFeatureSet) || declaresCompatible(_targetFeatureSet, _featureSet))
      {
         return true;
      }
      // Only this feature set upgrading the target counts, not the reverse, and only with a
      // non-null install mode.
      return _mode != null && _mode.isInstallMode() && upgrades(_featureSet, _targetFeatureSet);
   }

   private static boolean declaresCompatible(FeatureSet featureSet, FeatureSet other)
   {
      List<FeatureReference> compatibleFeatures = featureSet.getCompatibleFeatures();
      // getCompatibleFeatures must not return null here.
      for (FeatureReference compatible : compatibleFeatures)
      {
         if (other.getName().equals(compatible.getName()) && other.getVersion().equals(compatible.getVersion()))
         {
            return true;
         }
      }
      return false;
   }

   private static boolean upgrades(FeatureSet featureSet, FeatureSet installed)
   {
      Collection<FeatureSet> upgraded = featureSet.getUpgrades();
      // No recorded upgrades means no upgrade; contains uses FeatureSet equality.
      return upgraded != null && upgraded.contains(installed);
   }
}
