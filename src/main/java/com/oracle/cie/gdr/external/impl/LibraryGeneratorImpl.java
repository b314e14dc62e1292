package com.oracle.cie.gdr.external.impl;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.logging.LogFactory;
import com.oracle.cie.dependency.DependencyException;
import com.oracle.cie.gdr.DistributionTarget;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dependency.FeatureSelectionTarget;
import com.oracle.cie.gdr.dependency.FeatureSelectionTargetFactory;
import com.oracle.cie.gdr.external.LibraryGenerator;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.helpers.HomeHelper;
import com.oracle.cie.gdr.helpers.RegenerationHelper;
import com.oracle.cie.gdr.installation.RegenInstallerWrapper;
import com.oracle.cie.gdr.libraries.LibraryException;
import com.oracle.cie.gdr.libraries.LibraryProcessor;
import com.oracle.cie.gdr.libraries.LibraryProcessorManager;
import com.oracle.cie.gdr.libraries.LibraryTargetHolder;
import com.oracle.cie.gdr.maven.PomProcessor;
import com.oracle.cie.gdr.nio.NioDelete;
import com.oracle.cie.gdr.nio.NioHelper;
import com.oracle.cie.gdr.patch.PatchHandlerFactory;
import com.oracle.cie.gdr.services.ServiceHolder;
import com.oracle.cie.gdr.utils.FileUtils;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.nextgen.common.inputs.apis.Inputs;
import com.oracle.cie.nextgen.common.inputs.apis.Option;
import com.oracle.cie.nextgen.common.inputs.helpers.InputHandler;
import com.oracle.cie.nextgen.common.inputs.impl.InputHandlerException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Regenerates or queries the libraries of an Oracle home from a map of modified files. Results and
 * metadata state are held by the shared RegenerationHelper instance, so each public call first
 * runs RegenerationHelper.setUp and then reads back from it. Feature sets and components added
 * through addFeatureSetToAdd and addExtraComponents stay on the instance and apply to every later
 * regeneration.
 */
public class LibraryGeneratorImpl implements LibraryGenerator {

    private static final Logger _log = Logger.getLogger(LibraryGeneratorImpl.class.getName());
	private String _logPath;
    private FileHandler _handler;
	private Path _oracleHome;
    private Map<Distribution, Set<FeatureSet>> _featureSetsToAdd = new HashMap<Distribution, Set<FeatureSet>>();
    private Map<Distribution, Map<FeatureSet, Set<Component>>> _extraComponents = new HashMap<Distribution, Map<FeatureSet, Set<Component>>>();

    public LibraryGeneratorImpl(File oracleHome) {
        this(NioHelper.getInstance().getPath(oracleHome));
    }

    public LibraryGeneratorImpl(Path oracleHome) {
        _oracleHome = oracleHome;

        //Files should be placed in Oracle Home log directory create a new instance for each execute of LibraryGeneratorImpl
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_hh-mm-ss-a");
        Path logParent = oracleHome.toAbsolutePath().resolve("cfgtoollogs").resolve("oui");
        if (!Files.exists(logParent)) {
            try {
                Files.createDirectories(logParent);
            } catch (IOException e) {
                _log.log(Level.SEVERE, "Unable to create path "+logParent, e);
            }
        }
        // The 12-hour pattern needs the AM/PM marker to keep morning and evening runs apart. Two
        // instances created within the same second get the same file name. If the directory could
        // not be created, the path is still set, and configureLog later fails quietly.
        _logPath = logParent.resolve("libraryRegeneration" + df.format(new Date()) + ".log").toString();
        // The logger is static, so this level applies to every instance. It also lets the FINER
        // entries from Logger.throwing reach the file.
        _log.setLevel(Level.FINEST);
    }

