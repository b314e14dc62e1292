package com.oracle.cie.gdr;

import com.oracle.cie.gdr.dao.dbd.DirectoryMap;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.dbd.FeatureSetReference;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.helpers.DistributionHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A distribution with its loaded feature sets. In a home, the feature sets carry the installation
 * status the registry gives them, and the target also holds the dynamic feature sets the registry
 * added to the distribution.
 */
public class DistributionTarget
{
   /**
    * The distribution's feature sets in installation order. It is a list so that replaceFeature
    * can put a replacement at the same index.
    */
   private final Distribution _distribution;
   private final List<FeatureSet> _featureSets;
   /**
    * Keeps insertion order, and a feature set added twice is kept once.
    */
   private final Set<FeatureSet> _dynamicFeatureSets = new LinkedHashSet<FeatureSet>();

   /**
    * @param distribution the distribution
    * @param featureSets its loaded feature sets, in installation order
    */
   public DistributionTarget(Distribution distribution, Set<FeatureSet> featureSets)
   {
      _distribution = distribution;
      // Copied, so later replacements here do not reach the caller's set.
      _featureSets = new ArrayList<FeatureSet>(featureSets);
   }

   /**
    * @return the distribution
    */
   public Distribution getDistribution()
   {
      return _distribution;
   }

   /**
    * @return the distribution's name
    */
   public String getDistributionName()
   {
      return _distribution.getName();
   }

   /**
    * @return the distribution's version
    */
   public String getDistributionVersion()
   {
      return _distribution.getVersion();
   }

   /**
    * @param directoryMap the directory map that replaces the distribution's own, e.g. the one
    *           merged from the maps a home's components were installed with; null for the
    *           distribution's own
    */
   public void setOverrideDirectoryMap(DirectoryMap directoryMap)
   {
      // This changes the Distribution object itself, so every holder of the same object sees the
      // override too.
      _distribution.setOverrideDirectoryMap(directoryMap);
   }

   /**
    * @return the directory map set with {@link #setOverrideDirectoryMap}, otherwise the
    *         distribution's own
    */
   public DirectoryMap getDirectoryMap()
   {
      return _distribution.getDirectoryMap();
   }

   /**
    * @return the distribution's feature sets, in installation order
    */
   public Set<FeatureSet> getFeatureSets()
   {
      // A copy: adding to it or removing from it does not change the target.
      return new LinkedHashSet<FeatureSet>(_featureSets);
   }

   /**
    * @return the feature sets, the dynamic ones included, whose status is installed
    */
   public Set<FeatureSet> getInstalledFeatureSets()
   {
      Set<FeatureSet> installed = new LinkedHashSet<FeatureSet>();
      // The distribution's own feature sets come first, then the dynamic ones. One found in both
      // is listed once, where it first appears.
      for (FeatureSet featureSet : _featureSets)
      {
         if (featureSet.getStatus().isInstalled())
         {
            installed.add(featureSet);
         }
      }
      for (FeatureSet featureSet : _dynamicFeatureSets)
      {
         if (featureSet.getStatus().isInstalled())
         {
            installed.add(featureSet);
         }
      }
      return installed;
   }

   /**
    * @return the component references of the distribution's feature sets, each once
    */
   public List<ComponentReference> getComponents()
   {
      // A component shared by several feature sets is kept once, at its first place. Dynamic
      // feature sets are not included.
      Set<ComponentReference> components = new LinkedHashSet<ComponentReference>();
      for (FeatureSet featureSet : _featureSets)
      {
         components.addAll(featureSet.getComponentReferences());
      }
      return new ArrayList<ComponentReference>(components);
   }

   /**
    * @return the components installed by the installed feature sets: for the distribution's own
    *         feature sets those whose status is installed, for the dynamic ones all of them
    */
   public Set<ComponentReference> getInstalledComponents()
   {
      Set<ComponentReference> installed = new LinkedHashSet<ComponentReference>();
      for (FeatureSet featureSet : _featureSets)
      {
         if (featureSet.getStatus().isInstalled())
         {
            for (ComponentReference component : featureSet.getComponentReferences())
            {
               // For the distribution's own feature sets, a component counts only when its own
               // status is installed. Dynamic ones, below, bring all their components.
               if (component.getStatus().isInstalled())
               {
                  installed.add(component);
               }
            }
         }
      }
      for (FeatureSet featureSet : _dynamicFeatureSets)
      {
         if (featureSet.getStatus().isInstalled())
         {
            installed.addAll(featureSet.getComponentReferences());
         }
      }
      return installed;
   }

