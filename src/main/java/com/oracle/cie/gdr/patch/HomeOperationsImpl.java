/*
 * Exposes a patching home through the installer-side HomeOperations API, translating between
 * installer objects (ComponentInfo, PatchInfo, InventoryComponentInfo) and the home's DAO,
 * registry and metadata model. Apply analysis in getApplyInventoryComponents sorts each patch file
 * into metadata, component or plain home-file changes. It then builds a PatchHandlerImpl and
 * caches it by unique patch ID and home, so a later processPatch for the same ID reuses the
 * analysed state. Rollback queries read the registry's session records for each unique patch ID.
 * Inventory edits are staged through addPatchToInventory and removePatchFromInventory and only
 * written, under a locked registry, by saveInventory, which then clears the staging maps.
 */
package com.oracle.cie.gdr.patch;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.FileTarget;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.Version;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.pch.BugList;
import com.oracle.cie.gdr.dao.pch.PatchDependencies;
import com.oracle.cie.gdr.dao.rgy.SessionAction;
import com.oracle.cie.gdr.dao.rgy.SessionInfo;
import com.oracle.cie.gdr.external.impl.LibraryGeneratorImpl;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.helpers.PatchHelper;
import com.oracle.cie.gdr.helpers.PlatformInfoHelper;
import com.oracle.cie.gdr.helpers.RegenerationHelper;
import com.oracle.cie.gdr.helpers.RegistryHelper;
import com.oracle.cie.gdr.libraries.LibraryException;
import com.oracle.cie.gdr.nio.NioHelper;
import com.oracle.cie.gdr.selection.Status;
import com.oracle.cie.gdr.services.ServiceHolder;
import com.oracle.cie.gdr.utils.FileUtils;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.glcm.opatch.common.api.BasePatchFactory;
import oracle.glcm.opatch.common.api.ComponentCheckResult;
import oracle.glcm.opatch.common.api.Patch;
import oracle.glcm.opatch.common.api.PatchActions;
import oracle.glcm.opatch.common.api.PatchAutomation;
import oracle.glcm.opatch.common.api.PatchCheckResults;
import oracle.glcm.opatch.common.api.PatchChecksum;
import oracle.glcm.opatch.common.api.PatchDeployArtifact;
import oracle.glcm.opatch.common.api.PatchInventory;
import oracle.glcm.opatch.common.api.PatchMetadataWritingException;
import oracle.glcm.opatch.common.api.PatchSubType;
import oracle.glcm.opatch.common.api.PatchType;
import oracle.glcm.opatch.common.api.Result;
import oracle.glcm.opatch.common.api.SessionMode;
import oracle.glcm.opatch.common.api.SystemPatchBundle;
import oracle.glcm.opatch.common.api.alias.action.MaintenanceAliasActionHolder;
import oracle.glcm.opatch.common.api.install.ComponentInfo;
import oracle.glcm.opatch.common.api.install.FileState;
import oracle.glcm.opatch.common.api.install.HomeOperations;
import oracle.glcm.opatch.common.api.install.HomeOperationsException;
import oracle.glcm.opatch.common.api.install.HomeOperationsFactory;
import oracle.glcm.opatch.common.api.install.InventoryComponentInfo;
import oracle.glcm.opatch.common.api.install.PatchComponentInfo;
import oracle.glcm.opatch.common.api.install.PatchInfo;
import oracle.glcm.opatch.common.api.install.VersionInfo;
import oracle.glcm.opatch.common.impl.PatchFactoryImpl;

/**
 * Concrete implementation of API that handles generic Home Operations of DAO to installer object translation
 */
public class HomeOperationsImpl implements HomeOperations
{    
  /**
   * Shared class logger; SEVERE entries are written alongside the analysis, CARB-location,
   * rollback-action and registry-unlock failures, and a WARNING when installed patches cannot be
   * read.
   */
  private static final Logger _log = Logger.getLogger(HomeOperationsImpl.class.getName());

  /**
   * Set once by the constructor; every path, registry, class loader and installed-component lookup
   * in this class goes through it via getHome().
   */
  private Home _home;
  /**
   * Factory singleton used to build every installer-side ComponentInfo, InventoryComponentInfo and
   * PatchInfo this class returns.
   */
  private HomeOperationsFactory _homeOperationsFactory =
    HomeOperationsFactory.getInstance();

  /**
   * Patches staged for saveInventory, keyed by patch ID; null until the first add, and reset to
   * null once a save succeeds. A patch ID is never left in both staging maps, because each add or
   * remove takes it out of the opposite map.
   */
  private Map<String,PatchInfo> _addedPatchInfos;
  /**
   * Counterpart of the added map for staged removals; it follows the same lazy creation and reset
   * rules, and a later add of the same patch ID takes the ID out of this map.
   */
  private Map<String,PatchInfo> _removedPatchInfos;

  /**
   * Handlers built during apply analysis, keyed by unique patch ID plus home; processPatch reads
   * this map but never removes from it, so entries live as long as this instance.
   */
  private Map<PatchHandlerKey, PatchHandler> _patchHandlerCache = new HashMap<PatchHandlerKey, PatchHandler>();
  
  /**
   * Creates an instance of the Home Operations using the specified home directory
   * @param homeDir - the home directory 
   * @throws HomeOperationsException on failure to load home operations for the specified
   * home directory
   */
  public HomeOperationsImpl(Path homeDir) throws HomeOperationsException 
  {
    // Any failure from Home.getHome, including runtime exceptions, is wrapped with the directory
    // in the message, so callers only ever see HomeOperationsException.
    try
    {
      _home = Home.getHome(homeDir);
    }
    catch (Exception e)
    {
        throw new HomeOperationsException("Failed to load home: "+homeDir, e);
    }
  }
  
  /**
   * @return The Home directory
   */
  public String getHomeDir()
  {
      // Gives the string form of the home's path, which is also what the error messages in
      // saveInventory report.
      return getHome().getHomePath().toString();
  }

  /**
   * Every operation below reaches the home through this accessor rather than the field directly.
   */
  protected Home getHome()
  {
      return _home;
  }
  
  /**
   * Gets the set of target component entries that apply to the 
   * specified component info's 
   * @param patchComponents - the set of components to find matching entries for
   * @return the set of component entries that will be modified by a process component
   * operation for the specified component info's
   */
  public Set<ComponentInfo> getPatchComponentsInOHForApply(Set<ComponentInfo> patchComponents) throws HomeOperationsException
  {
    // Drops the ComponentReference keys from calculateInventoryComponentInfos, so each matching
    // installed component appears once with action PATCH, however many patch components matched
    // it.
    return new HashSet<ComponentInfo>(calculateInventoryComponentInfos(patchComponents).values());
  }

