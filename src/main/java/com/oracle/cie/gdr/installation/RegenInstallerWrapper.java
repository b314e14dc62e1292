package com.oracle.cie.gdr.installation;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.DistributionTarget;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.helpers.DeInstallInfoHelper;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The view of an installed Oracle home that the regeneration of its libraries and POMs works
 * with: every installed feature set is selected. The regeneration loads the components and
 * computes the library targets of the whole home, and hands them to the wrapper
 * ({@link #addMetadataCache(Map)}, {@link #getLibraryTargets()}).
 */
public abstract class RegenInstallerWrapper implements InstallerWrapper
{
   private final Home _home;
   /**
    * Keyed by feature set; a feature set that was never added has no entry, and getComponents then
    * answers an empty set.
    */
   private final Map<FeatureSet, Collection<Component>> _components = new HashMap<FeatureSet, Collection<Component>>();

   /**
    * @param home the installed Oracle home
    */
   public RegenInstallerWrapper(Home home)
   {
      _home = home;
   }

   /**
    * Adds the installed components of feature sets, which {@link #getComponents(FeatureSet)}
    * answers from.
    *
    * @param components the components of each feature set
    */
   public void addMetadataCache(Map<FeatureSet, Collection<Component>> components)
   {
      // A feature set that is already present gets its collection replaced by the new one; the two
      // are not merged.
      _components.putAll(components);
   }

   @Override
   public Home getHome()
   {
      return _home;
   }

   @Override
   public Set<FeatureSet> getSelectedFeatures()
   {
      // All installed feature sets count as selected, so this answers the same set as
      // getFeatureSets.
      return _home.getInstalledFeatures();
   }

   @Override
   public Set<FeatureSet> getFeatureSets()
   {
      return _home.getInstalledFeatures();
   }

   @Override
   public Set<Component> getComponents(FeatureSet feature)
   {
      // A new set on every call, so a caller may change it without touching the cache; the cached
      // order is kept.
      Set<Component> components = new LinkedHashSet<Component>();
      Collection<Component> cached = _components.get(feature);
      if (cached != null)
      {
         components.addAll(cached);
      }
      return components;
   }

   /**
    * @return the first distribution installed in the home, or null if none is
    */
   @Override
   public Distribution getDistribution()
   {
      Iterator<DistributionTarget> distributions = _home.getInstalledDistributions().iterator();
      // "First" is whatever the installed distributions' iterator yields first.
      return distributions.hasNext() ? distributions.next().getDistribution() : null;
   }

   /**
    * Records the files in the home's removal information at once.
    */
   @Override
   public void addExtraFilesToDeInstallInfo(String name, String version, Collection<Path> files, boolean isFeature)
      throws GdrException, IOException, DataHandlerException
   {
      DeInstallInfoHelper.getInstance(_home.getClassLoader()).addExtraFilesToDeInstallInfo(_home.getHomePath(), name,
                                                                                          version, files, isFeature);
   }
}
