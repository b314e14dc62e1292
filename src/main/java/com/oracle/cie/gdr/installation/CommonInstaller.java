/*
 * Records an installation in a home's registry in ordered phases, with reference counts tracked
 * for every feature, component and component target. startInstall resolves component variables,
 * saves home metadata and writes the planned registry state to a locked pre-registry file. Callers
 * then bracket each feature, component and component target with matching start and complete
 * calls, which keep reference counters in three maps until they are released. completeInstall
 * requires those maps to be empty, applies the same updates to the locked real registry, merges
 * de-install info, records patches, reloads the session and may regenerate libraries. Subclasses
 * supply the selected features, the components map, the distribution and the metadata saving, and
 * the _installationStarted flag enforces this call order.
 */
package com.oracle.cie.gdr.installation;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.dependency.DependencyException;
import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.DistributionLoader;
import com.oracle.cie.gdr.DistributionLoaderFactory;
import com.oracle.cie.gdr.DistributionTarget;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.PatchLoader;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.dei.DeInstallInfo;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.pch.Patch;
import com.oracle.cie.gdr.dao.rgy.ComponentInfo;
import com.oracle.cie.gdr.dao.rgy.DistributionInfo;
import com.oracle.cie.gdr.dao.rgy.FeatureInfo;
import com.oracle.cie.gdr.dao.rgy.PatchInfo;
import com.oracle.cie.gdr.dao.rgy.Registry;
import com.oracle.cie.gdr.dao.rgy.SessionAction;
import com.oracle.cie.gdr.dao.rgy.SessionInfo;
import com.oracle.cie.gdr.dao.rgy.TargetInfo;
import com.oracle.cie.gdr.dependency.FeatureSelectionTarget;
import com.oracle.cie.gdr.dependency.FeatureSelectionTargetFactory;
import com.oracle.cie.gdr.external.impl.LibraryGeneratorImpl;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.helpers.DeInstallInfoHelper;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.helpers.HomeHelper;
import com.oracle.cie.gdr.helpers.PatchHelper;
import com.oracle.cie.gdr.helpers.RegenerationHelper;
import com.oracle.cie.gdr.libraries.LibraryException;
import com.oracle.cie.gdr.libraries.LibraryProcessor;
import com.oracle.cie.gdr.libraries.LibraryTargetHolder;
import com.oracle.cie.gdr.maven.PomProcessor;
import com.oracle.cie.gdr.nio.NioFileLockService;
import com.oracle.cie.gdr.selection.Status;
import com.oracle.cie.gdr.services.ServiceHolder;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.nextgen.common.ini.DefaultOraparamIni;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The common set of operations to perform an installation. 
 */
public abstract class CommonInstaller implements Installer
{
  /**
   * Used to log each exception before it is thrown, and to trace per-item progress at FINER level.
   */
  private final static Logger _log = Logger.getLogger(CommonInstaller.class.getName());

  /**
   * Set once by the constructor and never null afterwards; home, metadata home, service holder and
   * directory map are all read through it.
   */
  protected InstallationSession _installationSession;
  /**
   * Created on first use by getDeInstallInfo and kept, so the per-component ref-count updates and
   * the final merge in completeInstall all work on one instance.
   */
  private DeInstallInfo _deInstallInfo;
  /**
   * Stays -1 until startInstall saves the pre-registry, then holds its size in bytes;
   * completeInstall and installPatches compare it with the size on disk to decide whether the file
   * can be deleted.
   */
  private long _preRegistryLength = -1;
  /**
   * Set only as the last step of a successful startInstall and cleared by completeInstall or
   * installPatches; checkInstallationStarted reads it to reject calls made outside that window.
   */
  private boolean _installationStarted;

  /**
   * Registry session built from the pre-registry in startInstall; completeInstall and
   * installPatches stamp it on the real registry and on new patch entries, then set it back to
   * null.
   */
  protected SessionInfo _registrySession;

  /**
   * Holds an entry from startFeatureInstall until completeFeatureInstall removes it;
   * completeInstall throws if this map or either of the two below is not empty.
   */
  private Map<FeatureSet, ReferenceCounter> _featureRefCounters = new HashMap<FeatureSet, ReferenceCounter>();
  /**
   * Filled by startComponentInstall and emptied by completeComponentInstall, so each component
   * must be completed even when its start returned false.
   */
  private Map<Component, ReferenceCounter> _componentRefCounters = new HashMap<Component, ReferenceCounter>();
  /**
   * Filled with one counter per target only for replicable components;
   * completeComponentTargetInstall removes them, and completeComponentInstall throws if any target
   * of the component is still present.
   */
  private Map<ComponentTarget, ReferenceCounter> _componentTargetRefCounters = new HashMap<ComponentTarget, ReferenceCounter>();

  // Used for post processing operations
  private Set<FeatureSet> _installedFeatureSets = new LinkedHashSet<FeatureSet>();
  /**
   * Filled by completeComponentInstall with components that were not yet installed; both
   * post-process sets keep insertion order and their getters return the fields themselves, not
   * copies.
   */
  private Set<Component> _installedComponents = new LinkedHashSet<Component>();
  
  /**
   * Cache for getLibraryTargets; completeInstall sets it to null so the next installation computes
   * it again.
   */
  private Map<FeatureSet, LibraryTargetHolder> _libraryTargets;

  /**
   * Constructor
   *
   * @param installationSession The installation session.
   * @throws GdrException 
   * @throws DataHandlerException 
   * @throws IOException 
   */
  public CommonInstaller(InstallationSession installationSession, Map<String, String> variableMap) 
  throws IOException, DataHandlerException, GdrException
  {
    // A null session is rejected before any field is set, so every getter below can assume a
    // session exists.
    if ( installationSession == null )
    {
      GdrException ex = 
        new GdrException("The InstallationSession provided was null.");
      _log.throwing(CommonInstaller.class.getName(), "CommonInstaller", ex);
      throw ex;
    }
    
    // The variable map is pushed into the session's resolver service here, so
    // resolveComponentVariables and the POM_OVERWRITE lookup in processPostFeatureOperation can
    // read these values.
    _installationSession = installationSession;
    
    // Add the variable map to the variable resolver service
    installationSession.getServiceHolder().getVariableResolverService().set(variableMap);
  }

  public InstallationSession getInstallationSession()
  {
    return _installationSession;
  }
  
  /**
   * Returns the live set: features that completeFeatureInstall adds later also show up to callers
   * holding this reference.
   */
  public Set<FeatureSet> getPostProcessFeatures()
  {
    return _installedFeatureSets;
  }
  
  /**
   * Returns the live set filled by completeComponentInstall.
   */
  public Set<Component> getPostProcessComponents()
  {
    return _installedComponents;
  }
  
  public MetaDataHome getMetaDataHome()
  {
    return getInstallationSession().getMetaDataHome();
  }
  
  /**
   * This directory is also the source that the patch-registry overload reads its patches from.
   */
  public File getMetaDataHomeDir()
  {
    return getMetaDataHome().getComponentMetaDataHome();
  }
  
  public Home getHome()
  {
    return getInstallationSession().getHome();
  }
  
  /**
   * The library generator in regenerateLibaries is built from this directory.
   */
  public File getHomeDir()
  {
    return getHome().getHome();
  }
  
  public ServiceHolder getServiceHolder()
  {
    return getInstallationSession().getServiceHolder();
  }

  public Registry getRegistry()
  {
    return getHome().getRegistry();
  }

  public File getRegistryFile()
  {
    return getHome().getRegistryFile();
  }

  /**
   * Fetched from the helper's root wrapper only while the field is null, and reused on every later
   * call.
   */
  public DeInstallInfo getDeInstallInfo()
  {
    if ( _deInstallInfo == null )
    {
      _deInstallInfo = DeInstallInfoHelper.getInstance().getRootWrapper();
    }

    return _deInstallInfo;
  }

  /**
   * getLibraryTargets calls addAll on the set this returns, adding the home's installed features
   * to it.
   */
  public abstract Set<FeatureSet> getSelectedFeatures();

  /**
   * Maps each feature to its components; its key set is what updateRegistry and both
   * patch-recording methods walk.
   */
  public abstract Map<FeatureSet, Collection<Component>> getComponentsMap();

  /**
   * Called by startInstall with the inventory directory, after the pre-registry lock is taken and
   * before the pre-registry is read.
   */
  public abstract void saveHomeMetadata(Path homeDir) throws GdrException, DataHandlerException, IOException;
  
  /**
   * Its name and version locate the DistributionInfo in the registry; the updateRegistry and
   * updateRegistryForPatches overloads throw if it is null.
   */
  public abstract Distribution getDistribution();
  
  
  /**
   * Copies the map entry into a new ordered set; a feature with no entry yields an empty set
   * rather than null, which later code relies on when it loops over the result.
   */
  public Set<Component> getComponents(FeatureSet feature)
  {
    Set<Component> components = new LinkedHashSet<Component>();
    Map<FeatureSet, Collection<Component>> componentsMap = getComponentsMap();
    Collection<Component> allComps = componentsMap.get(feature);
    
    if ( allComps != null )
    {
      components.addAll(allComps);
    }

    return components;
  }
  
  
  /**
   * Merges the components of every feature into one set, so a component shared by two features
   * appears once, at its first position; a null map gives an empty set.
   */
  public Set<Component> getComponents()
  {
    Set<Component> components = new LinkedHashSet<Component>();
    Map<FeatureSet, Collection<Component>> componentsMap = getComponentsMap();
    
    if (componentsMap != null)
    {
      for ( Collection<Component> allComps : componentsMap.values() )
      {
        components.addAll(allComps);
      }
    }
    
    return components;
  }
  

