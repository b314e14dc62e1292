package com.oracle.cie.gdr.installation;

import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.nfo.ExternalFeatureReference;
import com.oracle.cie.gdr.utils.GdrException;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Installs feature sets and their components into an Oracle home. The host calls
 * {@link #startInstall()}; for each selected feature set {@link #startFeatureInstall(FeatureSet)},
 * for each of its components {@link #startComponentInstall(Component)}, for each target of a
 * component whose installation proceeds {@link #startComponentTargetInstall(ComponentTarget)},
 * copies the target's files if that proceeds too, and {@link #completeComponentTargetInstall};
 * then {@link #completeComponentInstall(Component)}, {@link #completeFeatureInstall(FeatureSet)}
 * and finally {@link #completeInstall()}. Every started step is completed, whether it proceeds or
 * not.
 */
public interface Installer extends InstallerWrapper
{
   /**
    * @return the session the installer works in
    */
   InstallationSession getInstallationSession();

   /**
    * @return the components of all the feature sets of the installation
    */
   Set<Component> getComponents();

   /**
    * @param feature a feature set
    * @return the components of the feature set, empty if it has none
    */
   @Override
   Set<Component> getComponents(FeatureSet feature);

   /**
    * @return the feature sets that other distributions provide, with those distributions
    */
   Map<ExternalFeatureReference, List<Reference>> getExternalDistributions();

   /**
    * @return the feature sets installed so far, whose libraries and POMs are generated after the
    *         installation
    */
   Set<FeatureSet> getPostProcessFeatures();

   /**
    * @return the components installed so far, whose files are string-substituted after the
    *         installation
    */
   Set<Component> getPostProcessComponents();

   /**
    * Generates the libraries and POMs of an installed feature set.
    *
    * @param feature the feature set
    * @throws GdrException the generation failed
    */
   void processPostFeatureOperation(FeatureSet feature) throws GdrException;

   /**
    * Starts the installation: records in the home that it is being installed.
    *
    * @throws GdrException the installation cannot start
    */
   void startInstall() throws GdrException;

   /**
    * Completes the installation: records in the home what was installed.
    *
    * @throws GdrException the installation cannot be recorded
    */
   void completeInstall() throws GdrException;

   /**
    * @param feature a selected feature set
    * @return true if its components are to be installed
    * @throws GdrException the installation is not started, or the feature set is already being
    *            installed
    */
   boolean startFeatureInstall(FeatureSet feature) throws GdrException;

   /**
    * @param feature a started feature set
    * @throws GdrException the feature set was not started
    */
   void completeFeatureInstall(FeatureSet feature) throws GdrException;

   /**
    * @param component a component of a started feature set
    * @return true if its files are to be installed
    * @throws GdrException the installation is not started, or the component is already being
    *            installed
    */
   boolean startComponentInstall(Component component) throws GdrException;

   /**
    * @param component a started component
    * @throws GdrException the component was not started, or one of its targets was not completed
    */
   void completeComponentInstall(Component component) throws GdrException;

   /**
    * @param component a started component
    * @param overwritten the files of the component that were already in the home (absolute path
    *           to the number of times), may be null
    * @throws GdrException the component was not started, or one of its targets was not completed
    */
   void completeComponentInstall(Component component, Map<String, Integer> overwritten) throws GdrException;

   /**
    * @param target a target of a started component
    * @return true if its files are to be copied
    * @throws GdrException the component of the target was not started
    */
   boolean startComponentTargetInstall(ComponentTarget target) throws GdrException;

   /**
    * @param target a started target
    * @throws GdrException the target was not started
    */
   void completeComponentTargetInstall(ComponentTarget target) throws GdrException;
}
