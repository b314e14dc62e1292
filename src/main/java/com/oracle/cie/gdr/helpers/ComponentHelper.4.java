package com.oracle.cie.gdr.helpers;
import com.oracle.cie.common.util.Delete;
import com.oracle.cie.common.util.IObjectStore;
import com.oracle.cie.common.util.JarHelper;
import com.oracle.cie.common.util.ObjectStoreManager;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.FileTarget;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.carbdiff.Strategy;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.Directory;
import com.oracle.cie.gdr.dao.cpd.FileGroup;
import com.oracle.cie.gdr.dao.cpd.FileMap;
import com.oracle.cie.gdr.dao.cpd.Modifier;
import com.oracle.cie.gdr.dao.cpd.Permission;
import com.oracle.cie.gdr.dao.cpd.RepoDirectory;
import com.oracle.cie.gdr.dao.cpd.RepoFile;
import com.oracle.cie.gdr.dao.cpd.RepoFileSet;
import com.oracle.cie.gdr.deinstallation.DeInstallerShutdownHook;
import com.oracle.cie.gdr.services.RepositoryService;
import com.oracle.cie.gdr.services.RuleEvaluationService;
import com.oracle.cie.gdr.services.ServiceHolder;
import com.oracle.cie.gdr.services.VariableResolverService;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.gdr.utils.MsidUtil;
import com.oracle.cie.nextgen.common.DirectoryVerifier;
import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ComponentHelper extends GdrHelper<Component> {

    private static final Logger _log = Logger.getLogger(ComponentHelper.class.getName());

    private boolean compactFileGroup(FileGroup fileGroup,
                                     ServiceHolder serviceHolder) throws GdrException
    {
        if (!serviceHolder.getRuleEvaluationService().evaluateRules(fileGroup.getRules(), RuleEvaluationService.Mode.RUNTIME))
            return false;

        List<Directory> dirs = fileGroup.getDirectories();
        List<com.oracle.cie.gdr.dao.cpd.File> files = fileGroup.getFiles();
        if (dirs != null && !dirs.isEmpty()) {
            Directory dir;
            boolean dirsRemoved = false;
            for (Iterator<Directory> it = dirs.iterator(); it.hasNext();) {
                dir = it.next();
                if (!compactFileGroup(dir, serviceHolder)) {
                    it.remove();
                    dirsRemoved = true;
                }
            }
            if (dirsRemoved)
                fileGroup.setDirectories(dirs);
        }

        if (files != null && !files.isEmpty()) {
            com.oracle.cie.gdr.dao.cpd.File file;
            boolean filesRemoved = false;
            for (Iterator<com.oracle.cie.gdr.dao.cpd.File> it = files.iterator(); it.hasNext();) {
                file = it.next();
                if (!serviceHolder.getRuleEvaluationService().evaluateRules(file.getRules(), RuleEvaluationService.Mode.RUNTIME) ||
                    !serviceHolder.getPlatformService().hasOsFamily(file.getOsFamily()))
                {
                    it.remove();
                    filesRemoved = true;
                }
            }
            if (filesRemoved)
                fileGroup.setFiles(files);
        }

        return true;
    }

    public List<FileTarget> getFilesForPackaging(ComponentTarget target,
                                                 Mode packagingMode) throws GdrException
    {
        List<FileTarget> fileTargets = null;
        if (target != null) {
            FileMap fileMap = target.getComponentFileMap();
            if (!fileMap.isExpanded()) {
                if (_log.isLoggable(Level.FINE))
                    _log.fine("Expanding file-map with symbol " + fileMap.getSymbol() + " from component " + target.getComponent());
                expandRepoEntries(fileMap, target.getServicesHolder(), target);
                // if it was empty, remove all the sub-directories, etc. to make the fileMap empty
                if (!expandFileGroup(fileMap, target.getServicesHolder()))
                    fileMap.clear();
                fileMap.setExpanded(true);
            }
            
            fileTargets = getFilesForPackaging(target.getComponentFileMap(),
                                               target.getGlobalPermissions(),
                                               packagingMode);
        }
        return fileTargets;
    }

    private void expandRepoEntries(FileGroup fileGroup,
                                   ServiceHolder serviceHolder,
                                   ComponentTarget target) throws GdrException
    {
        if (fileGroup == null) {
            GdrException ex = new GdrException("The file-group provided was null.");
            _log.throwing(ComponentHelper.class.getName(), "expandRepoEntries", ex);
            throw ex;
        }

        if (target == null) {
            GdrException ex = new GdrException("The component target provided was null.");
            _log.throwing(ComponentHelper.class.getName(), "expandRepoEntries", ex);
            throw ex;
        }

        // retrieve the variable resolver service from the services holder
        VariableResolverService variableResolverService = serviceHolder.getVariableResolverService();

        // create the repository service object from the variable resolver service
        // or retrieve the one that is already stored in the component
        RepositoryService repositoryService = target.getComponent().getRepositoryService();        
        if (repositoryService == null) {
            repositoryService = new RepositoryService(variableResolverService);
            target.getComponent().setRepositoryService(repositoryService);
        }

        // we need to put the values of the component's properties
        // into an object store so we can perform variable substitution using
        // the variable resolver
        IObjectStore objectStore = ObjectStoreManager.getObjectStore("repo-artifact-namespace");
        objectStore.setBackingStore(serviceHolder.getVariableResolverService().getObjectStore(target.getComponent().getNamespace()));

        // Convert each repo-file-set entry into a directory entry holding
        // its repo-file entries.
        List<RepoFileSet> repoFileSets = fileGroup.getRepoFileSet();
        if (repoFileSets != null && !repoFileSets.isEmpty()) {
            for (RepoFileSet repoFileSet : repoFileSets) {
                // check to make sure we have repo-files
                List<RepoFile> repoFileSetRepoFiles = repoFileSet.getRepoFiles();
                if (repoFileSetRepoFiles != null && !repoFileSetRepoFiles.isEmpty()) {
                    String repoFileSetDestDir = repoFileSet.getDestDir();
                    if (StringUtil.isNullOrEmpty(repoFileSetDestDir, true)) {
                        GdrException ex = new GdrException("The required \"dest-dir\" attribute is missing a value for the repo-file-set [" + repoFileSet + "] in the component [" + target.getComponent() + "]");
                        _log.throwing(ComponentHelper.class.getName(), "expandRepoEntries", ex);
                        throw ex;
                    }

                    // make sure we have a fileNameMapping value
                    String fileNameMapping = repoFileSet.getFileNameMapping();
                    if (StringUtil.isNullOrEmpty(fileNameMapping, true)) {
                        GdrException ex = new GdrException("The required \"fileNameMapping\" attribute is missing a value for the repo-file-set [" + repoFileSet + "] in the component [" + target.getComponent() + "]");
                        _log.throwing(ComponentHelper.class.getName(), "expandRepoEntries", ex);
                        throw ex;
                    }

                    // retrieve some attributes in preparation for building a Directory object
                    String repoFileSetGroup = repoFileSet.getGroup();
                    String repoFileSetType  = repoFileSet.getType();
                    String repoFileSetMode  = repoFileSet.getMode();

                    // build a directory objects which will come in under the file group
                    Directory directory = fileGroup.addDirectory();
                    directory.setDest(repoFileSetDestDir);
                    directory.setFileModifiers(repoFileSet.getModifiers());
                    directory.setPermissions(repoFileSet.getPermissions());

                    // the id of the repo-file-set is inherited by repo-files without one
                    String repoFileSetId = repoFileSet.getId();

                    for (RepoFile repoFile : repoFileSetRepoFiles) {
                        String group = repoFile.getGroup();
                        if (StringUtil.isNullOrEmpty(group, true)) {
                            if (StringUtil.isNullOrEmpty(repoFileSetGroup, true)) {
                                GdrException ex = new GdrException("Unable to determine \"group\" value for repo-file [" + repoFile + "] in the the repo-file-set [" + repoFileSet + "] in the component [" + target.getComponent() + "]");
                                _log.throwing(ComponentHelper.class.getName(), "expandRepoEntries", ex);
                                throw ex;
                            }
                            repoFile.setGroup(repoFileSetGroup);
                        }

                        String type = repoFile.getType();
                        if (StringUtil.isNullOrEmpty(type, true) && !StringUtil.isNullOrEmpty(repoFileSetType, true))
                            repoFile.setType(repoFileSetType);

                        String mode = repoFile.getMode();
                        if (StringUtil.isNullOrEmpty(mode, true) && !StringUtil.isNullOrEmpty(repoFileSetMode, true))
                            repoFile.setMode(repoFileSetMode);

                        // determine the destination value for the repo-file
                        String dest = repoFile.getDest();
                        if (StringUtil.isNullOrEmpty(dest, true)) {
                            // fall back to the fileNameMapping of the repo-file-set
                            repoFile.setDest(fileNameMapping);
                            dest = fileNameMapping;
                        }
                        repoFile.setDest(dest);

                        // set the id if not set on the repo-file
                        String id = repoFile.getId();
                        if (StringUtil.isNullOrEmpty(id, true) && !StringUtil.isNullOrEmpty(repoFileSetId, true))
                            repoFile.setId(repoFileSetId);
                    }

                    // Add the list of repo-file objects to the instantiated Directory objects
                    directory.setRepoFiles(repoFileSetRepoFiles);
                }
            }

            // remove the repo-file-set entries from the file group
            fileGroup.setRepoFileSets(null);
        }

        // expand the repo-file entries into file entries
        List<Directory> directories = fileGroup.getDirectories();
        List<RepoFile> repoFiles = fileGroup.getRepoFiles();
        if (repoFiles != null && !repoFiles.isEmpty()) {
            try {
                for (RepoFile repoFile : repoFiles) {
                    // validate we have a destination value first
                    String dest = repoFile.getDest();
                    if (StringUtil.isNullOrEmpty(dest, true)) {
                        GdrException ex = new GdrException("The required \"dest\" attribute is missing for the repo-file [" + repoFile + "] in the component [" + target.getComponent() + "]");
                        _log.throwing(ComponentHelper.class.getName(), "expandRepoEntries", ex);
                        throw ex;
                    }

                    // validate we have a group
                    String group = repoFile.getGroup();
                    if (StringUtil.isNullOrEmpty(group, true)) {
                        GdrException ex = new GdrException("The required \"group\" attribute is missing for the repo-file [" + repoFile + "] in the component [" + target.getComponent() + "]");
                        _log.throwing(ComponentHelper.class.getName(), "expandRepoEntries", ex);
                        throw ex;
                    }

                    // retrieve the archive for the repo-file
                    File artifactFile = repositoryService.retrieveRepositoryArtifact(repoFile);

                    // map the retrieved repo file into a file whose source is the
                    // location of the artifact on the filesystem.
                    com.oracle.cie.gdr.dao.cpd.File file = repoFile.createFile();
                    file.setDest(variableResolverService.substitute("repo-artifact-namespace", file.getDest(), true));
                    file.setSource(artifactFile.getAbsolutePath());
                    file.setPatchable(isPatchable(fileGroup, repoFile.getPatchable()));
                    fileGroup.addFile(file);
                }

                // remove the repo-file entries
                fileGroup.setRepoFiles(null);
            } catch (GdrException ge) {
                throw ge;
            } catch (Exception e) {
                throw new GdrException(e);
            }
        }

        List<RepoDirectory> repoDirs = fileGroup.getRepoDirectories();
        if (repoDirs != null && !repoDirs.isEmpty()) {
            try {
                for (RepoDirectory repoDir : repoDirs) {
                    // retrieve the archive
                    File artifactFile = repositoryService.retrieveRepositoryArtifact(repoDir);

                    File expansionDir   = new File(artifactFile.getParentFile(), "expanded");
                    DirectoryVerifier directoryVerifier = new DirectoryVerifier(expansionDir);
                    if (!directoryVerifier.verify()) {
                        // clear the old directory if it still exists
                        if (expansionDir.exists()) {
                            Delete.delete(expansionDir, false);
                            if (expansionDir.exists()) {
                                GdrException ex = new GdrException("Unable to delete existing expansion directory " + expansionDir);
                                _log.throwing(ComponentHelper.class.getName(), "expandRepoEntries", ex);
                                throw ex;
                            }
                        }

                        // we need to extract the contents of the artifact file
                        expansionDir.mkdirs();
                        JarHelper jarHelper = new JarHelper(artifactFile);
                        // skip the META-INF entries of the archive
                        jarHelper.extract(expansionDir, new FileFilter() {
                            @Override
                            public boolean accept(File pathname) {
                                return !pathname.getPath().substring(expansionDir.getPath().length() + 1).startsWith("META-INF");
                            }
                        });
                        jarHelper.close();
                        directoryVerifier.save();
                    }
                    DeInstallerShutdownHook.add(expansionDir, true);
                    DeInstallerShutdownHook.add(directoryVerifier.getVerifyFile(), true);

                    // point the source of the directory at the expanded archive.
                    Directory directory = repoDir.createDirectory();
                    directory.setDest(variableResolverService.substitute("repo-artifact-namespace", directory.getDest(), true));
                    String source = repoDir.getSource();
                    if (StringUtil.isNullOrEmpty(source, true)) {
                        source = expansionDir.getAbsolutePath();
                    }
                    else {
                        source = expansionDir.getAbsolutePath() + "/" + source;
                    }
                    directory.setSource(source);
                    directory.setPatchable(isPatchable(fileGroup, repoDir.getPatchable()));
                    fileGroup.addDirectory(directory);
                }

                // remove the repo-dir entries
                fileGroup.setRepoDirectories(null);
            } catch (GdrException ge) {
                throw ge;
            } catch (Exception e) {
                throw new GdrException(e);
            }
        }

        if (directories != null && !directories.isEmpty()) {
            for (Directory directory : directories)
                expandRepoEntries(directory, serviceHolder, target);
        }
    }

    private List<FileTarget> getFilesForPackaging(FileMap fileMap,
                                                  List<Permission> globalPermissions,
                                                  Mode packagingMode) throws GdrException
    {
        List<FileTarget> fileTargets = new ArrayList<FileTarget>();

        // we can't use duplicates if we are bootstrapping either
        getFilesForPackaging(fileMap, null, fileMap.getModifiers(), globalPermissions, fileTargets, fileMap.hasDuplicates() || fileMap.isBootstrap(), packagingMode);

        return fileTargets;
    }

    private void getFilesForPackaging(FileGroup fileGroup,
                                      String parentPath,
                                      List<Modifier> parentModifiers,
                                      List<Permission> parentPermissions,
                                      List<FileTarget> fileTargets,
                                      boolean disableDupChecks,
                                      Mode packagingMode) throws GdrException
    {
        // validate the mode
        if (packagingMode != Mode.PACKAGE_COMPONENT &&
            packagingMode != Mode.PACKAGE_SHIPHOME)
        {
            GdrException ex = new GdrException("Only the " + Mode.PACKAGE_COMPONENT + " and " + Mode.PACKAGE_SHIPHOME + " modes are supported by this method.");
            _log.throwing(ComponentHelper.class.getName(), "getFilesForPackaging", ex);
            throw ex;
        }

        if (fileGroup != null) {
            // initialize the path prefix
            String prefix = "";
            if (!StringUtil.isNullOrEmpty(parentPath)) {
                prefix = parentPath;
                if (!prefix.endsWith("/"))
                    prefix += "/";
            }

            // collect the permissions of the file group and its parents
            List<Permission> perms = new ArrayList<Permission>();
            List<Permission> fgPerms = fileGroup.getPermissions();
            if (fgPerms != null && !fgPerms.isEmpty())
                perms.addAll(fgPerms);
            if (parentPermissions != null && !parentPermissions.isEmpty())
                perms.addAll(parentPermissions);

            // first, walk all the directory entries
            List<Directory> dirs = fileGroup.getDirectories();
            for (Directory dir : dirs) {
                String dest = dir.getDest();

                List<Modifier> mods = new ArrayList<Modifier>();
                if (parentModifiers != null && !parentModifiers.isEmpty())
                    mods.addAll(parentModifiers);
                List<Modifier> dirMods = dir.getModifiers();
                if (dirMods != null && !dirMods.isEmpty())
                    mods.addAll(dirMods);

                if (!StringUtil.isNullOrEmpty(dest)) {
                    String fullDest = prefix + dest;
                    Set<String> modifiers = getModifierTypes(fullDest, dir.getId(), mods, true);
                    String mode = getDirectoryTargetMode(dir, fullDest, perms);
                    FileTarget dirTarget = new FileTarget(fullDest,
                                                          dir.getSource(),
                                                          true,
                                                          mode,
                                                          dir.getId(),
                                                          modifiers,
                                                          dir.getGroup(),
                                                          dir.getArtifact(),
                                                          dir.getVersion(),
                                                          dir.isIgnoreVersionKeywords(),
                                                          dir.getBaseVersion(),
                                                          dir.getClassifier(),
                                                          dir.getType());
                    if (!fileTargets.contains(dirTarget))
                        fileTargets.add(dirTarget);
                }

                dir.setPatchable(isPatchable(fileGroup, dir.getPatchable()));
                dir.setForce(isForced(fileGroup, dir.getForce()));
                getFilesForPackaging(dir, prefix + dest, mods, perms, fileTargets, disableDupChecks, packagingMode);
            }

            // walk all the file entries under the file group, adding new ones to the list
            List<com.oracle.cie.gdr.dao.cpd.File> files = fileGroup.getFiles();
            for (com.oracle.cie.gdr.dao.cpd.File file : files) {
                // file entries with a symlink attribute are not packaged
                if (!StringUtil.isNullOrEmpty(file.getSymlink())) {
                    _log.finest("Not adding file entry to packaging list since it is a symbolic link: " + file);
                    continue;
                }

                String fullDest = prefix + file.getDest();
                Set<String> modifiers = getModifierTypes(fullDest, file.getId(), parentModifiers, file.getModifiers(), false);
                String source = file.getSource();
                String jarEntry = null;

                if (packagingMode == Mode.PACKAGE_COMPONENT && source == null &&
                    !modifiers.contains(FileTarget.COPY_AS_ZERO_BYTE_MODIFIER))
                {
                    GdrException ex = new GdrException("File entry missing source value for " + file);
                    _log.throwing(ComponentHelper.class.getName(), "getFilesForPackaging", ex);
                    throw ex;
                }

                String mode = getFileTargetMode(file, fullDest, perms);
                FileTarget fileTarget = new FileTarget(fullDest,
                                                       source,
                                                       mode,
                                                       file.getId(),
                                                       modifiers,
                                                       file.getGroup(),
                                                       file.getArtifact(),
                                                       file.getVersion(),
                                                       file.isIgnoreVersionKeywords(),
                                                       file.getBaseVersion(),
                                                       file.getClassifier(),
                                                       file.getType());
                fileTarget.setAction(file.getAction());
                fileTarget.setSize(file.getSize());
                fileTarget.setPatchable(isPatchable(fileGroup, file.getPatchable()));
                fileTarget.setForced(isForced(fileGroup, file.getForce()));

                if (source != null) {
                    // check for a duplicate
                    boolean dup = false;
                    if (!disableDupChecks && !fileTarget.isBootstrap()) {
                        for (FileTarget target : fileTargets) {
                            if (source.equals(target.getSource())) {
                                // update the file entry to refer to the first
                                // entry that had the duplicate source reference
                                file.setJarEntry(target.getDest());
                                target.addDuplicateDest(fullDest, fileTarget);
                                dup = true;
                                break;
                            }
                        }
                    }
                    if (!dup) {
                        file.setJarEntry(null);
                        fileTargets.add(fileTarget);
                    }
                }
                else {
                    // get the jar entry
                    jarEntry = file.getJarEntry();
                    if (StringUtil.isNullOrEmpty(jarEntry, true)) {
                        // if we don't have a jar entry id, we'll use the destination
                        jarEntry = fullDest;
                    }
                    else {
                        // a file entry referring to a jar entry is treated as an injection
                        fileTarget.setAction(Strategy.Injection.getXmlName());
                    }

                    // set the source target 'id'
                    fileTarget.setSource(jarEntry);
                    fileTargets.add(fileTarget);
                }
            }
        }
    }

    public List<FileTarget> getFilesForInstallation(ComponentTarget target) throws GdrException
    {
        List<FileTarget> fileTargets = new ArrayList<FileTarget>();

        // check for a null target
        if (target != null) {
            FileMap fileMap = target.getComponentFileMap();
            MsidUtil.initMsidVariables(target);
            if (!fileMap.isExpanded()) {
                GdrException ex = new GdrException("Component definition file map was not expanded: " + target.getComponent() + "->" + target.getSymbol());
                _log.throwing(ComponentHelper.class.getName(), "getFilesForInstallation", ex);
                throw ex;
            }
            if (!fileMap.isCompacted()) {
                List<RepoFile> repoFiles = fileMap.getRepoFiles();
                if (repoFiles != null && !repoFiles.isEmpty()) {
                    GdrException ex = new GdrException("Component definition file map contains repo-file entries:" + target.getComponent() + "->" + target.getSymbol());
                    _log.throwing(ComponentHelper.class.getName(), "getFilesForInstallation", ex);
                    throw ex;
                }

                // clear the file-map if its rules don't apply
                if (!compactFileGroup(fileMap, target.getServicesHolder()))
                    fileMap.clear();

                // remove any empty directories
                List<Directory> dirs = fileMap.getDirectories();
                if (dirs != null && !dirs.isEmpty()) {
                    for (Directory dir : dirs)
                        removeEmptyDirectories(dir);
                }
                fileMap.setCompacted(true);
            }

            // the component location is added as a created directory
            String componentRootDir = target.getLocation();

            fileTargets = getFilesForInstallation(target, target.getComponentFileMap(), componentRootDir);
            if (componentRootDir != null && componentRootDir.length() > 0) {
                Set<String> modifiers = getModifierTypes(componentRootDir, null, fileMap.getModifiers(), null, true);
                fileTargets.add(new FileTarget(componentRootDir, "/", true, target.getLocationMode(), modifiers));
            }
        }

        return fileTargets;
    }

    private List<FileTarget> getFilesForInstallation(ComponentTarget target,
                                                     FileMap     fileMap,
                                                     String      componentRootDir) throws GdrException
    {
        List<FileTarget> fileTargets = new ArrayList<FileTarget>();

        // invoke the recursive method
        getFilesForInstallation(target,
                                fileMap,
                                componentRootDir,
                                null,
                                null,
                                fileMap.getModifiers(),
                                fileTargets);

        return fileTargets;
    }

}