  /**
   * Keeps only work still to do: fully installed features are skipped unless singleton, and inside
   * each remaining feature only components not fully installed are kept. For example, a fully
   * installed singleton feature is still walked, but its already fully installed components are
   * filtered out.
   */
  public Set<Component> getSelectedComponents()
  {
    Set<Component> components = new LinkedHashSet<Component>();

    Set<FeatureSet> features = getSelectedFeatures();

    for ( FeatureSet feature : features )
    {
      // Skip FeatureSets that don't have anything to install
      if ( feature.isFullyInstalled() && (!feature.isSingleton()) )
      {
        continue;
      }

      Set<Component> comps = getComponents(feature);
      if ( comps != null && ! comps.isEmpty() )
      {
        for ( Component comp : comps )
        {
          if ( ! comp.isFullyInstalled() )
          {
            components.add(comp);
          }
        }
      }

    }

    return components;
  }

  /**
   * Resolves all variable values for components in this install session.
   *
   * @throws GdrException if any unresolved variable cannot be resolved or 
   * if some other general exception occurs
   */
  public void resolveComponentVariables() 
  throws GdrException
  {
    // Walks every component of the components map, not only the selected ones, and resolves only
    // variables that have no resolved value yet.
    for ( Component component : getComponents() )
    {
      List<com.oracle.cie.gdr.dao.cpd.Variable> variables = component.getVariables();
      for ( com.oracle.cie.gdr.dao.cpd.Variable variable : variables )
      {
        if ( ! variable.isValueResolved() )
        {
          try
          {
            // This installer is passed to the resolver as context; the first failure stops the
            // loop and is rethrown with the variable name and component attached.
            variable.setResolvedValue(getServiceHolder().getVariableResolverService().resolveVariableValue(variable, this));
          }
          catch (GdrException e)
          {
            throw new GdrException("Failed to resolve component variable " + variable.getName() + " for component " + component, e);
          }
        }
      }
    }
  }
  
  @Override
  public Map<FeatureSet, LibraryTargetHolder> getLibraryTargets() throws DependencyException, IOException, DataHandlerException, GdrException
  {
    // Computed only on the first call and then cached until completeInstall clears it.
    if ( _libraryTargets == null )
    {
      Set<FeatureSet> features = getSelectedFeatures();
      // The home's installed features are added to the selected ones so that targets cover both
      // what is being installed and what is already present.
      features.addAll(getHome().getInstalledFeatures());
      
      Set<FeatureSet> externalDummyFeatures = null;
      // External dummy feature sets are gathered only for a federated home, from both the current
      // distribution target and the home's installed distributions; otherwise null is passed.
      if (getHome().isFederatedHome())
      {
        externalDummyFeatures = new HashSet<>();
        externalDummyFeatures.addAll(getInstallationSession().getDistributionTarget().getDummyExternalFeatureSets());
        externalDummyFeatures.addAll(HomeHelper.getExternalDummyFeatures(getHome().getInstalledDistributions()));
      }
      // The helper is created with the metadata home's class loader and given the components map
      // and the session's directory map.
      _libraryTargets = FeatureSetHelper.getInstance(getMetaDataHome().getClassLoader()).getLibraryTargets(features, externalDummyFeatures, getHome(), getComponentsMap(), getServiceHolder(), getInstallationSession().getDirectoryMap());
    }
    
    return _libraryTargets;
  }
  
  public long getRequiredSpace()
  {
    // Adds the component space and the feature-set space reported by the helpers for the same
    // selection; getSelectedComponents is computed twice here.
    return ComponentHelper.getInstance().getRequiredSpace(getHome(),getSelectedComponents()) + FeatureSetHelper.getInstance().getRequiredSpace(getHome(), getSelectedFeatures(),getSelectedComponents());
  }
  
  public File getPreRegistryFile()
  {
    return getPreRegistryFilePath().toFile();
  }
  
  public Path getPreRegistryFilePath()
  {
    // The pre-registry always lives in the inventory directory under the fixed name registry.pre.
    return getHome().getInventoryDirectoryPath().resolve("registry.pre");
  }

  /**
   * Checks to make sure the installation started.
   * 
   * @throws GdrException if the installation was not started.
   */
  private void checkInstallationStarted() throws GdrException
  {
    // Guard used by the per-feature, per-component and per-target methods, by completeInstall and
    // by addExtraFilesToDeInstallInfo; installPatches does not call it.
    if ( ! _installationStarted )
    {
      GdrException ex = new GdrException("The installation was not started.");
      _log.throwing(CommonInstaller.class.getName(), "checkInstallationStarted", ex);
      throw ex;
    }
  }
  
  public void startInstall()
  throws GdrException
  {
    // A second startInstall without a completeInstall or installPatches in between is rejected,
    // which keeps the pre-registry and session from being overwritten.
    if ( _installationStarted )
    {
      GdrException ex = new GdrException("The installation was already started.");
      _log.throwing(CommonInstaller.class.getName(), "startInstall", ex);
      throw ex;
    }

    // Resolve the variables.  This makes sure all of the components to be
    // installed have valid variable values before starting
    resolveComponentVariables();
    
    // Each step below runs under the pre-registry lock, which must be obtained before the file is
    // read or written.
    Path preRegistryPath = getPreRegistryFilePath();
    try
    {
      // Open the pre-install registry
      if ( ! NioFileLockService.getFileLock(preRegistryPath) )
      {
        GdrException ex = new GdrException("Unable to obtain lock on pre-registry.");
        _log.throwing(CommonInstaller.class.getName(), "startInstall", ex);
        throw ex;
      }
      
      /**
       * Install Overview:
       * This method, startInstall(), is about updating the registry to say we're installing
       * The transition to 'installed' occurs in completeInstall()
       */
      saveHomeMetadata(getHome().getInventoryDirectoryPath());
  
      // Load the pre-install registry
      Registry preRegistry;
      // The lock service hands back the channel it holds for the locked path, so the read and the
      // save below go through the same locked file.
      FileChannel fc = NioFileLockService.getFileChannel(preRegistryPath);
      
      
      // A non-empty pre-registry left by an earlier run is loaded and updated again; an empty file
      // starts as a copy of the current registry's data handler.
      if (fc.size() > 0)
      {
        preRegistry = getHome().getRegistryHelper().getRegistry(fc);
      }
      else
      {
        preRegistry= new Registry(getHome().getRegistry().getDataHandler().copy());
      }
      

      // Fill in or update the registry
      _registrySession = getRegistrySession(preRegistry);
      updateRegistry(preRegistry, _registrySession);
  
      // Save the pre-install registry
      getHome().getRegistryHelper().save(preRegistry,fc);
  
      // The size is taken after the save and kept, so completeInstall can tell whether anything
      // rewrote the file in the meantime.
      _preRegistryLength = Files.size(preRegistryPath);
  
      // Close the pre-install registry
      NioFileLockService.releaseFileLock(preRegistryPath);
    }
    catch (IOException e)
    {
      // Both I/O and data-handler failures surface as GdrException, and the started flag stays
      // false.
      throw new GdrException(e);
    }
    catch (DataHandlerException e)
    {
      throw new GdrException(e);
    }

    // Set only after every step above succeeded, which is what unlocks the per-item methods.
    _installationStarted = true;
  }

  
  
  /**
   * Overridable hook; the default opens the session on the pre-registry in INSTALL mode.
   */
  protected SessionInfo getRegistrySession(Registry preRegistry)
  throws GdrException
  {
    return getHome().getRegistryHelper().getRegistrySession(preRegistry,Mode.INSTALL);
  }
  