    /**
     * Adds a file handler to the shared static logger. A failure is only logged at FINE, and
     * regeneration goes on without a file log. Each call should be matched by closeLog before the
     * next one, since only the handler stored last is removed.
     */
    public void configureLog() {
        try {
            _handler = new FileHandler(_logPath);
            SimpleFormatter formatterTxt = new SimpleFormatter();
            _handler.setFormatter(formatterTxt);
            _log.addHandler(_handler);
        }
        catch (Exception e) {
            _log.fine("Unable to configure the log");
        }
    }
		
    public void closeLog() {
        if (_handler != null) {
	        _log.removeHandler(_handler);
            _handler.close();
        }
    }
    
    @Override
    public String getLogFile() {
        return _logPath;
    }

    @Override
    public Set<File> queryLibraries(Map<File, Set<String>> modifiedFiles) throws LibraryException {
        return queryLibraries(modifiedFiles, false);
    }

    @Override
    public Set<Path> queryLibraryPaths(Map<Path, Set<String>> modifiedFiles) throws LibraryException {
        return queryLibraryPaths(modifiedFiles, false);
    }

    @Override
    public Set<File> queryLibraries(Map<File, Set<String>> modifiedFiles, boolean processInventoryPatches) throws LibraryException {
        // Paths are built on the default file system from the File text. The class-name sets are
        // passed on as the same instances.
        Map<Path, Set<String>> modifiedFilePaths = new HashMap<Path, Set<String>>();
        for (File file : modifiedFiles.keySet()) {
            Set<String> value = modifiedFiles.get(file);
            modifiedFilePaths.put(Paths.get(file.toString()), value);
        }
        Set<Path> paths = queryLibraryPaths(modifiedFilePaths, processInventoryPatches);
        Set<File> files = new HashSet<File>();
        for (Path path : paths) {
            files.add(path.toFile());
        }
        return files;
    }

    @Override
    public Set<Path> queryLibraryPaths(Map<Path, Set<String>> modifiedFiles, boolean processInventoryPatches) throws LibraryException {
        // Runs the full regeneration pass in query mode (setUp with true) and then reads the
        // results back from RegenerationHelper. The result is the union of single files and source
        // files, and duplicates collapse in the set.
        processLibraryQuery(modifiedFiles, processInventoryPatches);
        Set<Path> filesToRegenerate = new HashSet<>();

        Set<Path> singleFiles = RegenerationHelper.getInstance().getFilesToRegenerate();
        if(singleFiles !=null && !singleFiles.isEmpty()) {
            filesToRegenerate.addAll(singleFiles);
        }

        Set<Path> sourceFiles = RegenerationHelper.getInstance().getSourceFilesToRegenerate().keySet();
        if(sourceFiles !=null && !sourceFiles.isEmpty()) {
            filesToRegenerate.addAll(sourceFiles);
        }

        return filesToRegenerate ;
    }

    @Override
    public Map<Path,Set<Path>> queryLibrarySource(Set<Path> modifiedFilePaths)
            throws LibraryException {
        try {
            // Every path shares one empty set, so no class names are given for any file.
            Set<String> modifiedClasses = new HashSet<>();
            Map<Path, Set<String>> modifiedFilesMap = new HashMap<>();
            for (Path modifiedFile : modifiedFilePaths) {
                modifiedFilesMap.put(modifiedFile, modifiedClasses);
            }
            // Inventory patches are always processed here. The returned map is the one
            // RegenerationHelper holds, not a copy made here.
            processLibraryQuery(modifiedFilesMap, true);
            return RegenerationHelper.getInstance().getSourceFilesToRegenerate();
        }catch (Exception e){
            throw new LibraryException(e);
        }
    }

    private void processLibraryQuery(Map<Path, Set<String>> modifiedFiles, boolean processInventoryPatches) throws LibraryException{
        try {
            // A null target type list is passed here. The regeneration path instead forwards
            // targetLibraryTypes and passes false.
            RegenerationHelper.setUp(modifiedFiles, true, null);
            if (processInventoryPatches) {
                processInventoryPatches();
            }
            regenerateLibrary();
            return;
        } catch (Exception e) {
            throw new LibraryException(e);
        }
    }

