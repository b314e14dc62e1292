package com.oracle.cie.gdr.helpers;

import com.oracle.cie.common.Version;
import com.oracle.cie.common.comdev.ComdevHelper;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.FileTarget;
import com.oracle.cie.gdr.carbdiff.Strategy;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.Directory;
import com.oracle.cie.gdr.dao.cpd.FileGroup;
import com.oracle.cie.gdr.dao.cpd.FileModifier;
import com.oracle.cie.gdr.dao.cpd.Library;
import com.oracle.cie.gdr.dao.cpd.LibraryEntry;
import com.oracle.cie.gdr.dao.cpd.Mapping;
import com.oracle.cie.gdr.dao.cpd.Rule;
import com.oracle.cie.gdr.dao.cpd.Selection;
import com.oracle.cie.gdr.libraries.LibraryHandlerException;
import com.oracle.cie.gdr.libraries.LibraryType;
import com.oracle.cie.gdr.nio.NioDeleteOnExitHook;
import com.oracle.cie.gdr.nio.NioHelper;
import com.oracle.cie.gdr.pack200.Pack200Helper;
import com.oracle.cie.gdr.pack200.PackedFile;
import com.oracle.cie.gdr.services.RuleEvaluationService;
import com.oracle.cie.gdr.services.ServiceHolder;
import com.oracle.cie.gdr.services.VariableResolverService;
import com.oracle.cie.gdr.utils.ChecksumCache;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.gdr.utils.MsidUtil;
import com.oracle.cie.gdr.utils.StagingFileFilter;
import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NotLinkException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class ComponentHelper extends GdrHelper<Component> {

    private static final Logger _log =
        Logger.getLogger(ComponentHelper.class.getName());

    // NOTE: This array should only consist of fixed values and should only
    // include '.' and '..' to disallow file paths with those values.
    public static final String[] INVALID_DEST_VALUES = new String[] {"..", "."};




    /**
     * Expands the file groups in a component into a locations to their
     * source and destination locations. This includes expanding the directory
     * entries as well as the actual file entries.
     *
     * <p>The expansion is recursive and will remove any directory or file
     * entry that is excluded by its rules.</p>
     *
     * @param fileGroup The file group to expand.
     * @param parent The directory that is the parent of this file group. If
     * the fileGroup is a top level element in the component, then this
     * directory should be null.
     * @param parentFilter The StagingFileFilter of the FileGroup's parent
     * FileGroup.
     * @param checksumCache File to file group cache.
     * @param serviceHolder The ServiceHolder that encapsulates all of the
     * services that may be required to obtain data for this ComponentRegistry.
     * @param fileDupChecks Enables file duplicate checks. If true then file
     * duplicate checks will be performed.
     * @param fileChecksums Enables file checksums to be computed.
     * @throws GdrException This is thrown in the event of an error
     * while expanding the file group.
     *
     * @return True if the FileGroup is still part of the ComponentRegistry,
     * false if the FileGroup has been excluded by the targeting rules.
     */
    private boolean expandFileGroup(FileGroup fileGroup, Directory parent,
        StagingFileFilter parentFilter, ChecksumCache checksumCache,
        ServiceHolder serviceHolder, boolean fileDupChecks,
        boolean fileChecksums) throws GdrException {

        // Evaluate the rules to see if this file group is valid, if not
        // return false.
        if (!serviceHolder.getRuleEvaluationService().evaluateRules(
            fileGroup.getRules(), RuleEvaluationService.Mode.BUILD))
        {
            return false;
        }

        // If the fileGroup is a Directory, and both the source and destination
        // locations are not specified then this may be a phantom placeholder.
        Directory directory =
            (fileGroup instanceof Directory) ? (Directory)fileGroup : null;
        if (directory != null &&
            StringUtil.isNullOrEmpty(directory.getSource(), true) &&
            StringUtil.isNullOrEmpty(directory.getDest(), true))
        {
            GdrException ex = new GdrException(
                "Directory entry has no source or dest defined: " +
                directory + " parent: " + parent);
            _log.throwing(
                ComponentHelper.class.getName(), "expandFileGroup", ex);
            throw ex;
        }

        // Initialize the file filter
        StagingFileFilter filter = getStagingFileFilter(parentFilter,
            (directory != null) ? getSourceLocation(directory, parent,
            serviceHolder) : null, fileGroup.getIncludes(),
            fileGroup.getExcludes());

        // Obtain the directories and files
        List<Directory> dirs = fileGroup.getDirectories();
        List<com.oracle.cie.gdr.dao.cpd.File> files = fileGroup.getFiles();

        // Expand the child directories
        if (dirs != null && !dirs.isEmpty()) {
            boolean dirsRemoved = false;
            Iterator<Directory> it = dirs.iterator();
            while (it.hasNext()) {
                Directory dir = it.next();
                if(!expandFileGroup(dir, directory, filter, checksumCache,
                        serviceHolder, fileDupChecks, fileChecksums))
                {
                    // Child Directory not valid, need to remove it
                    it.remove();
                    dirsRemoved = true;
                }
            }

            // Set the directories back on the file group
            if (dirsRemoved) {
                fileGroup.setDirectories(dirs);
            }
        }

        // Update the source and destination for the directory
        if (directory != null) {

            // The location to the source
            Path srcDir = getSourceLocation(directory, parent, serviceHolder);
            if (srcDir != null) {
                if (!Files.isDirectory(srcDir)) {
                    GdrException ex = new GdrException(
                        "Location did not exist or was not a directory: " +
                        srcDir);
                    _log.throwing(ComponentHelper.class.getName(),
                        "expandFileGroup", ex);
                    throw ex;
                }

                // Update the directory
                directory.setSource(srcDir.toString());
            }

            // Validate the destination
            validateMappingDestination(directory, serviceHolder);

            // Retrieve destination and ensure that destination isn't an
            // absolute path, ., or ..
            String dest = directory.getDest();

            // If dest is null here then it must be a top level directory
            // entry. Setup a virtual destination as it anyway is the
            // base of the location.
            if (dest == null) {
                if (parent != null) {
                    GdrException ex = new GdrException(
                        "Child directory entry did not define destination: " +
                         directory);
                    _log.throwing(ComponentHelper.class.getName(),
                        "expandFileGroup", ex);
                    throw ex;
                }
                dest = "";
                directory.setDest(dest);
            }

            // Initialize the current directory to the original directory.
            Directory destDir = directory;

            // Split the string by the / delimeter - backslashes are
            // treated as / as well
            dest = dest.trim().replaceAll("\\\\", "/");
            String[] path = dest.split("/");
            if (path.length > 0) {

                // The first component <might> be a reference to a directory
                // so set the destination <regardless> of needing to create
                // another directory.
                destDir.setDest(path[0]);

                // The id moves to the last directory of the chain, so clear
                // it on this one for now.
                String id = destDir.getId();
                if (!StringUtil.isNullOrEmpty(id, true)) {
                    destDir.setId(null);
                }

                // Now process all of the directories to build the chain.
                for (int x = 1; x < path.length; x++) {

                    // Get the existing directories and files
                    List<Directory> childDirs = destDir.getDirectories();
                    List<com.oracle.cie.gdr.dao.cpd.File> childFiles = destDir.getFiles();

                    // Remove the values on the original directory if needed
                    if (!childDirs.isEmpty()) {
                        destDir.setDirectories(null);
                    }
                    if (!childFiles.isEmpty()) {
                        destDir.setFiles(null);
                    }

                    // Add the directory
                    Directory newDir = destDir.addDirectory();
                    newDir.setDest(path[x]);
                    newDir.setSource("/");
                    newDir.setRecursive(destDir.isRecursive());
                    newDir.setIncludeEmptyDirs(destDir.isIncludeEmptyDirs());
                    newDir.setPreserveSymlinks(destDir.isPreserveSymlinks());

                    // Set back the directories and files
                    if (!childDirs.isEmpty()) {
                        newDir.setDirectories(childDirs);
                    }
                    if (!childFiles.isEmpty()) {
                        newDir.setFiles(childFiles);
                    }

                    // Set the current directory now to the new one
                    destDir = newDir;
                }

                // Set the id on the last directory.
                if (!StringUtil.isNullOrEmpty(id, true)) {
                    destDir.setId(id);
                }
            }

            if (fileGroup != destDir) {
                fileGroup = destDir;
            }

            // Expand the directory information - only if we have a valid source
            // directory. In the case where we do not have a source directory then
            // simply doing nothing should be fine.
            if (srcDir != null) {
                expandDirectory(destDir, srcDir, filter, checksumCache,
                    fileDupChecks, fileChecksums);
            }
        }



        // Expand the individual files and resolve their final locations.
        // If there are no files here then there is nothing to expand.

        if (files != null && !files.isEmpty()) {

            // If we are filtering the files for a directory we may be
            // directly updating the list. At the end of the
            // loop we will set the files if anything changed.
            List<com.oracle.cie.gdr.dao.cpd.File> allFiles =
                fileGroup.getFiles();
            boolean filesChanged = false;

            for (com.oracle.cie.gdr.dao.cpd.File file : files) {

                // If we have rules we need to evaluate before expanding this
                // file (for the directory we basically wait to expand the rule
                // until the expandDirectory method).
                if (!serviceHolder.getRuleEvaluationService().evaluateRules(
                    file.getRules(), RuleEvaluationService.Mode.BUILD))
                {
                    allFiles.remove(file);
                    filesChanged = true;
                } else {
                    // Now that the rules have been satisfied, we can normalize
                    // everything about the file.
                    Path srcFile = null;

                    // Expand the Source for the File.
                    // Set the size of the File
                    // Setup the checksum (if requested).
                    Long size = 0L;

                    boolean islink = !StringUtil.isNullOrEmpty(file.getSymlink());
                    boolean zeroByte = false;

                    //Determine if FileModier of 'zero-byte' exists
                    for (FileModifier modifier : file.getModifiers())
                    {
                        if (FileTarget.COPY_AS_ZERO_BYTE_MODIFIER.equals(modifier.getType()))
                        {
                            zeroByte = true;
                        }
                    }

                    // If we have a symlink then don't mess with a source
                    // that may not exist. We'll also want to check the file
                    // modifiers for the "copy-as-zero-bytes" modifier.
                    if (!islink && !zeroByte) {

                        srcFile = this.getSourceLocation(
                            file, directory, serviceHolder);

                        // If we have no source for the file entry then it
                        // isn't valid
                        if (srcFile == null) {
                            GdrException ex = new GdrException(
                                "Unable to determine source for file entry: " + file +
                                " parent: " + fileGroup);
                            _log.throwing(ComponentHelper.class.getName(),
                                "expandFileGroup", ex);
                            throw ex;
                        }

                        // Otherwise, we'd best have an actual file
                        //However if the file has action of delete then the source does not
                        //have to be present
                        if ((!Files.exists(srcFile) || !Files.isRegularFile(
                            srcFile)) && (file.getAction() == null ||
                            (file.getAction() != null &&
                                !file.getAction().equalsIgnoreCase(
                                    Strategy.Delete.name())))) {
                            GdrException ex = new GdrException(
                                "Location did not exist or was not a file: " + srcFile);
                            _log.throwing(ComponentHelper.class.getName(),
                                "expandFileGroup", ex);
                            throw ex;
                        }


                        // Look up the size
                        try {
                            size = Files.size(srcFile);
                        }
                        catch (IOException e) {
                            throw new GdrException(e);
                        }

                        // Pack the file if requested; on failed verification the
                        // file is used unpacked.

                        if (file.isPack()) {
                            try {
                                PackedFile packedFile =
                                        Pack200Helper.getInstance().packAndVerify(
                                                srcFile.toFile());
                                srcFile = packedFile.getPackedFile().toPath();
                                NioDeleteOnExitHook.add(srcFile);
                                size = packedFile.getUnpackedJarSize();
                            } catch (SecurityException e) {
                                _log.finest(
                                        "Verification failed. Pack200 compression will be " +
                                                "ommited for File " + file.getDest());
                            }
                        }


                        // Set the location on the file after the duplicate
                        // check operations are performed.
                        srcFile = fileDupChecks ? dupCheck(srcFile, checksumCache) : srcFile;
                        file.setSource(srcFile.toString());
                        file.setSize(size);

                        // Compute the checksum if requested.
                        if (fileChecksums && checksumCache != null) {
                            try {
                                file.setChecksum(checksumCache.getChecksum(srcFile));
                            } catch (IOException e) {
                                throw new GdrException(
                                    "Failed to get checksum for file: " + srcFile, e);
                            }
                        }

                        expandRules(file);
                    }

                    // Validate the destination
                    validateMappingDestination(file, serviceHolder);

                    // Normalize the destination of the file
                    String dest = file.getDest();

                    //be sure dest isn't null before trying to trim
                    //a) allow if the file is a link
                    //b) allow if the file is marked for 'zero-byte'
                    if (islink || zeroByte ||
                            !StringUtil.isNullOrEmpty(dest)){
                        dest = dest.trim().replaceAll("\\\\", "/");
                        String[] path = dest.split("/");

                        // If the directories exist in the destination, we need to
                        // relocate a folder if it is not present
                        if (path.length > 1) {

                            // Process each of the directory entries
                            FileGroup destDir = fileGroup;
                            file.setDest(path[path.length - 1]);

                            for (int x = 0; x < path.length - 1; x++) {
                                // Retrieve the Directory if it exists
                                Directory locatedDir = locateDirectory(destDir, path[x]);
                                if (locatedDir == null) {

                                    // Add the directory if not found
                                    destDir = destDir.addDirectory();
                                    ((Directory)destDir).setDest(path[x]);
                                    ((Directory)destDir).setSource("/");
                                } else {
                                    // Otherwise we found the matching directory
                                    destDir = locatedDir;
                                }
                            }

                            // Now we have the directory to place the file into.
                            // Snag the list of files and ensure the file isn't
                            // currently part of the list
                            List<com.oracle.cie.gdr.dao.cpd.File> destDirFiles = destDir.getFiles();
                            int index = destDirFiles.indexOf(file);
                            if (index > -1) {
                                com.oracle.cie.gdr.dao.cpd.File existingFile = destDirFiles.get(index);

                                // The file is already present. If the existing file has rules then
                                // we add the new file, otherwise we remove the first.
                                if (existingFile.getRules().isEmpty()) {
                                    destDirFiles.remove(file);
                                }
                            }

                            // Now add the file and update the directory
                            destDirFiles.add(file);
                            destDir.setFiles(destDirFiles);

                            // And we need to now remove the file from the list of all files
                            allFiles.remove(file);
                            filesChanged = true;
                        }

                        // Otherwise the file stays at this directory. Since we
                        // are retrieving the files into a list, we can safely
                        // remove the file and add it onto the end.
                        else {
                            allFiles.remove(file);
                            allFiles.add(file);
                            filesChanged = true;
                        }
                    }

                    //if file is:
                    //1) not a symlink
                    //2) not marked as zero byte
                    //3) no destination assigned
                         //Assign the srcFile name
                        // to the 'dest' attribute.
                        else {
                        file.setDest(srcFile.getFileName().toString());
                    }
                }
            }

            // If the files were updated then set the files back on the fileGroup
            if (filesChanged) {
                fileGroup.setFiles(allFiles);
            }
        }

        if (directory != null) {

            // At the end of expansion, if we do not allow empty
            // directories then remove empty directories.
            removeEmptyDirectories(directory);

            // All files are individually accounted for at this point, so the
            // includes and excludes on the directory are no longer needed.
            directory.setIncludes(null);
            directory.setExcludes(null);
        }

        return true;
    }

    private void expandRules(com.oracle.cie.gdr.dao.cpd.File file) {
        // At this point all rules have been satisified so we
        // need to go through the files and see if the rule has
        // jar_version. If it does then retrieve the version and
        // build it into the CPD model.
        List<Rule> rules = file.getRules();
        if (rules != null && !rules.isEmpty()) {
            for (Rule rule : rules) {
                if (RuleEvaluationService.isJarVersionEval(rule.getEval())
                    && StringUtil.isNullOrEmpty(rule.getArg2(), true)) {

                    // The jar version is read with prepatch set to false
                    Version v = RuleEvaluationService.getJarVersion(new File(file
                        .getSource()), false);
                    if (v != null) {
                        rule.setArg2(v.toString());
                    }
                }
            }
        }
    }


    public void expandLibrary(Component component) throws GdrException {

        HashMap<String,FileTarget> dests = new HashMap<>();

        //Include extension libraries
        List<Library> libraries = component.getLibraries();

        if(component.getComponentExtensions() != null) {
            for(Component extComp : component.getComponentExtensions()) {
                libraries.addAll(extComp.getLibraries());
            }
        }

        if (!libraries.isEmpty()) {
            for (ComponentTarget target : component.getComponentTargets()) {
                List<FileTarget> fileTargets = target.getFileTargets();
                if (fileTargets != null && !fileTargets.isEmpty()) {
                    for (FileTarget fileTarget : fileTargets) {
                        if(fileTarget.getSource() != null) {
                            dests.put(fileTarget.getDest(), fileTarget);

                            //puts any file  dup check paths as well
                            if(fileTarget.hasDuplicateDests()) {
                                dests.putAll(fileTarget.getDuplicateDestsMap());
                            }

                        }
                    }
                }
            }
        }



        for (Library library : libraries) {
            if (LibraryType.getLibraryType(library.getType()).isRuntime()) {
                GdrException ex = new LibraryHandlerException(
                        "runtime libraries are no longer supported. " +
                                "Please use \"manifest\" type libraries instead");
                _log.throwing(getClass().getName(), "expandLibrary", ex);
                throw ex;
            }

            String name = library.getName();
            if (!StringUtil.isNullOrEmpty(name, true)) {
                String subName = VariableResolverService.getVariableResolverService().
                        substitute(component.getNamespace(), name, true);
                if (!name.equals(subName)) {
                    library.setName(subName);
                }
            }

            String version = library.getVersion();
            if (!StringUtil.isNullOrEmpty(version, true)) {
                String subVersion = VariableResolverService.getVariableResolverService().
                        substitute(component.getNamespace(), version, true);
                if (!version.equals(subVersion)) {
                    library.setVersion(subVersion);
                }
            }

            final List<LibraryEntry> allExpandedEntries = new ArrayList<>();
            long librarySize = 0;
            for (LibraryEntry entry : library.getEntries()) {
                if (entry.isEmpty()) {
                    GdrException ex = new LibraryHandlerException(
                            "Empty name, wildcard, regex, pathmatcher or refid value for " +
                                    "<entry> element in library: " + library.getName());
                    _log.throwing(getClass().getName(), "expandLibrary", ex);
                    throw ex;
                }
                entry.setName(resolveVariables(entry.getName(), component.getNamespace()));
                entry.setWildcard(resolveVariables(entry.getWildcard(), component.getNamespace()));
                entry.setRegex(resolveVariables(entry.getRegex(), component.getNamespace()));
                entry.setPathMatcher(resolveVariables(entry.getPathMatcher(), component.getNamespace()));
                entry.setRefId(resolveVariables(entry.getRefId(), component.getNamespace()));

                List<LibraryEntry> expandedEntries = new ArrayList<>();
                for (Map.Entry<String, FileTarget> dest : dests.entrySet()) {

                    if (entry.matches(dest.getKey(), dest.getValue().getId())) {

                        List<Selection> expandedIncludes = entry.expandIncludes(dest.getValue().getSource());

                        if (expandedIncludes != null && expandedIncludes.isEmpty()) {
                            continue;
                        } else {
                            LibraryEntry partialPathEntry = new LibraryEntry();
                            partialPathEntry.setName(dest.getKey());
                            partialPathEntry.setExplode(entry.getExplode());
                            partialPathEntry.setIncludeParent(entry.getIncludeParent());

                            //Just add expanded selections to entry.
                            if (expandedIncludes != null &&
                                    !expandedIncludes.isEmpty()) {
                                partialPathEntry.setIncludes(expandedIncludes);
                            }
                            librarySize += dest.getValue().getSize();
                            _log.fine("Adding file " + dest + " to library entries for " +
                                    library.getName() + " library.");
                            expandedEntries.add(partialPathEntry);
                        }
                    }
                }


                // If the expanded entries is empty then we did not match a single item for
                // the library which is an error condition.
                if (expandedEntries.isEmpty()) {
                    String errMsg = "Unable to locate any file corresponding to lib" +
                            "rary entry " + entry + " in library " + library.getName() +
                            " from component " + component;
                    throw new LibraryHandlerException(errMsg);
                }

                for (LibraryEntry libraryEntry : expandedEntries) {
                    int index;
                    if ((index = allExpandedEntries.indexOf(libraryEntry)) != -1) {
                        //the file already exists so remove old one and re-add to overwrite refid
                        allExpandedEntries.remove(index);
                    }
                    allExpandedEntries.add(libraryEntry);
                }
            }
            library.setEntries(allExpandedEntries);
            if (!LibraryType.getLibraryType(library.getType()).isManifest() &&
                    !LibraryType.getLibraryType(library.getType()).isRuntime()) {
                library.setSize(librarySize);
            }
        }
    }

    private String resolveVariables(String value, String nameSpace) {
        if (!StringUtil.isNullOrEmpty(value, true)) {
            String subVars = VariableResolverService.getVariableResolverService().
                    substitute(nameSpace, value);
            if (!value.equals(subVars)) {
                return subVars;
            }
        }
        return value;
    }

    /**
     * Removes directory entries that should not be included in the component
     * registry because there are no files that will make their way here.
     *
     * @param directory The directory to check for empty status.
     * @return true if the directory was empty, false if there was content.
     */
    private boolean removeEmptyDirectories(Directory directory) {

        if (!directory.isIncludeEmptyDirs()) {

            // Check child directories first
            List<Directory> dirs = directory.getDirectories();
            if (dirs != null && !dirs.isEmpty()) {
                int size = dirs.size();
                Iterator<Directory> it = dirs.iterator();
                while (it.hasNext()) {
                    Directory dir = it.next();
                    if (removeEmptyDirectories(dir)) {
                        it.remove();
                    }
                }
                if (dirs.size() != size) {
                    directory.setDirectories(dirs);
                }
            }

            List<com.oracle.cie.gdr.dao.cpd.File> files = directory.getFiles();
            if ((files == null || files.isEmpty()) &&
                (dirs == null || dirs.isEmpty())) {
                return true;
            }
        }
        return false;
    }

    private void expandDirectory(Directory directory, Path srcFile,
        StagingFileFilter filter, ChecksumCache checksumCache,
        boolean fileDupChecks, boolean fileChecksums) throws GdrException {
        try (DirectoryStream<Path> paths =
                 Files.newDirectoryStream(srcFile, filter)) {
            for (Path f : paths) {

                // Check for symlink here (getSymlink always
                // returns null if we are on Windows)
                String symlink =
                    directory.isPreserveSymlinks() ? getSymlink(f) : null;

                // If this is a directory not the symlink, then recurse
                if (symlink == null && Files.isDirectory(f)) {

                    // Locate the directory
                    Directory d = locateDirectory(directory,
                        f.getFileName().toString());
                    if (d == null) {
                        d = directory.addDirectory();
                        d.setDest(f.getFileName().toString());
                        d.setSource(f.toString());
                    }

                    // Only expand if recursive
                    if (directory.isRecursive()) {
                        expandDirectory(d, f, filter, checksumCache,
                            fileDupChecks, fileChecksums);
                    }
                    continue;
                }

                // Look for existing file entry by dest (which is the
                // filename). Only if it doesn't exist should we add ourselves.
                com.oracle.cie.gdr.dao.cpd.File file =
                    new com.oracle.cie.gdr.dao.cpd.File();
                file.setDest(f.getFileName().toString());

                if (!directory.getFiles().contains(file)) {
                    // If the symlink is still null now then we
                    // have a regular file.

                    // Duplicate checks may replace the source of the file.

                    if (symlink == null) {

                        Path dupFile = fileDupChecks ? dupCheck(f, checksumCache) : f;
                        file.setSource(dupFile.toString());

                        long size = 0;
                        try {
                            size = Files.size(dupFile);
                        } catch (IOException e) {
                            throw new GdrException("An error occurred while " +
                                "getting size of " + dupFile, e);
                        }
                        file.setSize(size);
                        if (fileChecksums && checksumCache != null) {
                            file.setChecksum(checksumCache.getChecksum(f));
                        }
                    } else {
                        file.setSymlink(symlink);
                    }

                    // Set the osFamily from the path match if there was a
                    // pattern.
                    String osFamily = filter.getOsFamily(f);
                    if (!StringUtil.isNullOrEmpty(osFamily)) {
                        file.setOsFamily(osFamily);
                    }

                    directory.addFile(file);
                }
            }
        } catch (IOException e) {
            throw new GdrException("An error occurred while " +
                "reading files of dir " + srcFile, e);
        }
    }

    public String getSymlink(File file) throws GdrException {
        return getSymlink(NioHelper.getInstance().getPath(file));
    }

    public String getSymlink(Path path) throws GdrException {
        if (!ComdevHelper.cIsWin32) {
            try {
                return Files.readSymbolicLink(path).toString();
            } catch (NotLinkException e) {
                return null;
            } catch (IOException e) {
                throw new GdrException(e);
            }
        }
        return null;
    }

    private Directory locateDirectory(FileGroup directory, String name) {
        Directory dir = null;
        List<Directory> dirs = directory.getDirectories();
        if (dirs != null && !dirs.isEmpty()) {
            for (Directory d : dirs) {
                if ("".equals(d.getDest())) {
                    dir = locateDirectory(d, name);
                    if (dir != null) {
                        return dir;
                    }
                } else if (name.equals(d.getDest())) {
                    return (dir = d);
                }
            }
        }
        return dir;
    }

    /**
     * Checks to see if the path is a duplicate file according to the
     * checksum cache.
     *
     * @param path The file path.
     * @param checksumCache The cache used for the check; no check is done if null.
     * @return The same path or a different path if duplicate file
     *         checking was enabled and the file isn't empty.
     * @throws GdrException If an I/O error occurred while performing
     *         the duplication check.
     */
    private static Path dupCheck(
        Path path, ChecksumCache checksumCache) throws GdrException {

        // Immediate fail if cache is null
        if (checksumCache == null) {
            return path;
        }

        if (path != null && Files.exists(path)) {

            long size = 0;
            try {
                size = Files.size(path);
            }
            catch (IOException e) {
                throw new GdrException(e);
            }

            // Don't perform dup checks on zero byte files
            if (size < 1) {
                return path;
            }

            // Now perform the checking against the dup check dir
            try {
                Path dupPath = checksumCache.getDupCheckPath(path);
                return (dupPath != null) ? dupPath : path;
            } catch (IOException e) {
                throw new GdrException("Dup check failed for path: " + path, e);
            }
        } else {
            return path;
        }
    }




    private void validateMappingDestination(Mapping mapping,
        ServiceHolder serviceHolder) throws GdrException {

        // Substitute the mapping destination if necessary
        substituteMappingDest(mapping, serviceHolder, true);

        String dest = mapping.getDest();
        if (!StringUtil.isNullOrEmpty(dest, true)) {

            // Now normalize the destination strings destination
            dest = dest.trim().replace("\\", "/");

            // Absolute paths are NOT allowed for destinations inside the CPD
            if (dest.startsWith("/") || dest.startsWith("~") || dest.matches("^.:/.*")) {
                GdrException ex = new GdrException(
                    "Encountered absolute path in destination string of: " +
                    mapping);
                _log.throwing(ComponentHelper.class.getName(),
                    "validateMapping", ex);
               throw ex;
            }

            // Split the string and walk each portion and determine if it is valid.
            String[] split = dest.split("/");
            for (String value : INVALID_DEST_VALUES) {
                for (String s : split) {
                    if (value.equals(s)) {
                        GdrException ex = new GdrException(
                            "Encountered invalid value of \"" + value +
                            "\" in destination string of: " + mapping);
                        _log.throwing(ComponentHelper.class.getName(),
                            "validateMapping", ex);
                        throw ex;

                    }
                }
            }
        }
    }

    /**
     * Attempts to substitute any variables in the destination of the mapping.
     *
     * @param mapping The mapping to substitute any variable destinations.
     * @param serviceHolder The ServiceHolder that encapsulates all of the
     * services that may be required to obtain data for a DistributionRegistry.
     * @param validate Passed on to the variable substitution.
     */
    private void substituteMappingDest(
        Mapping mapping, ServiceHolder serviceHolder, boolean validate) {

        String dest = mapping.getDest();
        if (!StringUtil.isNullOrEmpty(dest, true)) {

            // MSID tagged destinations are left untouched here.
            if (!MsidUtil.isMSIDTagged(dest)) {

                // Attempt the substitution
                String subDest = serviceHolder.getVariableResolverService().
                    substitute(serviceHolder.getNamespace(), dest, validate);
                if (!dest.equals(subDest)) {
                    mapping.setDest(subDest);
                }
            }
        }
    }


}