  public void completeInstall()
    throws GdrException
  {
    checkInstallationStarted();

    // Each start call leaves a counter in one of these maps until its complete call removes it, so
    // a non-empty map means some item was started and never completed.
    if ( ( ! _featureRefCounters.isEmpty() ) ||
         ( ! _componentRefCounters.isEmpty() ) ||
         ( ! _componentTargetRefCounters.isEmpty() ) )
    {
      GdrException ex = 
        new GdrException("The feature or component installation was never finished.");
      _log.throwing(CommonInstaller.class.getName(), "completeInstall", ex);
      throw ex;
    }
    
    Path preRegistryFile = getPreRegistryFilePath();
    try
    {
      // The pre-registry must still exist; its current size is compared further down with the size
      // recorded by startInstall.
      long preRegistryLength = 0;

      // Get pre-install registry
      if ( Files.exists(preRegistryFile) )
      {
        preRegistryLength = Files.size(preRegistryFile);
      }
      else
      {
        GdrException ex = 
          new GdrException("The pre-registry does not exist.");
        _log.throwing(CommonInstaller.class.getName(), "completeInstall", ex);
        throw ex;
      }
      
      // Load the current registry
      Registry registry = getLockedRegistry();

      // Open the pre-install registry
      if ( ! NioFileLockService.getFileLock(preRegistryFile) )
      {
        GdrException ex = new GdrException("Unable to obtain lock on pre-registry.");
        _log.throwing(CommonInstaller.class.getName(), "completeInstall", ex);
        throw ex;
      }

      // The session id from startInstall is given to the real registry, and then the same updates
      // that were written to the pre-registry are applied to it.
      registry.setSessions(_registrySession.getId());
      updateRegistry(registry, _registrySession);

      // Update the de-install info
      Path deInstallInfoFile = DeInstallInfoHelper.getInstance().getDeInstallInfoFilePath(getHome().getInventoryDirectoryPath());
      DeInstallInfoHelper.getInstance().saveMergedDeInstallInfo(getDeInstallInfo(), deInstallInfoFile);
      
      // Remove the pre-install registry if it hasn't been changed
      if ( (_preRegistryLength > -1) && (_preRegistryLength == preRegistryLength) )
      {
        FileChannel fc = NioFileLockService.getFileChannel(preRegistryFile);
        fc.truncate(0);

        NioFileLockService.releaseFileLock(preRegistryFile);

        Files.delete(preRegistryFile);
      }
      else
      {
        NioFileLockService.releaseFileLock(preRegistryFile);
      }

      // Patch entries are added after the pre-registry is handled and before the registry is
      // unlocked; failures there are only logged by the private overload.
      updateRegistryForPatches(registry, getDistribution().getName(), getDistribution().getVersion());
      
      // Unlocked only after both the installed-status updates and the patch entries are in the
      // registry.
      unlockRegistry();
      
      // reload, as so not to be out of sync with the registry.
      getInstallationSession().reload();
    }
    catch (IOException e)
    {
      throw new GdrException(e);
    }
    catch (DataHandlerException e)
    {
      throw new GdrException(e);
    }
    
    
    // Runs outside the try block, so it is reached only when every registry step above succeeded.
    regenerateLibaries();
    
    // Resetting these lets a later startInstall run again with a fresh session and recomputed
    // library targets.
    _installationStarted = false;
    _registrySession = null;
    _libraryTargets = null;
  }
  
  /**
   * Regenerates the libraries if the metadata was modified.
   * @throws LibraryException 
   */
  protected void regenerateLibaries() throws LibraryException
  {
    // Libraries are regenerated only when the regeneration helper reports modified metadata;
    // otherwise the call does nothing.
    if (RegenerationHelper.hasModifiedMetaData())
    {
      LibraryGeneratorImpl generator = new LibraryGeneratorImpl(getHomeDir());
      generator.regenerateLibraries();
    }
  }
  
  /**
   * Adds a patch entry for each patch known to the distribution's patch loader to every installed
   * component of every installed feature in the components map. Existing entries are left as they
   * are, and any GdrException, IOException or DataHandlerException is only logged as a warning.
   */
  private void updateRegistryForPatches(Registry registry, String distributionName, String distributionVersion)
  {
    try
    {
      DistributionLoader distLoader = DistributionLoaderFactory.getDistributionLoader(getHome().getMetaDataHome(), distributionName, distributionVersion);
      PatchLoader pchLoader = distLoader.getPatchLoader();
      // Refreshed before getPatches so the set reflects the patches currently present.
      pchLoader.refresh();
      
      Set<Patch> patches = pchLoader.getPatches();
      DistributionInfo dinfo = getHome().getRegistryHelper().getDistributionInfo(registry, distributionName, distributionVersion);
      
      // Does nothing when the distribution is not in the registry or there are no patches.
      if ( dinfo != null && !patches.isEmpty())
      {
        
        List<FeatureInfo> finfos = dinfo.getFeatures();
        
        for ( FeatureSet feature : getComponentsMap().keySet() )
        {
          FeatureInfo finfo = getHome().getRegistryHelper().getFeatureInfo(finfos, feature.getName(), feature.getVersion());
          if ( null != finfo && finfo.getStatus().isInstalled() )
          {

            List<ComponentReference> compRefs = feature.getComponentReferences();
            List<ComponentInfo> cinfos = finfo.getComponents();
            Collection<Component> components = getComponentsMap().get(feature);
            
            for ( ComponentReference compRef : compRefs )
            {
              ComponentInfo cinfo = getHome().getRegistryHelper().getComponentInfo(cinfos, compRef.getName(), compRef.getVersion());
              Component component = ComponentHelper.getInstance().getComponent(components, compRef);  
  
              // Only components present both in the components map and marked installed in the
              // registry get patch entries.
              if ( null != component && cinfo.getStatus().isInstalled() )
              {
                
                List<PatchInfo> pinfos = cinfo.getPatches();
  
                for (Patch patch : patches)
                {
                  PatchInfo pinfo = getHome().getRegistryHelper().getPatchInfo(pinfos, patch.getPatchId());
                  
                  // Patches already listed for the component are skipped; new ones are recorded as
                  // installed now, under the current registry session.
                  if ( null == pinfo )
                  {
                    pinfo = new PatchInfo(getHome().getClassLoader(), patch.getPatchId());
                    pinfo.setStatus(Status.installed);
                    pinfo.setInstallDate(Calendar.getInstance());
                    pinfo.addSession(_registrySession);
                    cinfo.addPatch(pinfo);
                  }
                }
              }
            }
          }
        }
      }
    }
    catch (GdrException | IOException | DataHandlerException e)
    {
      _log.warning("Unable to update registry with installed patches info due to the following reason: " + e.getMessage());
    }
  }

  public boolean startFeatureInstall(FeatureSet feature)
  throws GdrException
  {
    checkInstallationStarted();
    
    if ( _log.isLoggable(Level.FINER) )
    {
      _log.finer("Starting feature install for " + feature);
    }

    // The duplicate check uses remove, so a second start for the same feature both throws and
    // drops the earlier map entry.
    if ( _featureRefCounters.remove(feature) != null )
    {
      GdrException ex = 
        new GdrException("Already installing feature: " + feature);
      _log.throwing(CommonInstaller.class.getName(), "startFeatureInstall", ex);
      throw ex;
    }

    // A superseded feature is counted under its superseded version, so the stored count of that
    // version is the one read and changed.
    String featureVersion = feature.isSuperseded() ? feature.getSupersededVersion() : feature.getVersion();
    // The counter is keyed by home path, type, name and version, and is held until
    // completeFeatureInstall releases it.
    ReferenceCounter refCounter = ReferenceCounter.getReferenceCounter(getHome().getHomePath(), ReferenceCounter.RefType.featuresets, feature.getName(), featureVersion);
    
    _featureRefCounters.put(feature, refCounter);
    
    // True when the feature is not installed, or installed but not fully; for example, an
    // installed feature missing some components still returns true.
    return ((!feature.getStatus().isInstalled()) || (!feature.isFullyInstalled()));
  }