	/**
	 * Given a list of modified files and a patchID will determine
	 * which libraries need to be regenerated and regenerate them,
	 * processing inventory patches as well.
	 *
	 * @param modifiedFiles the files that have been modified.  For class
	 *            files the key should be the single jar the class file
	 *            exists in and the value should be the full class names (i.e.:
	 *            org.aspectj.weaver.patterns.PerFromOrLikePointcut$PMICloning).
	 *            Keys should be full os specific paths with file separators as
	 *            their respective os expects.
	 * @param patchID id of the patch; if it is set, the meta data is rolled back
	 *            for this patch when the regeneration fails.
	 * @return true when the regeneration completed
	 * @throws LibraryException if there is a problem determining which libraries
	 *             need to be regenerated or performing it.
	 */
	@Override
	public boolean regenerateLibrary(Map<File, Set<String>> modifiedFiles, String patchID) throws LibraryException {
		// Defaults to processing inventory patches.
		return regenerateLibrary(modifiedFiles, patchID, true);
	}

    @Override
    public boolean regenerateLibraryPaths(Map<Path, Set<String>> modifiedFiles, String patchID) throws LibraryException {
        return regenerateLibraryPaths(modifiedFiles, patchID, true);
    }
	/**
	 * Given a list of modified files and a patchID will determine
	 * which libraries need to be regenerated and regenerate them.
	 *
	 * @param modifiedFiles the files that have been modified.  For class
	 *            files the key should be the single jar the class file
	 *            exists in and the value should be the full class names (i.e.:
	 *            org.aspectj.weaver.patterns.PerFromOrLikePointcut$PMICloning).
	 *            Keys should be full os specific paths with file separators as
	 *            their respective os expects.
	 * @param patchID id of the patch; if it is set and inventory patches are
	 *            processed, the meta data is rolled back for this patch when the
	 *            regeneration fails.
	 * @param processInventoryPatches whether to process inventory patches or not
	 * @return true when the regeneration completed
	 * @throws LibraryException if there is a problem determining which libraries
	 *             need to be regenerated or performing it.
	 */
    @Override
    public boolean regenerateLibrary(Map<File, Set<String>> modifiedFiles, String patchID, boolean processInventoryPatches) throws LibraryException{
        Map<Path, Set<String>> modifiedFilePaths = new HashMap<Path, Set<String>>();
        for (File file : modifiedFiles.keySet()) {
            Set<String> value = modifiedFiles.get(file);
            modifiedFilePaths.put(Paths.get(file.toString()), value);
        }
        return regenerateLibraryPaths(modifiedFilePaths, patchID, processInventoryPatches);
    }

    @Override
    public boolean regenerateLibraryPaths(Map<Path, Set<String>> modifiedFiles, String patchID, boolean processInventoryPatches) throws LibraryException{
        // No library type restriction is passed (null).
        return regenerateLibrary(modifiedFiles, patchID, null, processInventoryPatches);
    }

	/**
	 * Given a list of modified files and a patchID will determine
	 * which libraries need to be regenerated and regenerate them,
	 * processing inventory patches as well.
	 * The biggest difference between this api and the other declarations of
	 * regenerateLibrary is that it can limit which library types we consider
	 * regenerating
	 *
	 * @param modifiedFiles the files that have been modified.  For class
	 *            files the key should be the single jar the class file
	 *            exists in and the value should be the full class names (i.e.:
	 *            org.aspectj.weaver.patterns.PerFromOrLikePointcut$PMICloning).
	 *            Keys should be full os specific paths with file separators as
	 *            their respective os expects.
	 * @param patchID id of the patch; if it is set, the meta data is rolled back
	 *            for this patch when the regeneration fails.
	 * @param targetLibraryTypes A comma separated list of library types.
	 * @return true when the regeneration completed
	 * @throws LibraryException if there is a problem determining which libraries
	 *             need to be regenerated or performing it.
	 */
    @Override
    public boolean regenerateLibrary(Map<File, Set<String>> modifiedFiles, String patchID, String targetLibraryTypes) throws LibraryException {
        Map<Path, Set<String>> modifiedFilePaths = new HashMap<Path, Set<String>>();
        for (File file : modifiedFiles.keySet()) {
            Set<String> value = modifiedFiles.get(file);
            modifiedFilePaths.put(Paths.get(file.toString()), value);
        }
        return regenerateLibraryPaths(modifiedFilePaths, patchID, targetLibraryTypes);
    }