  /**
   * Gets the set of inventory component info entries that must be
   * updated in the appropriate inventory when apply a patch that
   * modifies the specified set of components.
   * @param uniquePatchID - the unique patch ID of the patch being applied
   * @param patchComponents - A set of component info object containing
   * the post apply component file/directory updates
   * @return Set of component information of all inventory components in the home that will be modified
   * by the apply of the patch 
   * @throws HomeOperationsException on unexpected error during operation
   */
  public Set<InventoryComponentInfo> getApplyInventoryComponents(String uniquePatchID, Set<PatchComponentInfo> patchComponents) throws HomeOperationsException
  {
    // Calculate the set of inventory components to update are basically the version level wild card matches
    // of this set of components
    Set<ComponentInfo> wildCardChainComps = new HashSet<ComponentInfo>(patchComponents);
    // Each installed component whose reference matches a patch component's name becomes a PATCH
    // entry, and that patch component's files are recorded on it as MODIFIED.
    Map<ComponentReference, InventoryComponentInfo> inventoryCompsMap = calculateInventoryComponentInfos(wildCardChainComps);

    // Starting set; ADD, REMOVE and metadata entries found below are added to it, and the returned
    // set is a fresh copy of it.
    Set<InventoryComponentInfo> inventoryComps = new HashSet<InventoryComponentInfo>(inventoryCompsMap.values());
    
    // Home-relative paths of files from ordinary components; these drive the library regeneration
    // query at the end of the try block.
    List<Path> affectedFiles = new ArrayList<Path>();
    // Stays null unless a patch component carries the metadata component name; the final
    // regeneration step is skipped while it is null. When several such components exist, the last
    // one processed is kept.
    InventoryComponentInfo metadataComponent = null;
    // Distribution upgrade definitions read from the patch's distributions/upgrades directory for
    // this patch ID.
    Set<Distribution> distributionsToUpgrade = new HashSet<Distribution>();
    
    // Get patch meta data components
    Set<FeatureSet> featureSetsToAdd = new HashSet<FeatureSet>();
    Set<FeatureSet> featureSetsToRemove = new HashSet<FeatureSet>();
    Set<FeatureSet> featureSetsToUpgrade = new HashSet<FeatureSet>();

    // Keyed by the installer-side entry so processComponentFiles can attach the component's file
    // changes to the very object that is returned to the caller.
    Map<InventoryComponentInfo, Component> componentsToAdd = new HashMap<InventoryComponentInfo, Component>();
    Map<InventoryComponentInfo, Component> componentsToRemove = new HashMap<InventoryComponentInfo, Component>();

    try
    {
      // The cast assumes the factory returns a PatchHandlerImpl for this home; a
      // ClassCastException is not among the caught types and would leave the method unwrapped.
      PatchHandlerImpl patchHandler = 
        (PatchHandlerImpl)PatchHandlerFactory.getPatchHandler(getHome());

      // Cached before any analysis runs, so even a handler whose analysis later throws remains in
      // the cache for processPatch under this ID.
      _patchHandlerCache.put(new PatchHandlerKey(uniquePatchID, getHome()), patchHandler);

      // Process patch metadata components
      for(PatchComponentInfo patchComponent : patchComponents)
      {
        // The metadata component's files are inventory metadata (component archives, component
        // definitions, feature sets, distributions) rather than files installed into the home, so
        // they are sorted by path pattern instead of relativized.
        if ("oracle.nextgen.metadata".equals(patchComponent.getName()))
        {
          // Created as a PATCH entry; it is only added to the result after all of this component's
          // files have been classified.
          metadataComponent = _homeOperationsFactory.getInventoryComponentInfo(
            patchComponent.getName(), patchComponent.getVersion(),
            patchComponent.getPatchLevel(), InventoryComponentInfo.Action.PATCH);          

          for (Entry<File, File> affectedFile : patchComponent.getPatchFiles().entrySet())
          {
            // Separators are normalised to '/' so the patterns below also match Windows paths;
            // uniquePatchID is spliced into each pattern as regex text and is not quoted.
            String absolutePath = FileUtils.formatPath(affectedFile.getValue().getAbsolutePath(), "/");
            if (absolutePath.matches(
              ".*/inventory/Components/.*/\\d+\\.\\d+\\.\\d+\\.\\d+\\.\\d+/install/"+uniquePatchID+"/.*\\."+"carb"))
            {
              // Reads the archive's component definition, records the Component in componentsToAdd
              // and returns an ADD entry for it.
              InventoryComponentInfo compInfo = 
                processInventoryComponentInfoForInstall(affectedFile.getValue(), componentsToAdd, patchHandler);
              
              // Replace patch with add since add must happen
              inventoryComps.add(compInfo);
            }
            else if (absolutePath.matches(
                ".*/inventory/Components/.*/\\d+\\.\\d+\\.\\d+\\.\\d+\\.\\d+/deinstall/"+uniquePatchID+"/"+
                  "compDef.xml"))
            {
                // Only a file named exactly compDef.xml directly under deinstall/<id>/ is treated
                // as a component removal; other files in that directory fall through to the later
                // patterns.
                InventoryComponentInfo compInfo = 
                    processInventoryComponentInfoForDeinstall(affectedFile.getValue(), componentsToRemove, patchHandler);
                
                // Replace patch with remove since remove must happen
                inventoryComps.add(compInfo);
            }
            else if (absolutePath.matches(
              ".*/inventory/featuresets/install/"+uniquePatchID+"/.*\\."+"xml"))
            {
              // Any .xml file under featuresets/install/<id>/, including ones in deeper
              // subdirectories since ".*" spans '/', is parsed as a feature set to add.
              FeatureSet featureSet = patchHandler.getFeatureSetMetaDataPatchHandler().getPatchMetaDataFeatureSet(affectedFile.getValue().toPath());
              featureSetsToAdd.add(featureSet);
            }
            else if (absolutePath.matches(
              ".*/inventory/featuresets/deinstall/"+uniquePatchID+"/.*\\."+"xml"))
            {
              // Same parsing for feature sets the patch removes; these are later reported to the
              // regeneration helper as modified.
              FeatureSet featureSet = patchHandler.getFeatureSetMetaDataPatchHandler().getPatchMetaDataFeatureSet(affectedFile.getValue().toPath());
              featureSetsToRemove.add(featureSet);
            }
            else if (absolutePath.matches(
              ".*/inventory/featuresets/upgrades/"+uniquePatchID+"/.*\\."+"xml"))
            {
              // Upgraded feature sets are collected here and passed to analysis and to the library
              // query.
              FeatureSet featureSet = patchHandler.getFeatureSetMetaDataPatchHandler().getPatchMetaDataFeatureSet(affectedFile.getValue().toPath());
              featureSetsToUpgrade.add(featureSet);
            }
            else if (absolutePath.matches(
               ".*/inventory/distributions/upgrades/"+uniquePatchID+"/.*\\."+"xml"))
            {
              // Each .xml file under distributions/upgrades/<id>/ is parsed into a Distribution
              // definition.
              Distribution dist = 
                patchHandler.getDistributionMetaDataPatchHandler().getPatchMetaDataDistribution(affectedFile.getValue().toPath());
              distributionsToUpgrade.add(dist);              
            }
          }
          // Added once per metadata patch component, after its files have been sorted.
          inventoryComps.add(metadataComponent);
        }
        else
        {
          // Paths are made relative to the home; Path.relativize throws IllegalArgumentException
          // if one path is absolute and the other is not.
          for(File affectedFile : patchComponent.getPatchFiles().values())
          {
            Path affectedPath = getHome().getHomePath().relativize(affectedFile.toPath());
            affectedFiles.add(affectedPath);
          }
        }
      }

      // Set patch metadata
      patchHandler.analyzePatch(featureSetsToAdd, featureSetsToRemove, 
                                 featureSetsToUpgrade, componentsToAdd, componentsToRemove, metadataComponent);

      // Runs after analyzePatch, which is given the same maps; processComponentFiles then reads
      // each key's component check result and skips entries not marked for processing.
      if (!componentsToAdd.isEmpty())
      {
          // In install mode each target file is marked MODIFIED if it exists on disk now, or ADDED
          // if it does not.
          processComponentFiles(patchHandler, componentsToAdd, Mode.INSTALL);
      }

      if (!componentsToRemove.isEmpty())
      {
          // In deinstall mode only target files that exist now are marked DELETED.
          processComponentFiles(patchHandler, componentsToRemove, Mode.DEINSTALL);
      }
      
      if (!featureSetsToAdd.isEmpty())
      {
        // The regeneration helper is a singleton, so these registrations accumulate in shared
        // state that getSourceFilesToRegenerate reads back below.
        RegenerationHelper.getInstance().addModifiedFeatureSets(featureSetsToAdd);
      }
      if (!featureSetsToRemove.isEmpty())
      {
        RegenerationHelper.getInstance().addModifiedFeatureSets(featureSetsToRemove);
      }      
      if (!componentsToAdd.isEmpty())
      {
          // Only the Component values are registered; the installer-side keys stay in the local
          // maps.
          RegenerationHelper.getInstance().addModifiedComponents(new HashSet<Component>(componentsToAdd.values()));
      }        
      if (!componentsToRemove.isEmpty())
      {
          RegenerationHelper.getInstance().addModifiedComponents(new HashSet<Component>(componentsToRemove.values()));
      }        

      // Determine library source file regeneration configured to regenerate
      queryLibraryRegeneration(affectedFiles, featureSetsToAdd, 
        featureSetsToUpgrade, featureSetsToRemove, patchHandler);      
    }
    catch (IOException | DataHandlerException | GdrException e)
    {      
      // Logged and rethrown with the same message; a HomeOperationsException raised while locating
      // a CARB's inventory is not in this catch list and passes straight out.
      _log.log(Level.SEVERE, "A failure occurred while analyzing patch: " + uniquePatchID, e);
      throw new HomeOperationsException("A failure occurred while analyzing patch: " + uniquePatchID, e);
    }
    
    // Retrieve the set of source files that need regeneration
    Map<Path, Set<Path>> librarySourceMap = 
      RegenerationHelper.getInstance().getSourceFilesToRegenerate();    
      
    // Each library key in the regeneration map is recorded as GENERATED on the metadata entry and
    // each of its source files as REFERENCED; with no metadata component nothing is recorded.
    if (metadataComponent != null && !librarySourceMap.isEmpty())
    {
      for (Entry<Path, Set<Path>> affectedSet : librarySourceMap.entrySet())
      {
        metadataComponent.addAffectedFile(FileState.GENERATED, affectedSet.getKey().toFile());
        
        for (Path affectedSource : affectedSet.getValue())
        {
          metadataComponent.addAffectedFile(FileState.REFERENCED, affectedSource.toFile());
        }
      }
    }
    
    // Returns a new copy, so the caller cannot modify the working set built above.
    return new HashSet<InventoryComponentInfo>(inventoryComps);
  }