  public void completeFeatureInstall(FeatureSet feature)
  throws GdrException
  {
    checkInstallationStarted();
    
    if ( _log.isLoggable(Level.FINER) )
    {
      _log.finer("Completing feature install for " + feature);
    }

    // Removing the counter here both checks that startFeatureInstall ran and ends the feature's
    // entry, as completeInstall requires.
    ReferenceCounter refCounter = _featureRefCounters.remove(feature);
    if ( refCounter == null )
    {
      GdrException ex = 
        new GdrException("Not currently installing feature: " + feature);
      _log.throwing(CommonInstaller.class.getName(), "completeFeatureInstall", ex);
      throw ex;
    }
    
    // Non-superseded features go to post-processing when they are counted for the first time
    // (count below 1) or are still not fully installed.
    if ( ! feature.isSuperseded() &&
         (( refCounter.getRefCount() < 1 ) || ( ! feature.isFullyInstalled() )) )
    {
      _installedFeatureSets.add(feature);
    }

    // Counts change only for a feature not already marked installed, so repeating an install of an
    // installed feature leaves them as they are.
    if ( ! feature.getStatus().isInstalled() )
    {
      Set<Component> components = getComponents(feature);
      
      // With an initial count, the feature counter is set to it and each component counter is
      // raised by the same amount. For example, an initial count of 2 sets the feature to 2 and
      // raises each component's count by 2, and the increment below then takes the feature to 3.
      if (feature.getInitialRefCount() > 0)
      {
        // Set the reference count for this feature
        refCounter.setRefCount(feature.getInitialRefCount());
        
        // Increment the reference counts for all of the components within this feature 
        if ( components != null && ! components.isEmpty() )
        {
          for ( Component component : components )
          {
            ReferenceCounter componentRefCounter = 
              ReferenceCounter.getReferenceCounter(getHome().getHomePath(), ReferenceCounter.RefType.components, component.getName(), component.getVersion());
            
            // The loop bound is read from the feature counter, which now holds the initial count
            // set just above.
            for ( int x = 0; x < refCounter.getRefCount(); x++ )
            {
              componentRefCounter.increment();
            }

            ReferenceCounter.releaseReferenceCounter(componentRefCounter);
          }
        }
      }
      
      // Increment the reference count for this feature
      refCounter.increment();
      
      Collection<FeatureSet> replaces = feature.getReplaces();
  
      if ( replaces != null && ! replaces.isEmpty() )
      {
        if ( components != null && ! components.isEmpty() )
        {
           /**
            * For each the components in the replaces feature set, we will add the
            * reference count from each of the replacements features.
            * 
            *  Example:
            *    FEATURE A REPLACES FEATURES X and Y
            *    
            *    So the reference count for component B in feature A will equal the sum
            *    of the reference counts for component B in features X and Y.
            */
          for ( Component component : components )
          {
            // if a component we want no longer replaces other comps,
            // don't calculate ref counts for these comps.
            // 
            // Example: MainCompO replaces revYcomp in FSA.
            //          Later, a new FS replaces revY, but NOT the MainCompO component.
            // If we increase refCount for MainCompO at this point, we get a
            // refCount of 2, when we should have a refCount of 1.
            if (!component.hasReplaces())
            {              
              // A component that does not itself replace anything receives the sum of the replaced
              // features' counts. For example, replaced features X at 2 and Y at 1 raise the
              // component's count by 3.
              ReferenceCounter componentRefCounter = ReferenceCounter.getReferenceCounter(getHome().getHomePath(), ReferenceCounter.RefType.components, component.getName(), component.getVersion());

              for ( FeatureSet replacedFeature : replaces )
              {
                ReferenceCounter replacedRefCounter = ReferenceCounter.getReferenceCounter(getHome().getHomePath(), ReferenceCounter.RefType.featuresets, replacedFeature.getName(), replacedFeature.getVersion());

                int count = replacedRefCounter.getRefCount();
                for ( int x = 0; x < count; x++ )
                {
                  componentRefCounter.increment();
                }

                ReferenceCounter.releaseReferenceCounter(replacedRefCounter);
              }
              ReferenceCounter.releaseReferenceCounter(componentRefCounter);
            }
          }
        }
        
        // Components removed by this feature have their counts forced to 0, whatever they were.
        Collection<Component> removedComponents = feature.getRemovedComponents();
        
        if (removedComponents != null && !removedComponents.isEmpty())
        {
          for (Component component : removedComponents)
          {
            ReferenceCounter componentRefCounter = ReferenceCounter.getReferenceCounter(getHome().getHomePath(), ReferenceCounter.RefType.components, component.getName(), component.getVersion());
            componentRefCounter.setRefCount(0);
            ReferenceCounter.releaseReferenceCounter(componentRefCounter);
          }
        }

        // This must run after the component loop, because it drains the replaced feature counts
        // that loop reads. For example, a replaced feature at 3 and this feature at 1 become 0 and
        // 4.
        for ( FeatureSet replacedFeature : replaces )
        {
          ReferenceCounter replacedRefCounter = ReferenceCounter.getReferenceCounter(getHome().getHomePath(), ReferenceCounter.RefType.featuresets, replacedFeature.getName(), replacedFeature.getVersion());
          
          /*
           * Move the reference count of the replaced FeatureSet to this feature.
           * If the replaced FeatureSet count is 0 nothing is incremented.
           */
          int count = replacedRefCounter.getRefCount();
          for ( int x = 0; x < count; x++ )
          {
            refCounter.increment();
            replacedRefCounter.decrement();
          }
          
          ReferenceCounter.releaseReferenceCounter(replacedRefCounter);
        }
      }
      
      if (feature.isSuperseded())
      {

        /**
         * When a new feature is installed that superseds another feature, the two features will each will have the same
         * components with difference versions. This process will search for the components in the feature superseded feature
         * when they do not exist in the superseding feature. We will simply add the reference count from the storage location
         * for the superseded component when we can not find them in the list of components that are undergoing installation.
         * 
         */
        FeatureSet superseded = feature.getSuperseded();
        
        // Each installed component of the superseded feature that has no name match among this
        // install's components is raised by one; versions are ignored in the match.
        List<ComponentReference> compRefs = superseded.getComponentReferences();
        if ( compRefs != null && ! compRefs.isEmpty() )
        {
          for ( ComponentReference compRef : compRefs )
          {
            if (compRef.getStatus().isInstalled())
            {
              boolean found = false;
              
              // The set from getComponents is never null, so this loop is safe even for a feature
              // without components.
              for (Component component : components)
              {
                if (component.getName().equals(compRef.getName()))
                {
                  found=true;
                  break;
                }
              }
              
              if (!found)
              {
                ReferenceCounter componentRefCounter = 
                  ReferenceCounter.getReferenceCounter(getHome().getHomePath(), ReferenceCounter.RefType.components, compRef.getName(), compRef.getVersion());
                componentRefCounter.increment();
                ReferenceCounter.releaseReferenceCounter(componentRefCounter);
              }
            }
          }
        }

        /*
         * The superseding dependencies must have incremented ref counts.
         */
        Set<FeatureSet> supersedingDependencies = feature.getSupersedingDependencies();
        
        // Each superseding dependency feature is raised by exactly one.
        if (supersedingDependencies != null)
        {
          for ( FeatureSet supersedingDep : supersedingDependencies )
          {
            ReferenceCounter replacedRefCounter = ReferenceCounter.getReferenceCounter(getHome().getHomePath(), ReferenceCounter.RefType.featuresets, supersedingDep.getName(), supersedingDep.getVersion());
            replacedRefCounter.increment();
            ReferenceCounter.releaseReferenceCounter(replacedRefCounter);
          }
        }
        
        
        
      }
    }

    // Reached on every path that does not throw, so the counter is always released once the
    // feature completes.
    ReferenceCounter.releaseReferenceCounter(refCounter);
  }

  public void processPostFeatureOperation(FeatureSet feature)
    throws GdrException
  {
    checkInstallationStarted();
    
    if ( _log.isLoggable(Level.FINER) )
    {
      _log.finer("Processing post feature operation for " + feature);
    }
    
    // Superseded features get no library or POM processing.
    if ( ! feature.isSuperseded() )
    {
      try
      {
        Map<FeatureSet, LibraryTargetHolder> libraryTargets = getLibraryTargets();
        LibraryTargetHolder holder = null;
        
        // Library processing runs only when there are targets, and then the feature must have its
        // own holder; a missing holder is an error rather than a skip.
        if (libraryTargets != null && !libraryTargets.isEmpty())
        {
          holder = libraryTargets.get(feature);
          if (holder == null)
          {
            throw new GdrException("Library target holder for feature set did not exist " + feature);
          }
          
          LibraryProcessor.process(holder, getHome(), this, Mode.INSTALL);
        }
        
        
        // POM_OVERWRITE is read from the resolver first; Boolean.valueOf is true only for "true"
        // in any letter case, so null or any other value gives false.
        boolean pomOverwrite = Boolean.valueOf(getServiceHolder().getVariableResolverService().get("POM_OVERWRITE"));
        
        
        // The oraparam profile is consulted only when the resolver did not give true. For example,
        // "false" in the resolver and "true" in the profile still yields true.
        if ( ! pomOverwrite )
        {
          pomOverwrite = Boolean.valueOf(DefaultOraparamIni.getOraparamProfileString("POM_OVERWRITE", null));
        }
        
        FeatureSelectionTarget currentFst = getInstallationSession().getFeatureSelectionTarget();
        // A new selection target is built from the session's current features and installed
        // features; if the session has none, null is passed.
        FeatureSelectionTarget fst = currentFst != null ? FeatureSelectionTargetFactory.getFeatureSelectionTarget(currentFst.getFeatures(), currentFst.getInstalledFeatures()) : null;
        
        // The holder is null when there were no library targets, and the installer is passed
        // inside a DefaultInstallerWrapper.
        PomProcessor.process(feature, new DefaultInstallerWrapper(this), fst, Mode.INSTALL, getInstallationSession().getDirectoryMap(), holder, pomOverwrite);
      }
      catch ( GdrException e )
      {
        // GdrException passes through unchanged; any other exception is wrapped in one.
        throw e;
      }
      catch ( Exception e)
      {
        throw new GdrException(e);
      }
    }
  }