    @Override
    public boolean regenerateLibraryPaths(Map<Path, Set<String>> modifiedFiles, String patchID, String targetLibraryTypes) throws LibraryException{
        // Defaults to processing inventory patches.
        return regenerateLibrary(modifiedFiles, patchID, targetLibraryTypes, true);
    }

    /**
     * Given a list of modified files and a patchID will determine
     * which libraries need to be regenerated and regenerate them.
     * The biggest difference between this api and the other declarations of
     * regenerateLibrary is that it can limit which library types we consider
     * regenerating
     *
     * @param modifiedFiles the files that have been modified.  For class
     *            files the key should be the single jar the class file
     *            exists in and the value should be the full class names (i.e.:
     *            org.aspectj.weaver.patterns.PerFromOrLikePointcut$PMICloning).
     *            Keys should be full os specific paths with file separators as
     *            their respective os expects.
     * @param patchID id of the patch; if it is set and inventory patches are
     *            processed, the meta data is rolled back for this patch when the
     *            regeneration fails.
     * @param targetLibraryTypes A comma separated list of library types.
     * @param processInventoryPatches whether to process inventory patches or not
     * @return true when the regeneration completed
     * @throws LibraryException if there is a problem determining which libraries
     *             need to be regenerated or performing it.
     */
    public boolean regenerateLibrary(Map<Path, Set<String>> modifiedFiles, String patchID, String targetLibraryTypes,
                                     boolean processInventoryPatches) throws LibraryException {
        // The log is opened before anything else and closed in finally, so it covers empty input
        // and failures too.
        configureLog();
        try {
            // An empty map skips setUp and patch processing entirely and still returns true.
            if (!modifiedFiles.isEmpty()) {
                RegenerationHelper.setUp(modifiedFiles, false, targetLibraryTypes);

                if (processInventoryPatches) {
                    processInventoryPatches();
                }
                regenerateLibrary();
                _log.info("Successfully regenerated libraries.");
            } else {
                _log.info("Modified files is empty, there are no libraries to be regenerated.");
            }

        } catch (Exception e) {
            _log.fine("Library regeneration failed.");
            // Metadata is rolled back only when inventory patches were processed and a patchID was
            // given. The original exception is then wrapped and rethrown.
            if(processInventoryPatches && !StringUtil.isNullOrEmpty(patchID, true)){
                RegenerationHelper.getInstance().rollBackMetadata(_oracleHome , patchID);
            }
            LibraryException libraryException = new LibraryException(e);
            _log.throwing(this.getClass().getName(), "regenerateLibrary", libraryException);
            throw libraryException;
        }finally{
            closeLog();
        }
        return true;
    }


	/**
	 * Does nothing unless RegenerationHelper reports modified metadata. Unlike the public
	 * regenerate calls, this neither runs setUp nor opens the file log.
	 */
	public void regenerateLibraries() throws LibraryException {
		if (RegenerationHelper.hasModifiedMetaData()) {
			try {
				regenerateLibrary();
			} catch (LibraryException e) {
	            _log.throwing(this.getClass().getName(), "regenerateLibraries", e);
				throw e;
			}
		}
	}
	