  // Calculate inventory component infos that match the patch component info component matches
  private Map<ComponentReference, InventoryComponentInfo> calculateInventoryComponentInfos(Set<ComponentInfo> componentInfos)
  {
      // Builds the PATCH entries for installed components that match the given components; a null
      // or empty input gives an empty map.
      Home home = getHome();

      // Keyed by installed ComponentReference, so the first patch component matching a reference
      // decides its affected files, and later matches for the same reference are skipped.
      Map<ComponentReference, InventoryComponentInfo> homeComponentInfos =
          new HashMap<ComponentReference, InventoryComponentInfo>();

      if (componentInfos != null && !componentInfos.isEmpty())
      {
          // Installed components are read once per call and then matched against every patch
          // component.
          Set<ComponentReference> installedComponents = home.getInstalledComponents();

          for (ComponentInfo patchCompInfo : componentInfos)
          {
              // The feature-set helper is created with the home's class loader and returns every
              // installed reference it matches to the patch component's name.
              List<ComponentReference> matchingInstalledComponents =
                  FeatureSetHelper.getInstance(home.getClassLoader()).getMatchingComponentRefs(patchCompInfo.getName(),
                                                                                              installedComponents);

              for (ComponentReference componentReference : matchingInstalledComponents)
              {
                  if (!homeComponentInfos.containsKey(componentReference))
                  {
                      // Built with the installed reference's own name, version and patch level,
                      // not the patch component's.
                      InventoryComponentInfo compInfo =
                          _homeOperationsFactory.getInventoryComponentInfo(componentReference.getName(),
                                                              componentReference.getVersion(),
                                                              componentReference.getPatchLevel(),
                                                                              InventoryComponentInfo.Action.PATCH);
                      // Affected files
                      if (patchCompInfo instanceof PatchComponentInfo)
                      {
                        // Only PatchComponentInfo carries patch files; for a plain ComponentInfo
                        // the entry is created with no affected files.
                        for (File affectedFile : ((PatchComponentInfo)patchCompInfo).getPatchFiles().values())
                        {
                          compInfo.addAffectedFile(FileState.MODIFIED, affectedFile);                          
                        }
                      }
                      
                      homeComponentInfos.put(componentReference, compInfo);
                  }
              }
          }
      }

      return homeComponentInfos;
  }

  /**
   * Asks the library generator which generated libraries depend on the given files: each affected
   * path is mapped to an initially empty name set, each added feature set is registered against
   * every distribution that lists it, and queryLibraryPaths is called last.
   */
  private void queryLibraryRegeneration(List<Path> affectedFiles,
                                        Set<FeatureSet> featureSetsToAdd,
                                        Set<FeatureSet> featureSetsToUpdate,
                                        Set<FeatureSet> featureSetsToRemove,
                                        PatchHandlerImpl patchHandler) throws LibraryException
  {
      // The distribution map comes from the feature-set metadata handler filled during this
      // handler's analysis.
      Map<Distribution, Set<FeatureSet>> featureSetsDistMap =
          patchHandler.getFeatureSetMetaDataPatchHandler().getDistributionMap();

      // LinkedHashMap keeps the affected files in the order they were collected; every value
      // starts as an empty set before the query runs.
      Map<Path, Set<String>> affectedFilesMap = new LinkedHashMap<Path, Set<String>>();
      for (Path affectedFile : affectedFiles)
      {
          affectedFilesMap.put(affectedFile, new LinkedHashSet<String>());
      }

      // The generator is bound to the home directory for this single query.
      LibraryGeneratorImpl libraryGenerator = new LibraryGeneratorImpl(getHome().getHome());

      // A feature set listed by two distributions is registered twice, once for each distribution.
      for (FeatureSet feature : featureSetsToAdd)
      {
          for (Entry<Distribution, Set<FeatureSet>> entry :
               featureSetsDistMap.entrySet())
          {
              if (entry.getValue().contains(feature))
              {
                  libraryGenerator.addFeatureSetToAdd(entry.getKey(), feature);
              }
          }
      }

      libraryGenerator.queryLibraryPaths(affectedFilesMap);
  }

  /**
   * Builds the ADD entry for a component archive: it derives the inventory root from the archive
   * path, loads the component through a metadata home rooted there, and records the Component in
   * componentsToAdd.
   */
  private InventoryComponentInfo processInventoryComponentInfoForInstall(File carb, 
                                                                         Map<InventoryComponentInfo, 
                                                                             Component> componentsToAdd, 
                                                                         PatchHandlerImpl patchHandler) throws GdrException,
                                                                                                               HomeOperationsException,
                                                                                                               IOException,
                                                                                                               DataHandlerException
  {
    Path carbPath = carb.toPath();    
    // Removes the last six name elements:
    // "/h/inventory/Components/comp/1.2.3.4.5/install/<id>/c.carb" has eight, so subpath(0, 2)
    // leaves "/h/inventory". getRoot() is null for a relative path, so the archive path must be
    // absolute.
    Path inventoryPath = carbPath.getRoot().resolve(carbPath.subpath(0, carbPath.getNameCount()-6));

    // A missing inventory directory is logged and reported as HomeOperationsException rather than
    // loading metadata from a wrong root.
    if (Files.exists(inventoryPath))
    {
        MetaDataHome metaDataHome = new MetaDataHome(inventoryPath, false, false, true);
        Component comp = 
          patchHandler.getComponentMetaDataPatchHandler().getPatchMetaDataComponent(metaDataHome, carb.toPath());        
        // The entry uses the archive's own name, version and patch level, which may differ from
        // any installed component.
        InventoryComponentInfo invCompInfo = 
          _homeOperationsFactory.getInventoryComponentInfo(comp.getName(), comp.getVersion(), comp.getPatchLevel(), InventoryComponentInfo.Action.ADD);                  
        componentsToAdd.put(invCompInfo, comp);
        return invCompInfo;
    }
    else
    {
        // Built before logging so the SEVERE record carries the same exception that is thrown.
        HomeOperationsException e = 
          new HomeOperationsException("Path inventory "+
                                      inventoryPath+
                                      " does not exist for CARB "+
                                      carbPath);
        _log.log(Level.SEVERE, "Path inventory "+
                                      inventoryPath+
                                      " does not exist for CARB "+
                                      carbPath, e);
        throw e;
    }
  }

