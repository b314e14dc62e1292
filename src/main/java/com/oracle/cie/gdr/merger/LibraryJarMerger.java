/*
 * Builds one jar from a set of library locations, and can also re-extract only the entries that
 * changed. mergeJars resolves each location's file against the deployment home and sends it down
 * one of three paths. A jar picked by the classpath rules is referenced through the Class-Path
 * attribute. A jar marked for exploding has its entries collected one by one. Anything else is
 * appended whole. Conflicting entries are handed to file resolvers chosen by entry name, which
 * write results into a temporary directory, and then the manifests are merged and generateJar
 * writes the output. extractUpdatedEntries uses the same entry selection and conflict resolution,
 * but only for entries that RegenerationHelper reports as modified, and extracts them into a
 * directory. Resolver classes are created by reflection from their type names, and file resolvers
 * are cached in a static map shared by every instance.
 */
package com.oracle.cie.gdr.merger;

import com.oracle.cie.common.Version;
import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.JarHelper;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.cmn.FileResolver;
import com.oracle.cie.gdr.dao.cmn.ManifestResolver;
import com.oracle.cie.gdr.dao.cmn.MergeSelection;
import com.oracle.cie.gdr.dao.cmn.MergedJarClasspath;
import com.oracle.cie.gdr.dao.cpd.IncludeExclude;
import com.oracle.cie.gdr.dao.cpd.Selection;
import com.oracle.cie.gdr.helpers.RegenerationHelper;
import com.oracle.cie.gdr.libraries.DefaultLibraryHandler;
import com.oracle.cie.gdr.libraries.LibraryAccessException;
import com.oracle.cie.gdr.libraries.LibraryEntryLocation;
import com.oracle.cie.gdr.libraries.LibraryHandlerException;
import com.oracle.cie.gdr.nio.NioDelete;
import com.oracle.cie.gdr.nio.NioHelper;
import com.oracle.cie.gdr.utils.FileUtils;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.gdr.utils.StagingFileFilter;
import com.oracle.cie.nextgen.common.utils.UtilityOps;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Logger;
import java.util.zip.ZipException;

public class LibraryJarMerger {
    /**
     * Path separator used when building Class-Path values; manifest paths use it whatever the
     * platform separator is.
     */
    private static final String MANIFEST_SEPARATOR     = "/";
    /**
     * Appended once for each directory level that calculateClasspath must climb out of.
     */
    private static final String BACK_STRING            = "../";

    private final static Logger        _log            = Logger.getLogger(LibraryJarMerger.class.getName());

    /**
     * Library locations to merge; mergeJars and extractUpdatedEntries both walk this set in its
     * iteration order.
     */
    private Set<LibraryEntryLocation>  entryLocations;
    /**
     * Passed with homePath to DefaultLibraryHandler.getEntryLocationFile to turn each location
     * into a file on disk.
     */
    private Mode                       mode;
    /**
     * Directory that receives the output jar, the temporary merge directory and the conflict
     * directories; it must exist before mergeJars runs.
     */
    private String                     destDir;
    /**
     * Product home of the merged jar; calculateClasspath compares it with each excluded jar's
     * product home.
     */
    private String                     productHome;
    /**
     * Location of the merged jar; its path segments decide how many "../" steps a Class-Path entry
     * needs.
     */
    private String                     location;
    private String                     jarName;
    private List<FileResolver>         fileResolvers;
    private IManifestConflictResolver  manifestResolver;
    private MergedJarClasspath         classpathJarRules;
    /**
     * Extra manifest attributes given to ManifestMerger; mergeJars also adds the computed
     * Class-Path value to this same object.
     */
    private Attributes                 additionalAttributes;
    /**
     * Deployment home passed to Home.getHome whenever a location is resolved to a file.
     */
    private Path                       homePath;
    /**
     * Static cache of file resolver instances keyed by type name, filled lazily by
     * findFileResolver, so every merger in the JVM reuses one instance per type.
     */
    private static Map<String, IFileConflictResolver> resolversMap = new HashMap<String, IFileConflictResolver>();

