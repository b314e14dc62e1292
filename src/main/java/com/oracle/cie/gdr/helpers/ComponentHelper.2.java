package com.oracle.cie.gdr.helpers;
import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.FileCopy;
import com.oracle.cie.dependency.mgmt.Artifact;
import com.oracle.cie.dependency.mgmt.DependencyManagementException;
import com.oracle.cie.dependency.mgmt.DependencyManagementFactory;
import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.FileTarget;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cmn.ResourceBundleInfo;
import com.oracle.cie.gdr.dao.cpd.ArtifactFile;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.FileGroup;
import com.oracle.cie.gdr.dao.facfg.Config;
import com.oracle.cie.gdr.dao.facfg.ConfigFiles;
import com.oracle.cie.gdr.dao.nfo.InstallerComponentInfo;
import com.oracle.cie.gdr.nio.NioCopy;
import com.oracle.cie.gdr.nio.NioDelete;
import com.oracle.cie.gdr.nio.NioDeleteOnExitHook;
import com.oracle.cie.gdr.nio.NioHelper;
import com.oracle.cie.gdr.packaging.PackagerComponentTarget;
import com.oracle.cie.gdr.services.RepositoryService;
import com.oracle.cie.gdr.services.ServiceHolder;
import com.oracle.cie.gdr.services.VariableResolverService;
import com.oracle.cie.gdr.utils.ChecksumCache;
import com.oracle.cie.gdr.utils.ComponentArchiveSplitter;
import com.oracle.cie.gdr.utils.ComponentArchiveUtils;
import com.oracle.cie.gdr.utils.FileUtils;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.rest.Repository;
import com.oracle.cie.rest.RepositoryType;
import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.glcm.opatch.common.api.ArtifactType;

public class ComponentHelper extends GdrHelper<Component> {
    private static final Logger _log = Logger.getLogger(ComponentHelper.class.getName());
    private static File _configFile;
    
    /**
     * Reconstitute a Component element from a ship home
     * @param shiphomeRoot the root shiphome directory (&lt;shiphome root&gt;/Disk1)
     * @param name name of the component
     * @param version version of the component
     * @param cinfo installer component info, used to determine the disk number (may be null)
     * @return a valid component object
     * @throws IOException
     * @throws DataHandlerException
     * @throws GdrException 
     */
    public Component getComponentArchiveFromShipHome(Path shiphomeRoot, String name, String version, InstallerComponentInfo cinfo) throws IOException, DataHandlerException, GdrException {
        // check for patch version of component definition first
        Path compArchiveDir = getComponentArchiveDir(shiphomeRoot, name, version);
        Path patchesDir = compArchiveDir.resolve("patches");
        Path compDefFile = null;
        if (Files.isDirectory(patchesDir)) {
            compDefFile = patchesDir.resolve(getComponentDefFileName());
            if (Files.exists(compDefFile)) {
                _log.fine("Using patched component definition found at " + compDefFile);
            } else {
                compDefFile = null;
            }
        }
        if (compDefFile == null) {
            compDefFile = compArchiveDir.resolve(getComponentDefFileName());
            _log.fine("Using component definition found at " + compDefFile);
        }
        
        if (_log.isLoggable(Level.FINER)) {
            _log.finer("Creating root wrapper from shiphomeRoot=" + shiphomeRoot + " for " + name + " at " + compDefFile);
        }
        Component component = getRootWrapper(compDefFile);
        validateComponent(name, version, component, compDefFile);
        
        setResourcesBundleInfo(component, shiphomeRoot.resolve(getShipHomePath()));
        
        if (cinfo != null) {
            // Determine disk number from cinfo file
            int disk = cinfo.getDisk();
            if (disk != 1) {
                component.setDisk(disk);
                Path parentDir = shiphomeRoot.getParent();
                if (parentDir.getFileName().toString().startsWith("Disk")) {
                    parentDir = parentDir.getParent().resolve("Disk" + disk);
                    compArchiveDir = getComponentArchiveDir(getStageDir(parentDir), name, version);
                    _log.finer("Modified disk location for component " + component + " to " + compArchiveDir);
                }
                else {
                    _log.finer("Attempt to modify disk number for component " + component + " failed for " + compArchiveDir);
                }
            }
        }
        component.setArchiveLocation(compArchiveDir);
        
        return component;
    }
    