   /**
    * @return for each external feature set the distribution references, a dummy feature set
    *         holding only its name and version, to be resolved from the home that has it
    */
   public Set<FeatureSet> getDummyExternalFeatureSets()
   {
      Set<FeatureSet> dummies = new LinkedHashSet<FeatureSet>();
      // New dummies are made on every call, so they are never the objects an earlier call
      // returned.
      for (FeatureSetReference ref : DistributionHelper.getInstance().getExternalFeatureSetReferences(_distribution))
      {
         FeatureSet dummy = new FeatureSet(ref.getName(), ref.getVersion());
         dummy.setDummy(true);
         dummy.setExternal(true);
         dummies.add(dummy);
      }
      return dummies;
   }

   /**
    * @return the feature sets the registry added to the distribution in a home
    */
   public Collection<FeatureSet> getDynamicFeatureSets()
   {
      return new LinkedHashSet<FeatureSet>(_dynamicFeatureSets);
   }

   /**
    * @param dynamicFeatureSets the feature sets the registry added to the distribution in a home
    */
   public void setDynamicFeatureSets(Set<FeatureSet> dynamicFeatureSets)
   {
      // Cleared first, so null or an empty set leaves no dynamic feature sets.
      _dynamicFeatureSets.clear();
      if (dynamicFeatureSets != null)
      {
         _dynamicFeatureSets.addAll(dynamicFeatureSets);
      }
   }

   /**
    * Puts the version of a feature set a home was upgraded to in the place of the one the
    * distribution names. The upgrade remembers the original (to restore it with
    * {@link #replaceFeature}) and takes over the distribution's reference attributes (required,
    * visible, selected, ...).
    *
    * @param featureSet the feature set the distribution names
    * @param upgrade the version installed in its place
    */
   public void upgradeFeature(FeatureSet featureSet, FeatureSet upgrade)
   {
      for (FeatureSetReference ref : DistributionHelper.getInstance().getFeatureSetReferences(_distribution))
      {
         // Only the first matching reference is applied. When none matches, the upgrade keeps its
         // own attributes and is still put in place.
         if (featureSet.matchesReference(ref))
         {
            upgrade.setFeatureRefAttributes(ref);
            break;
         }
      }
      upgrade.setOriginalFeatureSet(featureSet);
      upgrade.addUpgrades(featureSet);
      replaceFeature(featureSet, upgrade);
   }

   /**
    * Puts a feature set in the place of another one, keeping the installation order.
    *
    * @param featureSet the feature set to replace
    * @param replacement the feature set put in its place
    */
   public void replaceFeature(FeatureSet featureSet, FeatureSet replacement)
   {
      // Found by FeatureSet equality; only the first occurrence is replaced.
      int index = _featureSets.indexOf(featureSet);
      if (index >= 0)
      {
         _featureSets.set(index, replacement);
      }
      else
      {
         // When the feature set is not found, the replacement goes to the end, so here the order
         // is not kept.
         _featureSets.add(replacement);
      }
   }

   /**
    * @param name a feature set name
    * @param version a feature set version
    * @return the feature set of the distribution (a dynamic one included) with that name and
    *         version, or null if it has none
    */
   public FeatureSet getFeatureSet(String name, String version)
   {
      // Own feature sets are searched before dynamic ones, so an own one wins when both have the
      // name and version.
      List<FeatureSet> featureSets = new ArrayList<FeatureSet>(_featureSets);
      featureSets.addAll(_dynamicFeatureSets);
      for (FeatureSet featureSet : featureSets)
      {
         if (featureSet.getName().equals(name) && featureSet.getVersion().equals(version))
         {
            return featureSet;
         }
      }
      return null;
   }

   /**
    * @param featureSet a feature set of the distribution
    * @return the components the feature set installed: none if it is not installed, all of a
    *         dynamic one, otherwise those whose status is installed
    */
   public Set<ComponentReference> getInstalledComponents(FeatureSet featureSet)
   {
      Set<ComponentReference> installed = new LinkedHashSet<ComponentReference>();
      if (featureSet.getStatus().isInstalled())
      {
         // A feature set in both collections counts as the distribution's own, so its components'
         // statuses are checked.
         boolean dynamic = !_featureSets.contains(featureSet) && _dynamicFeatureSets.contains(featureSet);
         for (ComponentReference component : featureSet.getComponentReferences())
         {
            if (dynamic || component.getStatus().isInstalled())
            {
               installed.add(component);
            }
         }
      }
      return installed;
   }

   /**
    * @return the references to the external feature sets the distribution uses, those provided by
    *         other distributions
    */
   public Set<FeatureSetReference> getExternalFeatureRefs()
   {
      return DistributionHelper.getInstance().getExternalFeatureSetReferences(_distribution);
   }
}