  /**
   * Reads the component definition straight from the compDef.xml path, with no inventory-root
   * check, and returns a REMOVE entry recorded in componentsToRemove.
   */
  private InventoryComponentInfo processInventoryComponentInfoForDeinstall(File compDef, 
                                                                           Map<InventoryComponentInfo, 
                                                                               Component> componentsToRemove, 
                                                                           PatchHandlerImpl patchHandler) throws GdrException,
                                                                                                                 HomeOperationsException,
                                                                                                                 IOException,
                                                                                                              DataHandlerException
  {
      Component comp = 
        patchHandler.getComponentMetaDataPatchHandler().getPatchMetaDataComponent(compDef.toPath());   
             
      InventoryComponentInfo invCompInfo = 
        _homeOperationsFactory.getInventoryComponentInfo(comp.getName(), comp.getVersion(), 
                                                         comp.getPatchLevel(), InventoryComponentInfo.Action.REMOVE);                  
      componentsToRemove.put(invCompInfo, comp);
      return invCompInfo;
  }

  private void processComponentFiles(PatchHandlerImpl patchHandler, 
                                     Map<InventoryComponentInfo, Component> components, 
                                     Mode mode) throws GdrException
  {
      // Platform IDs come from the platform info helper singleton; a single ServiceHolder built
      // from them is shared by every target calculation in this call.
      Set<Integer> platIds = PlatformInfoHelper.getInstance().getPlatformIds();

      ServiceHolder serviceHolder = new ServiceHolder(platIds, null, null);

      // Retrieve feature sets for component
      for (Entry<InventoryComponentInfo, Component>  compEntry : components.entrySet())
      {          
          // Each entry's check result must already be set, otherwise getComponentCheckResult()
          // returns null and this line throws; entries whose result does not ask for processing
          // get no affected files.
          if (compEntry.getKey().getComponentCheckResult().getResult().isProcessComponent())
          {
              // The component's parent feature sets are those whose component sets in the metadata
              // handler contain this Component.
              Set<FeatureSet> parentFeatureSets = new HashSet<FeatureSet>();
          
              for (Entry<FeatureSet, Set<Component>> featureEntry : 
                   patchHandler.getComponentMetaDataPatchHandler().getFeatureSetMap().entrySet())
              {
                  if (featureEntry.getValue().contains(compEntry.getValue()))
                  {
                      parentFeatureSets.add(featureEntry.getKey());
                  }
              }
              // Retrieve the distribution for the patch to determine component paths
              for (FeatureSet feature : parentFeatureSets)
              {
                  // A component is expanded once for every parent feature set and every
                  // distribution listing that set, so a file reachable through two such pairs is
                  // offered to addAffectedFile more than once.
                  for (Entry<Distribution, Set<FeatureSet>> distEntry : patchHandler.getFeatureSetMetaDataPatchHandler().getDistributionMap().entrySet())
                  {
                      if (distEntry.getValue().contains(feature))
                      {
                          // Calculate files or directories that are modified/added/deleted
                          Component comp = compEntry.getValue();
                          // Targets are computed for the given mode against that distribution's
                          // directory map.
                          Collection<ComponentTarget> targets
                              = FeatureSetHelper.getInstance()
                                  .getComponentTargets(mode, comp, distEntry.getKey().getDirectoryMap(), serviceHolder);
                          for (ComponentTarget compTarget : targets)
                          {
                              for (FileTarget fileTarget : compTarget.getFileTargets())
                              {
                                // Verifiy that this is a file target
                                if (fileTarget.isFile())
                                {
                                  // Only file targets reach this point; the destination is
                                  // resolved against the home directory, and directory targets add
                                  // nothing.
                                  File affectedFile = new File(getHome().getHome(), fileTarget.getDest());
                                  
                                  // TODO: Determine best way to handle directories
                                  if (mode.isInstallMode())
                                  {                              
                                    // The existence check reflects the disk at analysis time,
                                    // before any patch file has been copied.
                                    if (affectedFile.exists())
                                    {
                                      compEntry.getKey().addAffectedFile(FileState.MODIFIED, affectedFile);
                                    }
                                    else
                                    {
                                      compEntry.getKey().addAffectedFile(FileState.ADDED, affectedFile);                                
                                    }
                                  }
                                  else if (mode.isDeInstallMode())
                                  {
                                    // In deinstall mode a target that is already absent is left
                                    // out, so only files actually present are reported as DELETED.
                                    if (affectedFile.exists())
                                    {
                                      compEntry.getKey().addAffectedFile(FileState.DELETED, affectedFile);
                                    } 
                                  }
                                }
                              }
                          }
                      }                            
                  }
              }                
          }
      }
  }  

  /**
   * Gets the list of component info's from the same set of non available components 
   * that would be affected by the rollback of patch(es) with the specified unique
   * patch ID
   * @param uniquePatchIds - the list of unique patch ID to roll back
   * @return the set of non available components and inventory file component 
   * info's that need to be updated on rollback of the patches. The key represents
   *  the unique patch ID of the patch that rollback affects. The value of map 
   *  represents the component info's and inventory file component info's to be 
   *  updated.
   * @throws HomeOperationsException on failure to complete operations
   */
  public Map<String, List<ComponentInfo>> getPatchComponentsInOHForRollback(List<String> uniquePatchIds) throws HomeOperationsException
  {
      // For each distinct unique patch ID, gathers the components recorded in the registry's
      // sessions for that patch and how many times each was referenced; a null or empty list gives
      // an empty map.
      Home home = getHome();
      Map<String, List<ComponentInfo>> homeComponentInfos = new HashMap<String, List<ComponentInfo>>();

      if (uniquePatchIds != null && !uniquePatchIds.isEmpty())
      {
          // The IDs are de-duplicated through a HashSet, so a repeated ID is processed once and
          // the iteration order is not the input order.
          for (String upi : new HashSet<String>(uniquePatchIds))
          {
              // Reference counts for the current patch ID only; a fresh map is created for each
              // ID.
              Map<ComponentReference, Integer> referenceCountMap = new HashMap<ComponentReference, Integer>();
              Map<com.oracle.cie.gdr.dao.rgy.ComponentInfo, SessionInfo> componentInfosForPatch =
                  home.getRegistryHelper().getComponentInfosSessionMapForPatch(home.getRegistry(), upi);

              // We should have a single component info for patches but capture the ref count for rollback when multiple patches for same component are removed
              // under same session
              for (Entry<com.oracle.cie.gdr.dao.rgy.ComponentInfo,
                             SessionInfo> entry : componentInfosForPatch.entrySet())
              {
                  com.oracle.cie.gdr.dao.rgy.ComponentInfo componentInfo = entry.getKey();
                  ComponentReference reference =
                      new ComponentReference(componentInfo.getName(), componentInfo.getVersion());

                  // Upgrade sessions carry the patch level and are counted: two upgrade entries
                  // for comp 1.0 at the same level give count 2. Other actions use name and
                  // version only and always store 1, replacing any earlier count.
                  if (entry.getValue().getAction() == SessionAction.upgrade)
                  {
                      reference.setPatchLevel(componentInfo.getPatchLevel());
                      Integer refCount = referenceCountMap.get(reference);
                      refCount = (refCount == null) ? 1 : (refCount + 1);
                      referenceCountMap.put(reference, refCount);
                  }
                  else
                  {
                      referenceCountMap.put(reference, 1);
                  }
              }

              List<ComponentInfo> componentInfos = new ArrayList<ComponentInfo>();

              for (Entry<ComponentReference, Integer> entry : referenceCountMap.entrySet())
              {
                  ComponentReference componentReference = entry.getKey();
                  // The count becomes the last factory argument, alongside the reference's name,
                  // version and patch level.
                  componentInfos.add(_homeOperationsFactory.getComponentInfo(componentReference.getName(),
                                                        componentReference.getVersion(),
                                                        componentReference.getPatchLevel(), entry.getValue()));
              }

              // A patch ID with no registry entries still gets an entry here, holding an empty
              // list.
              homeComponentInfos.put(upi, componentInfos);
          }

      }

      return homeComponentInfos;
  }