    /**
     * Gets the location for the extracted component directory
     * @param metaDataRoot the meta data root location
     * @param ref the reference object
     * @return the location for the extracted component directory
     */
    public File getComponentArchiveDir(File metaDataRoot, Reference ref) {
        return getComponentArchiveDir(metaDataRoot, ref.getName(), ref.getVersion());
    }
    
    /**
     * Gets the location for the extracted component directory
     * @param metaDataRoot the meta data root location
     * @param componentName the component name
     * @param componentVersion the component version
     * @return the location for the extracted component directory
     */
    public File getComponentArchiveDir(File metaDataRoot, String componentName, String componentVersion) {
        return getComponentArchiveDir(NioHelper.getInstance().getPath(metaDataRoot), 
                                      componentName, 
                                      componentVersion).toFile();
    }
    
    /**
     * Gets the location for the extracted component directory
     * @param metaDataRoot the meta data root location
     * @param componentName the component name
     * @param componentVersion the component version
     * @return the location for the extracted component directory
     */
    public Path getComponentArchiveDir(Path metaDataRoot, String componentName, String componentVersion) {
        return metaDataRoot.resolve(getComponentArchivePath(componentName, componentVersion));
    }
    
    /**
     * Gets the relative location for the CARB within the archive
     * @param componentName the component name
     * @param componentVersion the component version
     * @return the relative location for the CARB within the archive (getComponentArchivePath() prefixed with the install and stage directories)
     */
    public String getComponentArchiveCarbPath(String componentName, String componentVersion) {
        return getInstallDir() + "/" + getStageDir() + "/" + getComponentArchivePath(componentName, componentVersion);
    }
    
    /**
     * Gets the relative location for the component archive
     * @param componentName the component name
     * @param componentVersion the component version
     * @return the relative location for the component archive
     */
    public String getComponentArchivePath(String componentName, String componentVersion) {
        return getShipHomePath() + "/" + getFormattedName(componentName) + "/" + componentVersion;
    }
    
    /**
     * Gets the relative location for the repository component data
     * @param componentName the component name
     * @param componentVersion the component version
     * @return the relative location for the repository component data
     */
    public String getRepositoryComponentArchiveDataPath(String componentName, String componentVersion) {
        return getInstallDir() + "/" + getStageDir() + "/" + getComponentArchivePath(componentName, componentVersion) + "/" + getDataFilesExtractedDir();
    }
    
    /**
     * Saves the components within a collection to a shiphome structure by creating a Component.xml from
     * the component object.
     * 
     * @param dir the directory where the shiphome structure is assumed to exist
     * @param clearSourceFields if true this will clear any source fields from FileTarget objects within the ComponentTarget objects
     * @param comps the Collection of components
     */
    public void saveComponentsInShipHomeStructure(File dir, boolean clearSourceFields, Collection<Component> comps) throws GdrException, IOException, DataHandlerException {
        saveComponentsInShipHomeStructure(NioHelper.getInstance().getPath(dir), clearSourceFields, comps);
    }
    
    /**
     * Saves the components within a collection to a shiphome structure by creating a Component.xml from
     * the component object.
     * 
     * @param dir the directory where the shiphome structure is assumed to exist
     * @param clearSourceFields if true this will clear any source fields from FileTarget objects within the ComponentTarget objects
     * @param comps the Collection of components
     */
    public void saveComponentsInShipHomeStructure(Path dir, boolean clearSourceFields, Collection<Component> comps) throws GdrException, IOException, DataHandlerException {
        saveComponentsInShipHomeStructure(dir, clearSourceFields, comps, true);
    }

    /**
     * Saves the components within a collection to a shiphome structure by creating a Component.xml from
     * the component object.
     * 
     * @param dir the directory where the shiphome structure is assumed to exist
     * @param clearSourceFields if true this will clear any source fields from FileTarget objects within the ComponentTarget objects
     * @param comps the Collection of components
     * @param defaultoverwrite whether to overwrite an existing Component Archive.
     *                         May be overridden by replaces in component input.
     */
    public void saveComponentsInShipHomeStructure(File dir, boolean clearSourceFields, Collection<Component> comps, boolean defaultoverwrite) throws GdrException, IOException, DataHandlerException {
        saveComponentsInShipHomeStructure(NioHelper.getInstance().getPath(dir), clearSourceFields, comps, defaultoverwrite);
    }
    