    /**
     * 
     * @param entryLoc a collection of jar libraries to merge.
     * @param mode the mode
     * @param home is the deployment home
     * @param localDestDir destination directory for the output jar
     * @param jarSource is the product home of the merged jar
     * @param location is the location where the new merged jar to be
     * @param jarName is the target jar name
     * @param fileResolvers list of file resolvers to apply (optional)
     * @param manifestResolver manifest resolver (optional)
     * @param classpathJarRules rules selecting library jars that will be excluded and not merged and whose location will be added
     * to the merged jar Class-Path attribute instead
     */
    public LibraryJarMerger(Set<LibraryEntryLocation> entryLoc, Mode mode, Path home,
            String localDestDir, String jarSource, String location, String jarName,
            List<FileResolver> fileResolvers, ManifestResolver manifestResolver,
            MergedJarClasspath classpathJarRules)
            throws MergeException {
        // The set is stored as given, not copied, so later changes made by the caller show up in
        // mergeJars.
        this.entryLocations = entryLoc;
        this.mode = mode;
        homePath = home;
        this.destDir = localDestDir;
        this.productHome = jarSource;
        this.location = location;
        this.jarName = jarName;
        this.classpathJarRules = classpathJarRules;
        // A null list becomes an empty one, so findMatchingFileResolver can always iterate it and
        // falls through to ErrorFileResolver.
        if (fileResolvers==null) {
            this.fileResolvers = new ArrayList<FileResolver>();
        }
        else {
            this.fileResolvers = fileResolvers;
        }
        // With no manifest resolver configured, ErrorManifestResolver is the default; otherwise
        // the type string picks a class by reflection, and any lookup or construction failure is
        // rethrown as MergeException.
        if (manifestResolver==null) {
            this.manifestResolver = new ErrorManifestResolver();
        }
        else {
            try {
                this.manifestResolver = findManifestResolver(manifestResolver.getType());
            }
            catch (Exception e) {
                throw new MergeException(e);
            }
        }
        // Starts empty; addManifestAttributes replaces this object, so call it before mergeJars or
        // the Class-Path values added during the merge are lost.
        additionalAttributes = new Attributes();
    }
    
    /**
     * Returns the destination directory
     * @return the destination directory
     */
    public String getDestDir() {
        return destDir;
    }

    /**
     * Replaces the destination directory
     * @param destDir new destination directory
     */
    public void setDestDir(String destDir) {
        // Takes effect on the next mergeJars or extractUpdatedEntries call, both of which create
        // their temporary directories under this path.
        this.destDir = destDir;
    }

    /**
     * Returns the name of the jar
     * @return the name of the jar
     */
    public String getJarName() {
        return jarName;
    }

    /**
     * Replaces the name of the jar
     * @param jarName new jar name
     */
    public void setJarName(String jarName) {
        // generateJar resolves this name under the destination directory, so changing it renames
        // the output of the next merge.
        this.jarName = jarName;
    }

    /**
     * Gets the list of file resolvers to be applied in case of conflict
     * @return the list of file resolvers to be applied in case of conflict
     */
    public List<FileResolver> getFileResolvers() {
        return fileResolvers;
    }

    /**
     * Replaces the list of file resolvers
     * @param fileResolvers list of file resolvers
     */
    public void setFileResolvers(List<FileResolver> fileResolvers) {
        // Unlike the constructor, this stores null as is, while findMatchingFileResolver iterates
        // the list; pass an empty list to mean "no resolvers".
        this.fileResolvers = fileResolvers;
    }

    /**
     * Gets the manifest resolver
     * @return the manifest resolver
     */
    public IManifestConflictResolver getManifestResolver() {
        return manifestResolver;
    }

    /**
     * Replaces the manifest resolver
     * @param manifestResolver the new manifest resolver
     */
    public void setManifestResolver(IManifestConflictResolver manifestResolver) {
        // The instance is used directly, with no reflective lookup by type, and ManifestMerger
        // receives it during mergeJars.
        this.manifestResolver = manifestResolver;
    }

    /**
     * Actually performs the merging of library jars.
     * @param entryList a list of jar entries to merge in the resulting jar file.
     * @param entryFiles a list of individual jar files to merge in the resulting jar file.
     * @param destDirPath the destination directory for the new jar file.
     * @param sourceDirPath a temporary source directory for module files.
     * @param myManifest manifest describing the resulting jar.
     * @throws MergeException merge
     * @throws LibraryAccessException access
     */
    private void generateJar(Collection<EntryDescriptor> entryList, Map<Path,Boolean> entryFiles, String destDirPath, 
            String sourceDirPath, Manifest myManifest) 
            throws MergeException, LibraryAccessException {
        
        // sourceDirPath is the temporary directory where conflict resolvers wrote their resolved
        // files.
        Path sourceDir = NioHelper.getInstance().getPath(sourceDirPath);
        Path jarFile = NioHelper.getInstance().getPath(destDirPath).resolve(jarName);
        JarHelper mergedJar = null;
                
        try {
            // Opens the output jar with the merged manifest and the stored session timestamp.
            mergedJar = new JarHelper(jarFile.toFile(), 1, myManifest, UtilityOps.getStoredSessionTimeStamp());
            mergedJar.setPreserve(true);
            mergedJar.setLevel(1);
            // Each exploded entry is streamed straight from its source jar, so those jars must
            // still be open here; mergeJars closes them only in its finally block.
            for (EntryDescriptor entry : entryList) {
                mergedJar.append(entry.getEntry(), entry.getLibraryJar().getJar().getJar().getInputStream(entry.getEntry()));
            }
            for (Map.Entry<Path,Boolean> entry : entryFiles.entrySet()) {
                try{
                    // Opening and closing the jar is only a readability check: a broken or missing
                    // jar raises ZipException or FileNotFoundException here, before anything is
                    // appended, and the handlers below then delete the partial output.
                    if (entry.getKey().toString().endsWith(".jar")) {
                        JarFile jarFile2 = new JarFile(entry.getKey().toFile());
                        jarFile2.close();
                    }
                    // The Boolean is the location's includeParent flag, recorded in mergeJars.
                    mergedJar.append(entry.getKey().toFile(), entry.getValue());
                }
                catch (ZipException e) {
                    // The partial jar is closed before deletion so the file can be removed; the
                    // same steps follow for a missing file.
                    mergedJar.close();
                    Files.delete(jarFile);
                    throw new LibraryAccessException("Library "+entry.getKey().toAbsolutePath()+" not available for inclusion");
                }
                catch (FileNotFoundException e) {
                    mergedJar.close();
                    Files.delete(jarFile);
                    throw new LibraryAccessException("Library "+entry.getKey().toAbsolutePath()+" not available for inclusion");
                }
            }
            // The resolver output directory is appended only if it has at least one child. A
            // failure to list it is only logged, and the jar is still produced without those
            // files.
            try (DirectoryStream<Path> files = Files.newDirectoryStream(sourceDir)) {
                if (files.iterator().hasNext()) {
                    mergedJar.append(sourceDir.toFile(), false);
                }
            }
            catch(Exception e) {
                _log.warning("Unable to get files under location "+sourceDir);
            }
        } 
        catch (LibraryAccessException e) {
            // Rethrown unchanged, so the caller can tell an unavailable library from other merge
            // failures, which are wrapped in MergeException below.
            throw e;
        } 
        catch (Exception e) {
            throw new MergeException(e);
        }
        finally {
            if (mergedJar!=null) {
                // Runs on success and on every failure path, so the output jar handle is always
                // released.
                mergedJar.close();
            }
        }
    }

