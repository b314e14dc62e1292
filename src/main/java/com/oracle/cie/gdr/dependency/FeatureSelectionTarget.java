package com.oracle.cie.gdr.dependency;

import com.oracle.cie.dependency.DependencyException;
import com.oracle.cie.dependency.TVertex;
import com.oracle.cie.dependency.VKey;
import com.oracle.cie.dependency.dao.DependencyRef;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.helpers.DistributionHelper;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Selects feature sets together with the feature sets they depend on (their prerequisites).
 * A prerequisite is met by a known feature set (one of the target's feature sets, or one resolved
 * with {@link #resolveVertex}) or by an installed one; an installed prerequisite is not selected.
 * Two versions of the same feature set conflict unless one of them is multi-version or upgrades
 * the other.
 */
public class FeatureSelectionTarget
{
   private final Set<FeatureSet> _featureSets;
   private final Set<FeatureSet> _installedFeatureSets;
   private final Set<FeatureSet> _selected = new LinkedHashSet<FeatureSet>();
   private final Map<String, FeatureSet> _resolved = new HashMap<String, FeatureSet>();
   private final Map<String, TVertex> _unresolvedVertices = new HashMap<String, TVertex>();

   /**
    * @param featureSets the feature sets that can be selected
    * @param installedFeatureSets the feature sets already installed, may be null
    */
   FeatureSelectionTarget(Set<FeatureSet> featureSets, Set<FeatureSet> installedFeatureSets)
   {
      _featureSets = new LinkedHashSet<FeatureSet>(featureSets);
      _installedFeatureSets = installedFeatureSets != null ? new LinkedHashSet<FeatureSet>(installedFeatureSets)
                                                           : new LinkedHashSet<FeatureSet>();
   }

   /**
    * @return a new list of the feature sets that can be selected, each after the feature sets it
    *         depends on
    */
   public List<FeatureSet> getOrderedItems()
   {
      return new ArrayList<FeatureSet>(FeatureSetHelper.getInstance().getSortedByReverseDependencyOrder(_featureSets));
   }

   /**
    * @param featureSet a feature set
    * @return true if it is selected
    */
   public boolean isSelected(FeatureSet featureSet)
   {
      return _selected.contains(featureSet);
   }

   /**
    * Clears the selection.
    */
   public void unselectAll()
   {
      _selected.clear();
   }

   /**
    * Selects a feature set and its prerequisites that are not installed. Nothing is selected if a
    * prerequisite is not met or a conflict is found.
    *
    * @param featureSet the feature set
    * @param transitive true to select the prerequisites of the prerequisites too
    * @throws FeatureSelectionConflictException a prerequisite is not met, or the feature set or a
    *            prerequisite conflicts with a selected or installed feature set
    */
   public void selectWithPrerequisites(FeatureSet featureSet, boolean transitive) throws DependencyException
   {
      Set<FeatureSet> toSelect = new LinkedHashSet<FeatureSet>();
      List<TVertex> unresolved = new ArrayList<TVertex>();
      collect(featureSet, transitive, toSelect, unresolved);

      Set<FeatureSet> selfConflicts = new LinkedHashSet<FeatureSet>();
      Set<FeatureSet> installedConflicts = new LinkedHashSet<FeatureSet>();
      Set<FeatureSet> prereqsConflictingWithInstalled = new LinkedHashSet<FeatureSet>();
      Set<FeatureSet> selection = new LinkedHashSet<FeatureSet>(_selected);
      selection.addAll(toSelect);
      for (FeatureSet candidate : toSelect)
      {
         for (FeatureSet other : selection)
         {
            if (isConflict(candidate, other))
            {
               selfConflicts.add(other);
            }
         }
         for (FeatureSet installed : _installedFeatureSets)
         {
            if (isConflict(candidate, installed))
            {
               if (candidate.equals(featureSet))
               {
                  installedConflicts.add(installed);
               }
               else
               {
                  prereqsConflictingWithInstalled.add(candidate);
               }
            }
         }
      }

      if (!unresolved.isEmpty() || !selfConflicts.isEmpty() || !installedConflicts.isEmpty()
          || !prereqsConflictingWithInstalled.isEmpty())
      {
         StringBuilder message = new StringBuilder("The feature set " + featureSet.toString(false)
                                                   + " cannot be selected:");
         for (TVertex vertex : unresolved)
         {
            DependencyRef ref = ((VKey) vertex.getKey()).getUnresolvedDep();
            message.append(" no feature set meets the prerequisite " + ref.getName() + " " + ref.getVersion() + ";");
         }
         if (!selfConflicts.isEmpty())
         {
            message.append(" it conflicts with the selected " + selfConflicts + ";");
         }
         if (!installedConflicts.isEmpty())
         {
            message.append(" it conflicts with the installed " + installedConflicts + ";");
         }
         if (!prereqsConflictingWithInstalled.isEmpty())
         {
            message.append(" its prerequisites " + prereqsConflictingWithInstalled
                           + " conflict with installed feature sets;");
         }
         message.setLength(message.length() - 1);
         throw new FeatureSelectionConflictException(message.toString() + ".", unresolved, selfConflicts,
                                                     installedConflicts, prereqsConflictingWithInstalled);
      }
      _selected.addAll(toSelect);
   }

   /**
    * Meets an unmet prerequisite with a feature set, which becomes one of the target's feature
    * sets.
    *
    * @param featureSet the feature set that meets the prerequisite
    * @param vertex the prerequisite's vertex, as {@link FeatureSelectionConflictException#getUnresolvedPrereqs()}
    *           gave it
    */
   public void resolveVertex(FeatureSet featureSet, TVertex vertex)
   {
      String key = getKey(((VKey) vertex.getKey()).getUnresolvedDep());
      _resolved.put(key, featureSet);
      _unresolvedVertices.remove(key);
      _featureSets.add(featureSet);
   }

   private void collect(FeatureSet featureSet, boolean transitive, Set<FeatureSet> toSelect,
                        List<TVertex> unresolved)
   {
      if (!toSelect.add(featureSet))
      {
         return;
      }
      for (DependencyRef ref : FeatureSetHelper.getInstance().getFeatureDependencies(featureSet))
      {
         FeatureSet prerequisite = resolve(ref);
         if (prerequisite == null)
         {
            TVertex vertex = getUnresolvedVertex(ref);
            if (!unresolved.contains(vertex))
            {
               unresolved.add(vertex);
            }
         }
         else if (!_installedFeatureSets.contains(prerequisite) && !_selected.contains(prerequisite))
         {
            if (transitive)
            {
               collect(prerequisite, true, toSelect, unresolved);
            }
            else
            {
               toSelect.add(prerequisite);
            }
         }
      }
   }

   /**
    * Finds the feature set that meets a prerequisite: the one resolved for it, else a matching
    * selected, installed or known feature set, in that order.
    */
   private FeatureSet resolve(DependencyRef ref)
   {
      FeatureSet resolved = _resolved.get(getKey(ref));
      if (resolved != null)
      {
         return resolved;
      }
      List<FeatureSet> candidates = new ArrayList<FeatureSet>(_selected);
      candidates.addAll(_installedFeatureSets);
      candidates.addAll(_featureSets);
      DistributionHelper distributionHelper = DistributionHelper.getInstance();
      for (FeatureSet candidate : candidates)
      {
         if (distributionHelper.isMatchingDependencyReference(candidate.getName(), candidate.getVersion(), ref))
         {
            return candidate;
         }
      }
      return null;
   }

   private TVertex getUnresolvedVertex(DependencyRef ref)
   {
      String key = getKey(ref);
      TVertex vertex = _unresolvedVertices.get(key);
      if (vertex == null)
      {
         vertex = new TVertex(new VKey(ref));
         _unresolvedVertices.put(key, vertex);
      }
      return vertex;
   }

   private static String getKey(DependencyRef ref)
   {
      return ref.getName() + '\u0000' + ref.getVersion();
   }

   private static boolean isConflict(FeatureSet featureSet, FeatureSet other)
   {
      return featureSet.getName() != null && featureSet.getName().equals(other.getName())
             && !featureSet.equals(other) && !featureSet.isMultiVersion() && !other.isMultiVersion()
             && !upgrades(featureSet, other) && !upgrades(other, featureSet);
   }

   private static boolean upgrades(FeatureSet featureSet, FeatureSet other)
   {
      Collection<FeatureSet> upgraded = featureSet.getUpgrades();
      return upgraded != null && upgraded.contains(other);
   }

   /**
    * @return a new set of the feature sets that can be selected
    */
   public Set<FeatureSet> getFeatures()
   {
      return new LinkedHashSet<FeatureSet>(_featureSets);
   }

   /**
    * @return a new set of the feature sets already installed
    */
   public Set<FeatureSet> getInstalledFeatures()
   {
      return new LinkedHashSet<FeatureSet>(_installedFeatureSets);
   }

   /**
    * @param featureSet a feature set
    * @return true if it is one of the feature sets already installed
    */
   public boolean isInstalled(FeatureSet featureSet)
   {
      return _installedFeatureSets.contains(featureSet);
   }

   /**
    * @param featureSet a feature set
    * @return a new set of the feature sets meeting its prerequisites (unmet ones are left out)
    */
   public Set<FeatureSet> getDirectDependencies(FeatureSet featureSet)
   {
      Set<FeatureSet> dependencies = new LinkedHashSet<FeatureSet>();
      for (DependencyRef ref : FeatureSetHelper.getInstance().getFeatureDependencies(featureSet))
      {
         FeatureSet prerequisite = resolve(ref);
         if (prerequisite != null)
         {
            dependencies.add(prerequisite);
         }
      }
      return dependencies;
   }
}