  public boolean startComponentInstall(Component component)
  throws GdrException
  {
    checkInstallationStarted();
    
    if ( _log.isLoggable(Level.FINER) )
    {
      _log.finer("Starting component install for " + component);
    }

    // Unlike startFeatureInstall, this check uses get, so a duplicate start throws and leaves the
    // existing entry in place.
    if ( _componentRefCounters.get(component) != null )
    {
      GdrException ex = 
        new GdrException("Already installing component: " + component);
      _log.throwing(CommonInstaller.class.getName(), "startComponentInstall", ex);
      throw ex;
    }

    // A superseded component is counted under its superseded version, as with features.
    String componentVersion = component.isSuperseded() ? component.getSupersededVersion() : component.getVersion();
    ReferenceCounter refCounter = ReferenceCounter.getReferenceCounter(getHome().getHomePath(), ReferenceCounter.RefType.components, component.getName(), componentVersion);
    // The counter is stored before the early return below, so completeComponentInstall must be
    // called even when this method returns false.
    _componentRefCounters.put(component, refCounter);

    boolean proceed = false;

    /***
     * Start component install:
     * if superseded or omitted, cannot install this component.
     */
    if ( component.isSuperseded() || component.isOmitted() )
    {
      /*
       * Don't try to install this component if superseded.
       */
       return proceed;
    }

    // For a replicable component, each target gets its own counter qualified by the target, keyed
    // by the full version; the component's own map entry keeps the counter stored above.
    if (component.isReplicable())
    {
      Collection<ComponentTarget> targets = component.getComponentTargets();
      
      for ( ComponentTarget target : targets )
      {
        //ensure full version is used, as so not to create new refCounter if a target is superseded.
        refCounter = ReferenceCounter.getReferenceCounter(getHome().getHomePath(), ReferenceCounter.RefType.components, component.getName(), component.getVersion(), target.getReferenceQualifier());
        _componentTargetRefCounters.put(target, refCounter);
      }
      
      
      // Replicable components always proceed; whether each target is installed is decided later in
      // startComponentTargetInstall.
      proceed = true;
    }
    else
    {
      /***
       * Reference counts will be equal to zeros for all components that will always be installed
       * during each installation process. When the reference count is zero, we want to install the
       * given component.
       * 
       * Installing the same component multiple times with the same version is TYPICALLY unnecessary
         but can be useful for installing L-10n packs.
         Therefore if only lang files are being installed it is OK to install the same comp
         multiple times, hence we check if there is a lang component to install.
       */
      boolean onlyLangInstall = ComponentHelper.getInstance().hasLanguageToInstall(component, getHome());
      
      // A component proceeds when its stored count is below 1, or when it has language files to
      // install. For example, count 0 proceeds; count 2 with no language files does not.
      proceed = (refCounter.getRefCount() < 1) || onlyLangInstall;
    }
    
    /***
     * A component that is not fully installed and replaces a component of the same
     * version is still installed.
     */
    if (!proceed  
        && !component.isFullyInstalled() 
        && component.hasReplaces())
    {
          // Even with a count of 1 or more, a component that is not fully installed and replaces a
          // component of the same version still proceeds.
          Collection<Component> replaces = component.getReplaces();
          for (Component replacedComponent : replaces)
          {
            if (component.getVersion().equals(replacedComponent.getVersion()))
            {
              //need to do a copy or replacement of the original component.
              proceed = true;
            }
          }
    }
    
    return proceed;
  }

  public void completeComponentInstall(Component component)
  throws GdrException
  {
    // The overload without an overwritten map passes null to the de-install count update.
    completeComponentInstall(component, null);
  }
  
  public void completeComponentInstall(Component component, Map<String, Integer> overwritten)
    throws GdrException
  {
    checkInstallationStarted();
    
    if ( _log.isLoggable(Level.FINER) )
    {
      _log.finer("Completing component install for " + component);
    }

    // Removing the counter both checks the matching start and clears the entry that
    // completeInstall checks.
    ReferenceCounter refCounter = _componentRefCounters.remove(component);
    if ( refCounter == null )
    {
      GdrException ex = 
        new GdrException("Not currently installing component: " + component);
      _log.throwing(CommonInstaller.class.getName(), "completeComponentInstall", ex);
      throw ex;
    }

    // Only non-superseded components update de-install ref counts, check their targets and save
    // their metadata.
    if ( ! component.isSuperseded() )
    {
    	// The overwritten map (possibly null) updates the ref counts in the shared de-install info
    	// instance.
    	DeInstallInfoHelper.getInstance().updateDeInstallRefCounts(getDeInstallInfo(), overwritten, true);

      if ( component.isReplicable() )
      {
        Collection<ComponentTarget> targets = component.getComponentTargets();
        
        for ( ComponentTarget target : targets )
        {
          // Every target counter must already have been removed by completeComponentTargetInstall
          // before the component can complete.
          if ( _componentTargetRefCounters.get(target) != null )
          {
            GdrException ex = 
              new GdrException("Component target installation was never completed: " + target);
            _log.throwing(CommonInstaller.class.getName(), "completeComponentInstall", ex);
            throw ex;
          }
        }
      }

      // Only this one component is passed to the ship-home save into the inventory directory; any
      // failure there is wrapped in a GdrException.
      Collection<Component> comps = new ArrayList<Component>();
      comps.add(component);
      try
      {
    	  ComponentHelper.getInstance().saveComponentsInShipHomeStructure(getHome().getInventoryDirectoryPath(), component.isUnstaged(), comps, false);
      }
      catch ( Exception e )
      {
        throw new GdrException(e);
      }
    }

    // Post-processing and counting apply only to a component not already marked installed.
    if ( ! component.getStatus().isInstalled() )
    {
      _installedComponents.add(component);

      refCounter.increment();

      Collection<Component> replaces = component.getReplaces();

      //only increase the ref counts when the component replaces the previous. Thus we want to
      //keep the count the same for any component that is not being replaced.
      if ( replaces != null && ! replaces.isEmpty() )
      {
        for ( Component replacedComponent : replaces )
        {
          // Counts move only from replaced components of a different version. For example,
          // replacing v1 at count 2 takes the new component from 0 to 1 by the increment above,
          // then to 3, and leaves v1 at 0; a same-version replacement is skipped so its count is
          // not added twice.
          if (!component.getVersion().equals(replacedComponent.getVersion()))
          {
            ReferenceCounter replacedRefCounter = ReferenceCounter.getReferenceCounter(getHome().getHomePath(), ReferenceCounter.RefType.components, replacedComponent.getName(), replacedComponent.getVersion());

            int count = replacedRefCounter.getRefCount();
            for ( int x = 0; x < count; x++ )
            {
              refCounter.increment();
              replacedRefCounter.decrement();
            }

            ReferenceCounter.releaseReferenceCounter(replacedRefCounter);
          }
        }
      }
    }

    // Reached on every path that does not throw, so the component counter is always released.
    ReferenceCounter.releaseReferenceCounter(refCounter);
  }

  public boolean startComponentTargetInstall(ComponentTarget target)
  throws GdrException
  {
    checkInstallationStarted();
    
    if ( _log.isLoggable(Level.FINER) )
    {
      _log.finer("Starting component target install for " + target);
    }

    // A non-replicable component's target always proceeds; only replicable components have target
    // counters to consult.
    boolean proceed = true;

    Component component = target.getComponent();
    if ( component.isReplicable() )
    {
      // The counter must have been stored by startComponentInstall for the owning component, or
      // the call fails.
      ReferenceCounter refCounter = _componentTargetRefCounters.get(target);

      if ( refCounter == null )
      {
        GdrException ex = 
          new GdrException("Not currently installing component for target: " + target);
        _log.throwing(CommonInstaller.class.getName(), "startComponentTargetInstall", ex);
        throw ex;
      }
      
      // The target is installed only when its qualified count is below 1, for example 0 for a
      // target not yet in the home.
      proceed = refCounter.getRefCount() < 1;
    }

    return proceed;
  }
  
  public void completeComponentTargetInstall(ComponentTarget target)
  throws GdrException
  {
    checkInstallationStarted();
    
    if ( _log.isLoggable(Level.FINER) )
    {
      _log.finer("Completing component target install for " + target);
    }
    
    Component component = target.getComponent();
    if ( component.isReplicable() )
    {
      // Removing the counter clears the entry that completeComponentInstall checks; non-replicable
      // components skip all of this.
      ReferenceCounter refCounter = _componentTargetRefCounters.remove(target);
      if ( refCounter == null )
      {
        GdrException ex = 
          new GdrException("Not currently installing component target: " + target);
        _log.throwing(CommonInstaller.class.getName(), "completeComponentTargetInstall", ex);
        throw ex;
      }

      /*
       * Only count the target when it is not yet installed for this component reference.
       */
      
      if (component.getComponentReference().getComponentTargetStatus(target.getReferenceQualifier()).isNotInstalled())
        refCounter.increment();
      ReferenceCounter.releaseReferenceCounter(refCounter);
      
    }
  }
  
  protected void updateRegistry(Registry registry, SessionInfo session)
  throws GdrException
  {
    // Defaults to a non-dynamic update.
    updateRegistry(registry,session,false);
  }
  
  protected void updateRegistry(Registry registry, SessionInfo session, boolean dynamic) throws GdrException
  {
    // Feeds the subclass-supplied distribution, components map and selected features into the full
    // update.
    updateRegistry(registry,session,getDistribution(),getComponentsMap(),getSelectedFeatures(),dynamic);
  }

