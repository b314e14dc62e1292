/*
 * Base deinstaller that removes feature sets, components and component targets from a home. It
 * updates the registry in two phases: startDeInstall writes the subclass's registry edits into a
 * pre-registry file and records its length, and completeDeInstall applies the same edits with the
 * same session to the locked main registry, saves metadata, and deletes the pre-registry only if
 * its length is unchanged. Between those calls, every start*DeInstall takes an on-disk reference
 * counter and its matching complete* call decrements and releases it; items whose count falls
 * below one have their files removed and are collected for metadata removal. completeDeInstall
 * refuses to run while any counter is still held. When no features remain in any distribution, the
 * inventory and the home directory are deleted, and anything that cannot be deleted yet is handed
 * to a shutdown hook.
 */
package com.oracle.cie.gdr.deinstallation;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.dependency.DependencyException;
import com.oracle.cie.gdr.ComponentLoader;
import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.DistributionTarget;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.dbd.DirectoryMap;
import com.oracle.cie.gdr.dao.dbd.FeatureSetReference;
import com.oracle.cie.gdr.dao.dei.DeInstallInfo;
import com.oracle.cie.gdr.dao.dei.DeInstallRefCount;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.lbm.LabelMap;
import com.oracle.cie.gdr.dao.rgy.ComponentInfo;
import com.oracle.cie.gdr.dao.rgy.DistributionInfo;
import com.oracle.cie.gdr.dao.rgy.FeatureInfo;
import com.oracle.cie.gdr.dao.rgy.PatchInfo;
import com.oracle.cie.gdr.dao.rgy.Registry;
import com.oracle.cie.gdr.dao.rgy.SessionInfo;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.helpers.DeInstallInfoHelper;
import com.oracle.cie.gdr.helpers.DistributionHelper;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.helpers.LocaleInfoHelper;
import com.oracle.cie.gdr.installation.ReferenceCounter;
import com.oracle.cie.gdr.libraries.LibraryTargetHolder;
import com.oracle.cie.gdr.nio.NioFileLockService;
import com.oracle.cie.gdr.nio.NioHelper;
import com.oracle.cie.gdr.selection.Status;
import com.oracle.cie.gdr.services.ServiceHolder;
import com.oracle.cie.gdr.tools.NextGenPropertiesManager;
import com.oracle.cie.gdr.utils.FileUtils;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Per-run state is shared by all phase methods: the started and completed flags, the registry
 * session, and three maps of live reference counters, each keyed by the item currently being
 * deinstalled.
 */
public abstract class CommonDeInstaller implements DeInstaller {
    
    private static final Logger _log =
            Logger.getLogger(CommonDeInstaller.class.getName());
    
    /**
     * Set once in the constructor and never null afterwards; every home, registry and metadata
     * getter goes through it.
     */
    protected DeInstallationSession _deInstallationSession;
    /**
     * Built in the constructor from the registry's single platform and every supported locale id;
     * getLibraryTargets does not use it and creates fresh empty ServiceHolders instead.
     */
    private ServiceHolder _serviceHolder;
    
    /**
     * Loaded only if the deinstall info file existed at construction; otherwise it stays null and
     * is passed as null to the helper calls and to saveDeInstallInfo.
     */
    protected DeInstallInfo _deInstallInfo;
    private Path _deInstallInfoPath;
    
    /**
     * -1 means startDeInstall never got as far as saving the pre-registry. The pre-registry is
     * deleted at the end only when this is above -1 and equals the current file size: for example,
     * 2048 recorded and 2048 now means it is deleted, while 2300 now means it was rewritten by
     * someone else and is kept.
     */
    private long _preRegistryLength = -1l;
    
    
    /**
     * Set only after startDeInstall has saved the pre-registry; cleared by completeDeInstall and
     * deinstallPatches. While it is false, every feature, component and target call fails.
     */
    private boolean _deInstallationStarted;
    /**
     * Once true, startDeInstall refuses to begin again with this instance.
     */
    private boolean _deInstallationCompleted;
    
    /**
     * Obtained from the pre-registry in startDeInstall and reused in completeDeInstall and
     * deinstallPatches, so both registry files record the same session id.
     */
    protected SessionInfo _registrySession;
    
    /**
     * A key is present from startFeatureDeInstall until completeFeatureDeInstall removes it; a
     * present key marks the feature as in progress, and a second start for it is rejected.
     */
    private Map<FeatureSet, ReferenceCounter> _featureRefCounters =
            new HashMap<>();


    /**
     * Same lifecycle as the feature map: an entry from startComponentDeInstall until
     * completeComponentDeInstall, with duplicate starts rejected.
     */
    private Map<Component, ReferenceCounter> _componentRefCounters =
            new HashMap<>();

    /**
     * Holds one counter per target of a replicable component. All of a component's entries are
     * added together in startComponentDeInstall and removed one at a time in
     * completeComponentTargetDeInstall; completeComponentDeInstall requires that none of its
     * targets remain.
     */
    private Map<ComponentTarget, ReferenceCounter> _componentTargetRefCounters =
            new HashMap<>();

    /**
     * Features whose count fell below one and that no referencing distribution still lists;
     * saveHomeMetadata removes their metadata only when every affected distribution has been
     * emptied.
     */
    private Collection<FeatureSet> _removedFeatures =
            new ArrayList<>();