    /**
     * Goes through the list of jars to merge and detects whether there are any conflicts that can't be resolved using 
     * the Jar Merger
     * @throws LibraryHandlerException when a conflict is detected.
     */
    public void mergeJars() throws LibraryHandlerException {
        // Jars kept open for entry streaming and manifest merging; all of them are closed in the
        // finally block.
        List<LibraryJarHelper> jars = new ArrayList<LibraryJarHelper>();

        String tempDir = "";
        Path tempDirPath = null;

        try {
            // createTempFile is used only to get a unique name inside destDir. That file is
            // deleted next and a directory is created at the same path.
            tempDirPath = Files.createTempFile(NioHelper.getInstance().getPath(destDir), "temp","");
            tempDir = tempDirPath.toRealPath().toString();
        } 
        catch (IOException e1) {
            throw new LibraryHandlerException("Failed to create temporary file on " + destDir);
        }

        //Step1. Create temporary directory and remove it if existent
        NioDelete.delete(tempDirPath);
        // The exists check that follows also covers the case where createDirectories returned
        // without error yet left no directory.
        try {
            Files.createDirectories(tempDirPath);
        } catch (IOException e1) {
            throw new LibraryHandlerException("Failed to create temporary directory for Jar Merging: "+tempDirPath, e1);
        }

        if (!Files.exists(tempDirPath)) {
            throw new LibraryHandlerException("Failed to create temporary directory for Jar Merging: "+tempDirPath);
        }

        _log.fine("Comparing JARs");

        try {
            EntryDescriptorCollection entryCollection = new EntryDescriptorCollection();
            Map<Path,Boolean> entryFiles = new HashMap<Path,Boolean>();

            // Each location ends in one of three places: the Class-Path attribute, entryCollection
            // (exploded entries) or entryFiles (whole files).
            for (LibraryEntryLocation entryLocation : entryLocations) {
                // A location whose file is missing stops the whole merge with
                // LibraryAccessException, which the finally block below still cleans up after.
                Path sourceJar = DefaultLibraryHandler.getEntryLocationFile(entryLocation, Home.getHome(homePath), mode);
                if (Files.notExists(sourceJar)) {
                    throw new LibraryAccessException("Source jar "+sourceJar.toString()+" doesn't exist");
                }
                // Only a regular file ending in ".jar" can be exploded; a location marked for
                // exploding that is a directory or another file falls to the else branch and is
                // appended whole.
                if (entryLocation.getEntry().getExplode() && Files.isRegularFile(sourceJar) && sourceJar.toString().endsWith(".jar")) {
                    LibraryJarHelper jar = new LibraryJarHelper(new JarHelper(sourceJar.toFile()), entryLocation.getProductHome(), productHome, location, entryLocation.getPath());
                    // A jar selected by the classpath rules is not merged. Its relative path is
                    // added to Class-Path, separated by a space from any value already there,
                    // including one supplied through addManifestAttributes.
                    if (excludeJar(jar)) {
                        _log.finer("Adding Jar to Class-Path: "+jar.getJar().getJar().getName());
                        // calculate classpath
                        String classpathValue = additionalAttributes.getValue(Attributes.Name.CLASS_PATH.toString());
                        if (classpathValue == null) {
                            additionalAttributes.putValue(Attributes.Name.CLASS_PATH.toString(),
                                    calculateClasspath(productHome, entryLocation.getProductHome(), location, entryLocation.getPath()));
                        }
                        else {
                            additionalAttributes.putValue(Attributes.Name.CLASS_PATH.toString(), classpathValue+" "+
                                    calculateClasspath(productHome, entryLocation.getProductHome(), location, entryLocation.getPath()));                            
                        }
                        // Closed at once because none of its entries will be read; merged jars
                        // stay open in the jars list.
                        jar.getJar().close();
                    }
                    else {
                        _log.finer("Merging Jar: "+jar.getJar().getJar().getName());
                        // Only exploded, merged jars are added here, so only their manifests reach
                        // ManifestMerger.
                        jars.add(jar);
                        Version gdrVersion = entryLocation.getLibraryTarget().getComponent().getGdrVersion();
                        if (gdrVersion != null && gdrVersion.compareTo(new Version("1.1.0.0")) >= 0)  {
                            List<Selection> includes = entryLocation.getIncludes();
                            // With explicit includes only the named entries are taken; a
                            // NullPointerException while looking one up or wrapping it is logged
                            // as "not found" and that include is skipped.
                            if (includes != null && !includes.isEmpty()) {
                                for (Selection include : includes) {
                                    try{
                                        JarEntry entry = jar.getJar().getJarEntry(include.getName());
                                        entryCollection.add(new EntryDescriptor(jar, entry));
                                    }
                                    catch (NullPointerException npe) {
                                        _log.warning("Entry not found: "+include.getName()+" in jar: "+jar.getJar().getJar().getName());
                                    }
                                }
                            }
                            else {
                                // With no includes, every file entry is taken except the jar's own
                                // manifest, which ManifestMerger handles separately.
                                FileFilter filter = new FileFilter()
                                {
                                  public boolean accept(File file)
                                  {
                                      return !file.isDirectory() && !file.getPath().equals("META-INF/MANIFEST.MF");
                                  }
                                };

                                List<JarEntry> jarEntries = Collections.list(jar.getJar().getJar().entries());
                                for (final JarEntry entry : jarEntries) {
                                    // The anonymous File subclass lets a JarEntry be tested by a
                                    // FileFilter; isDirectory and getPath come from the entry, not
                                    // from the disk.
                                    File jarFileEntry = new File(entry.getName()) {
                                        public boolean isDirectory() {
                                            return entry.isDirectory();
                                        }
                                        public boolean isFile() {
                                            return !isDirectory();
                                        }
                                        public String getPath() {
                                            return entry.getName();
                                        }

                                    };                            
                                    if (filter.accept(jarFileEntry)) {
                                        entryCollection.add(new EntryDescriptor(jar, entry));
                                    }
                                }
                            }
                        }
                        else {
                            // For older components, two fixed exclude rules drop MANIFEST.MF and
                            // META-INF, with directories matched too, before the location's own
                            // includes and excludes are applied.
                            List<IncludeExclude> excludeManifest = new ArrayList<IncludeExclude>();
                            IncludeExclude manifestRule = new IncludeExclude();
                            manifestRule.setRegex("^MANIFEST.MF$");
                            manifestRule.setMatchDirs(true);

                            excludeManifest.add(0, manifestRule);			

                            IncludeExclude manifestRule2 = new IncludeExclude();
                            manifestRule2.setRegex("^META-INF$");
                            manifestRule2.setMatchDirs(true);

                            excludeManifest.add(1, manifestRule2);	

                            // Null and an empty include list are passed, so only the two manifest
                            // exclude rules take part in this filter.
                            StagingFileFilter newFilter = new StagingFileFilter(null, new ArrayList<>(), excludeManifest);

                            List<JarEntry> jarEntries = Collections.list(jar.getJar().getJar().entries());
                            for (JarEntry entry : jarEntries) {
                                Path tempFile = NioHelper.getInstance().getPath(entry.getName());
                                // An entry is kept only if it passes the manifest filter, is not a
                                // directory and is accepted by the location's own include and
                                // exclude selections.
                                if (newFilter.accept(tempFile) && !entry.isDirectory() && 
                                        StagingFileFilter.accept(tempFile, entryLocation.getIncludes(), entryLocation.getExcludes())) {
                                    EntryDescriptor tempEntry = new EntryDescriptor(jar, entry);
                                    entryCollection.add(tempEntry);
                                }
                            }
                        }
                    }
                }//End previous jar is to be exploded
                else {
                    // Non-exploded jars are still opened so the classpath rules can inspect their
                    // entries and module location.
                    if (Files.isRegularFile(sourceJar) && sourceJar.toString().endsWith(".jar")) {
                        LibraryJarHelper jar = new LibraryJarHelper(new JarHelper(sourceJar.toFile()), entryLocation.getProductHome(), productHome, location, entryLocation.getPath());
                        if (excludeJar(jar)) {
                            _log.finer("Adding Jar to Class-Path: "+jar.getJar().getJar().getName());
                            // calculate classpath
                            String classpathValue = additionalAttributes.getValue(Attributes.Name.CLASS_PATH.toString());
                            if (classpathValue == null) {
                                additionalAttributes.putValue(Attributes.Name.CLASS_PATH.toString(),
                                        calculateClasspath(productHome, entryLocation.getProductHome(), location, entryLocation.getPath()));
                            }
                            else {
                                additionalAttributes.putValue(Attributes.Name.CLASS_PATH.toString(), classpathValue+" "+
                                        calculateClasspath(productHome, entryLocation.getProductHome(), location, entryLocation.getPath()));                            
                            }
                        }
                        else {
                            // A non-excluded jar is later appended as a whole file, with its
                            // includeParent flag.
                            entryFiles.put(sourceJar, entryLocation.getEntry().getIncludeParent());
                        }
                        // This handle was only needed for excludeJar; generateJar reads the file
                        // again from its path.
                        jar.getJar().close();
                    }
                    else {
                        // Directories and non-jar files skip the classpath rules and are always
                        // appended whole.
                        entryFiles.put(sourceJar, entryLocation.getEntry().getIncludeParent());
                    }
                }
            } //End Loop on Entries

            _log.fine("Resolving JAR conflicts");
            // Resolvers write their results into tempDir, which generateJar then appends to the
            // jar.
            resolveConflicts(entryCollection, tempDir, destDir);

            // Once all file conflicts are resolved, the manifest files are merged
            Manifest myManifest = ManifestMerger.mergeManifests(jars, manifestResolver, additionalAttributes);
            _log.fine("Generating merged JAR");
            // The output jar is written into destDir, next to the temporary directory removed in
            // the finally block.
            generateJar(entryCollection.getEntries(), entryFiles, destDir, tempDir, myManifest);
        }
        catch (LibraryAccessException e) {
            // Access failures stay LibraryAccessException; ZipException is turned into one as
            // well, and the other checked failures become LibraryHandlerException.
            throw e;
        }
        catch (ZipException e) {
            throw new LibraryAccessException(e);
        }
        catch (DataHandlerException e) {
            throw new LibraryHandlerException(e);
        } 
        catch (GdrException e) {
            throw new LibraryHandlerException(e);
        }
        catch (IOException e) {
            throw new LibraryHandlerException(e);
        }        
        catch (MergeException e) {
            _log.warning("JAR not created due to conflicting entries");
            throw new LibraryHandlerException(e);
        }
        finally {
            // Runs on success and failure alike, so the temporary directory never outlives the
            // call and every merged jar handle is closed.
            if (Files.exists(tempDirPath)) {
                _log.fine("Removing temporary directory");
                NioDelete.delete(tempDirPath);
            }
            for (LibraryJarHelper jar : jars) {
                jar.getJar().close();
            }
        }
    }
    