    /**
     * Saves the components within a collection to a shiphome structure by creating a Component.xml from
     * the component object.
     * 
     * @param dir the directory where the shiphome structure is assumed to exist
     * @param clearSourceFields if true this will clear any source fields from FileTarget objects within the ComponentTarget objects
     * @param comps the Collection of components
     * @param defaultoverwrite whether to overwrite an existing Component Archive.
     *                         May be overridden by replaces in component input.
     */
    public void saveComponentsInShipHomeStructure(Path dir, boolean clearSourceFields, Collection<Component> comps, boolean defaultoverwrite) throws GdrException, IOException, DataHandlerException {
        if (!Files.exists(dir)) {
            Files.createDirectories(dir);
            if (!Files.exists(dir)) {
                GdrException ex = new GdrException("Directory specified did not exist and could not be created: " + dir);
                _log.throwing(ComponentHelper.class.getName(), "saveComponentsInShipHomeStructure", ex);
                throw ex;
            }
        }
        else if (!Files.isDirectory(dir)) {
            GdrException ex = new GdrException("Directory specified was not a directory: " + dir);
            _log.throwing(ComponentHelper.class.getName(), "saveComponentsInShipHomeStructure", ex);
            throw ex;
        }
        
        // get config files if available
        if (comps != null && !comps.isEmpty()) {
            ConfigFiles configFiles = new ConfigFiles();
            if ((getConfigFile() != null) && getConfigFile().exists()) {
                configFiles = ConfigFilesHelper.getInstance().getConfigFiles(getConfigFile());
            }
            
            for (Component c: comps) {
                // see if ComponentArchive needs to be created or not
                Path compDir = getComponentArchiveDir(dir, c.getName(), c.getVersion());
                Path compDefFile = compDir.resolve(getComponentDefFileName());
                boolean overwrite = defaultoverwrite;
                
                // always create Component Archive if this component replaces an existing one
                if (c.hasReplaces()) {
                    for (Component replaced: c.getReplaces()) {
                        if (c.getVersion().compareTo(replaced.getVersion()) == 0) {
                            overwrite = true;
                            break;
                        }
                    }
                }
                
                // create Component Archive
                if (overwrite ||  !Files.exists(compDefFile)) {
                    Component component = c.copy();
                    mergeComponentDefinitions(component, component.getComponentExtensions());
                    addComponentFileTypes(component, configFiles);
                    if (clearSourceFields) {
                        clearSourceFields(component);
                    }
    
                    // create our directory structure
                    if (!Files.exists(compDir)) {
                        Files.createDirectories(compDir);
                    }
                    
                    save(component, compDefFile);
    
                    // finally get resources that need to be copied to shiphome
                    ResourceBundleInfo rbi = component.getResourceBundleInfo();
                    if (rbi != null) {
                        Path resourceLocation = rbi.getResourceLocationPath();
                        if (resourceLocation != null) {
                            Path destResourcesDir = compDir.resolve("resources");
                            Path srcResourcesDir = null;
                            FileSystem carbFileSystem = null;
                            if (component.isCarb()) {
                                carbFileSystem = FileSystems.newFileSystem(resourceLocation, null);
                                srcResourcesDir = carbFileSystem.getPath(getResourceLocation(rbi.getName(), rbi.getVersion()));
                            }
                            else if (Files.isDirectory(resourceLocation)) {
                                srcResourcesDir = resourceLocation.resolve(getResourceLocation(rbi.getName(), rbi.getVersion()));
                            }
                            
                            if (srcResourcesDir != null && Files.isDirectory(srcResourcesDir)) {
                                NioCopy.copy(srcResourcesDir, destResourcesDir, getGlobalExcludeFilter());
                            }
                            
                            if (carbFileSystem != null) {
                                try {carbFileSystem.close();} catch(IOException ioe){}
                            }
                        }
                    }
                }
            }
        }
    } 

    /**
     * Add component file type mappings information to the component model
     * @param component
     * @param configFiles 
     */
    private void addComponentFileTypes(Component component, ConfigFiles configFiles) throws IOException, DataHandlerException, GdrException {
        List<ArtifactFile> artifactFiles = new ArrayList<>();
        List<Config> configs = configFiles.getConfigList();
        if (configs != null && !configs.isEmpty()) {
            HashSet<Path> fileTargets = new HashSet<>();
            // build up a Set of all FileTargets for this component
            for (ComponentTarget target: component.getComponentTargets()) {
                for (FileTarget fileTarget: target.getFileTargets()) {
                    // compare at Path level
                    Path dest = FileSystems.getDefault().getPath(fileTarget.getDest());
                    fileTargets.add(dest);
                }
            }

            for (Config config: configs) {
                Path location = FileSystems.getDefault().getPath(config.getLocation(), config.getName());
                if (fileTargets.contains(location)) {
                    ArtifactFile artifact = new ArtifactFile(location, ArtifactType.CONFIG.getName().toLowerCase());
                    artifactFiles.add(artifact);
                }
            }
            
            if (artifactFiles.size() > 0) {
                component.setFileTypeMapping(artifactFiles);
            }
        }
    }
    