  /**
   * Gets the set of inventory component entries that apply to roll back of the specified unique patch id's
    * @param uniquePatchIds - the uniquePatchId's of the patches to roll back
    * @return the map of component entries that will be modified by a rollback patch operation for the specified
    * component info's. The key of the map is the unique patch id passed for rollback with the value of the map the actual information of the component to update
    * during a patch rollback operation
    * @throws HomeOperationsException on unexpected error during operation 
   */
    public Map<String, List<InventoryComponentInfo>> getRollbackInventoryComponents(List<String> uniquePatchIds) throws HomeOperationsException
    {
        // Like the component query above, but it returns inventory entries, with an action derived
        // from each entry's recorded session action and a check result preset to process.
        Home home = getHome();
        Map<String, List<InventoryComponentInfo>> inventoryComponentInfos = 
          new HashMap<String, List<InventoryComponentInfo>>();

        if (uniquePatchIds != null && !uniquePatchIds.isEmpty())
        {
            // Duplicate IDs collapse to one pass, and the order of the result map is not tied to
            // the input list.
            for (String upi : new HashSet<String>(uniquePatchIds))
            {
                Map<ComponentReference, Integer> referenceCountMap = new HashMap<ComponentReference, Integer>();
                Map<ComponentReference, SessionAction> actionMap = new HashMap<ComponentReference, SessionAction>();
                Map<com.oracle.cie.gdr.dao.rgy.ComponentInfo, SessionInfo> componentInfosForPatch =
                    home.getRegistryHelper().getAllComponentInfosSessionMapForPatch(home.getRegistry(), upi);

                // We should have a single component info for patches but capture the ref count for rollback when multiple patches for same component are removed
                // under same session
                for (Entry<com.oracle.cie.gdr.dao.rgy.ComponentInfo,
                               SessionInfo> entry : componentInfosForPatch.entrySet())
                {
                    com.oracle.cie.gdr.dao.rgy.ComponentInfo componentInfo = entry.getKey();
                    ComponentReference reference =
                        new ComponentReference(componentInfo.getName(), componentInfo.getVersion());

                    // Unlike the component query, every entry here carries its patch level and is
                    // counted whatever its session action.
                    reference.setPatchLevel(componentInfo.getPatchLevel());
                    Integer refCount = referenceCountMap.get(reference);
                    refCount = (refCount == null) ? 1 : (refCount + 1);
                    referenceCountMap.put(reference, refCount);

                    // If one reference appears under several sessions, the last action iterated is
                    // the one kept.
                    actionMap.put(reference, entry.getValue().getAction());
                }

                List<InventoryComponentInfo> componentInfos = new ArrayList<InventoryComponentInfo>();

                for (Entry<ComponentReference, Integer> entry : referenceCountMap.entrySet())
                {
                    ComponentReference componentReference = entry.getKey();

                    InventoryComponentInfo.Action action = null;
                    
                    // Every counted reference was also put into actionMap, so null here means the
                    // registry session itself returned no action.
                    SessionAction sessionAction = actionMap.get(entry.getKey());
                    if (sessionAction != null)
                    {
                        // If standard component patch or component upgrade, action for rollback is remove patch
                        if (sessionAction == SessionAction.upgrade || sessionAction == SessionAction.patch)
                        {
                            action = InventoryComponentInfo.Action.PATCH;
                        }
                        // Rollback of install is remove component
                        else if (sessionAction == SessionAction.install)
                        {
                            action = InventoryComponentInfo.Action.ADD;
                        }
                        // Rollback of deinstall is add component
                        else if (sessionAction == SessionAction.deinstall)
                        {
                            action = InventoryComponentInfo.Action.REMOVE;
                        }
                        // Action is not recognized raise error
                        else 
                        {
                            // An unrecognised action aborts the whole call; no result is returned
                            // for IDs already processed.
                            _log.severe("A failure occurred while rolling back patch: " + upi + 
                                        ". Session action " + sessionAction + " for component " + componentReference + 
                                        " is not recognized.");
                            throw new HomeOperationsException("A failure occurred while rolling back patch: " + upi +
                                                              ". Session action " + sessionAction + " for component " + componentReference + 
                                                              " is not recognized.");
                        }

                        // The reference count is passed as the final factory argument alongside
                        // the mapped action.
                        InventoryComponentInfo inventoryCompInfo =
                            _homeOperationsFactory.getInventoryComponentInfo(componentReference.getName(),
                                                                componentReference.getVersion(),
                                                                componentReference.getPatchLevel(),
                                                                                action,
                                                                entry.getValue());
                        // No checks are run during rollback; each entry's result is set to
                        // PROCESS_COMPONENT directly before it is attached.
                        ComponentCheckResult result =
                            PatchFactoryImpl.instance().createComponentCheckResult(new ComponentWrapper(inventoryCompInfo));
                        result.setResult(Result.PROCESS_COMPONENT);
                        inventoryCompInfo.setComponentCheckResult(result);
                        componentInfos.add(inventoryCompInfo);
                    }
                    // Session action is unknown
                    else 
                    {
                        _log.severe("A failure occurred while rolling back patch: " + upi + 
                                    ". Session action for component " + componentReference + " was null");
                        throw new HomeOperationsException("A failure occurred while rolling back patch: " + upi +
                                                          ". Session action for component " + componentReference + " was null");
                    }
                }

                inventoryComponentInfos.put(upi, componentInfos);
            }

        }

        return inventoryComponentInfos;
    }

  /**
   * Processes the modifications contained in the specified patch
   * @param patchInfo presentation of patch information required for calculating internal metadata model regeneration 
   */
  public void processPatch(PatchInfo patchInfo) throws HomeOperationsException
  {
    // Applies or rolls back the patch's metadata changes: it picks a handler, wraps the PatchInfo
    // as a Patch, copies check results, converts affected files to paths and, on rollback, pairs
    // modified files with their backups.
    try
    {
      // If recently analyzed a patch reuse patch handler internal state
      // from analysis versus building new handler from scratch
      PatchHandler patchHandler = _patchHandlerCache.get(new PatchHandlerKey(patchInfo.getPatchUpi(), getHome()));
      if (patchHandler == null)
      {
          // A fresh handler has none of the feature-set, distribution or component state gathered
          // during apply analysis.
          patchHandler = PatchHandlerFactory.getPatchHandler(getHome());
      }

      Patch patch = new PatchWrapper(patchInfo);

      // The results object comes from the base patch factory and is then filled from the
      // PatchInfo's own check results.
      PatchCheckResults results = BasePatchFactory.instance().getPatchCheckResults(patch);

      Map<ComponentInfo, ComponentCheckResult> patchComponents = patchInfo.getPatchComponents();
      for (Entry<ComponentInfo, ComponentCheckResult> entry : patchComponents.entrySet())
      {
          // Each component's result and details are keyed by a ComponentWrapper, whose equality
          // delegates to the wrapped ComponentInfo.
          results.setResult(new ComponentWrapper(entry.getKey()), entry.getValue().getResult(), entry.getValue().getDetails());
      }

      // Convert affected file from io file to path
      Map<FileState, List<Path>> affectedFilePaths = new HashMap<FileState, List<Path>>();

      // A null affected-file map leaves affectedFilePaths empty rather than failing.
      Map<FileState, List<File>> affectedFiles = patchInfo.getAffectedFiles();
      if (affectedFiles != null)
      {
        for (Entry<FileState, List<File>> entry : affectedFiles.entrySet())
        {
          List<File> files = entry.getValue();
          // Null file lists are skipped, so that state has no entry at all in the converted map.
          if (files != null)
          {
              List<Path> paths = new ArrayList<Path>();
              for (File file : files)
              {
                  paths.add(NioHelper.getInstance().getPath(file));
              }
              affectedFilePaths.put(entry.getKey(), paths);
            }
        }
      }

      // Overwritten files should only be processed during rollback
      Map<ComponentReference, Map<File, File>> overwrittenFiles = new HashMap<ComponentReference, Map<File, File>>();
      // On apply, overwrittenFiles is passed empty.
      if (patchInfo.isRollBack())
      {
        // For each component that will be added inspect all modified files and corresponding
        // backup location (if any) to determine overwritten files for replay
        List<InventoryComponentInfo> inventoryComps = patchInfo.getInventoryComponents();
        if (inventoryComps != null && !inventoryComps.isEmpty())
        {
          for (InventoryComponentInfo comp : inventoryComps)
          {
              // Only components with an ADD action are inspected for overwritten files.
              if (comp.getAction().isAdd())
              {
                  // Unchecked cast: the MODIFIED entry of the affected-file map is assumed to be a
                  // List of File.
                  List<File> modifiedFiles = (List<File>) comp.getAffectedFiles().get(FileState.MODIFIED);
                  Map<File, File> backupFiles = comp.getBackupFiles();

                  Map<File, File> modifiedFilesMap = new HashMap<File, File>();

                  // Both a non-empty modified list and a non-empty backup map are needed;
                  // otherwise the component gets no entry here.
                  if (modifiedFiles != null && !modifiedFiles.isEmpty() && backupFiles != null && !backupFiles.isEmpty())
                  {
                    // The reference carries the patch level as well as the name and version.
                    ComponentReference compRef = new ComponentReference(comp.getName(), comp.getVersion());
                    compRef.setPatchLevel(comp.getPatchLevel());

                    for (File modifiedFile : modifiedFiles)
                    {
                        // The backup map is looked up by File equality, so the modified file must
                        // be given in the same form as the backup key.
                        File backupFile = backupFiles.get(modifiedFile);
                        if(backupFile != null)
                        {
                            modifiedFilesMap.put(modifiedFile, backupFile);
                        }
                        else
                        {
                            // A modified file with no backup is only warned about and left out of
                            // the map.
                            _log.warning("No backup found for file "+modifiedFile);
                        }
                    }

                    // Stored even if every file lacked a backup, in which case the map is empty.
                    overwrittenFiles.put(compRef, modifiedFilesMap);
                  }
              }
          }
        }
      }

      // The handler receives the rollback flag, the Path-based affected files, the backup pairs
      // and the filled results in one call.
      patchHandler.processPatchUsingPaths(patch, patchInfo.isRollBack(), affectedFilePaths, overwrittenFiles, results);
    }
    catch (Exception e)
    {
        // Every exception, including runtime ones, is wrapped; the message names the patch ID
        // rather than the unique patch ID.
        throw new HomeOperationsException("A failure occurred while processing patch: " + patchInfo.getPatchId(), e);
    }
  }