  protected void updateRegistry(Registry registry, SessionInfo session, Distribution distribution, Map<FeatureSet, Collection<Component>> compMap, Set<FeatureSet> selectedFeatures, boolean dynamic)
  throws GdrException
  {
    // A null distribution is rejected before the registry is touched.
    if ( distribution == null )
    {
      throw new GdrException("The distribution provided was null.");
    }

    // Obtain the distribution information from the registry
    DistributionInfo dinfo =
      getHome().getRegistryHelper().getDistributionInfo(registry, distribution.getName(), distribution.getVersion());

    // A missing distribution entry is created with the session, and only a newly created entry can
    // be marked dynamic; an existing one just gains the session.
    if ( dinfo == null )
    {
      /**
       * If the dinfo does not exist in the registry,
       * then we will create one, and add the feature sets to the dinfo.
       */
      dinfo = registry.addDistribution(distribution, session, true);
      if(dynamic)
      {
        dinfo.setDynamic(true);
      }
    }
    else
    {
      dinfo.addSession(session);
    }
    // The distribution is marked installed on every call, whether the entry was new or existing.
    dinfo.setStatus(Status.installed);

    // Remove this dinfo from distribution infos since we've already
    // retrieved it.  this removal is done to get the correct list
    // of ComponentInfos and FeatureInfos.
    List<DistributionInfo> distributionInfos = registry.getDistributions();
    // The current entry is removed from the list returned by getDistributions so the installed
    // component and feature infos gathered next come only from other distributions; the same list
    // is walked again in the dependency pass below.
    distributionInfos.remove(dinfo);
    Collection<ComponentInfo> otherInstalledComponentInfos = getHome().getRegistryHelper().getInstalledComponentInfos(distributionInfos);
    Collection<FeatureInfo> otherInstalledFeatureInfos = getHome().getRegistryHelper().getInstalledFeatureInfos(distributionInfos);

    //
    //registry write of nginst_core shouldn't happen if this property
    //is true.  assumes nginst_core is already
    //present in the featureset list
    //
    boolean skipNginst = Boolean.parseBoolean(DefaultOraparamIni.getOraparamProfileString("SKIP_NGINST_UPGRADE", null));
    
    //write product family data to the registry
    if(null != getInstallationSession())
    {
      // Product families are written only when the session has a non-empty collection.
      Collection<String> prodFams = getInstallationSession().getProductFamilies();
      if (prodFams != null && !prodFams.isEmpty())
        dinfo.setProductFamiliesStrings(prodFams);
    }
    
    _log.fine("Registry phase. Contents of SKIP_NGINST_UPGRADE: " + skipNginst);
    
    List<FeatureInfo> finfos = dinfo.getFeatures();

    for ( FeatureSet feature : compMap.keySet() )
    {
      if((feature.getName().equals("nginst_core") && (skipNginst == true)))
      {
        _log.info("Skipping registry update of nginst_core featureset since SKIP_NGINST_UPGRADE is set to true");
      }
      else{
        // Registry entries are matched by feature name and version; a missing one is created,
        // dynamic when requested, and added to the distribution.
        FeatureInfo finfo = getHome().getRegistryHelper().getFeatureInfo(finfos, feature.getName(), feature.getVersion());

        if ( finfo == null )
        {
          finfo = new FeatureInfo(getHome().getClassLoader(), feature.getName(), feature.getVersion());
          if(dynamic)
          {
            finfo.setDynamic(true);
          }
  
          dinfo.addFeature(finfo);
        }
  
        if ( feature.isSingleton() )
        {
          finfo.setSingleton(true);
        }
  
        boolean installedBySameDist =  false;
        // True if any distribution target the home has for this feature belongs to a distribution
        // equal to the one being installed.
        Collection<DistributionTarget> distTargetsForFeature = getHome().getDistributionTargetsForFeature(feature);
        
        for(DistributionTarget distTarget : distTargetsForFeature)
        {
          Distribution dist = distTarget.getDistribution();
          if(dist.equals(distribution))
            installedBySameDist = true;
        }
  
        // A feature counts as selected when chosen now, or when the home already has it installed
        // from this same distribution. For example, a feature installed by another distribution
        // and not chosen now is not selected, and is marked notinstalled further down.
        boolean featureSelected = false;
        if(selectedFeatures.contains(feature))
        {
          featureSelected = true;
        }
        else if ((getHome().getInstalledFeatures().contains(feature) && (installedBySameDist)))
        {
          featureSelected = true;
        }
        
        // Component entries are updated before the feature status, so a superseded feature's
        // components are already in the entry when it is merged below.
        updateCompInfos(finfo, feature.getComponentReferences(), compMap.get(feature), otherInstalledComponentInfos, session, dynamic, featureSelected);
  
        if ( featureSelected )
        {
          // Make sure the feature set is marked as installed
          if ( feature.isSuperseded() )
          {
            // An upgrade is recorded only once; the entry becomes upgraded, takes the superseding
            // version and keeps its first original version. For example, 1.0 superseded by 1.1
            // keeps 1.0 as original, stores 1.1, and adds a session with previous 1.0.
            if ( ! finfo.getStatus().isInstalled() )
            {
              finfo.setStatus(Status.upgraded);
  
              String currentVersion = feature.getSuperseded().getVersion();
              String originalVersion = finfo.getVersion();
              
              if ( ! finfo.isOriginalVersionSet() )
              {
                finfo.setOriginalVersion(originalVersion);
              }
              
              finfo.setVersion(currentVersion);
  
              SessionInfo upgradeSession = session.copy();
              upgradeSession.setAction(SessionAction.upgrade);
              upgradeSession.setVersion(currentVersion);
              upgradeSession.setPreviousVersion(originalVersion);
              finfo.addSession(upgradeSession);
  
              //verify superseding features that have appeared newly in registry.
              //
              //This code determines what components/features can be removed from a
              //registry after an upgrade. Retain said components/features.
              List<FeatureInfo> existingFeatures = getHome().getRegistryHelper().getFeatureInfos(otherInstalledFeatureInfos,
            		  																feature.getName(), currentVersion, false);
  
              /*
               * Prefer an installed, non-upgraded entry as the superseding feature.
               */
              FeatureInfo supersedingFeature = null;
              // The first installed, non-upgraded entry wins; otherwise the first entry found is
              // used, and none at all is an error.
              for(FeatureInfo existingFeature : existingFeatures)
              {
            	  Status status = existingFeature.getStatus();
            	  if(status.isInstalled() && !status.isUpgraded())
            	  {
            		  supersedingFeature = existingFeature;
            		  break;
            	  }
              }
              
              if (supersedingFeature == null)
              {
            	  if (existingFeatures.isEmpty())
                  {
            		  throw new GdrException("Unable to locate superseding feature set info entry in registry for " + finfo);
                  }
            	  //No non-upgraded entry was found, so fall back to the first of the existingFeatures.
            	  supersedingFeature = existingFeatures.iterator().next();
              }
              
              // Components of the superseding entry that this entry does not already list are
              // added to it.
              List<ComponentInfo> supersedingComponentInfos = supersedingFeature.getComponents();
  
              List<ComponentInfo> currentComponentInfos = finfo.getComponents();
              for (ComponentInfo currentComponentInfo : currentComponentInfos)
              {
                supersedingComponentInfos.remove(currentComponentInfo);
              }
              if (!supersedingComponentInfos.isEmpty())
              {
                for (ComponentInfo ci : supersedingComponentInfos)
                {
                  finfo.addComponent(ci);
                }
              }
            }
          }
          else
          {
            // For a plain install, status and session are added only if the feature is not already
            // installed.
            if ( ! finfo.getStatus().isInstalled() )
            {
              finfo.setStatus(Status.installed);
              finfo.addSession(session);
            }
          }
  
          Collection<FeatureSet> replaces = feature.getReplaces();
  
          if ( replaces != null && ! replaces.isEmpty() )
          {
            for ( FeatureSet replaced : replaces )
            {
              // Replaced features are looked up in other distributions by the replaced name and
              // version.
              List<FeatureInfo> replacedFeatures = getHome().getRegistryHelper().getFeatureInfos(
                                                               otherInstalledFeatureInfos,
                                                               replaced.getName(),
                                                               replaced.getVersion(),
                                                               false);
  
              if ( replacedFeatures != null && ! replacedFeatures.isEmpty() )
              {
                for (FeatureInfo replacedFeature : replacedFeatures)
                {
                  // Each replaced entry is marked upgraded, takes the current version and
                  // singleton flag, keeps its first original version and gains an upgrade session.
                  replacedFeature.setStatus(Status.upgraded);
                  replacedFeature.setSingleton(feature.isSingleton());
    
                  String currentVersion = feature.getVersion();
                  String originalVersion = replacedFeature.getVersion();
                  
                  if ( ! replacedFeature.isOriginalVersionSet() )
                  {
                    replacedFeature.setOriginalVersion(originalVersion);
                  }
    
                  replacedFeature.setVersion(currentVersion);
    
                  SessionInfo upgradeSession = session.copy();
                  upgradeSession.setAction(SessionAction.upgrade);
                  upgradeSession.setVersion(currentVersion);
                  upgradeSession.setPreviousVersion(originalVersion);
                  replacedFeature.addSession(upgradeSession);
  
                  // Update the components to reside in the currently installed featureinfo 
                  // Either the original components themselves or newer components
                  List<ComponentInfo> replacedComponentInfos = replacedFeature.getComponents();
                  List<ComponentInfo> currentComponentInfos = finfo.getComponents();
                  Collection<Component> removedComponents = feature.getRemovedComponents();
                  
                  // Components of the replaced entry are removed from the current entry's list,
                  // and those matching a removed component by both name and version are marked
                  // notinstalled with a deinstall session, along with all their targets.
                  for (ComponentInfo replacedComponentInfo : replacedComponentInfos)
                  {
                    currentComponentInfos.remove(replacedComponentInfo);
  
                    if ( ( removedComponents != null ) && ( ! removedComponents.isEmpty() ) )
                    {
                      String name = replacedComponentInfo.getName();
                      String version = replacedComponentInfo.getVersion();
  
                      for ( Component removedComponent : removedComponents )
                      {
                        if ( name.equals(removedComponent.getName()) &&
                             version.equals(removedComponent.getVersion()) )
                        {
                          // Mark the removed component as notinstalled
                          replacedComponentInfo.setStatus(Status.notinstalled);
                          SessionInfo deinstallSession = session.copy();
                          deinstallSession.setAction(SessionAction.deinstall);
                          replacedComponentInfo.addSession(deinstallSession);
    
                          // Mark the component target as notinstalled since the component doesn't exist anymore
                          List<TargetInfo> replacedTargets = replacedComponentInfo.getTargets();
                          for ( TargetInfo replacedTarget : replacedTargets )
                          {
                            replacedTarget.setStatus(Status.notinstalled);
                            replacedTarget.addSession(deinstallSession);
                          }
                        }
                      }
                    }
                  }
    
                  // Move the components that exist only in the currentFeatureInfo to the list of components
                  // in the replaced feature
                  if (!currentComponentInfos.isEmpty())
                  {
                    for (ComponentInfo ci : currentComponentInfos)
                    {
                      replacedFeature.addComponent(ci);
                    }
                  }
                }
              }
            }
          }
        }
        else if (finfo.getStatus() != Status.notinstalled)
        {
          // Feature was not selected for this install but is installed
          // Therefore it needs to be marked as notinstalled now
          finfo.setStatus(Status.notinstalled);
        }
      }
    }
    

    // Now deal with feature sets that are dependencies
    for (FeatureSet feature : compMap.keySet())
    {
      // This second pass runs after every feature entry exists, so dependency entries can be
      // copied from the current distribution.
      if ((feature.hasReplaces())
        && (feature.hasReplacesDependencies())) {


        for (DistributionInfo distributionInfo : distributionInfos)
        {
          // Only other distributions that hold an entry for this feature at its own version are
          // processed.
          List<FeatureInfo> replacedFeatures = getHome().getRegistryHelper().getFeatureInfos(distributionInfo.getFeatures(),feature.getName(), feature.getVersion(), false);

          if ( replacedFeatures != null && ! replacedFeatures.isEmpty() )
          {
            for(FeatureSet replacesDependency:feature.getReplacesDependencies())
            {
              FeatureInfo replacesDepInfo = getHome().getRegistryHelper().getFeatureInfo(distributionInfo.getFeatures(),replacesDependency.getName(),replacesDependency.getVersion());
              
              // A missing dependency is copied from the current distribution's entry and marked
              // dynamic, along with all of its components, before being added to that other
              // distribution.
              if(replacesDepInfo == null)
              {
                // If not exist, then we add it, and mark it as dynamic.  This only happens when adding non-current installed distributions
                FeatureInfo finfo = getHome().getRegistryHelper().getFeatureInfo(dinfo.getFeatures(), replacesDependency.getName(), replacesDependency.getVersion());
                
                finfo = finfo.copy();
                finfo.setDynamic(true);
                                
                for ( ComponentInfo componentInfo: finfo.getComponents())
                {
                  componentInfo.setDynamic(true);
                }


                distributionInfo.addFeature(finfo);
              }
              else if ( ! replacesDepInfo.getStatus().isInstalled() )
              {
                replacesDepInfo.setStatus(Status.installed);
                replacesDepInfo.addSession(session);
              }
            }
          }
        }
      }
      else if ((feature.isSuperseded()) && (feature.hasSupersedingDependencies()))
      {
        // A superseded feature's superseding dependencies must end up in the current distribution:
        // first as they are, otherwise as a dynamic copy from the first other distribution that
        // has them, otherwise as a new dynamic entry.
        Set<FeatureSet> supertedingDependencies = feature.getSupersedingDependencies();
        
        for (FeatureSet superDep : supertedingDependencies)
        {
          FeatureInfo currentDistFtrInfo = getHome().getRegistryHelper().getFeatureInfo(dinfo.getFeatures(), superDep.getName(), superDep.getVersion());
          
          //not found in distributions dir
          if (currentDistFtrInfo == null)
          { 
            //search other distributions
            for (DistributionInfo distributionInfo : distributionInfos)
            {
              FeatureInfo otherDistFtrInfo = getHome().getRegistryHelper().getFeatureInfo(distributionInfo.getFeatures(), superDep.getName(), superDep.getVersion());
              if (otherDistFtrInfo != null)
              {
                //found in other distributions as dynamic but this will soon be in distribution
                //dir.
                currentDistFtrInfo = otherDistFtrInfo.copy();
                currentDistFtrInfo.setDynamic(true);
                for ( ComponentInfo componentInfo: currentDistFtrInfo.getComponents())
                {
                  componentInfo.setDynamic(true);
                }
                dinfo.addFeature(currentDistFtrInfo);
                break;
              }
                  
            }
          }
          
          // A newly created entry is marked installed and dynamic; an existing one is only marked
          // installed if it is not already.
          if(currentDistFtrInfo == null)
          {
            currentDistFtrInfo = dinfo.addFeature(superDep); 
            currentDistFtrInfo.setStatus(Status.installed);
            currentDistFtrInfo.addSession(session);
            currentDistFtrInfo.setDynamic(true);
          }
          else if (!currentDistFtrInfo.getStatus().isInstalled())
          {
            currentDistFtrInfo.setStatus(Status.installed);
            currentDistFtrInfo.addSession(session);
          }
        }
      }
    }
    
    try
    {
      // The session's federated homes are saved as the final step, and an IOException here becomes
      // a GdrException.
      getHome().getRegistryHelper().persistSessionFederatedHomes(registry, getHome());
    }
    catch (IOException e)
    {
      throw new GdrException("Failed to persist this session's federated homes.", e);
    }
  }
  
