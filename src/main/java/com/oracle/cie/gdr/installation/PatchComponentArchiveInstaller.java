package com.oracle.cie.gdr.installation;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.dependency.DependencyException;
import com.oracle.cie.gdr.ComponentLoader;
import com.oracle.cie.gdr.FeatureLoader;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.nfo.ExternalFeatureReference;
import com.oracle.cie.gdr.dao.rgy.ComponentInfo;
import com.oracle.cie.gdr.dao.rgy.DistributionInfo;
import com.oracle.cie.gdr.dao.rgy.FeatureInfo;
import com.oracle.cie.gdr.dao.rgy.Registry;
import com.oracle.cie.gdr.dao.rgy.SessionAction;
import com.oracle.cie.gdr.dao.rgy.SessionInfo;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.libraries.LibraryException;
import com.oracle.cie.gdr.libraries.LibraryTargetHolder;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * The installer for patch component archives.
 */
public class PatchComponentArchiveInstaller
  extends CommonInstaller
{
  private static final Logger _log = Logger.getLogger(PatchComponentArchiveInstaller.class.getName());

  private PatchComponentArchiveInstallationSession _patchComponentArchiveInstallationSession; 
  
  private Registry _lockedRegistry;
  
  private String _patchId; 
  /**
   * Constructor used to create an installer for patch component archives.
   * @param patchComponentArchiveInstallationSession The InstallerSession.
   * @param variableMap The map of variables and their replacements.
   * @param registry The locked registry.
   * @param patchId The id of the patch being installed.
   * @param sessionInfo The registry session.
   * @throws IOException 
   * @throws DataHandlerException 
   * @throws GdrException 
   * @throws DependencyException 
   */
  public PatchComponentArchiveInstaller(PatchComponentArchiveInstallationSession
                                        patchComponentArchiveInstallationSession,
                               Map<String, String> variableMap,
                               Registry registry, String patchId,SessionInfo sessionInfo)
    throws IOException, DataHandlerException, GdrException, DependencyException
  {
    // Pass InstallerSession to the parent constructor
    super(patchComponentArchiveInstallationSession, variableMap);
   // The registry is locked by the caller and only used here. unlockRegistry leaves it locked, so
   // releasing the lock stays with the caller.
   _lockedRegistry = registry;
   _registrySession = sessionInfo;
   // Save the InstallationSession instance
   this._patchComponentArchiveInstallationSession = patchComponentArchiveInstallationSession;
   // Ensure that the installation is validated
   this._patchComponentArchiveInstallationSession.validateInstallation();
   // Set after validation. It is read only by updateRegistry.
   this._patchId = patchId;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Set<FeatureSet> getFeatureSets()
  {
    return getFeatureLoader().getFeatureSets();
  }

 public FeatureLoader getFeatureLoader()

  {
    return getPatchComponentArchiveInstallationSession().getFeatureLoader();
  }

  public PatchComponentArchiveInstallationSession getPatchComponentArchiveInstallationSession()
  {
   return this._patchComponentArchiveInstallationSession;
  }

  /**
   * There are no external distributions, and callers get null rather than an empty map.
   */
  @Override
  public Map<ExternalFeatureReference, List<Reference>> getExternalDistributions()
  {
    return null;
  }

  /**
   * All of the features selected for installation will be installed.
   * @return Set<FeatureSet> The list of features that will be installed in the Home.
   */
  @Override
  public Set<FeatureSet> getSelectedFeatures()
  {
    // The features come back ordered by disk order, computed from the component map.
    return FeatureSetHelper.getInstance().getSortedByDiskOrder(getFeatureSets(), getComponentsMap());
  }

  /**
   * Returns a map of the components being installed.
   */
  @Override
  public Map<FeatureSet, Collection<Component>> getComponentsMap()
  {
    return getComponentLoader().getComponentsMap();
  }

  public ComponentLoader getComponentLoader()
  {
    return getPatchComponentArchiveInstallationSession().getComponentLoader();
  }

  /**
   * No home metadata is saved for patch component archives.
   * @param homeDirectory The root directory of the home.
   * @throws GdrException
   * @throws DataHandlerException
   * @throws IOException
   */
  @Override
  public void saveHomeMetadata(Path homeDirectory)
    throws GdrException, DataHandlerException, IOException
  {
  }
  
 /**
  * Takes the first distribution in the session's set. An empty set throws NoSuchElementException,
  * and with more than one the pick follows the set's iteration order.
  */
 @Override
  public Distribution getDistribution() {
	 return getPatchComponentArchiveInstallationSession().getDistributions().iterator().next();
	 
 }
  
  @Override
  protected Registry getLockedRegistry() throws IOException, DataHandlerException, GdrException {
	  return _lockedRegistry;
  }
  
  @Override
  protected void unlockRegistry() throws IOException, DataHandlerException, GdrException{
	  // The registry is not unlocked here
  }
  
  /**
   * Records this patch id on the session and updates component info only for features the registry
   * already lists as installed for this distribution. Any other feature in compMap aborts the
   * update with GdrException.
   */
  @Override
  protected void updateRegistry(Registry registry, SessionInfo session, Distribution distribution, Map<FeatureSet, Collection<Component>> compMap, Set<FeatureSet> selectedFeatures, boolean dynamic) throws GdrException
  {
    if (distribution == null)
    {
      GdrException ex =
        new GdrException("The distribution provided was null.");
      _log.throwing(DistributionInstaller.class.getName(), "updateRegistry", ex);
      throw ex;
    }

    session.addPatchId(_patchId);
    session.setOriginatingPatchId(_patchId);
    session.setAction(SessionAction.install);
    
    DistributionInfo dinfo = getHome().getRegistryHelper().getDistributionInfo(registry,
                                                        distribution.getName(),
                                                        distribution.getVersion());
    // The target distribution is removed so that otherInstalledComponentInfos covers only
    // components of the other distributions.
    List<DistributionInfo> distributionInfos = registry.getDistributions();
     distributionInfos.remove(dinfo);
     Collection<ComponentInfo> otherInstalledComponentInfos = getHome().getRegistryHelper().getInstalledComponentInfos(distributionInfos);

      List<FeatureInfo> finfos = dinfo.getFeatures();
      for(FeatureSet feature : compMap.keySet())
      {
        FeatureInfo finfo = getHome().getRegistryHelper().getFeatureInfo(finfos,  feature.getName(), feature.getVersion());  
        if (finfo == null || ! finfo.getStatus().isInstalled()){ 
          throw new GdrException("The feature: " + feature.getName() + " " +
                                 feature.getVersion()  + " is not installed in the oracle home.");
        }          
        else
        {
          // The singleton flag is only ever set here, never cleared.
          if(feature.isSingleton())
          {
            finfo.setSingleton(true);            
          }
          updateCompInfos(finfo, feature.getComponentReferences(),
                          compMap.get(feature), otherInstalledComponentInfos, session, dynamic, true);
        }
      }
  }
  
  /**
   * Returns the session given to the constructor; preRegistry is not read.
   */
  @Override
  protected SessionInfo getRegistrySession(Registry preRegistry)
      throws GdrException {
    return _registrySession; 
  }


/**
 * This always throws UnsupportedOperationException, so callers must not ask this installer for
 * library targets.
 */
@Override
public Map<FeatureSet, LibraryTargetHolder> getLibraryTargets() throws DependencyException, IOException, DataHandlerException, GdrException {
	throw new UnsupportedOperationException("Library geretation is not supported for PatchComponentArchiveInstaller" );
}

@Override
public void completeFeatureInstall(FeatureSet feature) throws GdrException {
	// Do nothing
}

@Override
public boolean startFeatureInstall(FeatureSet feature) throws GdrException {
	// Always true, so every feature proceeds. completeFeatureInstall has no matching work.
	return true;
}

@Override
protected void regenerateLibaries() throws LibraryException {
	//Do nothing
}

}
