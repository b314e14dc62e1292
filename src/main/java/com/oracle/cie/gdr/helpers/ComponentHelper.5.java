package com.oracle.cie.gdr.helpers;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.ObjectStoreValueNotFoundException;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.FileTarget;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.Directory;
import com.oracle.cie.gdr.dao.cpd.FileGroup;
import com.oracle.cie.gdr.dao.cpd.FileMap;
import com.oracle.cie.gdr.dao.cpd.FileModifier;
import com.oracle.cie.gdr.dao.cpd.IncludeExclude;
import com.oracle.cie.gdr.dao.cpd.Library;
import com.oracle.cie.gdr.dao.cpd.Mapping;
import com.oracle.cie.gdr.dao.cpd.Modifier;
import com.oracle.cie.gdr.dao.cpd.Permission;
import com.oracle.cie.gdr.dao.cpd.SelectionRefId;
import com.oracle.cie.gdr.dao.cpd.Variable;
import com.oracle.cie.gdr.libraries.LibraryType;
import com.oracle.cie.gdr.libraries.LibraryVisibility;
import com.oracle.cie.gdr.nio.NioHelper;
import com.oracle.cie.gdr.services.ServiceHolder;
import com.oracle.cie.gdr.services.TopLevelDirectoryService;
import com.oracle.cie.gdr.services.VariableResolverService;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.gdr.utils.MsidUtil;
import com.oracle.cie.gdr.utils.StagingFileFilter;
import java.io.File;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ComponentHelper extends GdrHelper<Component> {
    private static final Logger _log = Logger.getLogger(ComponentHelper.class.getName());

    /**
     * Creates a flattened list of files and directories that need to be
     * installed.
     *
     * @param target The target the component will be deployed to.
     * @throws GdrException
     */
    private void getFilesForInstallation(ComponentTarget target, FileGroup fileGroup, String componentRootDir,
            String parentPath, String srcPath, List<Modifier> parentModifiers, List<FileTarget> fileTargets)
        throws GdrException {
        if (fileGroup != null) {

            VariableResolverService variableResolverService = target.getServicesHolder().getVariableResolverService();

            String rootDir = "";
            if (!StringUtil.isNullOrEmpty(componentRootDir)) {
                rootDir += componentRootDir + "/";
            }
            String parent = "";
            if (!StringUtil.isNullOrEmpty(parentPath)) {
                parent += parentPath + "/";
            }
            String srcParent = "";
            if (!StringUtil.isNullOrEmpty(srcPath)) {
                srcParent += srcPath + "/";
            }

            List<com.oracle.cie.gdr.dao.cpd.File> files = fileGroup.getFiles();
            for (com.oracle.cie.gdr.dao.cpd.File file : files) {
                boolean msidPointerFilePresent = false;
                final String originalDest = file.getDest();
                if (!StringUtil.isNullOrEmpty(originalDest) &&
                    MsidUtil.isMSIDTagged(originalDest)) {
                    msidPointerFilePresent =
                        MsidUtil.getMsidTimestampFromPointerFile(target,
                                                                 rootDir +
                                                                 parent,
                                                                 originalDest);
                }

                final String dest = variableResolverService.substitute(
                        target.getServicesHolder().getNamespace(),
                        originalDest);
                file.setDest(dest);
                if(msidPointerFilePresent){
                    continue;
                }
                String source = file.getSymlink();
                boolean symlink = false;
                if (!StringUtil.isNullOrEmpty(source, true)) {
                    symlink = true;
                } else {
                    source = (target.getComponent().isUnstaged()) ? file.
                            getSource() : file.getJarEntry();
                    if (StringUtil.isNullOrEmpty(source)) {
                        source = srcParent + originalDest;
                    }
                }
                String fullDest = rootDir + parent + dest;
                Set<String> modifiers = getModifierTypes(fullDest, file.getId(), parentModifiers, file
                    .getModifiers(), false);
                FileTarget fileTarget = new FileTarget(fullDest, source, false, file
                                                       .getMode(), file
                                                       .getId(), modifiers, symlink, file
                                                       .getGroup(), file
                                                       .getArtifact(), file
                                                       .getVersion(), file
                                                       .isIgnoreVersionKeywords(), file
                                                       .getBaseVersion(), file
                                                       .getClassifier(), file
                                                       .getType(), file
                                                       .isPack());
                fileTarget.setAction(file.getAction());
                fileTarget.setPatchable(isPatchable(fileGroup, file.getPatchable()));
                fileTarget.setChecksum(file.getChecksum());
                fileTargets.add(fileTarget);
            }

            List<Directory> dirs = fileGroup.getDirectories();
            for (Directory dir : dirs) {
                final String originalDest = dir.getDest();
                final String dest = variableResolverService.substitute(
                        target.getServicesHolder().getNamespace(),
                        originalDest);
                dir.setDest(dest);

                List<Modifier> mods = new ArrayList<Modifier>();
                if (parentModifiers != null && !parentModifiers.isEmpty()) {
                    mods.addAll(parentModifiers);
                }
                List<Modifier> dirMods = dir.getModifiers();
                if (dirMods != null && !dirMods.isEmpty()) {
                    mods.addAll(dirMods);
                }

                String fullDest = rootDir + parent + dest;
                Set<String> modifiers = getModifierTypes(fullDest, dir.getId(), mods, true);
                if (!StringUtil.isNullOrEmpty(dest)) {
                    FileTarget dirTarget = new FileTarget(fullDest, "/", true, dir.getMode(), 
                            dir.getId(), modifiers, dir.getGroup(), 
                            dir.getArtifact(), dir.getVersion(), 
                            dir.isIgnoreVersionKeywords(), dir.getBaseVersion(),
                            dir.getClassifier(), dir.getType());
                    if (!fileTargets.contains(dirTarget)) {
                        fileTargets.add(dirTarget);
                    }
                }
                getFilesForInstallation(target, dir, componentRootDir, parent +
                                        dest, srcParent + originalDest, mods,
                                        fileTargets);
            }
        }
    }

    /**
     * Get the patchable state for a file of the fileGroup being processed. The
     * file's own patchable state takes precedence; otherwise the state of the
     * parent directory is used, and if that is unspecified too, it defaults to
     * true.
     */
    public boolean isPatchable(FileGroup fileGroup, Boolean childPatchable) {
        Boolean parentPatchable = null;
        if (fileGroup instanceof Directory) {
            parentPatchable = ((Directory)fileGroup).getPatchable();
        }
        
        if (childPatchable == null) {
            if (parentPatchable == null){
                return true;
            }
            return parentPatchable;
        } else {
            return childPatchable;
        } 
    }
    
    public boolean isForced(FileGroup fileGroup, Boolean childPatchable) {
        Boolean parentForced = null;
        if (fileGroup instanceof Directory) {
            parentForced = ((Directory)fileGroup).getForce();
        }
        
        if (childPatchable == null) {
            if (parentForced == null){
                return false;
            }
            return parentForced;
        } else {
            return childPatchable;
        } 
    }

    private Set<String> getModifierTypes(String path, String id, List<Modifier> modifiers,
                                         boolean directory) {
        return getModifierTypes(path, id, modifiers, null, directory);
    }

    private Set<String> getModifierTypes(String path, String id, List<Modifier> modifiers,
                                         List<FileModifier> fileModifiers, boolean isDirectory) {
        Set<String> modifierTypes = null;
        if (fileModifiers != null && !fileModifiers.isEmpty()) {
            modifierTypes = new HashSet<String>();
            for (FileModifier mod : fileModifiers) {
                modifierTypes.add(mod.getType());
            }
        } else if (modifiers != null && !modifiers.isEmpty()) {
            modifierTypes = new HashSet<String>();
            for (Modifier mod : modifiers) {
                if (isSelectionMatch(mod, path, id, isDirectory)) {
                    modifierTypes.add(mod.getType());
                }
            }
        }
        return modifierTypes;
    }

    public boolean isSelectionMatch(SelectionRefId selection, String value,
                                    String id, boolean isDirectory) {
        return (((isDirectory && selection.isMatchDirs()) ||
                 (!isDirectory && selection.isMatchFiles())) &&
                selection.matches(value, id));
    }

    private Path getSourceLocation(Mapping mapping, Directory parent, ServiceHolder serviceHolder) throws GdrException {
        final String definedSrc = mapping.getSource();
        final boolean srcDefined = !StringUtil.isNullOrEmpty(definedSrc, true);
        final String parentSource = (parent != null) ? parent.getSource() : null;
        if (!srcDefined && StringUtil.isNullOrEmpty(parentSource, true)) {
            return null;
        }

        String src = (srcDefined) ? definedSrc : mapping.getDest();
        if (!src.startsWith("%")
            && !src.replaceAll("\\\\", "/").startsWith("/")
            && !src.matches("^.:/.*")
            && !StringUtil.isNullOrEmpty(parentSource, true)) {
            src = parentSource + "/" + src;
        }
        try {
            src = serviceHolder.getVariableResolverService().substitute(serviceHolder.getNamespace(), src, true);
        } catch (ObjectStoreValueNotFoundException e) {
            GdrException ex = new GdrException("Unable to resolve variables in source location: " + src +
                                               " of mapping: " + mapping, e);
            _log.throwing(ComponentHelper.class.getName(), "getSourceLocation", ex);
            throw ex;
        }
        Path srcPath = null;
        try {
            srcPath = NioHelper.getInstance().getPath(src, new String[0]).toAbsolutePath();
        } catch(InvalidPathException e) {
            GdrException ex = new GdrException("Invalid source location: " + src, e);
            _log.throwing(ComponentHelper.class.getName(), "getSourceLocation", ex);
            throw ex;
        }
        return srcPath;
    }

    public String getFileTargetMode(com.oracle.cie.gdr.dao.cpd.File file, String destPath,
                                List<Permission> perms) throws GdrException {
        String mode = file.getMode();
        if (StringUtil.isNullOrEmpty(mode, true)) {
            mode = getTargetMode(file.getSource(), destPath, file.getId(), false, perms);
            if (mode != null) {
                file.setMode(mode);
            }
        }
        return mode;
    }

    public String getDirectoryTargetMode(Directory directory, String destPath,
                                      List<Permission> perms) throws GdrException {
        String mode = directory.getMode();
        if (StringUtil.isNullOrEmpty(mode, true)) {
            String src = directory.getSource();
            if ("/".equals(src)) {
                src = null;
            }
            mode = getTargetMode(src, destPath, directory.getId(), true, perms);
            if (mode != null) {
                directory.setMode(mode);
            }
        }
        return mode;
    }

    private String getTargetMode(String srcPath, String destPath, String id, boolean isDirectory,
                                 List<Permission> perms) throws GdrException {
        Permission matchedPerm = null;
        if (destPath != null && perms != null && !perms.isEmpty()) {
            destPath = destPath.replaceAll("\\\\", "/");
            while (destPath.endsWith("/") && destPath.length() > 0) {
                destPath = destPath.substring(0, destPath.length() - 1);
            }

            int slash = destPath.lastIndexOf('/');

            String name = (slash > -1 && destPath.length() > slash + 1) ?
                            destPath.substring(slash + 1) :
                            destPath;

            for (Permission perm : perms) {
                if (perm.getMode() == null && !perm.isSourcePerms()) {
                    GdrException ex = new GdrException("The permission element is required to define a mode if " +
                                                       "source-perms attribute is false: " + perm);
                    _log.throwing(ComponentHelper.class.getName(), "getTargetMode", ex);
                    throw ex;
                }
                if (!perm.isMatchDirs() || isDirectory) {
                    if (isSelectionMatch(perm, name, id, isDirectory)) {
                        matchedPerm = perm;
                        break;
                    }
                }

            }
        }

        String mode = null;
        if (matchedPerm != null && matchedPerm.isSourcePerms() && srcPath != null) {
            if (!System.getProperty("os.name").startsWith("Win")) {
                try {
                    List<String> output =
                        TopLevelDirectoryService.getCommandOutput(new String[] { "stat", "-L", "-c", "%a", srcPath });
                    if (output != null && output.size() == 1) {
                        mode = output.get(0).trim();
                        if (mode.length() == 3) {
                            try {
                                Integer.parseInt(mode);
                            } catch (NumberFormatException e) {
                                mode = null;
                            }
                        } else {
                            mode = null;
                        }
                        if (mode == null) {
                            _log.log(Level.FINEST,
                                     "Unable to detect mode, stat command output was incorrect " +
                                     output.get(0));
                            mode = matchedPerm.getMode();
                        }
                    }
                } catch (IOException e) {
                    _log.log(Level.FINEST, "Unable to detect mode.", e);
                }
            }
        } else if (matchedPerm != null) {
            mode = matchedPerm.getMode();
        }
        if (mode == null && isDirectory) {
            mode = "750";
        }
        return mode;
    }

    public void clearSourceFields(Component component) {
        List<FileMap> fileMaps = component.getFileMaps();
        if (fileMaps != null && !fileMaps.isEmpty()) {
            for (FileMap fileMap : fileMaps) {
                if (fileMap.isExpanded()) {
                    clearSourceFields(fileMap);
                }
            }
        }
    }

    public void clearSourceFields(FileGroup fileGroup) {
        List<com.oracle.cie.gdr.dao.cpd.File> files = fileGroup.getFiles();
        for (com.oracle.cie.gdr.dao.cpd.File f : files) {
            f.setSource(null);
        }
        if (fileGroup instanceof Directory) {
            ((Directory)fileGroup).setSource(null);
        }
        for (Directory dir : fileGroup.getDirectories()) {
            clearSourceFields(dir);
        }
    }

    public long getFileGroupSize(FileGroup fileGroup) {
        long size = 0;
        List<com.oracle.cie.gdr.dao.cpd.File> files = fileGroup.getFiles();
        if (files != null && !files.isEmpty()) {
            for (com.oracle.cie.gdr.dao.cpd.File file : files) {
                size += file.getSize();
            }
        }
        List<Directory> dirs = fileGroup.getDirectories();
        if (dirs != null && !dirs.isEmpty()) {
            for (Directory dir : dirs) {
                size += getFileGroupSize(dir);
            }
        }
        return size;
    }
    
    /**
     * Calculate the disk space used by the component's libraries
     * @param component the component to calculate libraries size of
     * @return the total size
     */
    public long getLibrariesSize(Component component) {
        long size = 0;
        List<Library> libraries = component.getLibraries();

        if (component.getComponentExtensions() != null) {
            for (Component extComp : component.getComponentExtensions()) {
                libraries.addAll(extComp.getLibraries());
            }
        }

        if (libraries != null && !libraries.isEmpty()) {
            for (Library library : libraries) {
                // Do not count manifest, none type or none visibility
                if (!LibraryType.getLibraryType(library.getType()).isManifest() &&
                    !LibraryType.getLibraryType(library.getType()).isNone() && 
                    LibraryVisibility.getLibraryVisibility(library.getVisibility()) != LibraryVisibility.none){
                    
                    Set<String> locations = library.getLocation();
                    if (locations.isEmpty()) {
                        size += library.getSize();
                    } else {
                        size += library.getSize() * locations.size();
                    }
                }
            }
        }
        return size;
    }
    
    public void initComponentVariables(Collection<Component> components, VariableResolverService variableService) 
        throws GdrException { 
        
        for (Component component : components) {
            List<Variable> variables = component.getVariables(); 
            for (Variable variable : variables) {
                if (variable.isGlobal()) { 
                    Variable var = variableService.getVariable(variable.getName());
                    if (var == null) {
                        variableService.addVariable(variable);
                    } else {
                        if (!var.isVariableEqual(variable)) {
                            GdrException ex = new GdrException("The component \"" + getComponentName(component) + 
                                                               "\" contains a conflicting definition for the " + 
                                                               "global variable \"" + variable.getName() + "\".");
                            _log.throwing(ComponentHelper.class.getName(), "getGlobalVariables", ex);
                            throw ex;
                        }
                    }
                } else { 
                    variableService.addVariable(component.getNamespace(), variable);
                }
            }
        }
    }
    
    public StagingFileFilter getStagingFileFilter(StagingFileFilter parentFilter, Path sourceDir, 
            List<IncludeExclude> includes, List<IncludeExclude> excludes) { 
        Collection<String> globalExcludes = getGlobalExcludes(); 
        if (globalExcludes != null && !globalExcludes.isEmpty()) {
            if (excludes == null) {
                excludes = new ArrayList<IncludeExclude>();
            } 
            for (String exclude : globalExcludes) {
                IncludeExclude inex = new IncludeExclude();
                inex.setRegex(exclude);
                inex.setMatchDirs(true);
                excludes.add(0, inex);
            }
        }
        
        // If this is the top of a staged component, need to make match-path patterns
        // absolute
        if (sourceDir != null) { 
            String sourcePath = sourceDir.toAbsolutePath().toString().replace("\\", "/");
            for (IncludeExclude exclude : excludes) { 
                if(exclude.isMatchPath()) {
                    String wildcard = exclude.getWildcard();
                    String regex = exclude.getRegex();
                    if (!StringUtil.isNullOrEmpty(wildcard, true) && !wildcard.startsWith("*")) {
                        exclude.setWildcard(sourcePath + "/" + wildcard);
                    }
                    if (!StringUtil.isNullOrEmpty(regex, true) && !regex.startsWith(".*")) {
                        exclude.setRegex(sourcePath + "/" + regex);
                    }
                }
            }
            for (IncludeExclude include : includes) { 
                if(include.isMatchPath()) {
                    String wildcard = include.getWildcard();
                    String regex = include.getRegex();
                    if (!StringUtil.isNullOrEmpty(wildcard, true) && !wildcard.startsWith("*")) {
                        include.setWildcard(sourcePath + "/" + wildcard);
                    }
                    if (!StringUtil.isNullOrEmpty(regex, true) && !regex.startsWith(".*")) {
                        include.setRegex(sourcePath + "/" + regex);
                    }
                }
            }
        }
        
        return new StagingFileFilter(parentFilter, includes, excludes);
    }
    
    public Set<Reference> findComponents(File installDir, boolean unexpanded, boolean staged) 
        throws IOException, DataHandlerException, GdrException { 
        return findComponents(NioHelper.getInstance().getPath(installDir), unexpanded, staged);
    }
    
    public Set<Reference> findComponents(Path installDir, boolean unexpanded, boolean staged) 
        throws IOException, DataHandlerException, GdrException { 
        Collection<String> globalExcludes = getGlobalExcludes();
        globalExcludes.add("\\..*");
        
        Set<Reference> componentRefs = new HashSet<Reference>();
        if (staged) {
            Path stageDir = (getStageDir().equals(installDir.getFileName().toString())) ? 
                                installDir : getStageDir(installDir);
            Path shipHomeCompDir = stageDir.resolve(getShipHomePath());
            componentRefs.addAll(findComponents(shipHomeCompDir, true));
        }
        if (unexpanded) {
            Path labelCompDir = installDir.resolve(getPath());
            componentRefs.addAll(findComponents(labelCompDir, false));
        }
        return componentRefs; 
    }
    

}