    /**
     * Gets version and compatibility information
     * @return The version information
     * @throws HomeOperationsException on unexpected error
     */
    public VersionInfo getVersionInfo() throws HomeOperationsException
    {
        // Reports the release version of this code through the factory, with both flags passed as
        // true.
        return HomeOperationsFactory.getInstance().getVersionInfo(Version.getReleaseVersion(), true, true);
    }

    /**
     * Stages a patch for saveInventory; a null PatchInfo is ignored, a repeated patch ID replaces
     * the earlier entry, and the ID is first taken out of any pending removal.
     */
    public void addPatchToInventory(PatchInfo patchInfo) throws HomeOperationsException
    {
        if (patchInfo != null)
        {
            String patchId = patchInfo.getPatchId();

            if (_removedPatchInfos != null)
            {
                _removedPatchInfos.remove(patchId);
            }

            if (_addedPatchInfos == null)
            {
                _addedPatchInfos = new HashMap<String, PatchInfo>();
            }

            _addedPatchInfos.put(patchId, patchInfo);
        }
    }

    /**
     * Returns the live staging map, or null if nothing has been added since the last successful
     * save.
     */
    public Map<String, PatchInfo> getAddedPatchInfos()
    {
        return _addedPatchInfos;
    }

    /**
     * Stages a removal, taking the ID out of any pending add, so the later of an add and a remove
     * for the same ID wins.
     */
    public void removePatchFromInventory(PatchInfo patchInfo) throws HomeOperationsException
    {
        if (patchInfo != null)
        {
            String patchId = patchInfo.getPatchId();

            if (_addedPatchInfos != null)
            {
                _addedPatchInfos.remove(patchId);
            }

            if (_removedPatchInfos == null)
            {
                _removedPatchInfos = new HashMap<String, PatchInfo>();
            }

            _removedPatchInfos.put(patchId, patchInfo);
        }
    }

    /**
     * Returns the live staging map, or null if nothing has been removed since the last successful
     * save.
     */
    public Map<String, PatchInfo> getRemovedPatchInfos()
    {
        return _removedPatchInfos;
    }

    /**
     * Both staging maps go back to null, which saveInventory treats as nothing to save.
     */
    private void resetAddRemovePatchInfos()
    {
        // Patch infos have been saved, reset
        _addedPatchInfos = null;
        _removedPatchInfos = null;
    }

    /**
     * Writes staged patches to the inventory: added patches are saved as files and attached to
     * matching registry component infos, and removed patches have their files deleted and are
     * detached. This all runs under a locked registry that is unlocked with true on success and
     * false on failure.
     */
    public void saveInventory() throws HomeOperationsException
    {
        // Resolved lazily to "<inventory>/patches", at most once per save.
        Path patchesDir = null;

        Map<String, PatchInfo> addedPatchInfos = getAddedPatchInfos();
        Map<String, PatchInfo> removedPatchInfos = getRemovedPatchInfos();

        // With nothing staged, the registry is never locked and the call does nothing.
        if (addedPatchInfos != null || removedPatchInfos != null)
        {
            // A new handler for each save; the lock is taken through getLockedRegistry below.
            PatchLockedRegistryHandler patchLockedRegistryHandler = new PatchLockedRegistryHandler(getHome());
            try
            {
                RegistryHelper registryHelper = RegistryHelper.getInstance(getHome().getClassLoader());

                // Component modification is not supported only adding/removing patches
                Collection<com.oracle.cie.gdr.dao.rgy.ComponentInfo> installedComponentInfos = null;
                try
                {
                    // Read once from the locked registry and used by both the add and the remove
                    // loops.
                    installedComponentInfos = registryHelper.getInstalledComponentInfos(patchLockedRegistryHandler.getLockedRegistry());
                }
                catch (GdrException e)
                {
                    throw new HomeOperationsException("Failed to get locked registry for home: " + getHomeDir(), e);
                }

                // Save patches by adding to component infos in registry
                if (addedPatchInfos != null)
                {
                    for (PatchInfo patchInfo : addedPatchInfos.values())
                    {
                        if (patchesDir == null)
                        {
                            patchesDir = getHome().getInventoryDirectoryPath().resolve("patches");
                        }
                        // Builds a fresh DAO, so its install date is the moment of this save.
                        com.oracle.cie.gdr.dao.pch.Patch patch = getPatch(patchInfo);

                        Path patchFile = patchesDir.resolve(PatchHelper.getInstance().getPatchFileName(patchInfo.getPatchId()));
                        try
                        {
                            // A save failure is rethrown as HomeOperationsException, which the
                            // outer catch handles by calling unlockRegistry(false) before
                            // rethrowing.
                            PatchHelper.getInstance().save(patch, patchFile);
                        }
                        catch (DataHandlerException e)
                        {
                            throw new HomeOperationsException(
                                    "Failed to save patch to inventory: " + patchFile, e);
                        }

                        Map<ComponentInfo, ComponentCheckResult> patchComponents = patchInfo.getPatchComponents();
                        if (patchComponents != null && !patchComponents.isEmpty())
                        {
                            // Each patch component is matched by name and version, with the flag
                            // passed as false, and every matching registry entry is updated.
                            for (ComponentInfo componentInfo : patchComponents.keySet())
                            {
                                // Should update all components matching to ensure metadata components are updated regardless of component spec versions
                                List<com.oracle.cie.gdr.dao.rgy.ComponentInfo> regCompInfos = registryHelper.getComponentInfos(installedComponentInfos,
                                                                                           componentInfo.getName(),
                                                                                           componentInfo.getVersion(),
                                                                                           false);
                                for (com.oracle.cie.gdr.dao.rgy.ComponentInfo regCompInfo : regCompInfos)
                                {
                                    // removePatches is called with this same patch before
                                    // addPatch, so an existing entry it matches is replaced rather
                                    // than duplicated.
                                    regCompInfo.removePatches(Collections.singletonList(patch));
                                    regCompInfo.addPatch(patch);
                                }
                            }
                        }
                    }
                }

                // Remove patches from component infos in registry
                if (removedPatchInfos != null)
                {
                    for (PatchInfo patchInfo : removedPatchInfos.values())
                    {
                        if (patchesDir == null)
                        {
                            patchesDir = getHome().getInventoryDirectoryPath().resolve("patches");
                        }
                        Path patchFile = patchesDir.resolve(PatchHelper.getInstance().getPatchFileName(patchInfo.getPatchId()));
                        // A patch file that is already gone is not an error; only a failing delete
                        // aborts the save.
                        if (Files.exists(patchFile))
                        {
                            try
                            {
                                Files.delete(patchFile);
                            }
                            catch (IOException e)
                            {
                                throw new HomeOperationsException(
                                        "Failed remove patch from inventory: " + patchFile,
                                        e);
                            }
                        }

                        Map<ComponentInfo, ComponentCheckResult> patchComponents = patchInfo.getPatchComponents();
                        if (patchComponents != null && !patchComponents.isEmpty())
                        {
                            for (ComponentInfo componentInfo : patchComponents.keySet())
                            {
                              // Should update all components matching to ensure metadata components are updated regardless of component spec versions
                              List<com.oracle.cie.gdr.dao.rgy.ComponentInfo> regCompInfos = registryHelper.getComponentInfos(installedComponentInfos,
                                                                                         componentInfo.getName(),
                                                                                         componentInfo.getVersion(),
                                                                                         false);
                              for (com.oracle.cie.gdr.dao.rgy.ComponentInfo regCompInfo : regCompInfos)
                              {
                                  // Each call builds a new Patch DAO from the patch ID and the
                                  // home's class loader and passes it to removePatches.
                                  regCompInfo.removePatches(Collections.singletonList(new com.oracle.cie.gdr.dao.pch.Patch(patchInfo.getPatchId(),
                                                                                                      getHome().getClassLoader())));
                              }
                            }
                        }
                    }
                }
            }
            catch (HomeOperationsException e)
            {
              // Only HomeOperationsException is caught here; the registry is unlocked with false,
              // and an unlock failure is logged so the original exception is still the one thrown.
              try
              {
                  patchLockedRegistryHandler.unlockRegistry(false);
              }
              catch (GdrException ex)
              {
                _log.log(Level.SEVERE, "Failed to unlock registry for home: "+getHomeDir(), ex);
              }
              
              throw e;
            }

            // Patch infos have been saved, reset
            resetAddRemovePatchInfos();

            try
            {
                // This runs after the staging maps have been cleared, so if the unlock fails
                // nothing is left staged for a retry.
                patchLockedRegistryHandler.unlockRegistry(true);
            }
            catch (GdrException e)
            {
                throw new HomeOperationsException(
                        "Failed to unlock, persist and reload registry for home: " + getHomeDir(),
                        e);
            }
        }
    }