	/**
	 * Processes the inventory patches
	 * @throws GdrException if the patch handler fails
	 */
	public void processInventoryPatches() throws GdrException {
	// Works on the shared RegenerationHelper instance, so RegenerationHelper.setUp must already
	// have run for the current request.
	PatchHandlerFactory.getPatchHandler(_oracleHome).processUpdatePatch("unknown", false, RegenerationHelper.getInstance());
	}

	/**
	 * Given a home will determine which features are installed.
	 * 
	 * @param home the home with the installed bits
	 * @return the collection of FeatureSet objects representing all installed
	 *         FeatureSet objects that are DataBase Domain FeatureSets.  For the actual fully populated FeatureSet objects see Home.getInstalledFeatureSets();
	 * @throws GdrException if any resources cannot be found
	 */
	public static Set<FeatureSet> getInstalledFeatures(Home home)
			throws GdrException {

		// A feature set can be installed by more than one distribution. The first occurrence is
		// kept. For later duplicates that carry upgrades, their upgrade lists are merged into a
		// copy of the kept entry, so the original object is never changed. Duplicates without
		// upgrades are simply skipped. Matching uses FeatureSet.equals.
		List<FeatureSet> installed = new ArrayList<FeatureSet>();
		List<FeatureSet> copied = new ArrayList<FeatureSet>();

		Collection<DistributionTarget> installedDists = home
				.getInstalledDistributions();
		if (installedDists != null && !installedDists.isEmpty()) {
			for (DistributionTarget target : installedDists) {
				for (FeatureSet featureSet : target.getInstalledFeatureSets()) {

					// We need to update the upgrade list on the installed
					// system
					// instead of on the files system, otherwise we'll get
					// duplicates.
					int index = installed.indexOf(featureSet);
					if (index > -1) {
						if (featureSet.isUpgrades()) {
							FeatureSet existing = installed.get(index);
							// copied tracks entries that are already copies, so each kept entry is
							// copied at most once and later merges go into that copy.
							if (!copied.contains(existing)) {
								FeatureSet copy = existing.copy();
								copied.add(copy);
								// Removing and re-appending moves the copy to the end of the list.
								// Order does not matter here because a HashSet is returned.
								installed.remove(index);
								installed.add(copy);
								existing = copy;
							}
							Collection<FeatureSet> upgrades = featureSet
									.getUpgrades();
							if (upgrades != null) {
								for (FeatureSet upgraded : upgrades) {
									existing.addUpgrades(upgraded);
								}
							}
							upgrades = featureSet.getUpgradesInHome();
							if (upgrades != null) {
								for (FeatureSet upgraded : upgrades) {
									existing.addUpgradesInHome(upgraded);
								}
							}
						}
						continue;
					}
					installed.add(featureSet);
				}
			}
		}

		return new HashSet(installed);
	}

    /**
     * a FeatureSet that is intended to be added to the list of already
     * installed FeatureSets to a Distribution that is already installed
     *
     * @param dist a Distribution that is already installed in your home
     * @param feature a FeatureSet that should be considered installed for the
     *   purpose of this regeneration job, though it is not actually installed
     */
    public void addFeatureSetToAdd(Distribution dist, FeatureSet feature) {
        // Feature sets accumulate per distribution, and adding the same one twice has no effect.
        if(!_featureSetsToAdd.containsKey(dist)) {
            Set<FeatureSet> features = new HashSet<FeatureSet>();
            features.add(feature);
            _featureSetsToAdd.put(dist, features);
        } else {
            _featureSetsToAdd.get(dist).add(feature);
        }
    }

