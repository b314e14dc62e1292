package com.oracle.cie.gdr.session;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.dependency.DependencyException;
import com.oracle.cie.gdr.ComponentLoader;
import com.oracle.cie.gdr.DistributionLoader;
import com.oracle.cie.gdr.DistributionLoaderFactory;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.dbd.DirectoryMap;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dependency.FeatureSelectionTarget;
import com.oracle.cie.gdr.dependency.FeatureSelectionTargetFactory;
import com.oracle.cie.gdr.helpers.DistributionHelper;
import com.oracle.cie.gdr.helpers.InstallerInfoHelper;
import com.oracle.cie.gdr.installation.InstallationSession;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The session of the installation of a distribution from a ship home into an Oracle home: the
 * ship home's distribution with its feature sets, the feature sets selected (with their
 * prerequisites) and their components, loaded for the distribution's directory map.
 */
public class DistributionSessionImpl extends InstallationSession
{
   /** The installer info of a ship home, in its installer info directory. */
   private static final String INSTALLER_INFO_FILE_NAME = "installer-info.xml";

   private DistributionLoader _distributionLoader;
   private FeatureSelectionTarget _featureSelectionTarget;
   private ComponentLoader _componentLoader;

   /**
    * Opens the session for the distribution of a ship home, which must hold exactly one.
    *
    * @param shipHomeDir the ship home directory (see {@code ComponentHelper.findMetaDataHome})
    * @param homeDir the target Oracle home directory; it need not exist yet
    * @param platforms the OUI ids of the platforms to install for
    * @param locales the ids of the locales to install
    * @param gdrLabelRequired true if a label ship home must have its GDR label directory
    * @throws GdrException the ship home holds no distribution or several, or it cannot be loaded
    * @throws IOException a meta-data file cannot be read
    * @throws DataHandlerException a meta-data file is not valid
    */
   public DistributionSessionImpl(File shipHomeDir, File homeDir, Set<Integer> platforms, Set<Integer> locales,
                                  boolean gdrLabelRequired)
      throws GdrException, IOException, DataHandlerException
   {
      // Until init runs, the loader, selection target and component loader are null, and their
      // getters return null.
      super(shipHomeDir, homeDir, platforms, locales, gdrLabelRequired);
      init();
   }

   private void init() throws GdrException, IOException, DataHandlerException
   {
      MetaDataHome metaDataHome = getMetaDataHome();
      Reference distribution = DistributionHelper.getInstance(metaDataHome.getClassLoader())
                                                 .locateDistribution(metaDataHome);
      _distributionLoader = DistributionLoaderFactory.getDistributionLoader(metaDataHome, distribution.getName(),
                                                                            distribution.getVersion());
      // The installed features are given to the target, so selection accounts for what the home
      // already has.
      _featureSelectionTarget =
         FeatureSelectionTargetFactory.getFeatureSelectionTarget(_distributionLoader.getFeatureSets(),
                                                                 getHome().getInstalledFeatures());
      Path gdrMetaDataHome = metaDataHome.getGdrMetaDataHomePath();
      // A ship home may have no GDR meta-data home. In that case, or when the file is absent, the
      // installer info is not set here.
      if (gdrMetaDataHome != null)
      {
         Path installerInfo = gdrMetaDataHome.resolve(InstallerInfoHelper.getInstance().getPath())
                                             .resolve(INSTALLER_INFO_FILE_NAME);
         if (Files.isRegularFile(installerInfo))
         {
            setInstallerInfo(InstallerInfoHelper.getInstance().getRootWrapper(installerInfo));
         }
      }
   }

   @Override
   public DistributionLoader getDistributionLoader()
   {
      return _distributionLoader;
   }

   @Override
   public FeatureSelectionTarget getFeatureSelectionTarget()
   {
      return _featureSelectionTarget;
   }

   /**
    * @return a new set of the selected feature sets and their prerequisites, each after the
    *         feature sets it depends on; empty until {@link #setSelectedFeatures(Set)}
    */
   @Override
   public Set<FeatureSet> getSelectedFeatures()
   {
      // Insertion order keeps the dependency order of getOrderedItems. The set is new on each
      // call, so callers may change it.
      Set<FeatureSet> selected = new LinkedHashSet<FeatureSet>();
      for (FeatureSet featureSet : _featureSelectionTarget.getOrderedItems())
      {
         if (_featureSelectionTarget.isSelected(featureSet))
         {
            selected.add(featureSet);
         }
      }
      return selected;
   }

   /**
    * Selects feature sets of the distribution with their prerequisites that are not installed,
    * and loads their components.
    *
    * @param featureRefs the names and versions of the feature sets
    * @throws GdrException a feature set is not in the distribution, or the components cannot be
    *            loaded
    * @throws DependencyException a prerequisite is not met, or a feature set conflicts with a
    *            selected or installed one
    */
   @Override
   public void setSelectedFeatures(Set<Reference> featureRefs) throws GdrException, DependencyException
   {
      // Each call replaces the previous selection rather than adding to it. An empty set leaves
      // nothing selected and loads no feature sets.
      _featureSelectionTarget.unselectAll();
      for (Reference featureRef : featureRefs)
      {
         FeatureSet featureSet = getDistributionTarget().getFeatureSet(featureRef.getName(), featureRef.getVersion());
         // Throwing here leaves the earlier references selected, while the component loader and
         // installation states keep their previous values.
         if (featureSet == null)
         {
            throw new GdrException("The feature set " + featureRef.getName() + " " + featureRef.getVersion()
                                   + " is not in the distribution " + _distributionLoader.getDistributionName()
                                   + " " + _distributionLoader.getDistributionVersion());
         }
         _featureSelectionTarget.selectWithPrerequisites(featureSet, true);
      }
      try
      {
         // Built from the ordered selection, so components load after those of the feature sets
         // they depend on.
         _componentLoader = new ComponentLoader(getMetaDataHome(), getServiceHolder(), Mode.INSTALL,
                                                getSelectedFeatures(), getDirectoryMap(),
                                                getInstallerDistributionInfo(), null,
                                                getPreviouslyLoadedComponents());
      }
      catch (IOException | DataHandlerException e)
      {
         throw new GdrException("Failed to load the components of the selected feature sets", e);
      }
      // Installation states are set only after the components load successfully.
      setInstallationStates(getDistributionTarget().getDistribution(), _componentLoader.getComponentsMap());
   }

   /**
    * @return the loader of the components of the selected feature sets, null until
    *         {@link #setSelectedFeatures(Set)}
    */
   @Override
   public ComponentLoader getComponentLoader()
   {
      return _componentLoader;
   }

   /**
    * @return the directory map of the distribution
    */
   @Override
   public DirectoryMap getDirectoryMap()
   {
      return getDistributionTarget().getDirectoryMap();
   }
}