    /**
     * @return the config file use for recording file/dir types
     */
    public File getConfigFile() {
        return _configFile;
    }
    
    /**
     * Set an config file use for recording file/dir types
     * @param configFile the file
     */
    public void setConfigFile(File configFile) {
        _configFile = configFile;
    }
    
    public void saveComponentsInRepositoryStructure(Repository repository, Collection<Component> comps) throws GdrException, IOException, DataHandlerException {
        if (repository == null) {
            GdrException ex = new GdrException("The repository specified was null.");
            _log.throwing(ComponentHelper.class.getName(), "saveComponentsInRepositoryStructure", ex);
            throw ex;
        }
        
        if (!repository.getType().isCache()) {
            GdrException ex = new GdrException("The repository specified was not a " + RepositoryType.CACHE + " repository.");
            _log.throwing(ComponentHelper.class.getName(), "saveComponentsInRepositoryStructure", ex);
            throw ex;
        }
        
        try {
            if (comps != null && !comps.isEmpty()) {
                for (Component c: comps) {
                    if (c.isCarb()) {
                        copyCarbs(c, repository.getCacheLocation());
                    }
                    else {
                        createCarbs(c, repository.getCacheLocation());
                    }
                }
            }
        }
        catch (DependencyManagementException dme) {
            throw new GdrException(dme);
        }
    }
    
    private void copyCarbs(Component c, File installRepo) throws IOException, DataHandlerException, DependencyManagementException, GdrException {
        Collection<ComponentTarget> targets = c.getComponentTargets();
        for (ComponentTarget target: targets) {
            Component targetComponent = target.getComponent();
            
            if(target instanceof PackagerComponentTarget) {
                PackagerComponentTarget packagerTarget = (PackagerComponentTarget)target;
                targetComponent = packagerTarget.getFileMapComponent();
            }
            
            Artifact carbArtifact = targetComponent.getCarbArtifact();
            if (carbArtifact == null) {
                carbArtifact = DependencyManagementFactory.getInstance().getArtifact("com.oracle.cie.gdr.carb",
                                            targetComponent.getName(),
                                            targetComponent.getVersion(),
                                            "carb");
            }

            File carbDest = carbArtifact.getLocalLocation(installRepo);
            if (!carbDest.exists()) {
                FileCopy.copy(targetComponent.getArchiveLocation(), carbDest);
            }
        }
        
        // handle componentinfo artifact if necessary
        File componentInfoFile = c.getComponentInfoFile();
        if (componentInfoFile != null) {
            Artifact componentInfoArtifact = c.getComponentInfoArtifact();
            if (componentInfoArtifact == null) {
                componentInfoArtifact = DependencyManagementFactory.getInstance().getArtifact("com.oracle.cie.gdr.carb.info",
                        c.getName(),
                        c.getVersion(),
                        "xml",
                        RepositoryService.getVersionQualifier());
            }
            FileCopy.copy(componentInfoFile, componentInfoArtifact.getLocalLocation(installRepo));
        }
    }
    