    /**
     * Applies jar-class-path rules for include/exclude to determine if a given jar needs to be merged or added to the class path
     * @param jarHelper the jar under review
     * @return true if the jar needs to be excluded
     */
    private boolean excludeJar(LibraryJarHelper jarHelper) {
        // With no classpath rules, every jar is merged.
        if (classpathJarRules!=null) {
        	boolean exclude = false;
            
            List<String> jarEntries = new ArrayList<String>(jarHelper.getJar().getEntries());
            
        	// Include rules either test every entry name in the jar (match-entry rules) or test
        	// the jar's module location; any single match marks the jar for exclusion.
        	for (MergeSelection rule : classpathJarRules.getIncludes()) {
        	    if (rule.isMatchEntry()) {
        	        for (String entry : jarEntries) {
        	            if (rule.matches(entry)) {
        	                exclude = true;
        	            }
        	        }
        	    }
        	    else if (rule.matches(jarHelper.getModuleLocation())) {
        	            exclude = true;
        	    }
        	}        	
        	// Any matching exclude rule returns false at once, so exclude rules override include
        	// rules. A jar matched by both is therefore merged, not referenced.
        	for (MergeSelection rule : classpathJarRules.getExcludes()) {
                if (rule.isMatchEntry()) {
                    for (String entry : jarEntries) {
                        if (rule.matches(entry)) {
                            return false;
                        }
                    }
                }
        	    else if (rule.matches(jarHelper.getModuleLocation())) {
                    return false;
                }
            }
        	// True only when at least one include rule matched and no exclude rule did.
        	return exclude;
        }
        else {
            return false;
        }
    }
    