    /**
     * Components whose count fell below one; deleteRemovedComponentsMetadata removes their
     * metadata.
     */
    private Collection<Component> _removedComponents =
            new ArrayList<>();
    
    
    /**
     * The null check comes before anything else because the rest of the constructor and every
     * getter dereference the session.
     */
    public CommonDeInstaller(DeInstallationSession deInstallationSession) 
            throws GdrException, IOException, DataHandlerException {
        if (deInstallationSession == null) {
            GdrException ex = new GdrException("The DeInstallationSession " +
                                                "provided was null.");
            _log.throwing(CommonDeInstaller.class.getName(),
                          "CommonDeInstaller", ex);
            throw ex;
        }
        
        _deInstallationSession = deInstallationSession;
        
        // Create a service holder for this deinstallation
        Set<Integer> platforms = new HashSet<>();
        // The platform set holds exactly one id, the platform recorded in the home's registry.
        platforms.add(getHome().getRegistry().getPlatform());
        Set<Integer> locales = new HashSet<>();
        locales.addAll(LocaleInfoHelper.getInstance().getSupportedLanguagesIds());
        _serviceHolder = new ServiceHolder(platforms, locales, null);
        
        // The info file path is derived from the home's inventory directory, so it is fixed for
        // the whole run.
        _deInstallInfoPath =
                DeInstallInfoHelper.getInstance(getHome().getClassLoader()).getDeInstallInfoFilePath(_deInstallationSession.getHome().getInventoryDirectoryPath());
        // If the file is absent, _deInstallInfo stays null until something else supplies it.
        if (Files.exists(_deInstallInfoPath)) {
            _deInstallInfo =
                    DeInstallInfoHelper.getInstance(getHome().getClassLoader()).getDeInstallInfo(_deInstallInfoPath);
        }
    }

    @Override
    public DeInstallationSession getDeInstallationSession() {
        return _deInstallationSession;
    }

    public MetaDataHome getMetaDataHome(){
        return _deInstallationSession.getMetaDataHome();
    }
    
    @Override
    public Home getHome() {
        return _deInstallationSession.getHome();
    }
    
    @Override
    public File getHomeDir() {
        return getHome().getHome();
    }
    
    @Override
    public Path getHomeDirPath() {
        return getHome().getHomePath();
    }
    
    public ServiceHolder getServiceHolder() {
        return _serviceHolder;
    }
    
    @Override
    public Registry getRegistry() {
        return getHome().getRegistry();
    }

    @Override
    public File getRegistryFile() {
        return getRegistryPath().toFile();
    }
    
    @Override
    public Path getRegistryPath() {
        return getHome().getRegistryFilePath();
    }

    @Override
    public File getPreRegistryFile() {
        return getPreRegistryPath().toFile();
    }
    
    @Override
    public Path getPreRegistryPath() {
        // This is the same file for startDeInstall, completeDeInstall and deinstallPatches; it
        // sits in the inventory directory beside the main registry data.
        return getHome().getInventoryDirectoryPath().resolve("registry.pre");
    }
    
    public File getDeInstallInfoFile() {
        return getDeInstallInfoPath().toFile();
    }

    public Path getDeInstallInfoPath() {
        return _deInstallInfoPath;
    }
    
    @Override
    public DeInstallInfo getDeInstallInfo() {
        return _deInstallInfo;
    }

    /**
     * Returns the live list rather than a copy, so callers see items added later in the run.
     */
    Collection<Component> getRemovedComponents() {
        return _removedComponents;
    }
    
    /**
     * Returns the live list; saveHomeMetadata reads it to decide which feature sets to remove.
     */
    Collection<FeatureSet> getRemovedFeatures() {
        return _removedFeatures;
    }
    
    /*
     * Collects the library targets of the selected features for each
     * affected distribution. Note that this call may be slow as it loads
     * the components for each distribution directory map.
     */
    public Map<FeatureSet,LibraryTargetHolder> getLibraryTargets() 
    throws DependencyException, IOException, DataHandlerException, GdrException
    {
        // A LinkedHashMap keeps features in the order they were first added. putAll overwrites
        // existing keys, so a feature reached through several distributions ends up with the
        // holder from the last distribution iterated.
        Map<FeatureSet,LibraryTargetHolder> libraryTargets =
                new LinkedHashMap<>();
        
        Set<FeatureSet> features = getSelectedFeatures();
        
        // The label map stays null for every loader built below.
        LabelMap labelMap = null;
        Collection<DistributionTarget> distributions =
               getAffectedDistributions();
        for(DistributionTarget dist : distributions) {
            DirectoryMap dirMap = dist.getDirectoryMap();

            /* No service requirements at deinstall time
             */
            ComponentLoader _componentLoader = new ComponentLoader(getMetaDataHome(),
                                                                     new ServiceHolder(),
                                                                     Mode.DEINSTALL,
                                                                     features,
                                                                     dirMap,
                                                                     null,
                                                                     labelMap);
            // Each distribution's loader supplies its own components map, so library targets are
            // resolved against that distribution's directory map.
            libraryTargets.putAll(FeatureSetHelper.getInstance(getHome().getClassLoader()).getLibraryTargets(features, getHome(), _componentLoader.getComponentsMap(), new ServiceHolder(), dirMap));
        }
        return libraryTargets;
    }
    
    /**
     * Defaults to false. When a subclass returns true, each start* method returns true regardless
     * of counts, completeFeatureDeInstall sets the count to the remaining count, and the component
     * and target completes set it to 0.
     */
    protected boolean isForcedDeInstall() {
        return false;
    }
    
    /**
     * Consulted only in forced mode, where the feature counter is set to this value instead of
     * being decremented.
     */
    abstract int getFeatureRemainingRefCount(FeatureSet feature);