    /**
     * Returns every installed patch; the UPI keys are dropped.
     */
    public Set<PatchInfo> getInstalledPatchesFromInventory()
    {
        return new HashSet<PatchInfo>(getInstalledPatches(null).values());
    }

    /**
     * A null or empty ID set gives an empty map, not all patches; getInstalledPatches treats null
     * as all, so it is never called with null from here.
     */
    public Map<String, PatchInfo> getInstalledPatchesFromInventory(Set<String> uniquePatchIds)
    {
        return (uniquePatchIds == null || uniquePatchIds.isEmpty()) ?
               new HashMap<String, PatchInfo>() : getInstalledPatches(uniquePatchIds);
    }

    /**
     * Nothing to set up; the session mode is ignored.
     */
    public void initialize(SessionMode mode) throws HomeOperationsException 
    {
        // no-op
    }

    public void close() 
    {
        // no-op
    }

    /**
     * Always true, whether or not initialize was called.
     */
    public boolean isInitialized()
    {
        return true;
    }

    /**
     * Maps each installed patch's UPI to a PatchInfo, filtered by the given IDs when they are
     * non-null; a failure to read patches is logged at WARNING and gives an empty map.
     */
    protected Map<String, PatchInfo> getInstalledPatches(Set<String> uniquePatchIds)
    {
        Map<String, PatchInfo> installedPatches = new HashMap<String, PatchInfo>();

        Collection<com.oracle.cie.gdr.dao.pch.Patch> patches = null;
        try
        {
            patches = getHome().getInstalledPatches();
        }
        catch (GdrException e)
        {
            _log.log(Level.WARNING, "Failed to get installed patches from home " + getHome(), e);
        }

        if (patches != null)
        {
            for (com.oracle.cie.gdr.dao.pch.Patch patch : patches)
            {
                String uniquePatchId = patch.getUniquePatchId();
                // A null set accepts every patch; a non-null set, even an empty one, acts as a
                // filter.
                if ((uniquePatchIds == null) || uniquePatchIds.contains(uniquePatchId))
                {
                    // Patches sharing a UPI overwrite each other, so the last one read is kept.
                    installedPatches.put(uniquePatchId, getPatchInfo(patch));
                }
            }
        }

        return installedPatches;
    }

    /**
     * Converts a PatchInfo into the inventory Patch DAO; status, install date, installer version,
     * location and rollbackable flag are set here rather than taken from the PatchInfo.
     */
    public com.oracle.cie.gdr.dao.pch.Patch getPatch(PatchInfo patchInfo)
    {
        com.oracle.cie.gdr.dao.pch.Patch patch =
            new com.oracle.cie.gdr.dao.pch.Patch(getHome().getClassLoader());
        patch.setPatchId(patchInfo.getPatchId());
        patch.setUniquePatchId(patchInfo.getPatchUpi());
        patch.setDescription(patchInfo.getDescription());
        patch.setStatus(Status.installed);
        // The install date is the current time on each call, so converting the same PatchInfo
        // twice gives different dates.
        patch.setInstallDate(Calendar.getInstance());
        patch.setInstallerVersion(Version.getReleaseVersion());
        // Location is relative: patch ID "123" gives "oneoffs/123" on Unix and "oneoffs\123" on
        // Windows.
        patch.setLocation("oneoffs" + File.separator + patchInfo.getPatchId());
        patch.setRollbackable(true);

        Map<ComponentInfo, ComponentCheckResult> patchComponents = patchInfo.getPatchComponents();
        if (patchComponents != null && !patchComponents.isEmpty())
        {
            List<ComponentReference> compRefs = new ArrayList<ComponentReference>();
            // Only name and version go into each reference; the patch level and the check result
            // are dropped.
            for (ComponentInfo componentInfo : patchComponents.keySet())
            {
                compRefs.add(new ComponentReference(componentInfo.getName(),
                                                    componentInfo.getVersion(),
                                                    getHome().getClassLoader()));
            }
            patch.setComponents(compRefs);
        }

        List<String> bugs = patchInfo.getBugList();
        // A null or empty bug list leaves the DAO without a BugList rather than setting an empty
        // one.
        if (bugs != null && !bugs.isEmpty())
        {
            BugList bugList = new BugList(getHome().getClassLoader());
            bugList.setBugs(bugs.toArray(new String[bugs.size()]));
            patch.setBugList(bugList);
        }

        List<String> preReqs = patchInfo.getPreReqs();
        // Prerequisites are stored as a PatchDependencies built from the IDs, in list order.
        if (preReqs != null && !preReqs.isEmpty())
        {
            patch.setPatchDependencies(new PatchDependencies(preReqs.toArray(new String[preReqs.size()]),
                                                             getHome().getClassLoader()));
        }

        List<Locale> languages = patchInfo.getLanguages();
        if (languages != null && !languages.isEmpty())
        {
            List<com.oracle.cie.gdr.dao.pch.Locale> localeDaos = new ArrayList<com.oracle.cie.gdr.dao.pch.Locale>();
            // Each java.util.Locale is wrapped in the DAO locale type, using the home's class
            // loader.
            for (Locale locale : languages)
            {
                localeDaos.add(new com.oracle.cie.gdr.dao.pch.Locale(locale, getHome().getClassLoader()));
            }
            patch.setLocales(localeDaos);
        }

        return patch;
    }