    /**
     * Calculates the classpath to be added to the merged jar to include a jar that is to be added
     * @param mergedProductHome the product home of the product where the jar will be merged at the end
     * @param entryProductHome the product home of the jar to be added in the class path
     * @param mergedLocation the location of the merged jar
     * @param entryLocation the location of the jar to be included in the class path
     * @return the class path value
     */
    private String calculateClasspath(String mergedProductHome, String entryProductHome, String mergedLocation, String entryLocation) {
        // Both locations are formatted with the manifest separator and split into path segments.
        String formatedEntryLocation = FileUtils.formatPath(entryLocation, MANIFEST_SEPARATOR);
        String[] entryLocationTokens = formatedEntryLocation.split(MANIFEST_SEPARATOR);
        StringBuilder path = new StringBuilder();
        String formatedPath = FileUtils.formatPath(mergedLocation, MANIFEST_SEPARATOR);
        String[] mergedLocationTokens = formatedPath.split(MANIFEST_SEPARATOR);

        // Same product home: the result is relative. Climb out of the segments after the shared
        // prefix and then walk down into the entry's remaining segments.
        if (mergedProductHome.equals(entryProductHome)) {

            // Counts the leading segments the two locations share, stopping at the shorter one.
            int commonDirs = 0;
            while (commonDirs<mergedLocationTokens.length && commonDirs<entryLocationTokens.length && 
                    mergedLocationTokens[commonDirs].equals(entryLocationTokens[commonDirs])) {
                commonDirs++;
            }

            // The last merged segment is not climbed out of. For mergedLocation a/b/x.jar and
            // entryLocation a/c/y.jar, common is 1, goBack is 3-1-1=1 and the result is
            // ../c/y.jar; identical locations give goBack -1 and an empty string.
            int goBack = mergedLocationTokens.length - commonDirs - 1;
            for (int i=0; i<goBack; i++) {
                path.append(BACK_STRING);
            }

            // Joins the entry's remaining segments with "/" but leaves no trailing separator after
            // the last one.
            for (int i=commonDirs; i<entryLocationTokens.length; i++) {
                if (i==entryLocationTokens.length-1) {
                    path.append(entryLocationTokens[i]);
                }
                else {
                    path.append(entryLocationTokens[i]).append(MANIFEST_SEPARATOR);
                }
            }
        }
        else {
            // Different product homes: one "../" for every merged segment, then entryProductHome
            // and the full entry location. For lib/m.jar and home p this gives ../../p/lib/y.jar.
            for (int i=0; i<mergedLocationTokens.length; i++) {
                path.append(BACK_STRING);
            }
            path.append(entryProductHome).append(MANIFEST_SEPARATOR).append(formatedEntryLocation);
        }
        return path.toString();
    }