  protected void updateCompInfos(FeatureInfo finfo, List<ComponentReference> compRefs, Collection<Component> components, Collection<ComponentInfo> otherInstalledComponentInfos, SessionInfo session, boolean dynamic,boolean featureSelected)
  {
    // Updates each component entry under one feature entry; a null component means the reference
    // has no component in this install.
    List<ComponentInfo> cinfos = finfo.getComponents();

    for ( ComponentReference compRef : compRefs )
    {
      Component component = ComponentHelper.getInstance().getComponent(components, compRef);    
      
      // Existing entries are matched by the reference's original version, and a new entry takes
      // the current version and, when the component is known, its patch level.
      ComponentInfo cinfo = getHome().getRegistryHelper().getComponentInfo(cinfos, compRef.getName(), compRef.getOriginalVersion(), true);

      if ( cinfo == null )
      {
        cinfo = new ComponentInfo(getHome().getClassLoader(), compRef.getName(), compRef.getVersion(), component != null ? component.getPatchLevel() : null);
        if(dynamic)
        {
          cinfo.setDynamic(true);
        }

        finfo.addComponent(cinfo);
      }

      if ( component != null && component.isSingleton() )
      {
        cinfo.setSingleton(true);
      }

      // Status is written only for a selected feature whose component is present; every other case
      // falls to the notinstalled branch at the end.
      if ( featureSelected && (component != null) ) 
      {
        // Make sure the component is marked as installed
        if ( component.isSuperseded() )
        {
          // Don't update the registry if the component was already installed from another session
          if ( ! cinfo.getStatus().isInstalled() )
          {
            cinfo.setStatus(Status.upgraded);

            String currentVersion = component.getSuperseded().getVersion();
            String originalVersion = cinfo.getVersion();

            if ( ! cinfo.isOriginalVersionSet() )
            {
              cinfo.setOriginalVersion(originalVersion);
            }

            cinfo.setVersion(currentVersion);

            String patchLevel = component.getSuperseded().getPatchLevel();
            cinfo.setPatchLevel(patchLevel);

            SessionInfo upgradeSession = session.copy();
            upgradeSession.setAction(SessionAction.upgrade);
            upgradeSession.setVersion(currentVersion);
            upgradeSession.setPreviousVersion(originalVersion);
            
            // When only the patch level changes, the session also records the previous patch
            // level. For example, 12.2.1 to 12.2.1 records the component's old patch level as
            // previous.
            if (originalVersion.equals(currentVersion))
            {
            	upgradeSession.setPreviousPatchLevel(component.getPatchLevel());
            }
            
            upgradeSession.setPatchLevel(patchLevel);
            cinfo.addSession(upgradeSession);

            // The superseding entry is looked up in other distributions at the new version, and
            // its targets become this entry's targets.
            ComponentInfo supersedingComponent = getHome().getRegistryHelper().getComponentInfo(
                  otherInstalledComponentInfos,
                    compRef.getName(),
                    currentVersion,
                    false);

            //Take over the targets of the superseding component.
            cinfo.setTargets(supersedingComponent.getTargets());
          }

        }
        else
        {
          // Omitted components are neither marked installed nor given targets.
          if (!component.isOmitted())
          {
            if ( ! cinfo.getStatus().isInstalled() )
            {
              cinfo.setStatus(Status.installed);
              cinfo.addSession(session);
            }
            
            Collection<ComponentTarget> targets = component.getComponentTargets();
            if ( targets != null && !targets.isEmpty() )
            {
              List<TargetInfo> tinfos = cinfo.getTargets();
              for ( ComponentTarget target : targets )
              {
                // Targets are matched by reference qualifier; missing ones are added, and only
                // those not installed gain status and session.
                TargetInfo tinfo = getHome().getRegistryHelper().getTargetInfo(tinfos, target.getReferenceQualifier());
                if ( tinfo == null )
                {
                  tinfo = new TargetInfo(getHome().getClassLoader(), target);
                  cinfo.addTarget(tinfo);
                }

                if ( ! tinfo.getStatus().isInstalled() )
                {
                  tinfo.setStatus(Status.installed);
                  tinfo.addSession(session);
                }
              }
            }
          }
        }

        Collection<Component> replaces = component.getReplaces();

        if ( replaces != null && ! replaces.isEmpty() )
        {
          for ( Component replaced : replaces )
          {
            // Replaced components are looked up among other distributions' installed component
            // entries.
            List<ComponentInfo> replacedComponents = getHome().getRegistryHelper().getComponentInfos(otherInstalledComponentInfos, 
                replaced.getName(), replaced.getVersion(), false);
  
            if ( replacedComponents != null && ! replacedComponents.isEmpty() )
            {
              for ( ComponentInfo replacedComponent : replacedComponents )
              {
                // Each replaced entry is marked upgraded and takes the new version, patch level,
                // singleton flag and this entry's targets, keeping its first original version.
                replacedComponent.setStatus(Status.upgraded);
                replacedComponent.setSingleton(component.isSingleton());

                String currentVersion = component.getVersion();
                String originalVersion = replacedComponent.getVersion();

                if ( ! replacedComponent.isOriginalVersionSet() )
                {
                  replacedComponent.setOriginalVersion(originalVersion);
                }
  
                replacedComponent.setVersion(currentVersion);
                replacedComponent.setPatchLevel(component.getPatchLevel());
  
                SessionInfo upgradeSession = session.copy();
                upgradeSession.setAction(SessionAction.upgrade);
                upgradeSession.setVersion(currentVersion);
                upgradeSession.setPreviousVersion(originalVersion);
                
                // When the versions are equal, only the patch level changes, so the replaced
                // component's patch level is recorded as previous.
                if (originalVersion.equals(currentVersion))
                {
                	upgradeSession.setPreviousPatchLevel(replaced.getPatchLevel());
                }
                
                upgradeSession.setPatchLevel(component.getPatchLevel());
                replacedComponent.addSession(upgradeSession);

                //set the targets of the replaced component to be the same as the newly installing instance.
                replacedComponent.setTargets(cinfo.getTargets());
              }
            }
          }
        }
      }
      else
      {
        // Mark the component as notinstalled since it was not selected for this install
        if ( ! cinfo.getStatus().isNotInstalled() )
        {
          cinfo.setStatus(Status.notinstalled);
        }
      }
    }
  }