    /**
     * a Mapping FeatureSets to their own individual set of Components within
     * the context of a Distribution that is already installed.  These components
     * should be considered installed for the Distribution during regeneration.
     *
     * @param dist a Distribution that is already installed in your home
     * @param components  a Mapping FeatureSets to their own individual set of
     * Components within the context of a Distribution that is already installed
     * These are the Components that should be considered installed for the
     * Distribution, though they are not actually installed.
     */
    public void addExtraComponents(Distribution dist,
            Map<FeatureSet, Set<Component>> components) {

        // The first map given for a distribution is stored as is, not copied, so later calls
        // putAll into the caller's map. A later entry for the same FeatureSet replaces the earlier
        // component set.
        if(!_extraComponents.containsKey(dist)) {
            _extraComponents.put(dist, components);
        } else {
            _extraComponents.get(dist).putAll(components);
        }
    }

    /**
	 * Given all input required will regenerate the required java
	 * libraries in order to make the current meta data valid.
	 */
	private void regenerateLibrary() throws LibraryException {
        // any Service definitions provided by registered Service providers
        // visible by the ClassLoader
        try {
            // Works in two passes: the first builds library targets for every installed
            // distribution, and the second processes them. The installer wrapper must see the
            // targets of the whole home before any distribution is processed. LinkedHashMap keeps
            // the distributions in the order the home lists them for the second pass.
            Home oraHome = Home.getHome(_oracleHome);
            ServiceHolder serviceHolder = new ServiceHolder();
            
            Map<DistributionTarget, Map<FeatureSet, LibraryTargetHolder>> distributionLibraryTargets =
                new LinkedHashMap<DistributionTarget, Map<FeatureSet, LibraryTargetHolder>>();
            Map<FeatureSet, LibraryTargetHolder> globalLibraryTargets = new LinkedHashMap<FeatureSet, LibraryTargetHolder>();
            Map<FeatureSet, Collection<Component>> globalComponents = new HashMap<FeatureSet, Collection<Component>>();

            FeatureSetHelper featureHelper = FeatureSetHelper.getInstance(oraHome.getClassLoader());

            // Go build all the library targets for each of the currently installed distributions
            for (DistributionTarget dist : oraHome.getInstalledDistributions()) {

                Map<FeatureSet, Collection<Component>> installedComponents = 
                    HomeHelper.getInstalledComponents(dist, serviceHolder, oraHome.getMetaDataHome());

                // Extra components replace the home's components for the same FeatureSet.
                if (_extraComponents.containsKey(dist.getDistribution()) &&
                    !_extraComponents.get(dist.getDistribution()).isEmpty()) 
                {
                    installedComponents.putAll(_extraComponents.get(dist.getDistribution()));
                }

                Set<FeatureSet> installedFeaturesets =
                    HomeHelper.getInstalledFeaturesets(dist, featureHelper, getInstalledFeatures(oraHome));

                for (Map.Entry<Distribution, Set<FeatureSet>> entry :  _featureSetsToAdd.entrySet()) {
                    // Matched by distribution name, whereas extra components are looked up by
                    // Distribution key.
                    if (entry.getKey().getName().equals(dist.getDistributionName()) &&
                        !entry.getValue().isEmpty()) 
                    {
                        installedFeaturesets.addAll(entry.getValue());
                    }
                }

                Set<FeatureSet> externalDummyFeatures = null;

                // Outside a federated home, null is passed to getLibraryTargets.
                if (oraHome.isFederatedHome()) { //compute external dummy features only for federated home
                      externalDummyFeatures = 
                          HomeHelper.getExternalDummyFeatures(oraHome.getInstalledDistributions());
                }
                
                Map<FeatureSet, LibraryTargetHolder> libraryTargets =
                    featureHelper.getLibraryTargets(installedFeaturesets, externalDummyFeatures,
                                                    oraHome, installedComponents, serviceHolder, dist.getDirectoryMap());

                distributionLibraryTargets.put(dist, libraryTargets);
                // When two distributions yield targets for the same FeatureSet, the later one wins
                // in the global maps.
                globalLibraryTargets.putAll(libraryTargets);
                globalComponents.putAll(installedComponents);
            }
            
            RegenInstallerWrapper installerWrapper = new RegenInstallerWrapper(oraHome) {
                @Override
                public Map<FeatureSet, LibraryTargetHolder> getLibraryTargets() throws GdrException, DataHandlerException,
                                                                                       DependencyException, IOException {
                    return globalLibraryTargets;
                }
            };

            installerWrapper.addMetadataCache(globalComponents);
            
            // Now we have the complete set of library targets for the full home,
            // go and actually process them
            for (Map.Entry<DistributionTarget, Map<FeatureSet, LibraryTargetHolder>> entry : 
                 distributionLibraryTargets.entrySet()) 
            {

                Map<FeatureSet, LibraryTargetHolder> libraryTargets = entry.getValue();
                if (libraryTargets == null || libraryTargets.isEmpty()) {
                    continue;
                }

                FeatureSelectionTarget selectionTarget =
                    FeatureSelectionTargetFactory.getFeatureSelectionTarget(entry.getKey().getFeatureSets(),
                                                                            null);

                // Feature sets are visited in the order the selection target gives, and those not
                // installed are skipped. A missing holder for an installed one aborts the whole
                // regeneration.
                for (FeatureSet feature : selectionTarget.getOrderedItems()) {
                    if (feature.getStatus().isInstalled()) {
                        
                        LibraryTargetHolder holder = libraryTargets.get(feature);
                        if (holder == null) {
                            throw new LibraryException("Library target holder for feature set did not exist " + feature);
                        }
                        LibraryProcessor.process(holder, oraHome, installerWrapper, Mode.DEINSTALL);
                        PomProcessor.process(feature, installerWrapper, selectionTarget, Mode.DEINSTALL,
                                             entry.getKey().getDirectoryMap(), holder, true);
                    }
                }
                // Runs once per distribution, after each of its installed feature sets was passed
                // to LibraryProcessor.process.
                LibraryProcessorManager.processLibraries();
            }            
            // Pending POMs are processed once, after every distribution. The temporary inventory
            // is deleted only when everything above succeeded.
            PomProcessor.processPendingPOMs(installerWrapper, Mode.DEINSTALL);
            //Remove any temp files created during processing, this includes any subdirectories
            NioDelete.delete( _oracleHome.resolve("tempInventory"));

        } catch (Exception e) {
            // Any failure, including a LibraryException, is wrapped in a new LibraryException.
            throw new LibraryException(e);
        }
	}