    /**
     * Resolve conflicts between JAR files.
     * @param entryCollection a collection of entries to merge (and conflicts to resolve)
     * @param tempDirPath the temporary directory path
     * @param destDirPath the destination directory for the final jar file
     * @throws MergeException jar merging
     */
    private void resolveConflicts(EntryDescriptorCollection entryCollection, String tempDirPath, String destDirPath) throws MergeException {
        //Create temporary folder for conflict resolution
        Path conflictsDir;
        try {
            // As in mergeJars, a temporary file only reserves a unique name; it is deleted and
            // replaced by a directory of the same name.
            conflictsDir = Files.createTempFile(NioHelper.getInstance().getPath(destDirPath),"resolverTemp","");
        } catch (IOException e1) {
            throw new MergeException("Failed to create temporary directory for conflict resolution inside: "+destDirPath);
        }
        try {
            Files.delete(conflictsDir);
            if (Files.exists(conflictsDir)) {
                throw new MergeException("Could not delete temp file: "+conflictsDir.toAbsolutePath());
            }
        } catch (IOException e1) {
            throw new MergeException("Could not delete temp file: "+conflictsDir.toAbsolutePath());
        }
        try {
            Files.createDirectories(conflictsDir);
            if (!Files.exists(conflictsDir)) {
                throw new MergeException("Failed to create temporary directory for conflict resolution: "+conflictsDir);
            }
        } catch (IOException e1) {
            throw new MergeException("Failed to create temporary directory for conflict resolution: "+conflictsDir);
        }

        try {
            // The loop ends only when getConflicts() is empty, so every resolve call must remove
            // or settle the conflict it was given.
            while (!entryCollection.getConflicts().isEmpty()) {
                List<EntryDescriptor> conflictList = entryCollection.getConflict();
                // The resolved file goes to tempDirPath under the conflicting entry's own name,
                // keeping its path inside the jar.
                Path destFile = NioHelper.getInstance().getPath(tempDirPath).resolve(conflictList.get(0).getEntry().getName());
                // The resolver is chosen from the first conflicting entry's name; all the entries
                // in one conflict list share it.
                IFileConflictResolver resolver = findMatchingFileResolver(conflictList.get(0).getEntry());
                // conflictsDir is scratch space for the resolver and is deleted in the finally
                // block, even when resolution fails.
                resolver.resolve(entryCollection, conflictList, destFile, conflictsDir);
            }
        }
        catch(MergeException e) {
            throw e;
        }
        catch(Exception e) {
            throw new MergeException(e);
        }
        finally {
            NioDelete.delete(conflictsDir);
        }
    }

    
    /**
     * Based on the file resolvers specified returns the resolver that handles the conflict for a particular file/path.
     * If no resolver is specified then error resolver is returned by default.
     * @param entry the file to resolve the conflict to.
     * @return the resolver.
     * @throws MergeException jar merging
     */
    public IFileConflictResolver findMatchingFileResolver(JarEntry entry) throws MergeException {
       // Resolvers are checked in list order and the first whose pattern matches the entry name
       // wins; a failure to instantiate it becomes MergeException.
       for (FileResolver resolver : fileResolvers) {
        	if (resolver.matches(entry.getName())) {
        		try {
					return findFileResolver(resolver.getType());
				} catch (Exception e) {
					throw new MergeException(e);
				}
        	}
        }
        // With no match, a new ErrorFileResolver handles the conflict.
        return new ErrorFileResolver();
    }
    