    /**
     * Used by getLibraryTargets, updateRegistryForPatches and saveHomeMetadata, so all three work
     * on the same set of distributions.
     */
    abstract Collection<DistributionTarget> getAffectedDistributions();
    
    public abstract List<Component> getSelectedComponents(FeatureSet feature);
    
    /**
     * Called twice per run with the same session: once on the pre-registry in startDeInstall and
     * once on the locked main registry in completeDeInstall, so the same edits land in both.
     */
    protected abstract void updateRegistry(Registry registry, SessionInfo session);
    
    /**
     * For each affected distribution that is found in the registry, the session is added to it,
     * and every patch of each matching component, under each selected feature found there, is
     * marked notinstalled and tagged with the session. Distributions and features that are not in
     * the registry are skipped.
     */
    protected void updateRegistryForPatches(Registry registry, SessionInfo session, List<Component> components) {
        for(DistributionTarget affectedDistributionTarget : getAffectedDistributions()) {
            DistributionInfo dinfo = getHome().getRegistryHelper().getDistributionInfo(registry, affectedDistributionTarget.getDistributionName(), affectedDistributionTarget.getDistributionVersion());
            if( null != dinfo) {
                List<FeatureInfo> finfos = dinfo.getFeatures();
                // The selected features are fetched again for each distribution, and only those
                // that also appear in this distribution's feature list are processed.
                Set<FeatureSet> selectedFeaturesForRemoval = getSelectedFeatures();
                dinfo.addSession(session);
                for(FeatureSet feature : selectedFeaturesForRemoval) {
                    FeatureInfo finfo = getHome().getRegistryHelper().getFeatureInfo(finfos, feature.getName(), feature.getVersion());
                    if(finfo != null) {
                        List<ComponentInfo> cinfos = finfo.getComponents();
                        for(Component removeComp : components) {
                            // This ComponentInfo is built from name and version only and serves as
                            // an equality probe against the registry's component entries.
                            ComponentInfo rComp = new ComponentInfo(getHome().getRegistryHelper().getClassLoader(), removeComp.getName(), removeComp.getVersion());
                            for(ComponentInfo cinfo : cinfos) {
                                // Matching depends on ComponentInfo.equals; every patch of every
                                // equal entry is updated, not just the first match.
                                if(cinfo.equals(rComp)) {
                                    List<PatchInfo> pinfos = cinfo.getPatches();
                                    for(PatchInfo pinfo : pinfos) {
                                        pinfo.setStatus(Status.notinstalled);
                                        pinfo.addSession(session);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void startDeInstall() throws GdrException {
        // Only the completed flag is checked here; a run that has finished cannot be restarted
        // with this instance.
        if (_deInstallationCompleted) {
            GdrException ex = new GdrException("The deInstallation was already completed.");
            _log.throwing(CommonDeInstaller.class.getName(),
                          "startDeInstall", ex);
            throw ex;
        }
        
        Path preRegistryPath = getPreRegistryPath();
        
        try {
            // First make the pre-registry entry to show this deInstallation has started.
            
            // Get the pre-registry for updating
            
            // get pre-registry and add a session entry
            if (!NioFileLockService.getFileLock(preRegistryPath)) {
            	// Without the lock, the method fails before reading, so nothing is written to the
            	// pre-registry.
            	GdrException ex = new GdrException("Unable to obtain lock on pre-registry.");
                _log.throwing(CommonDeInstaller.class.getName(),
                              "startDeInstall", ex);
                throw ex;
            }
            
            
            Registry preRegistry;
            // Always use the FileChannel because the pre-registry file is being used
            FileChannel fc = NioFileLockService.getFileChannel(preRegistryPath); 
            // An empty channel means no earlier run left a pre-registry, so a new one is built
            // from a copy of the main registry's data handler and starts as the current registry.
            // A non-empty file from an unfinished earlier run is reloaded, and this session's
            // edits are added on top of it.
            if(fc.size() > 0) {
            	preRegistry = getHome().getRegistryHelper().getRegistry(fc);
            } else {
            	preRegistry = new Registry(getRegistry().getDataHandler().copy());
            }
            
            // The session is created inside the pre-registry and kept for the completion phase.
            _registrySession = getRegistrySession(preRegistry);

            // The subclass's edits are written under the new session before the save below.
            updateRegistry(preRegistry, _registrySession);
        
            // Now save using the FileChannel
            getHome().getRegistryHelper().save(preRegistry, fc);
            
            // Record the length of the pre-registry at this point
            _preRegistryLength = Files.size(preRegistryPath);
            
            // The size was read while the lock was still held, so it reflects exactly what this
            // run saved.
            NioFileLockService.releaseFileLock(preRegistryPath);
            
        } catch (java.io.IOException e) {
        	// IO and data handler failures are wrapped as GdrException; the started flag is then
        	// never set, so later phase calls are rejected.
        	throw new GdrException(e);
        } catch (DataHandlerException e) {
        	throw new GdrException(e);
        }
        
        // Set only after the pre-registry has been saved and measured.
        _deInstallationStarted = true;
    }
    
    /**
     * Protected hook; by default the session is taken from the registry helper in DEINSTALL mode.
     */
    protected SessionInfo getRegistrySession(Registry preRegistry) throws GdrException {
        return getHome().getRegistryHelper().getRegistrySession(preRegistry, Mode.DEINSTALL);
        
    }
        
    @Override
    public void completeDeInstall() throws GdrException {
        // completeDeInstall is valid only after a successful startDeInstall.
        if (!_deInstallationStarted) {
            GdrException ex = new GdrException("The deInstallation was not started.");
            _log.throwing(CommonDeInstaller.class.getName(),
                          "completeDeInstall", ex);
            throw ex;
        }
        
        // Check if we are are still using any ref counters
        if (!(_featureRefCounters.isEmpty() &&
              _componentRefCounters.isEmpty() &&
              _componentTargetRefCounters.isEmpty())) {
            // Every start*DeInstall must have been matched by its complete call, because each
            // complete call is what removes the map entry and releases the counter.
            GdrException ex = 
                new GdrException("The feature or component deInstallation was never finished.");
            _log.throwing(CommonDeInstaller.class.getName(),
                          "completeDeInstall", ex);
            throw ex;
        }
        
        Path preRegistryPath = getPreRegistryPath();

        try {
            // Save the DeInstallInfo
            DeInstallInfoHelper.getInstance(getHome().getClassLoader()).saveDeInstallInfo(_deInstallInfo, _deInstallInfoPath);

            // To complete, make sure that the pre-registry exists. The main registry is then updated.
            
            if (!Files.exists(preRegistryPath)) {
                // startDeInstall saved this file, so completion checks that it is still present
                // before touching the main registry.
                GdrException ex = new GdrException("The pre-registry does not exist.");
                _log.throwing(CommonDeInstaller.class.getName(),
                              "completeDeInstall", ex);
                throw ex;
                
            }
            
            // See if the pre-registry has changed since deInstall started
            long preRegistryLength = Files.size(preRegistryPath);

            // Lock the registry and update via the channel
            Registry registry = getLockedRegistry();
            
            // The main registry is locked first and the pre-registry second; deinstallPatches
            // takes the locks in the same order.
            if (!NioFileLockService.getFileLock(preRegistryPath)) {
            	GdrException ex = new GdrException("Unable to obtain lock on pre-registry.");
                _log.throwing(CommonDeInstaller.class.getName(),
                              "completeDeInstall", ex);
                throw ex;
            }

            // Complete the registry, update and save
            registry.setSessions(_registrySession.getId());
            // The same edits that went into the pre-registry are now applied to the main registry
            // under the same session id.
            updateRegistry(registry, _registrySession);
        
            // After updating the registry in the channel, save the home metadata changes
            saveHomeMetadata(getHome().getInventoryDirectoryPath());
            
            // Check that the pre-registry was not updated in the narrow window between registry 
            // update and deletion
            if ((_preRegistryLength > -1) && (_preRegistryLength == preRegistryLength)) {
                // throw away the pre-registry so that no retry is needed.
                FileChannel fc = NioFileLockService.getFileChannel(preRegistryPath);        
                // Truncating before deleting means that if the delete fails, an empty file is
                // left, which startDeInstall treats as having no pre-registry.
                fc.truncate(0);
            
                NioFileLockService.releaseFileLock(preRegistryPath);
                Files.delete(preRegistryPath);
            } else {
                // If the length differs, for example 2048 at start but 2300 now, another session's
                // entries are in the file, so it is kept and only unlocked.
                NioFileLockService.releaseFileLock(preRegistryPath);
            }
            
            // release the lock on the home and registry
            unlockRegistry();
            
            // If no features remain installed, delete the inventory files
            // and the Oracle home so it cannot be used anymore.
            int installedFeatures = 0;
            // Feature entries are counted across every distribution in the home's registry,
            // whatever their status; for example, two distributions with 0 and 3 feature entries
            // give 3, and the home is kept.
            for(DistributionInfo distributionInfo : getHome().getRegistry().getDistributions()) {
                installedFeatures+=distributionInfo.getFeatures().size();
            }
            if(installedFeatures == 0) {
                // The inventory is cleared first so that the home directory has a chance to be
                // empty when it is deleted.
                cleanInventoryFiles(getHome().getInventoryDirectoryPath());
                Path oracleHome = getHomeDirPath();
                cleanGlobalEnvProperties(oracleHome);
                try {
                    // Files.delete throws DirectoryNotEmptyException for a non-empty directory;
                    // that exception is ignored here, and the existence check below queues the
                    // directory instead.
                    Files.delete(oracleHome);
                } catch (DirectoryNotEmptyException exception) {
                    //Ignoring shutdownhook will be used later to delete it
                }
                if(Files.exists(oracleHome)){
                    // Whatever still exists at this point is passed to the shutdown hook; other IO
                    // failures propagate and are wrapped.
                    DeInstallerShutdownHook.add(oracleHome, false);
                }
            }
        } catch (java.io.IOException e) {
        	throw new GdrException(e);
        } catch (DataHandlerException e) {
        	throw new GdrException(e);
        }
        
        
            
        // Clearing the started flag makes any later feature, component or target call fail, and
        // the completed flag blocks a restart.
        _deInstallationStarted = false;
        _deInstallationCompleted = true;
    }
    
    /**
     * Protected so that a subclass can change how the home and registry are unlocked.
     */
    protected void unlockRegistry() throws IOException, DataHandlerException, GdrException {
        // release the lock on the home and registry
        getHome().unlockRegistry();
    }

    /**
     * Protected so that a subclass can change how the registry is obtained and locked.
     */
    protected Registry getLockedRegistry() throws IOException, DataHandlerException, GdrException {
        // Lock the registry and update via the channel
        return getHome().lockRegistry();
    }
    /**
     * Deletes the .globalEnv.properties file in the home's properties directory. A
     * FileSystemException from the delete is swallowed, and a file that still exists is queued
     * with the shutdown hook; other IOExceptions reach the caller.
     */
    private void cleanGlobalEnvProperties(Path oracleHome) throws IOException{
        Path propertiesDirectory = oracleHome.resolve(
                NextGenPropertiesManager.PROPERTIES_DIRECTORY);
        Path globalEnvProperties =
                propertiesDirectory.resolve(".globalEnv.properties");
        if (Files.exists(globalEnvProperties)) {
            try{
                Files.delete(globalEnvProperties);
            } catch(FileSystemException exception) {
                //Ignoring shutdownhook will be used later to delete it
            }
        }
        if(Files.exists(globalEnvProperties)) {
            _log.finest("Adding file to shutdownhook. Failed to delete: "+
                        globalEnvProperties);
            DeInstallerShutdownHook.add(globalEnvProperties, true);
        }
    }
    
    /**
     * Deletes the inventory path depth-first. A regular file is deleted, or queued with flag true
     * if it survives; a directory has each child cleaned recursively before it is deleted itself,
     * and it is queued with flag false if it still exists or is not empty because a child was
     * queued.
     */
    private void cleanInventoryFiles(Path inventoryFile) throws IOException{
        try{
            if(Files.exists(inventoryFile)) {
                if(Files.isRegularFile(inventoryFile)) {
                    try{
                        Files.delete(inventoryFile);
                    } catch (FileSystemException exception) {
                        //Ignoring shutdownhook will be used later to delete it
                    }
                    if(Files.exists(inventoryFile)) {
                        _log.finest("Adding file to shutdownhook. Failed to delete: "+
                                    inventoryFile);
                        DeInstallerShutdownHook.add(inventoryFile, true);
                    }
                } else {
                    // try-with-resources closes the directory stream before the directory itself
                    // is deleted.
                    try(DirectoryStream<Path> inventoryFiles =
                            Files.newDirectoryStream(inventoryFile)) {
                        if(inventoryFiles!=null) {
                            for(Path sub:inventoryFiles) {
                                cleanInventoryFiles(sub);
                            }
                        }
                    }
                    try {
                        Files.delete(inventoryFile);
                        if (Files.exists(inventoryFile)) {
                            _log.finest("Adding file to shutdownhook. Failed to delete: "+
                                        inventoryFile);
                            DeInstallerShutdownHook.add(inventoryFile, false);
                        }
                    } catch (DirectoryNotEmptyException exception) {
                        _log.finest("Adding file to shutdownhook. Failed to delete: "+
                                    inventoryFile);
                        DeInstallerShutdownHook.add(inventoryFile, false);
                    }
                }
            }
        } catch(IOException ex) {
            throw ex;
        }
    }

    /**
     * The counter taken here stays held until completeFeatureDeInstall releases it, so every
     * started feature must be completed even when this returns false.
     */
    @Override
    public boolean startFeatureDeInstall(FeatureSet feature) throws GdrException  {
        if (!_deInstallationStarted) {
            GdrException ex = new GdrException("The deInstallation was not started.");
            _log.throwing(CommonDeInstaller.class.getName(),
                          "startFeatureDeInstall", ex);
            throw ex;
        }
        
        if (_log.isLoggable(Level.FINER)) {
            _log.finer("Starting feature deInstall for " + feature);
        }
        
        // Check that we are not already deInstalling the FeatureSet
        if (_featureRefCounters.get(feature) != null) {
            // A feature that is already mid-deinstall is rejected rather than taking a second
            // counter.
            GdrException ex = new GdrException("Already deInstalling feature: " + feature);
            _log.throwing(CommonDeInstaller.class.getName(),
                          "startFeatureDeInstall", ex);
            throw ex;
        }
                
        // Get and keep a reference counter for this FeatureSet. The reference
        // count is only decremented during the deInstall.
        ReferenceCounter refCounter =
                ReferenceCounter.getReferenceCounter(getHomeDirPath(),
                                                     ReferenceCounter.RefType.featuresets,
                                                     feature.getName(),
                                                     feature.getVersion());
        // The counter is registered before the status check, so even when the feature is not
        // installed and false is returned, the matching complete call is still required for
        // completeDeInstall to succeed.
        _featureRefCounters.put(feature, refCounter);

        // Return whether or not the deInstall(s) can go on
        return feature.getStatus().isInstalled();
    }
    
    
    @Override
    public void completeFeatureDeInstall(FeatureSet feature) throws GdrException {
        if (!_deInstallationStarted) {
            GdrException ex = new GdrException("The deInstallation was not started.");
            _log.throwing(CommonDeInstaller.class.getName(),
                          "completeFeatureDeInstall", ex);
            throw ex;
        }
        
        if (_log.isLoggable(Level.FINER)) {
            _log.finer("Completing feature install for " + feature);
        }

        // Get the reference counter used to decrement this installer
        // from the map.
        ReferenceCounter refCounter =
                _featureRefCounters.remove(feature);
        
        if (refCounter == null) {
            GdrException ex =
                new GdrException("Not currently deInstalling feature: " + feature);
            _log.throwing(CommonDeInstaller.class.getName(),
                          "completeFeatureDeInstall", ex);
            throw ex;
        }

        
       // Decrement the reference count
        if (isForcedDeInstall()) {
            // Forced deInstall: use the remaining ref count
            refCounter.setRefCount(getFeatureRemainingRefCount(feature));
        } else {
            // Normally one reference is dropped: a count of 3 becomes 2 and the files stay, while
            // 1 becomes 0 and the files are removed below. In forced mode the count is set to
            // getFeatureRemainingRefCount instead.
            refCounter.decrement();
        }
        
        // Check whether a referencing distribution still lists this FeatureSet
        boolean hasNonInstalledReference = false;
        // quickRef carries only name and version, so it can be looked up in each referencing
        // distribution's set of feature set references.
        Collection<DistributionTarget> refDistTargets = getHome().getReferencingDistributionTargets(feature); 
        if (!refDistTargets.isEmpty()) {
            FeatureSetReference quickRef = 
                new FeatureSetReference(feature.getName(),
                                        feature.getVersion());
            for (DistributionTarget distTarget : refDistTargets) {
                Set<FeatureSetReference> featureSets =
                    DistributionHelper.getInstance().getFeatureSetReferences(distTarget.getDistribution());
                // A single distribution that still lists the feature is enough; later matches do
                // not change the result.
                if (featureSets.contains(quickRef)) {
                    hasNonInstalledReference = true;
                }
            }
        }

        // If reference counter is 0 then deInstall the underlying FeatureSet
        if (refCounter.getRefCount() < 1) {                                
                // Files are removed whenever the count is below one, but the feature is recorded
                // for metadata removal only if no referencing distribution still lists it, so its
                // metadata survives in that case.
                DeInstallInfoHelper.getInstance(getHome().getClassLoader()).removeFeatureSetFiles(getDeInstallInfo(), getHome(), feature);
                        
                if (!hasNonInstalledReference) {
                    _removedFeatures.add(feature);
                }
            }
        
        // Released in every case that gets this far, whether or not the files were removed.
        ReferenceCounter.releaseReferenceCounter(refCounter);
    }
    
    
    @Override
    public boolean startComponentDeInstall(Component component) throws GdrException {
        if (!_deInstallationStarted) {
            GdrException ex = new GdrException("The deInstallation was not started.");
            _log.throwing(CommonDeInstaller.class.getName(),
                          "startComponentDeInstall", ex);
            throw ex;
        }
        
        if (_log.isLoggable(Level.FINER)) {
            _log.finer("Starting component deInstall for " + component);
        }
        
        // Check that we are not already deInstalling the Component
        if (_componentRefCounters.get(component) != null) {
            GdrException ex = new GdrException("Already deInstalling component: " + component);
            _log.throwing(CommonDeInstaller.class.getName(),
                          "startComponentDeInstall", ex);
            throw ex;
        }
        
        // Get and keep the reference counter for this Component so that
        // it can be decremented later
        ReferenceCounter refCounter =
                ReferenceCounter.getReferenceCounter(getHomeDirPath(),
                                                     ReferenceCounter.RefType.components,
                                                     component.getName(),
                                                     component.getVersion());
        // The component's own counter is stored before the target loop, which reuses the local
        // variable.
        _componentRefCounters.put(component, refCounter);
        
        // For replicable components, also keep a reference counter per target
        boolean proceed;
        if (component.isReplicable()) {
            Collection<ComponentTarget> targets =
                component.getComponentTargets();
            for (ComponentTarget target : targets) {
                // Each target gets its own counter, told apart by the target's reference qualifier
                // in addition to name and version.
                refCounter =
                    ReferenceCounter.getReferenceCounter(getHomeDirPath(),
                                                         ReferenceCounter.RefType.components,
                                                         component.getName(),
                                                         component.getVersion(),
                                                         target.getReferenceQualifier());
                _componentTargetRefCounters.put(target, refCounter);
            }
            proceed = true;
        } else {
            proceed = refCounter.getRefCount() < 2;
        }
        
        // If this is a replicable it's the targets that need be checked for 
        // existance. 
        // Return whether or not the deInstall(s) can go on
        return isForcedDeInstall() || proceed;
    }
    
    @Override
    public void completeComponentDeInstall(Component component) throws GdrException {
        if (!_deInstallationStarted) {
            GdrException ex = new GdrException("The deInstallation was not started.");
            _log.throwing(CommonDeInstaller.class.getName(),
                          "completeComponentDeInstall", ex);
            throw ex;
        }
        
        if (_log.isLoggable(Level.FINER)) {
            _log.finer("Completing component deInstall for " + component);
        }
        
        // Get the reference counter of this component from the map.
        ReferenceCounter refCounter =
                _componentRefCounters.remove(component);
        
        if (refCounter == null) {
            GdrException ex =
                new GdrException("Not currently DeInstalling component: " + component);
            _log.throwing(CommonDeInstaller.class.getName(),
                          "completeComponentDeInstall", ex);
            throw ex;
        }
        
        // If the component is replicable it should have already seen it's
        // target deInstallat(s) complete. Check that it is complete.
        if (component.isReplicable()) {
            // Any target still in the map means its completeComponentTargetDeInstall was never
            // called, so this completion is refused before any count changes.
            Collection<ComponentTarget> targets = component.getComponentTargets();
            for (ComponentTarget target : targets) {
                if (_componentTargetRefCounters.get(target) != null) {
                    GdrException ex = 
                        new GdrException("Component target deInstallation was never completed: " + 
                                         target);
                    _log.throwing(CommonDeInstaller.class.getName(),
                                  "completeComponentDeInstall", ex);
                    throw ex;
                }
            }
        }
        
        if (isForcedDeInstall()) {
            // Forced mode drops the count straight to 0, so the files are always removed below.
            refCounter.setRefCount(0);
        } else {
            // Example: 2 becomes 1 and the files stay; 1 becomes 0 and they are removed.
            refCounter.decrement();
        }
        
        // A removed component is recorded so that saveHomeMetadata can delete its metadata later.
        if (refCounter.getRefCount() < 1) {
            // Remove the cpd components files for this component
            DeInstallInfoHelper.getInstance(getHome().getClassLoader()).removeComponentFiles(getDeInstallInfo(), getHome(), component);
            _removedComponents.add(component);
        }
        
        // Released whether or not the component's files were removed.
        ReferenceCounter.releaseReferenceCounter(refCounter);
        
    }
    
    @Override
    public boolean startComponentTargetDeInstall(ComponentTarget target) throws GdrException {
        if (!_deInstallationStarted) {
            GdrException ex = new GdrException("The deInstallation was not started.");
            _log.throwing(CommonDeInstaller.class.getName(),
                          "startComponentTargetDeInstall", ex);
            throw ex;
        }
        
        if (_log.isLoggable(Level.FINER)) {
            _log.finer("Starting component target deInstall for " + target);
        }
        
        boolean proceed = true;
        
        Component component = target.getComponent();
        if (component.isReplicable()) {
            
            // The target's ref counter was put in when the component deInstall started
            ReferenceCounter refCounter = _componentTargetRefCounters.get(target);
            if (refCounter == null) {
                GdrException ex = new GdrException("Not currently deInstalling component for target: " + target);
                _log.throwing(CommonDeInstaller.class.getName(),
                              "startComponentTargetDeInstall", ex);
                throw ex;
            }

            // Example: a target count of 1 means this is the last user and it proceeds; 2 or more
            // returns false unless the deinstall is forced.
            proceed = refCounter.getRefCount() < 2;
        }
   
        // Return whether or not the deInstall(s) can go on
        return isForcedDeInstall() || proceed;
    }
    
    @Override
    public void completeComponentTargetDeInstall(ComponentTarget target) throws GdrException {
        if (!_deInstallationStarted) {
            GdrException ex = new GdrException("The deInstallation was not started.");
            _log.throwing(CommonDeInstaller.class.getName(),
                          "completeComponentTargetDeInstall", ex);
            throw ex;
        }
        
        if (_log.isLoggable(Level.FINER)) {
            _log.finer("Completing component target deInstall for " + target);
        }
       
        DeInstallerComponentTarget deInstallTarget =
            (DeInstallerComponentTarget)target;
        
        // Decrement any affected deInstall ref counts
        Map<DeInstallRefCount,Integer> affected =
            deInstallTarget.getAffectedRefCounts();
        // A null or empty map means no deinstall counts are touched.
        if ((affected != null) && (!affected.isEmpty())) { 
            for (DeInstallRefCount ref : affected.keySet()) {
                int affect = affected.get(ref);
                int count = ref.getCount();
                // Only positive counts are reduced: a count of 5 with an affect of 2 becomes 3,
                // while a count of 0 is left as it is.
                if (count > 0) {
                    ref.setCount(count - affect);
                }
            }
        }
        
        Component component = target.getComponent();
        // Non-replicable targets have no counter of their own, so nothing more is done for them.
        if (component.isReplicable()) {
            
            // Get the reference counter used to deInstallation this target of the 
            // component from the map.
            ReferenceCounter refCounter =
                    _componentTargetRefCounters.remove(target);
            
            if (refCounter == null) {
                // Removing the entry means a second completion of the same target fails here; it
                // also lets completeComponentDeInstall see that this target is finished.
                GdrException ex =
                    new GdrException("Not currently deInstalling component target: " + target);
                _log.throwing(CommonDeInstaller.class.getName(),
                              "completeComponentTargetDeInstall", ex);
                throw ex;
            }

            // Decrement the reference count
            if (isForcedDeInstall()) {
                refCounter.setRefCount(0);
            } else {
                refCounter.decrement();
            }
            ReferenceCounter.releaseReferenceCounter(refCounter);
        }
    }
    
    /**
     * Converts the File to a Path and delegates to the Path overload.
     */
    void saveHomeMetadata(File dir) throws GdrException, DataHandlerException,
                                      IOException 
    {   
        saveHomeMetadata(NioHelper.getInstance().getPath(dir));
    }
    
    /**
     * Removes the metadata of emptied distributions, removed components and, when allowed, removed
     * feature sets under dir. It then deletes the counter and info directories if they are empty,
     * saves the DeInstallInfo, and finally deletes dir itself if it is empty.
     */
    void saveHomeMetadata(Path dir) throws GdrException, DataHandlerException,
                                      IOException 
    {
        // Remove the metadata of empty distributions and of removed
        // FeatureSets and Components, delete empty ref counter and
        // deinstall info directories and save the DeInstallInfo.
        
        // Only delete the FeatureSets if all affected distributions are removed.
        boolean allAffectedDistributionsRemoved = true;
        for(DistributionTarget distribution:getAffectedDistributions()) {
            
            // Each affected distribution is looked up in the home's registry by name and version.
            DistributionInfo dinfo = getHome().getRegistryHelper().getDistributionInfo(getRegistry(), 
                                                                        distribution.getDistributionName(),
                                                                        distribution.getDistributionVersion());
            List<FeatureInfo> finfos = dinfo.getFeatures();
            boolean distributionEmpty = true;
            
            // The first installed feature marks the distribution as non-empty; a distribution with
            // no feature entries at all counts as empty.
            for(FeatureInfo finfo : finfos) {
                if(finfo.getStatus().isInstalled()) {
                    distributionEmpty = false;
                    break;
                }
            }
            
            if(distributionEmpty) {
                // Only empty distributions have their metadata removed; a non-empty one clears the
                // flag, which keeps feature set metadata for the whole call.
                DistributionHelper.getInstance(getHome().getClassLoader()).removeDistribution(distribution.getDistribution(),dir);
            } else {
                allAffectedDistributionsRemoved = false;
            }
            deleteRemovedComponentsMetadata(dir);
        }
        
        // With no affected distributions the flag stays true, so the removed features are still
        // processed.
        if(allAffectedDistributionsRemoved) {
            Collection<FeatureSet> removedFeatures = getRemovedFeatures();
            if (!removedFeatures.isEmpty()) {
                FeatureSetHelper.getInstance(getHome().getClassLoader()).removeFeatureSets(removedFeatures, dir);
            }
        }
        
        // Attempt delete the following if they are empty
        Path refCountDir = ReferenceCounter.getReferenceCountDirectory(getHomeDirPath(),
                                                     ReferenceCounter.RefType.featuresets);
        // The featuresets counter directory is deleted only if it exists and is empty; a non-empty
        // directory is left in place.
        if(Files.exists(refCountDir)) {
            if(FileUtils.isDirectoryEmpty(refCountDir)) {
                Files.delete(refCountDir);
            }
        }
                                                             
        // For components, it is the parent of the counter directory that is checked and deleted
        // when empty.
        refCountDir = ReferenceCounter.getReferenceCountDirectory(getHomeDirPath(), ReferenceCounter.RefType.components).getParent();
        if(Files.exists(refCountDir)) {
            if(FileUtils.isDirectoryEmpty(refCountDir)) {
                Files.delete(refCountDir);
            }
        }

        //Save the DeInstallInfo
        DeInstallInfoHelper.getInstance(getHome().getClassLoader()).saveDeInstallInfo(_deInstallInfo, getDeInstallInfoPath());
            
        // The directory holding the info file is deleted only if nothing, including the file just
        // saved, remains in it.
        Path deinstallInfoPath = getDeInstallInfoPath().getParent();
        if(Files.exists(deinstallInfoPath)) {
            if(FileUtils.isDirectoryEmpty(deinstallInfoPath)) {
                Files.delete(deinstallInfoPath);
            }
        }
        // Delete the dir if empty
        if(Files.exists(dir)) {
            // dir is checked last, after its children may have been removed above, so it can now
            // be empty.
            if(FileUtils.isDirectoryEmpty(dir)) {
                Files.delete(dir);
            }
        }
    }
    
    /**
     * Protected so that a subclass can change which component metadata is removed.
     */
    protected void deleteRemovedComponentsMetadata(Path dir) {
        // Remove the Components that became not installed
        Collection<Component> removedComponents = getRemovedComponents();
        if (!removedComponents.isEmpty()) {
            ComponentHelper.getInstance(getHome().getClassLoader()).removeComponents(removedComponents, dir);
        }
    }
    
    /**
     * Deinstall the patches of a component from the home.
     * The patches are marked as not installed in the registry
     * and the home metadata is saved.
     * 
     * @throws GdrException
     */
    public boolean deinstallPatches(Component component) throws GdrException {

        // This is an alternative ending to completeDeInstall: it marks only the given component's
        // patches notinstalled instead of calling updateRegistry. startDeInstall must have run
        // first, because _registrySession is dereferenced. It uses the same lock order and the
        // same pre-registry length check, and it returns true whenever it returns normally.
        Path preRegistryPath = getPreRegistryPath();
        Path registryFile = getRegistryPath();

        try {
            if (Files.notExists(preRegistryPath)) {
                GdrException ex = new GdrException("The pre-registry does not exist.");
                _log.throwing(CommonDeInstaller.class.getName(),
                              "deInstallPatches", ex);
                throw ex;
            }
            // See if the pre-registry has changed since deInstall started
            long preRegistryLength = Files.size(preRegistryPath);
        
            // Lock the registry and update via the channel
            Registry registry = getLockedRegistry();
        
        // The pre-registry lock is taken after the main registry lock, as in completeDeInstall.
        if (!NioFileLockService.getFileLock(preRegistryPath)) {
            GdrException ex = new GdrException("Unable to obtain lock on pre-registry.");
            _log.throwing(CommonDeInstaller.class.getName(),
                          "deInstallPatches", ex);
            throw ex;
        }

        // Complete the registry, update and save
        registry.setSessions(_registrySession.getId());

        // Only this one component is passed, so only patches of entries equal to it are marked.
        updateRegistryForPatches(registry, _registrySession, Arrays.asList(component));
        
            // After updating the registry in the channel, save the home metadata changes
            saveHomeMetadata(getHome().getInventoryDirectoryPath());
        
            // release the lock on the home and registry
            unlockRegistry();
            
            // Check that the pre-registry was not updated in the narrow window between registry 
            // update and deletion
            if ((_preRegistryLength > -1) && (_preRegistryLength == preRegistryLength)) {
                // throw away the pre-registry so that no retry is needed.
                FileChannel fc = NioFileLockService.getFileChannel(preRegistryPath);        
                // Truncation comes before deletion here for the same reason as in
                // completeDeInstall: an empty leftover file reads as having no pre-registry.
                fc.truncate(0);

                NioFileLockService.releaseFileLock(preRegistryPath);
                Files.delete(preRegistryPath);
            } else {
                NioFileLockService.releaseFileLock(preRegistryPath);
            }
            // The registry file's lock is also released through the lock service after the home
            // has been unlocked.
            NioFileLockService.releaseFileLock(registryFile);
        } catch (java.io.IOException e) {
        throw new GdrException(e);
        } catch (DataHandlerException e) {
        throw new GdrException(e);
        }
        // Ends the run exactly as completeDeInstall does, so no further phase calls or restarts
        // are accepted.
        _deInstallationStarted = false;
        _deInstallationCompleted = true;
        return true;
    }
    
}