  @Override
  public void addExtraFilesToDeInstallInfo(String name, String version, Collection<Path> files, boolean isFeature)
  throws GdrException
  {
    // Extra files can only be added during a started installation; the home path is passed along
    // with them.
    checkInstallationStarted();
    
    DeInstallInfoHelper.getInstance().addExtraFilesToDeInstallInfo(getDeInstallInfo(), name, version, files, isFeature, getHome().getHomePath());
  }
  
  public boolean installPatches() throws GdrException
  {
  
    // Follows the same pre-registry checks as completeInstall but records only patch entries, and
    // neither checks the started flag nor requires the counter maps to be empty.
    Path registryFile = getHome().getRegistryFilePath();
    Path preRegistryPath = getPreRegistryFilePath(); 
    
    
    try
    {
      long preRegistryLength = 0;

      if ( Files.exists(preRegistryPath) )
      {
        preRegistryLength = Files.size(preRegistryPath);
      }
      else
      {
        GdrException ex = 
          new GdrException("The pre-registry does not exist.");
        _log.throwing(CommonInstaller.class.getName(), "installPatches", ex);
        throw ex;
      }
    
      // Load the current registry
      Registry registry = getLockedRegistry();

      // Open the pre-install registry
      if ( ! NioFileLockService.getFileLock(preRegistryPath) )
      {
        GdrException ex = new GdrException("Unable to obtain lock on pre-registry.");
        _log.throwing(CommonInstaller.class.getName(), "installPatches", ex);
        throw ex;
      }

      // The session id from startInstall is given to the registry before the patch entries are
      // added.
      registry.setSessions(_registrySession.getId());
      updateRegistryForPatches(registry, _registrySession);

      // Unlike completeInstall, the registry is unlocked before the pre-registry is examined.
      unlockRegistry();
      
      // Remove the pre-install registry if it hasn't been changed
      if ( (_preRegistryLength > -1) && (_preRegistryLength == preRegistryLength) )
      {
        FileChannel fc = NioFileLockService.getFileChannel(preRegistryPath);
        fc.truncate(0);

        NioFileLockService.releaseFileLock(preRegistryPath);

        Files.delete(preRegistryPath);
      }
      else
      {
        NioFileLockService.releaseFileLock(preRegistryPath);
      }

      // The lock on the registry file path is also released through the lock service after
      // unlockRegistry.
      NioFileLockService.releaseFileLock(registryFile);
    }
    catch (IOException e)
    {
      throw new GdrException(e);
    }
    catch (DataHandlerException e)
    {
      throw new GdrException(e);
    }

    // Resets the started flag and session so a new startInstall can run; the cached library
    // targets are kept.
    _installationStarted = false;
    _registrySession = null;
    return true;
  }

  /**
   * Overridable hook that delegates to the home; paired with getLockedRegistry.
   */
  protected void unlockRegistry() throws IOException, DataHandlerException, GdrException
  {
    getHome().unlockRegistry();
  }
  
  protected Registry getLockedRegistry()
  throws IOException, DataHandlerException, GdrException
  {
     // Overridable hook; the default locks the home's registry and returns it.
     return getHome().lockRegistry();
  }
  
  protected void updateRegistryForPatches(Registry registry, SessionInfo session)
  throws GdrException
  {
    // Feeds the subclass-supplied distribution and components map into the full patch update.
    updateRegistryForPatches(registry,session,getDistribution(),getComponentsMap());
  }
  
  protected void updateRegistryForPatches(Registry registry, SessionInfo session, Distribution distribution, Map<FeatureSet, Collection<Component>> compMap)
  throws GdrException
  {
    // A null distribution is rejected; an unknown distribution entry leaves the registry
    // untouched.
    if ( distribution == null )
    {
      throw new GdrException("The distribution provided was null.");
    }

    // Obtain the distribution information from the registry
    DistributionInfo dinfo = 
      getHome().getRegistryHelper().getDistributionInfo(registry, distribution.getName(), distribution.getVersion());

    if ( dinfo != null )
    {
      
      List<FeatureInfo> finfos = dinfo.getFeatures();
      
      for (FeatureSet feature : compMap.keySet())
      {
        FeatureInfo finfo = getHome().getRegistryHelper().getFeatureInfo(finfos, feature.getName(), feature.getVersion());

        // Only features installed in the registry are walked, and only their components that are
        // known here and marked installed.
        if ( null != finfo && finfo.getStatus().isInstalled() )
        {
          List<ComponentReference> compRefs = feature.getComponentReferences();
          List<ComponentInfo> cinfos = finfo.getComponents();
          Collection<Component> components = compMap.get(feature);
          
          for ( ComponentReference compRef : compRefs )
          {
            ComponentInfo cinfo = getHome().getRegistryHelper().getComponentInfo(cinfos, compRef.getName(), compRef.getVersion());
            Component component = ComponentHelper.getInstance().getComponent(components, compRef);
            
            if ( null != component && cinfo.getStatus().isInstalled() )
            {
              List<PatchInfo> pinfos = cinfo.getPatches();

              Set<Patch> patches;
              try
              {
                // Patches are read from the component metadata directory once per matching
                // component, and any failure becomes a GdrException without its cause.
                patches = PatchHelper.getInstance().getPatches(getMetaDataHomeDir());
              }
              catch (Exception e)
              {
                GdrException ex = new GdrException("An error ocurred when retrieving patches.");
                _log.throwing(CommonInstaller.class.getName(), "updateRegistryForPatches", ex);
                throw ex;
              }
              
              for (Patch patch : patches)
              {
                PatchInfo pinfo = getHome().getRegistryHelper().getPatchInfo(pinfos, patch.getPatchId());
                
                // Patches already recorded for the component are skipped; new ones are stored as
                // installed under the given session.
                if ( null == pinfo )
                {
                  pinfo = new PatchInfo(getHome().getClassLoader(), patch.getPatchId());
                  pinfo.setStatus(Status.installed);
                  pinfo.addSession(session);
                  cinfo.addPatch(pinfo);
                }
              }
            }
          }
        }
      }
    }
  }

}