    /**
     * Add manifest attributes to the MANIFEST generated.
     * @param attrs attributes to add to the manifest.
     */
    public void addManifestAttributes(Attributes attrs) {
        // Replaces the attributes object rather than merging into it; the object passed in is the
        // one mergeJars later adds Class-Path values to.
        additionalAttributes = attrs;
    }


    /**
     * Instantiates the manifest resolver class named after the given resolver type.
     * @param manifestResolverName the resolver type
     * @return a new IManifestConflictResolver instance
     */
    private IManifestConflictResolver findManifestResolver(String manifestResolverName) 
    throws IllegalArgumentException, 
           SecurityException, 
           InstantiationException, 
	       IllegalAccessException, 
	       InvocationTargetException, 
	       NoSuchMethodException, 
	       ClassNotFoundException {
        // The class name is built as this interface's package, a dot, the type and the suffix
        // "ManifestResolver"; a public no-argument constructor is required, and a new instance is
        // made on every call.
        IManifestConflictResolver resolver = (IManifestConflictResolver)Class.forName(IManifestConflictResolver.class.getPackage().getName()
                                                                        +"."
                                                                        +manifestResolverName
                                                                        +"ManifestResolver").getConstructor().newInstance();
        return resolver;
    }


    /**
     * Returns the cached file resolver for the given type, instantiating it on first use.
     * @param fileResolverName the resolver type
     * @return the IFileConflictResolver instance
     */
    private IFileConflictResolver findFileResolver(String fileResolverName) 
    throws IllegalArgumentException, 
           SecurityException, 
           InstantiationException, 
           IllegalAccessException, 
           InvocationTargetException, 
           NoSuchMethodException, 
           ClassNotFoundException {
        // The cache is static, so one instance per type is reused across all mergers and all
        // conflicts.
        IFileConflictResolver resolver = resolversMap.get(fileResolverName);
        if (resolver == null) {
            // The class is named by this interface's package, the type and the suffix
            // "FileResolver", and is built with its public no-argument constructor.
            resolver = (IFileConflictResolver)Class.forName(IFileConflictResolver.class.getPackage().getName()+"."+fileResolverName+"FileResolver").getConstructor().newInstance();
            resolversMap.put(fileResolverName, resolver);
        }
        return resolver;
    }


