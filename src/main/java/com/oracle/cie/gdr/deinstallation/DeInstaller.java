package com.oracle.cie.gdr.deinstallation;

import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.dei.DeInstallInfo;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.rgy.Registry;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Removes feature sets and their components from an Oracle home. The host calls
 * {@link #startDeInstall()}; for each selected feature set {@link #startFeatureDeInstall}, for
 * each of its components {@link #startComponentDeInstall}, for each target of a component whose
 * removal proceeds {@link #startComponentTargetDeInstall}, removes the target's files if that
 * proceeds too, and {@link #completeComponentTargetDeInstall}; then
 * {@link #completeComponentDeInstall}, {@link #completeFeatureDeInstall} and finally
 * {@link #completeDeInstall()}. Every started step is completed, whether it proceeds or not.
 */
public interface DeInstaller
{
   /**
    * @return the session the de-installer works in
    */
   DeInstallationSession getDeInstallationSession();

   /**
    * @return the Oracle home
    */
   Home getHome();

   /**
    * @return the Oracle home directory
    */
   File getHomeDir();

   /**
    * @return the Oracle home directory
    */
   Path getHomeDirPath();

   /**
    * @return the registry of the home
    */
   Registry getRegistry();

   /**
    * @return the registry file of the home
    */
   File getRegistryFile();

   /**
    * @return the registry file of the home
    */
   Path getRegistryPath();

   /**
    * @return the file recording the changes being made to the registry
    */
   File getPreRegistryFile();

   /**
    * @return the file recording the changes being made to the registry
    */
   Path getPreRegistryPath();

   /**
    * @return the removal information of the home, or null if it has none
    */
   DeInstallInfo getDeInstallInfo();

   /**
    * Starts the removal: records in the home that it is being made.
    *
    * @throws GdrException the removal cannot start
    */
   void startDeInstall() throws GdrException;

   /**
    * Completes the removal: records in the home what was removed.
    *
    * @throws GdrException the removal cannot be recorded
    */
   void completeDeInstall() throws GdrException;

   /**
    * @param feature a selected feature set
    * @return true if its components are to be removed
    * @throws GdrException the removal is not started, or the feature set is already being removed
    */
   boolean startFeatureDeInstall(FeatureSet feature) throws GdrException;

   /**
    * @param feature a started feature set
    * @throws GdrException the feature set was not started
    */
   void completeFeatureDeInstall(FeatureSet feature) throws GdrException;

   /**
    * @param component a component of a selected feature set
    * @return true if its files are to be removed
    * @throws GdrException the removal is not started, or the component is already being removed
    */
   boolean startComponentDeInstall(Component component) throws GdrException;

   /**
    * @param component a started component
    * @throws GdrException the component was not started, or one of its targets was not completed
    */
   void completeComponentDeInstall(Component component) throws GdrException;

   /**
    * @param target a target of a started component
    * @return true if its files are to be removed
    * @throws GdrException the component of the target was not started
    */
   boolean startComponentTargetDeInstall(ComponentTarget target) throws GdrException;

   /**
    * @param target a started target
    * @throws GdrException the target was not started
    */
   void completeComponentTargetDeInstall(ComponentTarget target) throws GdrException;

   /**
    * @return the feature sets to remove
    */
   Set<FeatureSet> getSelectedFeatures();

   /**
    * @return the components of each feature set to remove
    */
   Map<FeatureSet, Collection<Component>> getComponentsMap();

   /**
    * @param distribution an installed distribution
    * @return the components of each feature set to remove from the distribution
    */
   Map<FeatureSet, Collection<Component>> getComponentsMap(Distribution distribution);

   /**
    * @return the feature sets to remove from each distribution
    */
   Map<Distribution, Set<FeatureSet>> getFeatureSetsMap();

   /**
    * @return all the components to remove
    */
   Set<Component> getComponents();

   /**
    * @return the distributions feature sets are removed from
    */
   Set<Distribution> getDistributions();
}