    /**
     * Inverse of getPatch: it rebuilds a PatchInfo from the DAO with fresh check results, and it
     * gives empty rather than null lists for bugs, prerequisites and languages.
     */
    public PatchInfo getPatchInfo(final com.oracle.cie.gdr.dao.pch.Patch patch)
    {
        Map<ComponentInfo, ComponentCheckResult> patchComponents =
            new HashMap<ComponentInfo, ComponentCheckResult>();
      
        List<ComponentReference> componentReferences = patch.getComponents();
        if (componentReferences != null)
        {
            for (ComponentReference componentReference : componentReferences)
            {
              // Components are rebuilt from name and version only; each one gets a newly created
              // check result with no outcome set here.
              ComponentInfo componentInfo = HomeOperationsFactory.getInstance()
                  .getComponentInfo(componentReference.getName(),
                                    componentReference.getVersion());
              patchComponents.put(componentInfo, 
                                  PatchFactoryImpl.instance().createComponentCheckResult(new ComponentWrapper(componentInfo)));
            }
        }

        List<String> bugList = new ArrayList<String>();
        BugList patchBugList = patch.getBugList();
        if (patchBugList != null)
        {
            String[] bugs = patchBugList.getBugs();
            // A null or empty bug array leaves the list empty.
            if (bugs != null && bugs.length > 0)
            {
                bugList.addAll(Arrays.asList(bugs));
            }
        }

        List<String> preReqs = new ArrayList<String>();
        PatchDependencies patchDependencies = patch.getPatchDependencies();
        if (patchDependencies != null)
        {
            String[] patchIds = patchDependencies.getPatchIds();
            if (patchIds != null && patchIds.length > 0)
            {
                preReqs.addAll(Arrays.asList(patchIds));
            }
        }

        List<Locale> languages = new ArrayList<Locale>();
        List<com.oracle.cie.gdr.dao.pch.Locale> locales = patch.getLocales();
        if (locales != null)
        {
            for (com.oracle.cie.gdr.dao.pch.Locale locale : locales)
            {
                String lang = locale.getLanguage();
                // Locales without a language are skipped; a null country becomes "", so ("en",
                // null) gives Locale("en", "").
                if (lang != null && !lang.isEmpty())
                {
                    String country = locale.getCountry();
                    languages.add(new Locale(lang, country != null ? country : ""));
                }
            }
        }

        // Several argument slots are passed null and one is passed false; the install date is
        // carried over from the DAO.
        return HomeOperationsFactory.getInstance().getPatchInfo(patch.getPatchId(),
                                                                patch.getUniquePatchId(),
                                                                null, patchComponents, null, false,
                                                                bugList, patch.getDescription(), preReqs,
                                                                languages, null, patch.getInstallDate());
    }

    /**
     * Adapts a PatchInfo to the Patch interface for the check-result factory and handler; the type
     * is always SINGLETON_PATCH, and only the subtype, IDs, components and inventory components
     * come from the PatchInfo.
     */
    class PatchWrapper implements Patch
    {
        private PatchInfo _patchInfo;

        public PatchWrapper(PatchInfo patchInfo)
        {
            _patchInfo = patchInfo;
        }

        public PatchType getPatchType()
        {
            return PatchType.SINGLETON_PATCH;
        }

        public PatchSubType getPatchSubType()
        {
            return _patchInfo.getPatchSubType();
        }

        public String getPatchId()
        {
            return _patchInfo.getPatchId();
        }

        public String getPatchUpi()
        {
            return _patchInfo.getPatchUpi();
        }

        /**
         * Builds a new list on each call, wrapping each patch component key; a null component map
         * gives an empty list.
         */
        public List<PatchInventory.Component> getComponents()
        {
            List<PatchInventory.Component> components = new ArrayList<PatchInventory.Component>();

            Map<ComponentInfo, ComponentCheckResult> patchComponents = _patchInfo.getPatchComponents();
            if (patchComponents != null)
            {
                for (ComponentInfo componentInfo : patchComponents.keySet())
                {
                    components.add(new ComponentWrapper(componentInfo));
                }
            }

            return components;
        }

        public List<InventoryComponentInfo> getInventoryComponents()
        {
            return _patchInfo.getInventoryComponents();
        }

        /**
         * This and the remaining accessors supply no data: lists, strings and the bundle are null,
         * cloneMetadata does nothing, and verifyHash reports false.
         */
        public List<PatchDeployArtifact> getPatchDeployArtifacts()
        {
            return null;
        }

        public List<PatchInventory> getPatchInventories()
        {
            return null;
        }

        public void cloneMetadata(String destinationPatchLoc)
            throws PatchMetadataWritingException
        {
        }

        public List<Patch> getSubPatches()
        {
            return null;
        }

        public String createHash()
        {
            return null;
        }

        public boolean verifyHash()
        {
            return false;
        }

        public String getPatchDescription()
        {
            return null;
        }

        public List<PatchActions> getActions()
        {
            return null;
        }

        public List<PatchChecksum> getChecksums()
        {
            return null;
        }

        public List<PatchAutomation> getAutomations()
        {
            return null;
        }

        public List<String> getOrderedSubPatchId()
        {
            return null;
        }

        public String getPatchLocation()
        {
            return null;
        }

        public SystemPatchBundle getSystemPatchBundle()
        {
            return null;
        }


        public List<MaintenanceAliasActionHolder> getMaintenanceAliasActionHolders()
        {
            return null;
        }
    }

    /**
     * Adapts a ComponentInfo to the patch inventory component interface, exposing its name,
     * version and patch level.
     */
    class ComponentWrapper implements PatchInventory.Component
    {
        private ComponentInfo _componentInfo;

        public ComponentWrapper(ComponentInfo componentInfo)
        {
            _componentInfo = componentInfo;
        }

        public String getName()
        {
            return _componentInfo.getName();
        }

        public String getVersion()
        {
            return _componentInfo.getVersion();
        }

        public String getPatchLevel()
        {
            return _componentInfo.getPatchLevel();
        }

        /**
         * Every wrapped component reports not required and has no option string.
         */
        public Boolean isRequired()
        {
            return false;
        }

        public String getOptString()
        {
            return null;
        }

        /**
         * equals and hashCode both delegate to the wrapped ComponentInfo, so two wrappers over
         * equal infos act as the same key in check results.
         */
        @Override
        public boolean equals(Object o)
        {
            if (this == o)
            {
                return true;
            }

            if (!(o instanceof ComponentWrapper))
            {
                return false;
            }

            ComponentWrapper that = (ComponentWrapper)o;

            return _componentInfo.equals(that._componentInfo);
        }

        @Override
        public int hashCode()
        {
            return _componentInfo.hashCode();
        }

        @Override
        public String toString()
        {
            return _componentInfo.toString();
        }
    }

  /**
   * Cache key pairing a unique patch ID with a home; two keys are equal when both parts are equal
   * or both null.
   */
  class PatchHandlerKey
  {
    private String _patchId;
    private Home _home;
    
    public PatchHandlerKey(String patchId, Home home)
    {
      _patchId = patchId;
      _home = home;
    }
    
    public String getPatchId()
    {
      return _patchId;
    }
    
    public Home getHome()
    {
      return _home;
    }
    
    @Override
    public int hashCode()
    {
      // For example, patch ID hash h1 and home hash h2 give h1 + 31*h2, wrapping on int overflow;
      // a null part counts as 0, which keeps it consistent with equals.
      return (_patchId != null ? _patchId.hashCode() : 0)+(31*(_home != null ? _home.hashCode() : 0));
    }
    
    @Override
    public boolean equals(Object o)
    {
      if (this == o)
      {
        return true;
      }

      if (!(o instanceof PatchHandlerKey))
      {
        return false;
      }

      PatchHandlerKey that = (PatchHandlerKey)o;
      String thisPatchId = this.getPatchId();
      Home thisHome = this.getHome();
      String thatPatchId = that.getPatchId();
      Home thatHome = that.getHome();

      // Null-safe comparison of both parts: a null patch ID or home only equals another null.
      return
        ((thisPatchId != null ? thisPatchId.equals(thatPatchId) : thatPatchId == null) &&
          (thisHome != null ? thisHome.equals(thatHome) : thatHome == null));
    }
  }
}