    /**
     * @param tempMergedDir
     * @return true if entries has been updated, false otherwise
     * @throws LibraryHandlerException
     */
    public boolean extractUpdatedEntries(Path tempMergedDir) throws LibraryHandlerException {
        // Stays false unless at least one modified entry is found; any modified entry not found in
        // any location returns false at once.
        boolean result = false;
        EntryDescriptorCollection entryCollection = null;
        // Each source jar is opened at most once per call, keyed by its path, and all are closed
        // in the finally block.
        Map<Path, JarHelper> openedJars = new HashMap<Path, JarHelper>();
        try {
        if (entryLocations!=null && !entryLocations.isEmpty()) {
            entryCollection = new EntryDescriptorCollection();
            for (LibraryEntryLocation entryLocation : entryLocations) {
                Path entryLocationPath = NioHelper.getInstance().getPath(entryLocation.getFullPath());
                // Only locations listed in RegenerationHelper's modified-file map are processed;
                // its value holds the names of the jar entries that changed.
                if (RegenerationHelper.getInstance().getModifiedFiles().containsKey(entryLocationPath)) {
                    Set<String> jarEntries = RegenerationHelper.getInstance().getModifiedFiles().get(entryLocationPath);
                    // A listed location with no modified entry names ends the whole call with
                    // false, even if earlier locations added entries.
                    if (jarEntries.isEmpty()) {
                        return false;
                    }
                    else {
                        // each modified entry is taken from the first location providing it
                        modifiedEntries:
                        for (String jarEntry : jarEntries) {
                            // Reset for each modified entry, so at the end result reflects whether
                            // this entry was found.
                            result = false;
                            // Every location is searched in set order, and the first one that
                            // provides the entry supplies it; the labelled continue then moves on
                            // to the next modified entry.
                            for (LibraryEntryLocation entryLocationToExtract : entryLocations) {
                                try {
                                    Path jarToExtractPath = DefaultLibraryHandler.getEntryLocationFile(entryLocationToExtract, Home.getHome(homePath), mode);
                                    JarHelper jarToExtract = openedJars.get(jarToExtractPath);
                                    if (jarToExtract == null) {
                                        jarToExtract = new JarHelper(jarToExtractPath.toFile());
                                        openedJars.put(jarToExtractPath, jarToExtract);
                                    }
                                    List<Selection> includes = entryLocationToExtract.getIncludes();
                                    List<Selection> excludes = entryLocationToExtract.getExcludes();
                                    // A location with no includes or excludes provides any entry
                                    // its jar contains.
                                    if (includes.isEmpty() && excludes.isEmpty()) {
                                        if (jarToExtract.getJar().getEntry(jarEntry)!=null) {
                                            LibraryJarHelper jar = new LibraryJarHelper(jarToExtract, entryLocation.getProductHome(), productHome, location, entryLocation.getPath());
                                            entryCollection.add(new EntryDescriptor(jar, jarToExtract.getJarEntry(jarEntry)));
                                            result = true;
                                            continue modifiedEntries;
                                        }
                                    }
                                    else {
                                        Version gdrVersion = entryLocationToExtract.getLibraryTarget().getComponent().getGdrVersion();
                                        if (gdrVersion != null && gdrVersion.compareTo(new Version("1.1.0.0")) >= 0) {
                                            for (Selection include : entryLocationToExtract.getIncludes()) {
                                                if (include.getName().equals(jarEntry)) {
                                                    LibraryJarHelper jar = new LibraryJarHelper(jarToExtract, entryLocation.getProductHome(), productHome, location, entryLocation.getPath());
                                                    entryCollection.add(new EntryDescriptor(jar, jarToExtract.getJarEntry(jarEntry)));
                                                    result = true;
                                                    continue modifiedEntries;
                                                }
                                            }
                                        }
                                        else if (StagingFileFilter.accept(NioHelper.getInstance().getPath(jarEntry), includes, excludes)) {
                                            LibraryJarHelper jar = new LibraryJarHelper(jarToExtract, entryLocation.getProductHome(), productHome, location, entryLocation.getPath());
                                            entryCollection.add(new EntryDescriptor(jar, jarToExtract.getJarEntry(jarEntry)));
                                            result = true;
                                            continue modifiedEntries;
                                        }
                                    }
                                } 
                                catch (IOException e) {
                                    throw new LibraryHandlerException(e);
                                } 
                                catch (IllegalArgumentException e) {
                                    throw new LibraryHandlerException(e);
                                }
                                catch (DataHandlerException e) {
                                    throw new LibraryHandlerException(e);
                                } 
                                catch (GdrException e) {
                                    throw new LibraryHandlerException(e);
                                }
                            }
                            // One modified entry that no location provides makes the whole call
                            // return false, and nothing is extracted.
                            if (!result) {
                                return result;
                            }
                        }
                    }
                }
            }
        }
        if (result) {
            // Conflict scratch space goes under destDir and extracted output goes into a new
            // directory under tempMergedDir.
            Path conflictsDir = createTempDir(NioHelper.getInstance().getPath(destDir));
            Path localTempDir = createTempDir(tempMergedDir);
            try {
                // Conflicts among the modified entries are resolved the same way as in a full
                // merge, with resolved files written into localTempDir.
                resolveConflicts(entryCollection, localTempDir.toAbsolutePath().toString(), conflictsDir.toAbsolutePath().toString());
                // Each collected entry is extracted into localTempDir under its jar path, while
                // its source jar is still open in openedJars.
                for (EntryDescriptor entry : entryCollection.getEntries()) {
                    Path extractedEntry = localTempDir.resolve(entry.getEntry().getName());
                    try {
                        entry.getLibraryJar().getJar().extract(entry.getEntry(), extractedEntry.toFile());
                    } 
                    catch (IllegalArgumentException e) {
                        throw new LibraryHandlerException(e);
                    }
                }
            } 
            catch (MergeException e) {
                throw new LibraryHandlerException(e);
            } 
            catch (IOException e) {
                throw new LibraryHandlerException(e);
            }
            if (conflictsDir!=null) {
                NioDelete.delete(conflictsDir);
            }
        }
        return result;
        }
        finally {
            // Closes every jar opened during the search, whether the method returned early, threw
            // or finished.
            for (JarHelper openedJar : openedJars.values()) {
                openedJar.close();
            }
        }
    }


    /**
     * Creates a new temporary directory under the given parent directory.
     * @param parentDir the parent directory
     * @return the created temporary directory
     */
    private Path createTempDir(Path parentDir) throws LibraryHandlerException {
        Path myTempDir;
        try {
            // Files.createTempDirectory gives a new uniquely named directory with prefix "temp",
            // so repeated calls never collide.
            myTempDir = Files.createTempDirectory(parentDir,"temp"); 
        } 
        catch (IOException e1) {
            throw new LibraryHandlerException("Failed to create temporary directory for : "+parentDir+e1.getMessage());
        }
        if (!Files.exists(myTempDir)) {
            throw new LibraryHandlerException("Failed to create temporary directory for : "+parentDir);
        }
        return myTempDir;
    }
}