    private void createCarbs(Component c, File installRepo) throws IOException, DataHandlerException, DependencyManagementException, GdrException {
        Map<Artifact,File> createdCarbs = new LinkedHashMap<>();
        Map<Artifact,File> createdArtifacts = createCarb(c, installRepo);
        for (Map.Entry<Artifact, File> entry: createdArtifacts.entrySet()) {
            if ("carb".equals(entry.getKey().getType())) {
                createdCarbs.put(entry.getKey(), entry.getValue());
            }
        }
        if (c.hasComponentExtensions()) {
            for (Component extension: c.getComponentExtensions()) {
                createdArtifacts = createCarb(extension, installRepo);
                for (Map.Entry<Artifact, File> entry: createdArtifacts.entrySet()) {
                    if ("carb".equals(entry.getKey().getType())) {
                        createdCarbs.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
        
        if (!createdCarbs.isEmpty()) {
            ComponentArchiveUtils.createComponentInfos(createdCarbs, installRepo, RepositoryService.getVersionQualifier(), true);
        }
    }
    
    private Map<Artifact,File> createCarb(Component c, File installRepo) throws IOException, DataHandlerException, DependencyManagementException, GdrException {
        // create installer carb
        ComponentArchiveSplitter splitter = new ComponentArchiveSplitter(c, installRepo, RepositoryService.getVersionQualifier()) {
            @Override
            protected Component getComponent(File stageDir, Reference compRef) throws IOException, DataHandlerException, GdrException {
                return super.getComponent(stageDir, compRef);
            }
        };
        
        boolean targetedCarbs;
        // the TARGETED_CARBS variable, when set, overrides the default of true
        targetedCarbs = true;
        if (VariableResolverService.getVariableResolverService().getVariable("TARGETED_CARBS") != null) {
            targetedCarbs=Boolean.parseBoolean(VariableResolverService.getVariableResolverService().get("TARGETED_CARBS"));
        }

        splitter.setOutputDirRepositoryLayout(true);
        splitter.setCreateCarbPoms(true);
        splitter.setCreateComponentInfo(true);
        splitter.setCreateTargetedCarbs(targetedCarbs);
        return splitter.split();
    }
    
    /**
     * Removes the components from a shiphome structure
     * @param components a collection of Components
     * @param metaDataRoot the directory where the shiphome structure exists
     */
    public void removeComponents(Collection<Component> components, File metaDataRoot) {
        removeComponents(components, NioHelper.getInstance().getPath(metaDataRoot));
    }

    /**
     * Removes the components from a shiphome structure
     * @param components a collection of Components
     * @param metaDataRoot the directory where the shiphome structure exists
     */
    public void removeComponents(Collection<Component> components, Path metaDataRoot) {
        for (Component c: components) {
            Path compDir = getComponentArchiveDir(metaDataRoot, c.getName(), c.getVersion());
            // remove all files
            if (Files.exists(compDir)) {
                Path componentFile = compDir.resolve(getComponentDefFileName());
                try {
                    if (Files.exists(componentFile)) {
                        Files.delete(componentFile);
                        if (Files.exists(componentFile)) {
                            _log.warning("Unable to delete component file " + componentFile);
                            NioDeleteOnExitHook.add(componentFile);
                        }
                    }
                }
                catch (IOException ioe) {
                    // schedule for deletion on exit instead
                    _log.warning("Unable to delete component file " + componentFile);
                    NioDeleteOnExitHook.add(componentFile);
                }
                
                // delete resources directory
                Path resourcesDir = compDir.resolve("resources");
                if (Files.exists(resourcesDir)) {
                    NioDelete.delete(resourcesDir);
                }
            }
            
            // delete tree if empty
            try {
                if (Files.exists(compDir) && FileUtils.isDirectoryEmpty(compDir)) {
                    Files.delete(compDir);
                }
                compDir = compDir.getParent();
                if (compDir != null) {
                    if (Files.exists(compDir) && FileUtils.isDirectoryEmpty(compDir)) {
                        Files.delete(compDir);
                    }
                    compDir = compDir.getParent();
                    if (compDir != null && Files.exists(compDir) && FileUtils.isDirectoryEmpty(compDir)) {
                        Files.delete(compDir);
                    }
                }
            }
            catch(IOException ioe) {
                _log.warning("Unable to delete component file " + compDir);
                NioDelete.delete(compDir);
            }
        }
    }

    public String getComponentName(Component component) {
        return getComponentName(component.getName(), component.getVersion());
    }
    
    public String getComponentName(String component, String version) {
        return component + "_" + version;
    }
    
    private boolean expandFileGroup(FileGroup fileGroup, ServiceHolder serviceHolder) throws GdrException {
        boolean fileDupChecks = !Boolean.valueOf(serviceHolder.getVariableResolverService().get(serviceHolder.getNamespace(),
                "DISABLE_COMPONENT_DUPCHECKS"));
        boolean fileChecksums = Boolean.valueOf(serviceHolder.getVariableResolverService().get(serviceHolder.getNamespace(),
                "COMPONENT_FILE_CHECKSUMS"));
        ChecksumCache checksumCache = null;
        if (fileDupChecks || fileChecksums) {
            checksumCache = new ChecksumCache();
        }
        return expandFileGroup(fileGroup, null, null, checksumCache, serviceHolder, fileDupChecks, fileChecksums);
    }
}