	@Override
	public boolean rollbackLibraries(String patchID) throws LibraryException {
		configureLog();
		// Metadata is rolled back before regeneration, so libraries are rebuilt from the restored
		// metadata.
		RegenerationHelper.getInstance().rollBackMetadata(_oracleHome , patchID);
		try {
			regenerateLibrary();
		} catch (LibraryException e) {
			_log.throwing(this.getClass().getName(), "rollbackLibraries", e);
			throw e;
		}finally{
    		closeLog();
    	}
		return true;
	}

	/**
	 * Main method allows generation based on a list of modified files on the
	 * command line
	 * 
	 * @param args options -oracleHome, -patchID, -modifiedFiles, -query,
	 *            -libraryType and -logLevel
	 * @throws LibraryException if -oracleHome is not set or the regeneration fails
	 */
	public static void main(String... args) throws LibraryException {
		// The command line always passes a patchID and a library type, empty when the option is
		// absent.
		String oracleHome = "";
		String patchID = "";
		Map<Path, Set<String>> libraryFiles = new LinkedHashMap<>();
		boolean query = false;
		String libraryType = "";

		_log.info("Invoked libraries regeneration.");

		Inputs inputs = InputHandler.getInputs();
		boolean success = false;
		try {
			ArrayList<String> cmdWithOpMode = new ArrayList<String>(Arrays.asList(args));
			// Appended so the parser treats the arguments as the regenerateLibraries operation
			// mode.
			cmdWithOpMode.add("-regenerateLibraries");
			success = inputs.parseCommandLineArgs(cmdWithOpMode.toArray(new String[cmdWithOpMode.size()]), false);

			if (success) {
				String log = "stdout";
				String logLevel = Level.INFO.getName();

				// Help returns before logging is set up and before any regeneration.
				if (inputs.isHelpRequested()) {
					_log.info("Basic regeneration example:");
					_log.info("LibraryGeneratorImpl "
							+ "-oracleHome <OracleHome> -patchID <patchString> -modifiedFiles <comma separated list of paths that were modified>");
					_log.info("Query example:");
					_log.info("LibraryGeneratorImpl "
							+ "-oracleHome <OracleHome> -modifiedFiles <comma separated list of paths that were modified> -query");
					return;
				} else {
					if (((Option) inputs.getOptions().getValidOptions().get("oracleHome")).isValueSet()) {
						oracleHome = ((Option) inputs.getOptions().getValidOptions().get("oracleHome")).getValue().toString();
					}else{
						// -oracleHome is the only required option.
						throw new LibraryException("-"+"oracleHome parameter must be set.");
					}

					if (((Option) inputs.getOptions().getValidOptions().get("patchID")).isValueSet()) {
						patchID = ((Option) inputs.getOptions().getValidOptions().get("patchID")).getValue().toString();
					}

					if (((Option) inputs.getOptions().getValidOptions().get("query")).isValueSet()) {
						// Query mode is on whenever the flag is present.
						query = ((Option) inputs.getOptions().getValidOptions().get("query")).isValueSet();
					}

					if (((Option) inputs.getOptions().getValidOptions().get("libraryType")).isValueSet()) {
						libraryType = ((Option) inputs.getOptions().getValidOptions().get("libraryType")).getValue().toString();
					}

					if (((Option) inputs.getOptions().getValidOptions().get("modifiedFiles")).isValueSet()) {
						String modifiedFiles = ((Option) inputs.getOptions().getValidOptions().get("modifiedFiles")).getValue().toString();
						// Paths are split on commas without trimming, and each gets an empty
						// class-name set.
						for (String file : modifiedFiles.split(",")) {
							libraryFiles.put(NioHelper.getInstance().getPath(file), new LinkedHashSet<String>());
						}
					}

					//check for logLevel
					if (((Option) inputs.getOptions().getValidOptions().get("logLevel")).isValueSet()) {
						logLevel = ((Option) inputs.getOptions().getValidOptions().get("logLevel")).getValue().toString();
					}
				}

				//setup logging
				LogFactory.getFactory().setupLogging(log, logLevel);

				// The per-run log file is opened only for regeneration, not for a query.
				LibraryGenerator generator = new LibraryGeneratorImpl(NioHelper.getInstance().getPath(oracleHome));

				_log.info("Processing libraries at " + FileUtils.formatPath(oracleHome));

				if (libraryFiles.size() > 0) {
					String msg = "Files to be proccessed: \n\r";
					for (Path file : libraryFiles.keySet()){
						msg += file + "\n\r";
					}
					_log.info(msg);
				}

				if (query) {
					Set<Path> result = generator.queryLibraryPaths(libraryFiles);
					if (result.size() > 0) {
						_log.info("Libraries that need regeneration: ");
						for (Path library : result) {
							_log.info(library.toString());
						}
					} else {
						_log.info("There aren't any libraries that need regeneration.");
					}
				} else {
					generator.regenerateLibraryPaths(libraryFiles, patchID, libraryType);
				}

				_log.info("Completed library regeneration at " + FileUtils.formatPath(oracleHome));
			} else {
				// Parse failures and InputHandlerException are only reported, and main returns
				// normally. A LibraryException propagates.
				_log.info("Failed to parse library regeneration arguments: " + inputs.getErrorMessages());
			}
		} catch (InputHandlerException e) {
			e.printStackTrace();
		}
	}
}
