/*
 * Builds Maven POM and location files for the components and featuresets being installed, in two
 * phases that share static maps. Each call to process registers modules for one featureset: custom
 * POMs from pom-group and pom statements, default artifact, library and aggregate modules, and
 * location files, writing some of them at once. processPendingPOMs must then run once to write the
 * deferred artifact, library and featureset aggregate POMs, whose dependencies need every
 * registered module, and it clears the shared state afterwards. Generated module names are kept
 * distinct through moduleCollisionList, and query mode only collects existing files for
 * regeneration instead of writing.
 */
package com.oracle.cie.gdr.maven;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.dependency.dao.DependencyRef;
import com.oracle.cie.dependency.mgmt.Dependency;
import com.oracle.cie.dependency.mgmt.DependencyFileHandler;
import com.oracle.cie.dependency.mgmt.DependencyFileType;
import com.oracle.cie.dependency.mgmt.DependencyManagementException;
import com.oracle.cie.dependency.mgmt.DependencyManagementFactory;
import com.oracle.cie.dependency.mgmt.GroupNameVersion;
import com.oracle.cie.dependency.mgmt.LegalInformation;
import com.oracle.cie.dependency.mgmt.Module;
import com.oracle.cie.dependency.mgmt.impl.DependencyImpl;
import com.oracle.cie.dependency.mgmt.impl.LegalInformationImpl;
import com.oracle.cie.dependency.mgmt.impl.ModuleImpl;
import com.oracle.cie.dependency.mgmt.xml.mvn.Model;
import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.FileTarget;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.LocationFile;
import com.oracle.cie.gdr.dao.cpd.PomReference;
import com.oracle.cie.gdr.dao.dbd.DirectoryMap;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.ftr.FeatureLibrary;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.pom.PomArtifact;
import com.oracle.cie.gdr.dao.pom.PomComponentDefinition;
import com.oracle.cie.gdr.dao.pom.PomFeaturesetDefinition;
import com.oracle.cie.gdr.dao.pom.PomFile;
import com.oracle.cie.gdr.dao.pom.PomGroup;
import com.oracle.cie.gdr.dao.pom.PomGroupRef;
import com.oracle.cie.gdr.dao.pom.PomLibraryRef;
import com.oracle.cie.gdr.dependency.FeatureSelectionTarget;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.helpers.DistributionHelper;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.helpers.RegenerationHelper;
import com.oracle.cie.gdr.installation.InstallerWrapper;
import com.oracle.cie.gdr.libraries.JarLibraryHandler;
import com.oracle.cie.gdr.libraries.LibraryEntryLocation;
import com.oracle.cie.gdr.libraries.LibraryHandler;
import com.oracle.cie.gdr.libraries.LibraryKey;
import com.oracle.cie.gdr.libraries.LibraryTarget;
import com.oracle.cie.gdr.libraries.LibraryTargetHolder;
import com.oracle.cie.gdr.libraries.LibraryType;
import com.oracle.cie.gdr.libraries.LibraryVersion;
import com.oracle.cie.gdr.libraries.LibraryVisibility;
import com.oracle.cie.gdr.nio.NioHelper;
import com.oracle.cie.gdr.services.ComponentGroupIdService;
import com.oracle.cie.gdr.utils.FileUtils;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.nextgen.common.version.VersionHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Logger;
import java.util.zip.ZipException;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Class for generating maven POM and location files.  During feature installation POM files are generated based
 * on the feature stmt, component stmt, library jars and the maven-type file artifacts of components.
 */
public class PomProcessor {

    private static final Logger _log = Logger.getLogger(PomProcessor.class.getName());

    public static final String POM_LEGAL_INFO_FILE_NAME = "pom-legal-information.xml";
    /**
     * Relative directory under each product home that holds the generated repository tree;
     * getFilePath adds group, artifact and version directories below it.
     */
    public static final String POM_DIRECTORY = "plugins" + File.separator + "maven";
    public static final String POM_PREFIX = "com.oracle.";
    /**
     * POM_PREFIX without its trailing dot. It is the default group of featureset aggregates when
     * neither an override nor a component group id supplies one, and the group getPomArtifact
     * matches for default featureset aggregates.
     */
    public static final String FEATURE_GROUP = POM_PREFIX.substring(0, POM_PREFIX.length() - 1);
    public static final String FEATURE_LIBRARY_GROUP = FEATURE_GROUP;
    /**
     * Same value as FEATURE_GROUP; the default group for component aggregates and component
     * library POMs when the component has no group id, and the group getPomArtifact matches for
     * default component aggregates.
     */
    public static final String COMPONENT_GROUP = POM_PREFIX.substring(0, POM_PREFIX.length() - 1);
    public static final String COMP_LIBRARY_GROUP = COMPONENT_GROUP;
    public static final String OVERWRITE_PROPERTY = "POM_OVERWRITE";
    
    /**
     * Per component, maps a file path to the module describing it. processCustomComponentPom
     * creates the entry with custom POMs, and processDefaultComponentPom later merges default
     * artifact and library modules into it. A key here means the component was already handled in
     * this run, and the pending phase resolves classpath and manifest entries by looking paths up
     * in these maps.
     */
    private static final Map<Component, Map<String, Module>> compModules = new HashMap<Component, Map<String, Module>>();
    /**
     * Per component with pomGen "true", default artifact modules keyed by destination path. Their
     * POM and location files are written only in generateComponentArtifactPoms, once every
     * component's modules are known and classpath dependencies can be resolved.
     */
    private static final Map<Component, Map<String, Module>> defaultComponentModules = new HashMap<Component, Map<String, Module>>();
    /**
     * Per featureset, library file path to module, filled by processCustomLibraryPoms and then
     * extended by processDefaultFeatureLibraryPom. A featureset key also marks it as processed, so
     * process skips the same featureset on a second call in the run.
     */
    private static final Map<FeatureSet, Map<String, Module>> featureModules = new HashMap<FeatureSet, Map<String, Module>>();
    /**
     * Library keys whose POMs wait for processPendingPOMs, each with the holder needed to resolve
     * its paths. A key queued twice keeps only the last holder.
     */
    private static final Map<LibraryKey, LibraryTargetHolder> pendingPoms = new HashMap<LibraryKey, LibraryTargetHolder>();
    /**
     * Featureset aggregate modules built by processDefaultFeaturePom and written by
     * processPendingFeatureAggregatePoms, after links to the aggregates of dependent featuresets
     * have been added.
     */
    private static final Map<FeatureSet, Module> featureAggregatePoms = new HashMap<FeatureSet, Module>();
    /**
     * Component aggregate module per component, filled by processDefaultComponentPom and cleared
     * by resetStatus.
     */
    private static final Map<Component, Module> componentAggregatePoms = new HashMap<Component, Module>();
    /**
     * Destination path of a default artifact to the product home it was found under;
     * generateComponentArtifactPoms reads it to choose the POM directory. Keyed by path alone, so
     * all components share one map.
     */
    private static final Map<String, String> artifactProductHomes = new HashMap<String, String>();
    /**
     * Product home chosen for each featureset aggregate, stored only when non-empty, and used to
     * place the aggregate POM in the pending phase.
     */
    private static final Map<FeatureSet, String> featureProductHomes = new HashMap<FeatureSet, String>();
    
    /**
     * Cached group id per featureset from retrieveGroupId. processDefaultFeatureLibraryPom reads
     * it for library groups, so generateFeatureGroupId has to run before that pass.
     */
    public static final Map<FeatureSet, String> featureGroupIds = new HashMap<FeatureSet, String>();
    /**
     * Every module registered during the current run. recalculateModule checks generated names
     * against it so group, name and version stay unique, ignoring case; custom modules are added
     * but never renamed.
     */
    public static final List<Module> moduleCollisionList = new ArrayList<Module>();
    
    /**
     * Reads and writes POM XML. Stays null until initFileHandler, which both public entry points
     * call before any POM is read or written.
     */
    private static DependencyFileHandler fileHandler = null;
    /**
     * Legal model loaded once by legalizeModule; resetStatus leaves it in place, so later runs
     * reuse it.
     */
    private static Model _legalModelInfo = null;
    private static final int BUFFER_SIZE = 1024;
    /**
     * Set when a POM or location file was refused because it already exists; processPendingPOMs
     * turns it into a PomException after all files have been attempted.
     */
    private static boolean errorsFound = false;
    /**
     * Set by process when its overwritePoms argument is true and kept for the rest of the run, so
     * later featuresets also overwrite; only resetStatus clears it.
     */
    private static boolean _overwritePoms = false;

    /**
     * Creates the POM-type handler from the factory on first use; later calls keep the existing
     * one.
     */
    private static void initFileHandler() throws DependencyManagementException {
        if (fileHandler == null) {
            fileHandler = DependencyManagementFactory.getInstance().getDependencyFileHandler(DependencyFileType.pom);
        }
    }

    /**
     * Registers the component's own pom-group definitions and writes their POM and location files
     * when generateFiles holds. Returns the modules made for ref-id definitions, keyed by
     * definition, so processCustomFeaturePom can expand pom-group references into them.
     */
    private static Map<PomComponentDefinition, List<Module>> processCustomComponentPom(Component comp, DirectoryMap dirMap,
            Mode mode, LibraryTargetHolder holder, InstallerWrapper installerWrapper) throws GdrException, IOException,
            DependencyManagementException, DataHandlerException {
        Map<PomComponentDefinition, List<Module>> fileRefModules = new HashMap<PomComponentDefinition, List<Module>>();
        Map<String, Module> customModules = new HashMap<String, Module>();
        
        // The component counts as installed when the home lists a reference with the same name and
        // version.
        boolean componentIsInstalled = installerWrapper.getHome().getInstalledComponents().contains(
                new ComponentReference(comp.getName(), comp.getVersion()));
        // Files are generated for a new component, one flagged for regeneration, or one that
        // replaces another. Otherwise modules are still built and registered, so aggregates and
        // dependencies can point at them without rewriting files.
        boolean generateFiles = !componentIsInstalled
                || componentNeedsRegen(comp, componentIsInstalled) || comp.hasReplaces();

        // Generate POMs for the pom-group stmts
        for (PomGroup pomGroup : comp.getPomGroups()) {
            Collection<Path> compPomFiles = new ArrayList<Path>();
            // Each pom-group resolves its own symbol to a product home, so its POMs go under that
            // home's POM_DIRECTORY; getProductHome throws when the symbol maps to no directory.
            String productHome = getProductHome(pomGroup.getSymbol(), dirMap);
            String pomsDir = installerWrapper.getHome().getHomePath().toAbsolutePath().resolve(productHome).resolve(POM_DIRECTORY)
                    .toString();
            
            for (PomComponentDefinition compPom : pomGroup.getPoms()) {
                List<Module> fileRefList = new ArrayList<Module>();
                // A definition is handled by the first form that applies: explicit file locations,
                // then a library reference (only when a holder is given), then a ref-id naming
                // file targets. A definition with none of these produces nothing.
                if (compPom.getLocations() != null && !compPom.getLocations().isEmpty()) {
                    validateArtifact((PomArtifact) compPom);
                    List<String> modulePaths = getCompPomLocations(compPom, comp.getComponentTargets(), mode);
                    // getCompPomLocations returns null when any one location cannot be found, so
                    // the whole definition is dropped rather than written with a partial set of
                    // files.
                    if (modulePaths != null && !modulePaths.isEmpty()) {
                        compPomFiles.addAll(processCompPomLocations(modulePaths, compPom, pomsDir, customModules, generateFiles));
                    }
                } else if (compPom.getLibraryRef() != null && holder != null) {
                    validateArtifact((PomArtifact) compPom);
                    List<String> modulePaths = getLibraryLocation(compPom.getLibraryRef(), holder, comp, mode);
                    if (modulePaths != null && !modulePaths.isEmpty()) {
                        compPomFiles.addAll(processCompPomLocations(modulePaths, compPom, pomsDir, customModules, generateFiles));
                    }
                } else if (!StringUtil.isNullOrEmpty(compPom.getRefId())) {
                    //process file-ref poms
                    Map<String, FileTarget> modulePaths = getRepoFileLocations(compPom, comp.getComponentTargets());
                    if (modulePaths != null && !modulePaths.isEmpty()) {
                        compPomFiles.addAll(processRepoFileLocations(modulePaths, pomsDir, compPom, fileRefList, customModules, generateFiles));
                    }
                }
                
                // Only ref-id definitions fill fileRefList; an empty list means there is nothing
                // for pom-group-ref expansion to use.
                if (!fileRefList.isEmpty()) {
                    fileRefModules.put(compPom, fileRefList);
                }
            }

            // Files are reported for deinstallation per pom-group. Throughout this class the last
            // argument is false for component files and true for featureset files.
            if (!compPomFiles.isEmpty()) {
                installerWrapper.addExtraFilesToDeInstallInfo(comp.getName(), comp.getVersion(), compPomFiles, false);
            }
        }
        
        // Stored even when empty: processDefaultComponentPom and processDefaultComponentArtifacts
        // read this entry without a null check, so it must exist before they run for the
        // component.
        compModules.put(comp, customModules);
        return fileRefModules;
    }

    /**
     * Builds one module for a definition covering all its located files, then writes one POM plus
     * one location file that lists every path, one per line.
     */
    private static Collection<Path> processCompPomLocations(List<String> modulePaths, PomComponentDefinition compPom, String pomsDir, 
                                                            Map<String, Module> customModules, boolean generateFiles) throws IOException, DependencyManagementException {
        Collection<Path> compPomFiles = new ArrayList<Path>();
        Module subModule = new ModuleImpl(compPom.getGroup(), compPom.getArtifact(), compPom.getVersion(), compPom.getType());
        
        // A declared dependency-version is carried as a module property;
        // processDefaultComponentPom uses it instead of a generated range when this module joins
        // the component aggregate.
        if (!StringUtil.isNullOrEmpty(compPom.getDependencyVersion())) {
            Properties props = new Properties();
            props.put("dependency-version", compPom.getDependencyVersion());
            subModule.setProperties(props);
        }
        
        if (generateFiles) {
            generatePomAndLocationFiles(pomsDir, subModule, compPomFiles, modulePaths);
        }
        
        // Custom modules keep their declared names: they are added for collision checks against
        // later generated modules but are never renamed themselves.
        moduleCollisionList.add(subModule);
        
        // Only definitions marked for the aggregate enter customModules. Keys drop any classifier
        // prefix, so "sources: prod/lib/a.jar" is stored as "prod/lib/a.jar" and matches lookups
        // by plain file path.
        if (compPom.getIncludeInAggregatePom()) {
            for (String modulePath : modulePaths) {
                customModules.put(getFilePath(modulePath), subModule);
            }
        }
        return compPomFiles;
    }
    
    /**
     * Creates one module per file target found for a ref-id, using the target's own group,
     * artifact and version, and writes a POM and a single-line location file for each.
     */
    private static Collection<Path> processRepoFileLocations(Map<String, FileTarget> modulePaths, String pomsDir, 
                                                             PomComponentDefinition compPom, List<Module> fileRefList,
                                                             Map<String, Module> customModules, boolean generateFiles) 
                                                                     throws IOException, DependencyManagementException {
        Collection<Path> compPomFiles = new ArrayList<Path>();
        for (Map.Entry<String, FileTarget> modulePath : modulePaths.entrySet()) {
            FileTarget fileTarget = modulePath.getValue();
            // A file target with no type is treated as a jar.
            String type = StringUtil.isNullOrEmpty(fileTarget.getType()) ? "jar" : fileTarget.getType();
            Module subModule = new ModuleImpl(fileTarget.getGroup(), fileTarget.getArtifact(), fileTarget.getVersion(), type);
            // Added to fileRefList regardless of the aggregate flag, so pom-group-ref expansion
            // sees every file-ref module of the definition.
            fileRefList.add(subModule);
            
            if (generateFiles) {
                generatePomAndLocationFiles(pomsDir, subModule, compPomFiles, modulePath.getKey());
            }

            moduleCollisionList.add(subModule);
            
            if (compPom.getIncludeInAggregatePom()) {
                customModules.put(FileUtils.formatPath(modulePath.getKey()), subModule);
            }
        }
        return compPomFiles;
    }
    
    /**
     * Builds the component's default modules and its aggregate POM. pomGen "true" registers
     * default artifact and library modules; "static-poms-only" reads the component's static POMs
     * instead; any other value does nothing and returns an empty map. Returns the component mapped
     * to its aggregate module, or an empty map when the aggregate would have no dependencies.
     */
    private static Map<Component, Module> processDefaultComponentPom(Component comp, DirectoryMap dirMap, Mode mode,
            InstallerWrapper installerWrapper, LibraryTargetHolder holder) throws DependencyManagementException,
            GdrException, IOException, ClassNotFoundException, NoSuchMethodException, InvocationTargetException,
            IllegalAccessException, InstantiationException, DataHandlerException {
        Map<String, Module> fileModules = new HashMap<String, Module>();
        Map<String, Module> libraryModules = new HashMap<String, Module>();
        Map<Component, Module> moduleMap = new HashMap<Component, Module>();

        boolean componentIsInstalled = installerWrapper.getHome().getInstalledComponents().contains(
                new ComponentReference(comp.getName(), comp.getVersion()));
        boolean generateFiles = !componentIsInstalled
                || componentNeedsRegen(comp, componentIsInstalled) || comp.hasReplaces();
        
        if (comp.getPomGen().equals("true") || comp.getPomGen().equals("static-poms-only")) {
            // Generate component artifact POM files
            if (comp.getPomGen().equals("true")) {
                // Artifact modules go into defaultComponentModules before the library pass,
                // because manifest libraries resolve their entries through that map.
                fileModules.putAll(processDefaultComponentArtifacts(comp, dirMap));
                defaultComponentModules.put(comp, fileModules);
                libraryModules.putAll(processDefaultComponentLibraryPom(comp, mode, installerWrapper, holder, generateFiles));
            } else if (comp.getPomGen().equals("static-poms-only")) {
                fileModules.putAll(processStaticComponentArtifacts(comp, installerWrapper.getHome(), dirMap));
            }
            // The aggregate depends on library modules, then custom modules, then artifact
            // modules, each as a version range. For example, a module at 12.2.1-3-0 is referenced
            // as [12.2.1-3,12.2.1-4).
            List<Dependency> dependencies = new ArrayList<Dependency>();
            
            // Add library dependencies to aggregate POM list
            for (Module module : libraryModules.values()) {
                dependencies.add(new DependencyImpl(module.getGroup(), module.getName(),
                        generateDependencyVersion(module.getVersionString()), module.getType()));
            }
            
            // Add stmt POM definitions to aggregate POM list
            Map<String, Module> customModules = compModules.get(comp);
            if (customModules != null && !customModules.isEmpty()) {
                for (Module module : customModules.values()) {
                    Properties props = module.getProperties();
                    // A custom module's dependency-version property, when present, is used as
                    // given in place of a generated range.
                    String version = (props != null && 
                                      !StringUtil.isNullOrEmpty(props.getProperty("dependency-version"))) ?
                                      props.getProperty("dependency-version") : generateDependencyVersion(module.getVersionString());
                    Dependency dependency = new DependencyImpl(module.getGroup(),
                            module.getName(), version, module.getType());
                    // Duplicates are filtered only for custom entries, using the equality
                    // DependencyImpl defines.
                    if (!dependencies.contains(dependency)) {
                        dependencies.add(dependency);
                    }
                }
            }
            
            // Add file artifact POM definitions to aggregate POM list
            for (Module module : fileModules.values()) {
                dependencies.add(new DependencyImpl(module.getGroup(), module.getName(),
                        generateDependencyVersion(module.getVersionString()), module.getType()));
            }

            if (!dependencies.isEmpty()) {
                // Generate component aggregate POM
                String groupId = (comp.getDefaultPomOverride() != null && 
                                  !StringUtil.isNullOrEmpty(comp.getDefaultPomOverride().getGroup())) ?
                                  comp.getDefaultPomOverride().getGroup() :
                                  (StringUtil.isNullOrEmpty(comp.getGroupId()) ? COMPONENT_GROUP : comp.getGroupId());
                String version = (comp.getDefaultPomOverride() != null && 
                                  !StringUtil.isNullOrEmpty(comp.getDefaultPomOverride().getVersion())) ?
                                  comp.getDefaultPomOverride().getVersion() : generateVersion(comp.getVersion());
                String artifact = comp.getName();
                // An explicit artifact override keeps its name; only generated names are renamed
                // on collision, for example a second "comp" with the same group and version
                // becomes "comp.1".
                boolean artifactOverride = false;
                if (comp.getDefaultPomOverride() != null && 
                        !StringUtil.isNullOrEmpty(comp.getDefaultPomOverride().getArtifact())) {
                    artifact = comp.getDefaultPomOverride().getArtifact();
                    artifactOverride = true;
                }
                // The aggregate is placed under the product home of the component's first file map
                // symbol.
                String compProductHome = getComponentProductHome(comp, dirMap);
                String pomsDir = installerWrapper.getHome().getHomePath().toAbsolutePath().resolve(compProductHome).resolve(POM_DIRECTORY)
                        .toString();
                Module module = new ModuleImpl(groupId, artifact, version, "pom");
                if (!artifactOverride) {
                    // recalculateModule has to run before the module joins moduleCollisionList;
                    // once listed, the module would match itself and the renaming loop would not
                    // end.
                    recalculateModule(module);
                }
                moduleCollisionList.add(module);
                module.setDependencies(dependencies);
                componentAggregatePoms.put(comp, module);
                if (generateFiles) {
                    Collection<Path> compPomFiles = new ArrayList<Path>();
                    generatePomFile(pomsDir, module, compPomFiles);
                    if (!compPomFiles.isEmpty() && installerWrapper != null) {
                        installerWrapper.addExtraFilesToDeInstallInfo(comp.getName(), comp.getVersion(), compPomFiles, false);
                    }
                }
                // The returned map feeds processDefaultFeaturePom, which lists this aggregate as a
                // dependency of the featureset aggregate.
                moduleMap.put(comp, module);
                // Merging artifact and library modules into compModules lets the pending phase
                // resolve manifest and classpath entries to them by path. This happens only when
                // an aggregate is built.
                compModules.get(comp).putAll(fileModules);
                compModules.get(comp).putAll(libraryModules);
            } else {
                _log.fine("Skipping aggregate POM generation for component " + comp.getName() + " since its POM doesn't "
                        + "contain any dependencies.");
            }
        }
        
        return moduleMap;
    }

    /**
     * Creates modules for the maven-type file artifacts of a component
     */
    private static Map<String, Module> processDefaultComponentArtifacts(Component comp, DirectoryMap dirMap)
            throws DependencyManagementException, GdrException, IOException {
        // Custom POM paths take precedence: a file already covered by a pom-group definition gets
        // no default artifact module. The entry must exist, which processCustomComponentPom
        // guarantees.
        Map<String, Module> customModules = compModules.get(comp);
        Collection<String> suppressedArtifacts = generateSuppressList(comp.getSuppressPoms(), dirMap);
        Map<String, Module> fileModules = new HashMap<String, Module>();

        for (ComponentTarget compTarget : comp.getComponentTargets()) {
            // Only component targets whose file map enables POM generation contribute artifacts.
            if (compTarget.getComponentFileMap().hasPomGen()) {
                String productHome = getProductHome(compTarget.getSymbol(), dirMap);

                for (FileTarget file : compTarget.getFileTargets()) {
                    String dest = FileUtils.formatPath(file.getDest());
                    // A file qualifies when it is a regular file ending in .jar, .ejb, .rar or
                    // .par, does not sit in a plugins/maven directory under a root symbol
                    // directory, and is neither covered by a custom POM nor listed as suppressed.
                    if (file.isFile() && isMavenType(dest) && !isMavenPlugin(dest) && !customModules.keySet().contains(dest) &&
                        !suppressedArtifacts.contains(dest)) {
                        // Each artifact module is renamed on collision and registered at once, so
                        // later artifacts of the same run avoid its name.
                        Module fileModule = generateArtifactModule(comp, file);
                        fileModules.put(dest, fileModule);
                        moduleCollisionList.add(fileModule);
                        // Remembered so the deferred writer can place this artifact's POM under
                        // the product home of the target it came from.
                        artifactProductHomes.put(dest, productHome);
                    }
                }
            }
        }

        return fileModules;
    }

    /**
     * Reads the static POM files declared in a component
     */
    private static Map<String, Module> processStaticComponentArtifacts(Component comp, Home home, DirectoryMap dirMap) throws GdrException, DependencyManagementException, IOException {
        // Each static POM is parsed through fileHandler, so initFileHandler must already have run.
        // A symbol without a product home or a missing POM file only logs a warning and is
        // skipped.
        Map<String, Module> fileModules = new HashMap<String, Module>();
        for (PomReference pomRef : comp.getStaticPoms()) {
            Path staticPomFile;
            String productHome = getProductHome(pomRef.getSymbol(), dirMap);
            if (!StringUtil.isNullOrEmpty(productHome)) {
                staticPomFile = home.getHomePath().resolve(productHome).resolve(pomRef.getFile());
                if (Files.exists(staticPomFile)) {
                    try (InputStream is = Files.newInputStream(staticPomFile)) {
                        Module module = fileHandler.readDependenciesFile(is);
                        // Keyed by the path read from the POM's location file when one exists,
                        // otherwise by the POM's own path; the module is also registered for
                        // collision checks.
                        fileModules.put(getStaticPomFilePath(staticPomFile), module);
                        moduleCollisionList.add(module);
                    }
                } else {
                    _log.warning("Static POM file doesn't exist: " + staticPomFile.toAbsolutePath());
                }
            } else {
                _log.warning("Symbol " + pomRef.getSymbol() + " not found for static POM " + pomRef.getFile());
            }
        }
        
        return fileModules;
    }

    /**
     * Creates one module per library target owned by the component. Manifest libraries get a
     * pom-type module listing their entries as dependencies; other types get a jar module plus a
     * location file pointing at the library jar. Merged jars with classpath jars are queued in
     * pendingPoms, because their dependencies come from the built jar's manifest. Returns modules
     * keyed by library path.
     */
    private static Map<String, Module> processDefaultComponentLibraryPom(Component comp, Mode mode,
            InstallerWrapper installerWrapper, LibraryTargetHolder holder, boolean generateFiles) throws DependencyManagementException,
            GdrException, IOException, ClassNotFoundException,
            NoSuchMethodException, InvocationTargetException, IllegalAccessException, InstantiationException, DataHandlerException {
        Map<String, Module> customModules = compModules.get(comp);
        Map<String, Module> libraryModules = new HashMap<String, Module>();

        if (comp.getPomGen().equals("true")) {
            Collection<Path> compPomFiles = new ArrayList<Path>();
            for (LibraryKey key : holder.getLibraryKeys()) {
                // Libraries whose type or visibility is none, or with POM generation off, are
                // skipped.
                if (!LibraryType.none.equals(key.getType()) && !key.getVisibility().equals(LibraryVisibility.none)
                        && key.getPomGen()) {
                    for (LibraryTarget target : holder.getLibraryTargets(key)) {
                        if (target.getComponent().equals(comp)) {
                            boolean pendingPom = false;
                            // The handler is cast to JarLibraryHandler and given the home and
                            // installer before any path is requested from it.
                            JarLibraryHandler libHandler = (JarLibraryHandler) key.getType().getHandler();
                            libHandler.setHome(installerWrapper.getHome());
                            libHandler.setInstallerWrapper(installerWrapper);
                            // Only the first jar path of the target is used. The home path prefix
                            // is cut from it and the target's product home is put in front, giving
                            // the library path other maps key on.
                            String modulePath = FileUtils.formatPath(libHandler.getAbsoluteComponentJarPaths(key, target).get(0));
                            modulePath = FileUtils.formatPath(modulePath, "/");
                            String regex = FileUtils.formatPath(installerWrapper.getHome().toString(), "/");
                            String productHome = target.getProductHome(mode);
                            String libPath = FileUtils
                                    .formatPath(productHome + modulePath.replaceFirst(regex, ""));
                            // A library already covered by a custom POM keeps that POM and gets no
                            // default one.
                            if (!customModules.containsKey(libPath)) {
                                List<Dependency> dependencies = new ArrayList<Dependency>();
                                if (LibraryType.manifest.equals(key.getType())) {
                                    // Each manifest entry becomes a dependency when a default
                                    // artifact module exists for its path, or else a custom
                                    // module; entries with neither are left out without a warning.
                                    for (LibraryEntryLocation entry : target.getEntryLocations(mode)) {
                                        String filePath = FileUtils.formatPath(entry.getFullPath());
                                        Map<String, Module> fileModules = defaultComponentModules.get(comp);
                                        if (fileModules != null && fileModules.containsKey(filePath)) {
                                            Module fileModule = fileModules.get(filePath);
                                            Dependency dep = new DependencyImpl(fileModule.getGroup(), fileModule.getName(),
                                                    generateDependencyVersion(fileModule.getVersionString()), fileModule.getType());
                                            dependencies.add(dep);
                                        } else if (customModules.containsKey(filePath)) {
                                            Module module = customModules.get(filePath);
                                            Dependency dep = new DependencyImpl(module.getGroup(), module.getName(),
                                                    generateDependencyVersion(module.getVersionString()), module.getType());
                                            if (!dependencies.contains(dep)) {
                                                dependencies.add(dep);
                                            }
                                        }
                                    }
                                } else if (LibraryType.mergedJar.equals(key.getType())) {
                                    // Merged jars that declare classpath jars are marked pending;
                                    // their dependencies are read later from the jar manifest in
                                    // processPendingComponentPom.
                                    if (target.getLibrary().getClasspathJars() != null) {
                                        pendingPom = true;
                                    }
                                }

                                String groupId = (target.getLibrary().getDefaultPomOverride() != null &&
                                                  !StringUtil.isNullOrEmpty(target.getLibrary().getDefaultPomOverride().getGroup())) ?
                                                  target.getLibrary().getDefaultPomOverride().getGroup() :
                                                  (StringUtil.isNullOrEmpty(comp.getGroupId())  ? COMP_LIBRARY_GROUP : comp.getGroupId());
                                // The default artifact name is the component name, a dot, then the
                                // library key name.
                                String artifact = comp.getName() + "." + key.getName();
                                boolean artifactOverride = false;
                                if (target.getLibrary().getDefaultPomOverride() != null &&
                                    !StringUtil.isNullOrEmpty(target.getLibrary().getDefaultPomOverride().getArtifact())) {
                                    artifact = target.getLibrary().getDefaultPomOverride().getArtifact();
                                }
                                String version = (target.getLibrary().getDefaultPomOverride() != null &&
                                                  !StringUtil.isNullOrEmpty(target.getLibrary().getDefaultPomOverride().getVersion())) ?
                                                target.getLibrary().getDefaultPomOverride().getVersion() : generateVersion(target.getCompleteVersion());
                                // Manifest libraries are pom-only and get no location file below.
                                String type = LibraryType.manifest.equals(key.getType()) ? "pom" : "jar";
                                String pomsDir = installerWrapper.getHome().getHomePath().toAbsolutePath().resolve(productHome)
                                        .resolve(POM_DIRECTORY).toString();
                                Module module = new ModuleImpl(groupId, artifact, version, type);
                                if (!artifactOverride) {
                                    recalculateModule(module);
                                }
                                moduleCollisionList.add(module);
                                if (!pendingPom) {                                        
                                    if (!dependencies.isEmpty()) {
                                        module.setDependencies(dependencies);
                                    }
                                    
                                    if (generateFiles) {
                                        Path pomFile = getFilePath(pomsDir, module, "pom");
                                        Path locationFile = getFilePath(pomsDir, module, "location");
                                        
                                        // In query mode existing files are only recorded for
                                        // regeneration; nothing is written or reported for
                                        // deinstallation.
                                        if (RegenerationHelper.getInstance().getQueryMode()) {
                                            if (Files.exists(pomFile)) {
                                                RegenerationHelper.getInstance().addFilesToRegenerate(pomFile);
                                            }

                                            if (!LibraryType.manifest.equals(key.getType()) && Files.exists(locationFile)) {
                                                RegenerationHelper.getInstance().addFilesToRegenerate(locationFile);
                                            }
                                        } else {
                                            writePomFile(module, pomFile, comp, key);
                                            compPomFiles.add(pomFile);

                                            if (!LibraryType.manifest.equals(key.getType())) {
                                                writeLocationFile(locationFile, libPath);
                                                compPomFiles.add(locationFile);
                                            }
                                        }
                                    }
                                } else if (generateFiles) {
                                    // Queued only when files would be generated; the module is
                                    // still returned so the component aggregate can depend on it.
                                    pendingPoms.put(key, holder);
                                }

                                libraryModules.put(libPath, module);
                            }
                        }

                    }
                }
            }

            if (!compPomFiles.isEmpty()) {
                installerWrapper.addExtraFilesToDeInstallInfo(comp.getName(), comp.getVersion(), compPomFiles, false);
            }
        }

        return libraryModules;
    }

    /**
     * Writes the component's declared location files. A declaration is honoured only when a file
     * target in a component target with the same symbol has a destination equal to the product
     * home, a separator and the declared content; the file at productHome/path then receives that
     * content as its single line.
     */
    private static void processLocationFiles(Component comp, DirectoryMap dirMap, InstallerWrapper installerWrapper)
            throws GdrException, IOException, DataHandlerException {
        Collection<Path> locationFiles = new ArrayList<Path>();
        boolean componentIsInstalled = installerWrapper.getHome().getInstalledComponents().contains(
                new ComponentReference(comp.getName(), comp.getVersion()));
        boolean generateFiles = !componentIsInstalled
                || componentNeedsRegen(comp, componentIsInstalled) || comp.hasReplaces();
        
        for (LocationFile locFile : comp.getLocationFiles()) {
            String productHome = getProductHome(locFile.getSymbol(), dirMap);
            String content = productHome + File.separator + FileUtils.formatPath(locFile.getContent());
            Path file = null;
            // The first component target with the symbol and a matching destination decides; later
            // targets are not examined for this declaration.
            for (ComponentTarget compTarget : comp.getComponentTargets()) {
                if (compTarget.getSymbol().equals(locFile.getSymbol())) {
                    for (FileTarget fileTarget : compTarget.getFileTargets()) {
                        if (FileUtils.formatPath(fileTarget.getDest()).equals(content)) {
                            file = installerWrapper.getHome().getHomePath().resolve(productHome).resolve(locFile.getPath());
                            break;
                        }
                    }
                    
                    if (file != null && generateFiles) {
                        if (RegenerationHelper.getInstance().getQueryMode()) {
                            if (Files.exists(file)) {
                                RegenerationHelper.getInstance().addFilesToRegenerate(file);
                            }
                        } else {
                            writeLocationFile(file, content);
                            locationFiles.add(file);
                        }
                        break;
                    }
                }
            }
            
            if (!locationFiles.isEmpty() && installerWrapper != null) {
                installerWrapper.addExtraFilesToDeInstallInfo(comp.getName(), comp.getVersion(), locationFiles, false);
            }
        }
    }

    /**
     * Registers featureset pom statements that reference a featureset library and writes a POM and
     * location file pointing at that library's first jar. The featureset's featureModules entry is
     * stored at the end even when empty, marking it processed and giving
     * processDefaultFeatureLibraryPom an entry to extend.
     */
    private static void processCustomLibraryPoms(FeatureSet feature, LibraryTargetHolder holder, InstallerWrapper installerWrapper,
            Mode mode, DirectoryMap dirMap) throws GdrException, IOException,
            DependencyManagementException, DataHandlerException {
        Collection<Path> pomFiles = new ArrayList<Path>();
        Map<String, Module> featureLibraryModules = new HashMap<String, Module>();

        // Outside regeneration featureNeedsRegen returns true, so in that case files are always
        // generated here.
        boolean generateFiles = !installerWrapper.getHome().getInstalledFeatures().contains(feature) ||
                                featureNeedsRegen(feature);
        
        for (PomFeaturesetDefinition pom : feature.getPoms()) {
            if (pom.getLibraryRef() != null) {
                validateArtifact((PomArtifact) pom);
                String modulePath = "";
                // Name and version must both match; the loop does not stop, so the last matching
                // key decides the path.
                for (LibraryKey key : holder.getFeatureLibraryKeys()) {
                    if (key.getName().equals(pom.getLibraryRef().getName()) && 
                        key.getVersion().equals(pom.getLibraryRef().getVersion())) {
                        FeatureLibrary flib = holder.getFeatureLibrary(key);
                        modulePath = FileUtils.formatPath(holder.getProductHome(flib, mode) + 
                                                          File.separator + holder.getFeaturesetJarLocations(key).get(0));
                    }
                }
                
                if (!StringUtil.isNullOrEmpty(modulePath)) {
                    String productHome = getProductHome(pom.getSymbol(), dirMap);
                    String pomsDir = installerWrapper.getHome().getHomePath().toAbsolutePath().resolve(productHome).resolve(POM_DIRECTORY).toString();
                    // Type is always jar, and the artifact keeps its declared coordinates with no
                    // collision renaming.
                    Module subModule = new ModuleImpl(pom.getGroup(), pom.getArtifact(), pom.getVersion(), "jar");
                    
                    if (generateFiles) {
                        generatePomAndLocationFiles(pomsDir, subModule, pomFiles, modulePath);
                    }

                    moduleCollisionList.add(subModule);
                    // Keyed with "/" separators.
                    featureLibraryModules.put(FileUtils.formatPath(modulePath, "/"), subModule);
                }
            }
        }

        if (!pomFiles.isEmpty() && installerWrapper != null) {
            installerWrapper.addExtraFilesToDeInstallInfo(feature.getName(), feature.getVersion(), pomFiles, true);
        }
        
        featureModules.put(feature, featureLibraryModules);
    }

    /**
     * Writes aggregate POMs for featureset pom statements without a library reference.
     * Dependencies come from pom-refs, resolved through getPomArtifact, and from pom-group-refs,
     * expanded to every POM of the referenced group. Each dependency needs a dependency version,
     * from the POM or from the reference, or getDependencyVersion throws.
     */
    private static void processCustomFeaturePom(FeatureSet feature, Set<Component> components, DirectoryMap dirMap,
            InstallerWrapper installerWrapper, Map<PomComponentDefinition, List<Module>> fileRefModules) throws GdrException,
            IOException, DependencyManagementException, DataHandlerException {

        // Generate POMs for the pom stmts
        ComponentHelper compHelper = ComponentHelper.getInstance();
        Collection<Path> pomFiles = new ArrayList<Path>();
        boolean generateFiles = !installerWrapper.getHome().getInstalledFeatures().contains(feature) ||
                                 featureNeedsRegen(feature);
        
        for (PomFeaturesetDefinition pom : feature.getPoms()) {
            if (pom.getLibraryRef() == null) {
                validateArtifact((PomArtifact) pom);
                List<Dependency> dependencies = new ArrayList<Dependency>();
                String productHome = getProductHome(pom.getSymbol(), dirMap);
                String pomsDir = installerWrapper.getHome().getHomePath().toAbsolutePath().resolve(productHome).resolve(POM_DIRECTORY)
                        .toString();

                for (PomArtifact pomRef : pom.getPomRefs()) {
                    FeatureSetHelper helper = FeatureSetHelper.getInstance();
                    // A fresh visited set per reference lets each search walk the featureset
                    // dependency graph on its own, visiting each featureset at most once.
                    Set<FeatureSet> cycleCheck = new HashSet<FeatureSet>();
                    validateArtifact(pomRef);
                    PomArtifact dependencyPom = getPomArtifact(pomRef, components, feature, installerWrapper, compHelper, helper,
                            cycleCheck);

                    if (dependencyPom != null) {
                        // The version comes from the resolved POM's dependency-version, falling
                        // back to the one declared on the reference.
                        String dependencyVersion = getDependencyVersion(dependencyPom, pomRef.getDependencyVersion());
                        // Group and artifact come from the reference, the type from the resolved
                        // POM.
                        Dependency dependency = new DependencyImpl(pomRef.getGroup(), pomRef.getArtifact(), dependencyVersion, dependencyPom.getType());
                        dependencies.add(dependency);
                    } else {
                        _log.warning("Unable to locate pom-ref in feature " + feature + " :" + pomRef);
                    }
                }

                for (PomGroupRef pomGroupRef : pom.getPomGroupRefs()) {
                    PomGroup pomGroup = getPomGroup(pomGroupRef, components);
                    if (pomGroup != null) {
                        for (PomComponentDefinition compPom : pomGroup.getPoms()) {
                            String dependencyVersion = getDependencyVersion(compPom, pomGroupRef.getDependencyVersion());

                            if (!StringUtil.isNullOrEmpty(compPom.getRefId())) {
                                // A ref-id definition stands for all file-ref modules made for it;
                                // when none were registered it contributes no dependency.
                                List<Module> moduleList = fileRefModules.containsKey(compPom) ?
                                        fileRefModules.get(compPom) : new ArrayList<Module>();
                                for (Module module : moduleList) {
                                    Dependency dependency = new DependencyImpl(module.getGroup(), module.getName(),
                                            dependencyVersion, "jar");
                                    dependencies.add(dependency);
                                }    
                            } else {
                                // Definitions with locations or a library reference yield one jar
                                // dependency under their declared group and artifact.
                                Dependency dependency = new DependencyImpl(compPom.getGroup(), compPom.getArtifact(), dependencyVersion,
                                    "jar");
                                dependencies.add(dependency);
                            }
                        }
                    } else {
                        _log.warning("Unable to locate pom-group-ref in feature " + feature + " :" + pomGroupRef);
                    }
                }
                
                // Written with its declared coordinates and pom type, even when no dependency was
                // found.
                Module module = new ModuleImpl(pom.getGroup(), pom.getArtifact(), pom.getVersion(), "pom");
                module.setDependencies(dependencies);
                moduleCollisionList.add(module);

                if (generateFiles) {
                    generatePomFile(pomsDir, module, pomFiles);
                }
            }
        }

        if (!pomFiles.isEmpty() && installerWrapper != null) {
            installerWrapper.addExtraFilesToDeInstallInfo(feature.getName(), feature.getVersion(), pomFiles, true);
        }
    }

    /**
     * Builds, but does not write, the featureset's default aggregate from its library modules and
     * the aggregates of its POM-enabled components, storing it in featureAggregatePoms for
     * processPendingFeatureAggregatePoms. The compModules parameter is the component-to-aggregate
     * map from processDefaultComponentPom and shadows the static field of the same name.
     */
    private static void processDefaultFeaturePom(Set<Component> components, LibraryTargetHolder holder, Mode mode,
            DirectoryMap dirMap, InstallerWrapper installerWrapper, FeatureSelectionTarget selectionTarget,
            Map<Component, Module> compModules) throws DependencyManagementException, GdrException, IOException,
            DataHandlerException, ClassNotFoundException, NoSuchMethodException, InvocationTargetException,
            IllegalAccessException, InstantiationException {
        FeatureSet feature = holder.getFeature();
        List<Module> componentModules = new ArrayList<Module>();
        
        // Generate POMs for the aggregate FeatureSet module
        if (feature.hasPomGen()) {
            // Computed before the library pass because it caches featureGroupIds, which that pass
            // reads for its default group.
            String groupId = generateFeatureGroupId(feature, components, installerWrapper, selectionTarget);

            // Generate POMs for FeatureSet library keys
            processDefaultFeatureLibraryPom(installerWrapper, holder, mode);

            List<Dependency> dependencies = new ArrayList<Dependency>();
            // Without a product home the aggregate is skipped, although library modules were
            // already registered and queued above.
            String productHome = getFeatureSetProductHome(feature, holder, mode, dirMap, installerWrapper);

            if (!StringUtil.isNullOrEmpty(productHome)) {
                featureProductHomes.put(feature, productHome);

                // Add library POMs to list
                for (Module module : featureModules.get(feature).values()) {
                    Dependency dep = new DependencyImpl(module.getGroup(), module.getName(), generateDependencyVersion(module
                            .getVersionString()), module.getType());
                    dependencies.add(dep);
                }

                // Add component POMs to list
                for (ComponentReference compRef : feature.getComponentReferences()) {
                    // A component counts only when referenced with POM generation on and an
                    // aggregate was built for it in this same process call.
                    if (compRef.hasPomGen()) {
                        Component comp = ComponentHelper.getInstance().getComponent(components, compRef);
                        if (comp != null) {
                            Module compModule = compModules.get(comp);
                            if (compModule != null) {
                                Dependency dep = new DependencyImpl(compModule.getGroup(), compModule.getName(),
                                        generateDependencyVersion(compModule.getVersionString()), compModule.getType());
                                dependencies.add(dep);
                                componentModules.add(compModule);
                            }
                        }
                    }
                }

                // Generate FeatureSet aggregate POM
                if (!dependencies.isEmpty()) {
                    // Version precedence: override version, then the featureset version padded by
                    // generateVersion.
                    String version = (feature.getDefaultPomOverride() != null && !StringUtil
                            .isNullOrEmpty(feature.getDefaultPomOverride().getVersion())) ? feature.getDefaultPomOverride()
                            .getVersion() : generateVersion(feature.getVersion());
                    String artifact = feature.getName();
                    boolean artifactOverride = false;
                    if (feature.getDefaultPomOverride() != null
                        && !StringUtil.isNullOrEmpty(feature.getDefaultPomOverride().getArtifact())) {
                        artifact = feature.getDefaultPomOverride().getArtifact();
                        artifactOverride = true;
                    }
                    Module module = new ModuleImpl(groupId, artifact, version, "pom");
                    if (!artifactOverride) {
                        // Generated names are renamed on collision; an overridden artifact keeps
                        // its name.
                        recalculateModule(module);
                    }
                    moduleCollisionList.add(module);
                    module.setDependencies(dependencies);
                    // Written in processPendingFeatureAggregatePoms, after all featuresets are
                    // registered and links between featureset aggregates can be added.
                    featureAggregatePoms.put(feature, module);
                } else {
                    _log.fine("Skipping aggregate POM generation for featureset " + feature.getName() + " since its POM doesn't "
                            + "contain any dependencies.");
                }
            }
        }
    }

    /**
     * Registers default modules for the featureset's own libraries and queues them in pendingPoms;
     * nothing is written here. The modules go into the featureset's featureModules entry keyed by
     * library path, where processPendingFeaturePom later finds them.
     */
    private static void processDefaultFeatureLibraryPom(InstallerWrapper installerWrapper, LibraryTargetHolder holder, Mode mode)
            throws DependencyManagementException, IOException, GdrException, ClassNotFoundException, NoSuchMethodException,
            InvocationTargetException, IllegalAccessException, InstantiationException {
        Home home = installerWrapper.getHome();
        FeatureSet feature = holder.getFeature();
        Map<String, Module> featureLibraryModules = new HashMap<String, Module>();

        boolean generateFiles = !home.getInstalledFeatures().contains(feature) ||
                                 featureNeedsRegen(feature);
        
        for (LibraryKey key : holder.getFeatureLibraryKeys()) {
            // Libraries need a type other than none and POM generation on, and below a non-empty
            // product home.
            if (!LibraryType.none.equals(key.getType()) && key.getPomGen()) {
                FeatureLibrary library = holder.getFeatureLibrary(key);
                String productHome = holder.getProductHome(library, mode);

                if (!StringUtil.isNullOrEmpty(productHome)) {
                    JarLibraryHandler libHandler = (JarLibraryHandler) key.getType().getHandler();
                    libHandler.setHome(home);
                    libHandler.setInstallerWrapper(installerWrapper);
                    // The first featureset jar path is used; the home prefix is removed and the
                    // product home put in front, the same derivation processPendingFeaturePom
                    // repeats to find this module.
                    String modulePath = FileUtils.formatPath(libHandler.getAbsoluteFeaturesetJarPaths(key, holder).get(0));
                    modulePath = FileUtils.formatPath(modulePath, "/");
                    String regex = FileUtils.formatPath(home.toString(), "/");
                    String libPath = productHome + modulePath.replaceFirst(regex, "");

                    // A library already covered by a custom POM from processCustomLibraryPoms
                    // keeps that POM.
                    if (!featureModules.get(feature).containsKey(libPath)) {
                        // Group precedence: library override, then the featureset's cached group
                        // id, then FEATURE_LIBRARY_GROUP.
                        String groupId = (library.getDefaultPomOverride() != null &&
                                          !StringUtil.isNullOrEmpty(library.getDefaultPomOverride().getGroup())) ?
                                          library.getDefaultPomOverride().getGroup() :
                                          (featureGroupIds.containsKey(feature) ? featureGroupIds.get(feature) :
                                          FEATURE_LIBRARY_GROUP); 

                        // The default artifact name is the featureset name, a dot, then the
                        // library key name.
                        String artifact = feature.getName() + "." + key.getName();
                        boolean artifactOverride = false;
                        if (library.getDefaultPomOverride() != null &&
                            !StringUtil.isNullOrEmpty(library.getDefaultPomOverride().getArtifact())) {
                            artifact = library.getDefaultPomOverride().getArtifact();
                        }
                        
                        String version = (library.getDefaultPomOverride() != null &&
                                !StringUtil.isNullOrEmpty(library.getDefaultPomOverride().getVersion())) ?
                                library.getDefaultPomOverride().getVersion() : generateVersion(key.getCompleteVersion());
                        // Manifest libraries are pom-only; other types are jars.
                        String type = LibraryType.manifest.equals(key.getType()) ? "pom" : "jar";
                        Module module = new ModuleImpl(groupId, artifact, version, type);
                        if (!artifactOverride) {
                            recalculateModule(module);
                        }
                        moduleCollisionList.add(module);
                        
                        if (generateFiles) {
                            pendingPoms.put(key, holder);
                        }
                        
                        featureLibraryModules.put(libPath, module);
                    }
                }
            }
        }
        
        // Merged after the loop, so the containment check above sees only the custom entries.
        featureModules.get(feature).putAll(featureLibraryModules);
    }

    /*****************************************************************
     * Primary POM processing method
     ****************************************************************/

    public static void process(FeatureSet feature, InstallerWrapper installerWrapper, FeatureSelectionTarget selectionTarget,
            Mode mode, DirectoryMap dirMap, LibraryTargetHolder holder, boolean overwritePoms) throws GdrException {

        // Installed means the home's installed set contains this featureset.
        boolean isFeatureInstalled = isFeatureInstalled(feature, installerWrapper.getHome());

        // Work is done only when no higher version of the featureset is selected or installed, it
        // has not been processed in this run, and it is new, installed but with a replacing
        // component, or being regenerated.
        if (!isDuplicateFeatureSet(feature, installerWrapper) && !featureModules.containsKey(feature) &&
            (!isFeatureInstalled || (isFeatureInstalled && hasReplaces(feature, installerWrapper)) ||
             RegenerationHelper.isRegenerateState())) {

            // Once set, overwriting stays on for every later featureset until processPendingPOMs
            // resets the state.
            if (overwritePoms) {
                _log.fine("POM_OVERWRITE set to true. POM and location files will be overwritten for featureset " + feature);
                _overwritePoms = true;
            }
            
            Map<PomComponentDefinition, List<Module>> fileRefModules = new HashMap<PomComponentDefinition, List<Module>>();
            Map<Component, Module> defaultCompModules = new HashMap<Component, Module>();

            try {
                Set<Component> components = installerWrapper.getComponents(feature);
                initFileHandler();
                
                // Each component is handled once per run. Within it the order matters: the custom
                // pass creates the compModules entry that the default pass reads and extends.
                for (Component comp : components) {
                    if (!compModules.containsKey(comp)) {
                        fileRefModules.putAll(processCustomComponentPom(comp, dirMap, mode, holder, installerWrapper));
                        defaultCompModules.putAll(processDefaultComponentPom(comp, dirMap, mode, installerWrapper, holder));
                        processLocationFiles(comp, dirMap, installerWrapper);
                    }
                }

                // Library POMs run first so featureModules holds this featureset before the
                // default pass extends it; the custom featureset pass then uses fileRefModules
                // from the component pass.
                processCustomLibraryPoms(feature, holder, installerWrapper, mode, dirMap);
                processCustomFeaturePom(feature, components, dirMap, installerWrapper, fileRefModules);
                processDefaultFeaturePom(components, holder, mode, dirMap, installerWrapper, selectionTarget, defaultCompModules);

            } catch (DependencyManagementException e) {
                PomException ex = new PomException(e);
                _log.throwing(PomProcessor.class.getName(), "process", ex);
                throw ex;
            } catch (IOException e) {
                PomException ex = new PomException(e);
                _log.throwing(PomProcessor.class.getName(), "process", ex);
                throw ex;
            } catch (DataHandlerException e) {
                PomException ex = new PomException(e);
                _log.throwing(PomProcessor.class.getName(), "process", ex);
                throw ex;
            } catch (ClassNotFoundException e) {
                PomException ex = new PomException(e);
                _log.throwing(PomProcessor.class.getName(), "process", ex);
                throw ex;
            } catch (NoSuchMethodException e) {
                PomException ex = new PomException(e);
                _log.throwing(PomProcessor.class.getName(), "process", ex);
                throw ex;
            } catch (InvocationTargetException e) {
                PomException ex = new PomException(e);
                _log.throwing(PomProcessor.class.getName(), "process", ex);
                throw ex;
            } catch (IllegalAccessException e) {
                PomException ex = new PomException(e);
                _log.throwing(PomProcessor.class.getName(), "process", ex);
                throw ex;
            } catch (InstantiationException e) {
                PomException ex = new PomException(e);
                _log.throwing(PomProcessor.class.getName(), "process", ex);
                throw ex;
            }
        }
    }

    /**
     * True when any component of the featureset replaces another; lookup failures are wrapped in
     * PomException.
     */
    private static boolean hasReplaces(FeatureSet feature, InstallerWrapper installerWrapper) throws PomException {
        try {
            for (Component comp : installerWrapper.getComponents(feature)) {
                if (comp.hasReplaces()) {
                    return true;
                }
            }
        } catch (GdrException e) {
            PomException ex = new PomException(e);
            _log.throwing(PomProcessor.class.getName(), "process", ex);
            throw ex;
        } catch (IOException e) {
            PomException ex = new PomException(e);
            _log.throwing(PomProcessor.class.getName(), "process", ex);
            throw ex;
        } catch (DataHandlerException e) {
            PomException ex = new PomException(e);
            _log.throwing(PomProcessor.class.getName(), "process", ex);
            throw ex;
        }
        
        return false;
    }

    private static boolean isFeatureInstalled(FeatureSet feature, Home home) {
        return !home.getInstalledFeatures().contains(feature) ? false : true;
    }

    /*****************************************************************
     * Final POM processing method. Writes the pending component artifact,
     * FeatureSet aggregate and library POMs, then resets the processing state.
     ****************************************************************/

    public static void processPendingPOMs(InstallerWrapper installerWrapper, Mode mode) throws GdrException {
        // Must run after every process call of the run, since deferred POMs resolve dependencies
        // through all registered modules.
        try {
            initFileHandler();
            // Order: component artifact POMs, then featureset aggregates, then queued library
            // POMs.
            generateComponentArtifactPoms(installerWrapper);
            processPendingFeatureAggregatePoms(installerWrapper);
            for (Map.Entry<LibraryKey, LibraryTargetHolder> mapEntry : pendingPoms.entrySet()) {
                LibraryKey key = mapEntry.getKey();
                LibraryTargetHolder holder = mapEntry.getValue();
                JarLibraryHandler libHandler = (JarLibraryHandler) key.getType().getHandler();
                libHandler.setHome(installerWrapper.getHome());
                libHandler.setInstallerWrapper(installerWrapper);
                // A key with a featureset library belongs to the featureset; otherwise it is
                // treated as a component library.
                FeatureLibrary library = holder.getFeatureLibrary(key);
                if (library != null) {
                    processPendingFeaturePom(library, holder, mode, key, installerWrapper, libHandler);
                } else {
                    processPendingComponentPom(key, holder, libHandler, mode, installerWrapper);
                }
            }
            
            // Raised only after all files have been attempted, so one existing file does not stop
            // the rest from being written.
            if (errorsFound) {
                PomException ex = new PomException("Errors were found during POM generation. Please check the logs for " +
                                                   "more information."); 
                _log.throwing(PomProcessor.class.getName(), "processPendingPOMs", ex);
                throw ex;
            }
        } catch (DependencyManagementException e) {
            PomException ex = new PomException(e);
            _log.throwing(PomProcessor.class.getName(), "processPendingPOMs", ex);
            throw ex;
        } catch (ClassNotFoundException e) {
            PomException ex = new PomException(e);
            _log.throwing(PomProcessor.class.getName(), "processPendingPOMs", ex);
            throw ex;
        } catch (NoSuchMethodException e) {
            PomException ex = new PomException(e);
            _log.throwing(PomProcessor.class.getName(), "processPendingPOMs", ex);
            throw ex;
        } catch (InvocationTargetException e) {
            PomException ex = new PomException(e);
            _log.throwing(PomProcessor.class.getName(), "processPendingPOMs", ex);
            throw ex;
        } catch (IllegalAccessException e) {
            PomException ex = new PomException(e);
            _log.throwing(PomProcessor.class.getName(), "processPendingPOMs", ex);
            throw ex;
        } catch (InstantiationException e) {
            PomException ex = new PomException(e);
            _log.throwing(PomProcessor.class.getName(), "processPendingPOMs", ex);
            throw ex;
        } catch (IOException e) {
            PomException ex = new PomException(e);
            _log.throwing(PomProcessor.class.getName(), "processPendingPOMs", ex);
            throw ex;
        } catch (DataHandlerException e) {
            PomException ex = new PomException(e);
            _log.throwing(PomProcessor.class.getName(), "processPendingPOMs", ex);
            throw ex;
        } finally {
            // Runs even when an exception escapes, so the next run starts with empty maps and
            // cleared overwrite and error flags.
            resetStatus();
        }
    }

    /**
     * Appends ".1", ".2" and so on to the original name until no registered module shares group,
     * name and version, ignoring case. For example, with "lib" and "lib.1" registered under the
     * same group and version, a new "lib" becomes "lib.2". The module must not yet be in
     * moduleCollisionList, or it would always match itself.
     */
    private static void recalculateModule(Module module) {
        int i = 1;
        String originalArtifactId = module.getName();
        while (moduleHasCollision(module)) {
            module.setName(originalArtifactId + "." + i);
            i++;
        }
    }
    
    /**
     * Linear scan; a collision needs name, group and version string all equal, ignoring case.
     */
    private static boolean moduleHasCollision(Module module) {
        for (Module listModule : moduleCollisionList) {
            if (listModule.getName().equalsIgnoreCase(module.getName()) && 
                listModule.getGroup().equalsIgnoreCase(module.getGroup()) &&
                listModule.getVersionString().equalsIgnoreCase(module.getVersionString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the deferred default artifact POMs and location files of each component. For existing
     * jar, ejb and rar files, each Class-Path manifest entry is resolved to a home-relative path
     * and becomes a dependency when any component's module covers that path.
     */
    private static void generateComponentArtifactPoms(InstallerWrapper installerWrapper) throws GdrException, IOException,
            DependencyManagementException, DataHandlerException {

        Path homeDir = installerWrapper.getHome().getHomePath();
        for (Map.Entry<Component, Map<String, Module>> map : defaultComponentModules.entrySet()) {
            Component comp = map.getKey();
            Collection<Path> compPomFiles = new ArrayList<Path>();
            
            boolean componentIsInstalled = installerWrapper.getHome().getInstalledComponents()
                    .contains(new ComponentReference(comp.getName(), comp.getVersion()));
            // Checked again here because this phase runs separately and must skip components whose
            // files are not being generated.
            boolean generateFiles = !componentIsInstalled
                    || componentNeedsRegen(comp, componentIsInstalled) || comp.hasReplaces();
            if (generateFiles) {
                for (Map.Entry<String, Module> entry : map.getValue().entrySet()) {
                    Module module = entry.getValue();
                    String filePath = entry.getKey();

                    // Only jar, ejb and rar files are opened; par artifacts get a POM without
                    // dependencies.
                    if (hasJarFormat(filePath)) {
                        JarFile jar = null;
                        try {
                            Path jarFile = homeDir.resolve(filePath);
                            if (Files.exists(jarFile)) {
                                jar = new JarFile(jarFile.toFile());
                                Manifest man = jar.getManifest();
                                if (man != null) {
                                    Attributes attrs = man.getMainAttributes();
                                    // Class-Path entries are separated by whitespace and are
                                    // relative to the jar's own directory.
                                    String classpath = attrs.getValue(Attributes.Name.CLASS_PATH);

                                    if (!StringUtil.isNullOrEmpty(classpath)) {
                                        List<Dependency> deps = new ArrayList<Dependency>();
                                        String[] paths = classpath.split("\\s");
                                        for (String path : paths) {
                                            // Example: for lib/a.jar with Class-Path "b.jar
                                            // ../x/c.jar", the canonical paths with the home and
                                            // its trailing "/" removed are lib/b.jar and x/c.jar.
                                            Path classpathFile = homeDir.resolve(filePath).getParent().resolve(path);
                                            String canonicalPath = FileUtils.formatPath(classpathFile.toFile()
                                                    .getCanonicalPath(), "/");
                                            String regex = FileUtils.formatPath(homeDir.normalize().toString(), "/") + "/";
                                            String destPath = canonicalPath.replaceFirst(regex, "");
    
                                            // Searches every component's modules; entries without
                                            // a module are dropped silently.
                                            Dependency dep = getDependencyModule(FileUtils.formatPath(destPath));
                                            if (dep != null) {
                                                deps.add(dep);
                                            }
                                        }
                                    
                                        if (!deps.isEmpty()) {
                                            module.setDependencies(deps);
                                        }
                                    }
                                }
                            }
                        } catch (ZipException e) {
                            _log.warning("Jar file " + filePath + " is empty or corrupt. Skipping dependencies for that file's POM");
                        } finally {
                            if (jar != null) {
                                jar.close();
                            }
                        }
                    }

                    // The POM directory is the artifact's recorded product home under the absolute
                    // home path.
                    StringBuilder pomsDir = new StringBuilder().append(homeDir.toAbsolutePath()).append(File.separator)
                            .append(artifactProductHomes.get(filePath)).append(File.separator).append(POM_DIRECTORY);
                    
                    Path pomFile = getFilePath(pomsDir.toString(), module, "pom");
                    Path locationFile = getFilePath(pomsDir.toString(), module, "location");
                    if (RegenerationHelper.getInstance().getQueryMode()) {
                        if (Files.exists(pomFile)) {
                            RegenerationHelper.getInstance().addFilesToRegenerate(pomFile);
                        }
                        
                        if (Files.exists(locationFile)) {
                            RegenerationHelper.getInstance().addFilesToRegenerate(locationFile);
                        }
                    } else {
                        writePomFile(module, pomFile, comp, filePath);
                        compPomFiles.add(pomFile);

                        // The location file holds the artifact's destination path.
                        writeLocationFile(locationFile, filePath);
                        compPomFiles.add(locationFile);
                    }
                }

                if (!compPomFiles.isEmpty() && installerWrapper != null) {
                    installerWrapper.addExtraFilesToDeInstallInfo(comp.getName(), comp.getVersion(), compPomFiles, false);
                }
            }
        }
    }

    /**
     * Completes and writes each featureset aggregate by adding pom-type range dependencies on the
     * aggregates of the featuresets it depends on.
     */
    private static void processPendingFeatureAggregatePoms(InstallerWrapper installerWrapper) throws GdrException, IOException,
            DataHandlerException, DependencyManagementException {
        for (Map.Entry<FeatureSet, Module> entry : featureAggregatePoms.entrySet()) {
            FeatureSet feature = entry.getKey();
            Module featureModule = entry.getValue();
            // The module's existing dependency list is extended in place and then set back on the
            // module.
            List<Dependency> dependencies = featureModule.getDependencies();
            
            boolean generateFiles = !installerWrapper.getHome().getInstalledFeatures().contains(feature) ||
                                    featureNeedsRegen(feature);
            
            String pomsDir = installerWrapper.getHome().getHomePath().toAbsolutePath().resolve(featureProductHomes.get(feature))
                                  .resolve(POM_DIRECTORY).toString();
            Collection<Path> pomFiles = new ArrayList<Path>();

            // Add FeatureSet dependencies
            if (feature.getDependency() != null && feature.getDependency().hasPomGen()) {
                // Each dependency is looked up among selected featuresets first, then installed
                // ones; one found in neither is logged and skipped.
                for (DependencyRef depRef : FeatureSetHelper.getInstance().getFeatureDependencies(feature)) {
                    if (depRef.hasPomGen()) {
                        FeatureSet depFeature = FeatureSetHelper.getInstance().getFeatureDependency(depRef,
                                installerWrapper.getSelectedFeatures());
                        if (depFeature == null) {
                            depFeature = FeatureSetHelper.getInstance().getFeatureDependency(depRef,
                                    installerWrapper.getHome().getInstalledFeatures());
                        }
                        if (depFeature == null) {
                            _log.warning("FeatureSet dependency " + depRef + " from FeatureSet " + feature + " was not found.");
                        } else if (!isDuplicateFeatureSet(depFeature, installerWrapper)) {
                            // Only featuresets whose aggregate was built in this run can be
                            // referenced; others are skipped with a fine message.
                            if (depFeature.hasPomGen() && featureAggregatePoms.containsKey(depFeature)) {
                                Module depModule = featureAggregatePoms.get(depFeature);
                                Dependency dep = new DependencyImpl(depModule.getGroup(), depModule.getName(),
                                        generateDependencyVersion(depModule.getVersionString()), "pom");
                                dependencies.add(dep);
                            } else {
                                _log.fine("POM generation for dependent feature " + depFeature + " has been disabled");
                            }
                        }
                    }
                }
            }
            
            featureModule.setDependencies(dependencies);
            
            if (generateFiles) {
                generatePomFile(pomsDir, featureModule, pomFiles);
            }
            
            if (!pomFiles.isEmpty() && installerWrapper != null) {
                installerWrapper.addExtraFilesToDeInstallInfo(feature.getName(), feature.getVersion(), pomFiles, true);
            }
        }
    }

    /**
     * Writes one deferred featureset library POM. Manifest libraries depend on the modules of
     * their entries; merged jars depend on what their Class-Path entries resolve to. The module
     * was registered by processDefaultFeatureLibraryPom under the library path this method
     * rebuilds in the same way.
     */
    private static void processPendingFeaturePom(FeatureLibrary library, LibraryTargetHolder holder, Mode mode, LibraryKey key,
            InstallerWrapper installerWrapper, JarLibraryHandler libHandler) throws GdrException,
            DependencyManagementException, IOException, DataHandlerException {
        String productHome = holder.getProductHome(library, mode);
        String modulePath = FileUtils.formatPath(libHandler.getAbsoluteFeaturesetJarPaths(key, holder).get(0), "/");
        String regex = FileUtils.formatPath(installerWrapper.getHome().toString(), "/");
        String libPath = productHome + modulePath.replaceFirst(regex, "");
        List<Dependency> dependencies = new ArrayList<Dependency>();
        FeatureSet feature = holder.getFeature();

        Collection<Path> pomFiles = new ArrayList<Path>();
        
        if (LibraryType.manifest.equals(key.getType())) {
            // Entries tied to a component target are looked up in that component's modules; other
            // entries are searched in every featureset's library modules, the first match winning.
            for (LibraryEntryLocation entry : libHandler.getFeatureLibraryEntryLocations(holder, key)) {
                LibraryTarget target = entry.getLibraryTarget();
                if (target != null) {
                    Component comp = target.getComponent();
                    Map<String, Module> componentModules = compModules.get(comp);

                    if (componentModules != null && componentModules.containsKey(FileUtils.formatPath(entry.getFullPath()))) {
                        Module depModule = componentModules.get(FileUtils.formatPath(entry.getFullPath()));
                        Dependency dep = new DependencyImpl(depModule.getGroup(), depModule.getName(),
                                generateDependencyVersion(depModule.getVersionString()), depModule.getType());
                        if (!dependencies.contains(dep)) {
                            dependencies.add(dep);
                        }
                    } else {
                        _log.warning("POM for entry " + entry + " not found for library " + key.getName() + " "
                                + key.getVersion());
                    }
                } else {
                    for (Map<String, Module> featureEntry : featureModules.values()) {
                        if (featureEntry.containsKey(entry.getFullPath())) {
                            Module depModule = featureEntry.get(entry.getFullPath());
                            Dependency dep = new DependencyImpl(depModule.getGroup(), depModule.getName(),
                                    generateDependencyVersion(depModule.getVersionString()), depModule.getType());
                            if (!dependencies.contains(dep)) {
                                dependencies.add(dep);
                            }
                            break;
                        }
                    }
                }
            }
        } else if (LibraryType.mergedJar.equals(key.getType())) {
            JarFile jar = null;
            try {
                Path jarFile = installerWrapper.getHome().getHomePath().resolve(libPath);
                if (Files.exists(jarFile)) {
                    jar = new JarFile(jarFile.toFile());
                    Manifest man = jar.getManifest();
                    if (man != null) {
                        Attributes attrs = man.getMainAttributes();
                        String classpath = attrs.getValue(Attributes.Name.CLASS_PATH);
                        if (!StringUtil.isNullOrEmpty(classpath)) {
                            String[] paths = classpath.split("\\s");
    
                            // Each entry is normalized against the jar's directory, stripped of
                            // the home path, then resolved through the featureset's components,
                            // its libraries and its dependencies.
                            for (String path : paths) {
                                Path parentPath = installerWrapper.getHome().getHomePath().resolve(libPath).getParent();
                                Path classpathFile = parentPath.resolve(path);
                                String canonicalPath = FileUtils.formatPath(classpathFile.normalize().toString(), "/");
                                String localRegex = FileUtils.formatPath(installerWrapper.getHome().getHomePath().normalize().toString(), "/")
                                        + "/";
                                String destPath = canonicalPath.replaceFirst(localRegex, "");
    
                                Dependency dep = resolveClasspathDependency(feature, installerWrapper, destPath);
                                if (dep != null) {
                                    if (!dependencies.contains(dep)) {
                                        dependencies.add(dep);
                                    }
                                } else {
                                    _log.warning("POM for entry " + destPath + " not found for library " + key.getName() + " "
                                            + key.getVersion());
                                }
                            }
                        }
                    }
                }
            } catch (ZipException e) {
                _log.warning("Jar file " + libPath + " is empty or corrupt. Skipping dependencies for that file's POM");
            } finally {
                if (jar != null) {
                    jar.close();
                }
            }
        }

        String pomsDir = installerWrapper.getHome().getHomePath().resolve(productHome).resolve(POM_DIRECTORY).toString();
        // A library is queued only after its module was stored under this library path, which this
        // lookup relies on.
        Module module = featureModules.get(feature).get(libPath);

        if (!dependencies.isEmpty()) {
            module.setDependencies(dependencies);
        }
        
        Path pomFile = getFilePath(pomsDir, module, "pom");
        Path locationFile = getFilePath(pomsDir, module, "location");

        // Query mode records existing files for regeneration instead of writing.
        if (RegenerationHelper.getInstance().getQueryMode()) {
            if (Files.exists(pomFile)) {
                RegenerationHelper.getInstance().addFilesToRegenerate(pomFile);
            }
            
            if (!LibraryType.manifest.equals(key.getType()) && Files.exists(locationFile)) {
                RegenerationHelper.getInstance().addFilesToRegenerate(locationFile);
            }
        } else {
        
            writePomFile(module, pomFile, feature, key);
            pomFiles.add(pomFile);

            // Manifest libraries get no location file.
            if (!LibraryType.manifest.equals(key.getType())) {
                writeLocationFile(locationFile, libPath);
                pomFiles.add(locationFile);
            }
            
            if (installerWrapper != null) {
                installerWrapper.addExtraFilesToDeInstallInfo(feature.getName(), feature.getVersion(), pomFiles, true);
            }
        }
    }

    /**
     * Finds the module for a home-relative path and returns it as a range dependency, searching
     * the featureset's components, then its own library modules, then each POM-enabled featureset
     * dependency depth first. Returns null when nothing matches; a dependency found neither among
     * selected nor installed featuresets throws GdrException.
     */
    private static Dependency resolveClasspathDependency(FeatureSet feature, InstallerWrapper installerWrapper, String destPath)
            throws GdrException, IOException, DataHandlerException {
        Dependency dep = null;

        // Check feature component modules
        Set<Component> components = installerWrapper.getComponents(feature);
        for (Component comp : components) {
            Map<String, Module> componentModules = compModules.get(comp);
            // Component maps are looked up with the formatted path, the featureset library map
            // below with the path as given.
            if (componentModules != null && componentModules.containsKey(FileUtils.formatPath(destPath))) {
                Module module = componentModules.get(FileUtils.formatPath(destPath));
                dep = new DependencyImpl(module.getGroup(), module.getName(), generateDependencyVersion(module.getVersionString()),
                        module.getType());
                return dep;
            }
        }

        // Check feature library modules
        Map<String, Module> featureMods = featureModules.get(feature);
        if (featureMods != null && featureMods.containsKey(destPath)) {
            Module module = featureMods.get(destPath);
            dep = new DependencyImpl(module.getGroup(), module.getName(), generateDependencyVersion(module.getVersionString()),
                    module.getType());
            return dep;
        }

        // Now check FeatureSet dependencies recursively
        if (feature.getDependency() != null && feature.getDependency().hasPomGen()) {
            for (DependencyRef depRef : FeatureSetHelper.getInstance().getFeatureDependencies(feature)) {
                if (depRef.hasPomGen()) {
                    FeatureSet depFeature = FeatureSetHelper.getInstance().getFeatureDependency(depRef,
                            installerWrapper.getSelectedFeatures());
                    if (depFeature == null) {
                        depFeature = FeatureSetHelper.getInstance().getFeatureDependency(depRef,
                                installerWrapper.getHome().getInstalledFeatures());
                    }
                    if (depFeature == null) {
                        GdrException e = new GdrException("FeatureSet dependency " + depRef + " from FeatureSet " + feature
                                + " was not found.");
                        _log.throwing(PomProcessor.class.getName(), "resolveClasspathDependency", e);
                        throw e;
                    } else {
                        dep = resolveClasspathDependency(depFeature, installerWrapper, destPath);
                        if (dep != null) {
                            return dep;
                        }
                    }
                }
            }
        }

        return dep;
    }

    /**
     * Writes deferred POMs for each target of a component library key. Dependencies come only from
     * Class-Path entries that match the owning component's modules. The module is rebuilt here
     * from the library's override or from component and key names, always as a jar, and is not
     * renamed.
     */
    private static void processPendingComponentPom(LibraryKey key, LibraryTargetHolder holder, LibraryHandler libHandler,
            Mode mode, InstallerWrapper installerWrapper) throws DependencyManagementException, GdrException, IOException,
            DataHandlerException {
        Home home = installerWrapper.getHome();
        Collection<Path> compPomFiles = new ArrayList<Path>();
        for (LibraryTarget target : holder.getLibraryTargets(key)) {
            String modulePath = FileUtils.formatPath(((JarLibraryHandler) libHandler).getAbsoluteComponentJarPaths(key, target).get(0));
            modulePath = FileUtils.formatPath(modulePath, "/");
            String regex = FileUtils.formatPath(home.toString(), "/");
            String productHome = target.getProductHome(mode);
            String libPath = FileUtils.formatPath(productHome + modulePath.replaceFirst(regex, ""));

            Component comp = target.getComponent();
            Map<String, Module> customModules = compModules.get(comp);
            List<Dependency> dependencies = new ArrayList<Dependency>();
            // Only merged jars with classpath jars scan the manifest; other queued keys get a POM
            // without dependencies.
            if (LibraryType.mergedJar.equals(key.getType()) && target.getLibrary().getClasspathJars() != null) {
                JarFile jar = null;
                try {
                    Path jarFile = home.getHomePath().resolve(libPath);
                    if (Files.exists(jarFile)) {
                        jar = new JarFile(jarFile.toFile());
                        Manifest man = jar.getManifest();
                        if (man != null) {
                            Attributes attrs = man.getMainAttributes();
                            String classpath = attrs.getValue(Attributes.Name.CLASS_PATH);

                            if (!StringUtil.isNullOrEmpty(classpath)) {
                                String[] paths = classpath.split("\\s");

                                for (String path : paths) {
                                    Path classpathFile = home.getHomePath().resolve(libPath).getParent().resolve(path);
                                    String canonicalPath = FileUtils.formatPath(classpathFile.normalize().toString(), "/");
                                    String localRegex = FileUtils.formatPath(home.getHomePath().normalize().toString(), "/")
                                            + "/";
                                    String destPath = canonicalPath.replaceFirst(localRegex, "");

                                    Dependency dep = null;
                                    // Only the owning component's modules are searched for a
                                    // classpath entry.
                                    if (customModules.containsKey(FileUtils.formatPath(destPath))) {
                                        Module module = customModules.get(FileUtils.formatPath(destPath));
                                        dep = new DependencyImpl(module.getGroup(), module.getName(),
                                                generateDependencyVersion(module.getVersionString()), module.getType());
                                    }
                                    if (dep != null) {
                                        if (!dependencies.contains(dep)) {
                                            dependencies.add(dep);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (ZipException e) {
                    _log.warning("Jar file " + libPath + " is empty or corrupt. Skipping dependencies for that file's POM");
                } finally {
                    if (jar != null) {
                        jar.close();
                    }
                }
            }

            String groupId = (target.getLibrary().getDefaultPomOverride() != null && !StringUtil.isNullOrEmpty(target.getLibrary()
                    .getDefaultPomOverride().getGroup())) ? target.getLibrary().getDefaultPomOverride().getGroup() : (StringUtil
                    .isNullOrEmpty(comp.getGroupId()) ? COMP_LIBRARY_GROUP : comp.getGroupId());
            String artifact = (target.getLibrary().getDefaultPomOverride() != null && !StringUtil.isNullOrEmpty(target.getLibrary()
                    .getDefaultPomOverride().getArtifact())) ? target.getLibrary().getDefaultPomOverride().getArtifact() : comp
                    .getName() + "." + key.getName();
            // Version precedence: library override, then the target's own version padded by
            // generateVersion.
            String version = (target.getLibrary().getDefaultPomOverride() != null && !StringUtil.isNullOrEmpty(target.getLibrary()
                    .getDefaultPomOverride().getVersion())) ? target.getLibrary().getDefaultPomOverride().getVersion() : generateVersion(target.getVersion()
                    .toString());
            String pomsDir = home.getHomePath().toAbsolutePath().resolve(productHome).resolve(POM_DIRECTORY).toString();
            Module module = new ModuleImpl(groupId, artifact, version, "jar");
            if (!dependencies.isEmpty()) {
                module.setDependencies(dependencies);
            }
            
            Path pomFile = getFilePath(pomsDir, module, "pom");
            Path locationFile = getFilePath(pomsDir, module, "location");
            
            // Query mode records existing files for regeneration instead of writing them.
            if (RegenerationHelper.getInstance().getQueryMode()) {
                if (Files.exists(pomFile)) {
                    RegenerationHelper.getInstance().addFilesToRegenerate(pomFile);
                }
                if (Files.exists(locationFile)) {
                    RegenerationHelper.getInstance().addFilesToRegenerate(locationFile);
                }
            } else {
                writePomFile(module, pomFile, comp);
                compPomFiles.add(pomFile);

                writeLocationFile(locationFile, libPath);
                compPomFiles.add(locationFile);
                
                if (!compPomFiles.isEmpty() && installerWrapper != null) {
                    installerWrapper.addExtraFilesToDeInstallInfo(comp.getName(), comp.getVersion(), compPomFiles, false);
                }
            }
        }
    }
    
    /*****************************************************************
     * Private static methods
     ****************************************************************/

    /*
     * Resets static variables at end of POM processing
     */
    private static void resetStatus() {
        // Clears all per-run state; the file handler and the loaded legal model are kept for later
        // runs.
        _overwritePoms = false;
        errorsFound = false;
        compModules.clear();
        featureModules.clear();
        pendingPoms.clear();
        defaultComponentModules.clear();
        featureAggregatePoms.clear();
        artifactProductHomes.clear();
        featureProductHomes.clear();
        componentAggregatePoms.clear();
        featureGroupIds.clear();
        moduleCollisionList.clear();
    }
    
    /*
     * Detects if a FeatureSet already exists in the system at a higher version
     */
    private static boolean isDuplicateFeatureSet(FeatureSet feature, InstallerWrapper installerWrapper) {
        // A featureset is a duplicate when a selected or installed featureset with the same name
        // compares higher; equal versions do not count. Selected featuresets are checked before
        // installed ones.
        boolean isDuplicate = false;

        for (FeatureSet selectedFeature : installerWrapper.getSelectedFeatures()) {
            if (selectedFeature.getName().equals(feature.getName())
                    && VersionHelper.compare(selectedFeature.getVersion(), feature.getVersion()) == 1) {
                isDuplicate = true;
                break;
            }
        }

        if (!isDuplicate) {
            for (FeatureSet installedFeature : installerWrapper.getHome().getInstalledFeatures()) {
                if (installedFeature.getName().equals(feature.getName())
                        && VersionHelper.compare(installedFeature.getVersion(), feature.getVersion()) == 1) {
                    isDuplicate = true;
                    break;
                }
            }
        }

        return isDuplicate;
    }
    
    /**
     * Collects the file targets across all component targets whose id equals the definition's
     * ref-id, keyed by raw destination. Each match must carry group, artifact and version or a
     * PomException is thrown; destinations that are directories are skipped.
     */
    private static Map<String, FileTarget> getRepoFileLocations(PomComponentDefinition compPom, Collection<ComponentTarget> componentTargets) throws GdrException {
        Map<String, FileTarget> modulePaths = new HashMap<String, FileTarget>();
        String pomId = compPom.getRefId();
        
        for (ComponentTarget compTarget : componentTargets) {
            for (FileTarget fileTarget : compTarget.getFileTargets()) {
                if (fileTarget.getId() != null && fileTarget.getId().equals(pomId)) {
                    validateFileTarget(fileTarget);
                    Path dest = NioHelper.getInstance().getPath(fileTarget.getDest());
                    if (!Files.isDirectory(dest)) {
                        modulePaths.put(fileTarget.getDest(), fileTarget);
                    }
                }
            }
        }

        return modulePaths;
    }

    /**
     * Picks the product home in order: the symbol of the first component's first target, the first
     * featureset library's product home, then each POM-enabled featureset dependency, recursively.
     * Returns an empty string with a warning when none applies; a dependency that cannot be found
     * throws.
     */
    private static String getFeatureSetProductHome(FeatureSet feature, LibraryTargetHolder holder, Mode mode, DirectoryMap dirMap,
            InstallerWrapper installerWrapper) throws GdrException, IOException, DataHandlerException {
        String productHome = "";
        Set<Component> components = installerWrapper.getComponents(feature);
        if (components != null && !components.isEmpty()) {
            productHome = getProductHome(components.iterator().next().getComponentTargets().iterator().next().getSymbol(), dirMap);
        }

        if (!StringUtil.isNullOrEmpty(productHome)) {
            return productHome;
        }
        
        Collection<LibraryKey> libKeys = holder.getFeatureLibraryKeys();
        if (libKeys != null && !libKeys.isEmpty()) {
            productHome = holder.getProductHome(holder.getFeatureLibrary(libKeys.iterator().next()), mode);
        }

        if (!StringUtil.isNullOrEmpty(productHome)) {
            return productHome;
        }

        if (feature.getDependency() != null) {
            for (DependencyRef depRef : FeatureSetHelper.getInstance().getFeatureDependencies(feature)) {
                if (depRef.hasPomGen()) {
                    FeatureSet depFeature = FeatureSetHelper.getInstance().getFeatureDependency(depRef,
                            installerWrapper.getSelectedFeatures());
                    if (depFeature == null) {
                        depFeature = FeatureSetHelper.getInstance().getFeatureDependency(depRef,
                                installerWrapper.getHome().getInstalledFeatures());
                    }
                    if (depFeature == null) {
                        GdrException e = new GdrException("FeatureSet dependency " + depRef + " from FeatureSet " + feature
                                + " was not found.");
                        _log.throwing(PomProcessor.class.getName(), "getFeatureSetProductHome", e);
                        throw e;
                    } else {
                        productHome = getFeatureSetProductHome(depFeature, holder, mode, dirMap, installerWrapper);
                        if (!StringUtil.isNullOrEmpty(productHome)) {
                            return productHome;
                        }
                    }
                }
            }
        }

        if (StringUtil.isNullOrEmpty(productHome)) {
            _log.warning("Could not determine symbol for featureset POM in feature " + feature);
        }

        return productHome;
    }

    /**
     * Example: "prod/plugins/maven/x.jar" splits into four parts with "plugins" and "maven" at
     * positions 1 and 2, so it is a plugin; "plugins/maven/x.jar" is not, since position 0 is
     * taken as the root symbol directory.
     */
    private static boolean isMavenPlugin(String dest) {
        // check for different possible root symbol directories
        String[] dirs = FileUtils.formatPath(dest, "/").split("/");
        if (dirs.length > 3 && dirs[1].equals("plugins") && dirs[2].equals("maven")) {
            return true;
        }
        return false;
    }

    /**
     * Suffix match is case-sensitive, so ".JAR" does not qualify.
     */
    private static boolean isMavenType(String dest) {
        if (dest.endsWith(".jar") || dest.endsWith(".ejb") || dest.endsWith(".rar") || dest.endsWith(".par")) {
            return true;
        }

        return false;
    }
    
    /**
     * Same set as isMavenType without ".par"; only these are opened as jars to read a Class-Path.
     */
    private static boolean hasJarFormat(String dest) {
        if (dest.endsWith(".jar") || dest.endsWith(".ejb") || dest.endsWith(".rar")) {
            return true;
        }

        return false;
    }
    
    /**
     * Takes the text after the last "/" and drops its last dot-separated part. Example:
     * "lib/foo.bar-1.0.jar" gives "foo.bar-1.0"; a name with no dot, such as "README", is returned
     * whole.
     */
    public static String getFileName(String dest) {
        String[] fileDirs = dest.split("/");
        String[] fileParts = fileDirs[fileDirs.length - 1].split("\\.");
        
        StringBuilder finalName = new StringBuilder();
        finalName.append(fileParts[0]);
        
        for (int i = 1;i < fileParts.length - 1; i++) {
            finalName.append(".").append(fileParts[i]);
        }
        
        return finalName.toString();
    }

    /**
     * Returns the text after the last dot; "lib/a.tar.gz" gives "gz", and a string without a dot
     * is returned whole.
     */
    public static String getFileExtension(String dest) {
        String[] fileDirs = dest.split("\\.");
        return fileDirs[fileDirs.length - 1];
    }

    /**
     * Strips a classifier prefix added by getCompPomLocations: "sources: prod/lib/a.jar" becomes
     * "prod/lib/a.jar". Paths without a colon are returned unchanged.
     */
    private static String getFilePath(String path) {
        if (path.contains(":")) {
            String[] pathParts = path.split(":");
            return FileUtils.formatPath(pathParts[1].trim());
        } 
        
        return path;
    }
    
    /**
     * Looks for a sibling file with the POM's base name and ".location"; its first line,
     * formatted, becomes the key. Example: for dir/foo-1.0.pom it reads dir/foo-1.0.location. A
     * missing or empty location file leaves the POM's own path as the key, with a warning.
     */
    private static String getStaticPomFilePath(Path staticPom) throws IOException {
        String path;
        Path locationFile = staticPom.getParent().resolve(getFileName(staticPom.toString()) + ".location");
        path = staticPom.toString();
        if (Files.exists(locationFile)) {
            try (BufferedReader br = Files.newBufferedReader(locationFile, StandardCharsets.UTF_8)) {
                String tempPath = br.readLine();
                if (!StringUtil.isNullOrEmpty(tempPath)) {
                    path = FileUtils.formatPath(tempPath);
                } else {
                    _log.warning("Empty path provided in location file " + locationFile.toAbsolutePath() +
                                 ". POM " + staticPom.toAbsolutePath() + " will not be added to any library dependencies.");
                }
            }
        } else {
            _log.warning("A location file for static POM " + staticPom.toAbsolutePath() + 
                         " could not be found. This POM will not be added to any library dependencies.");
        }
        
        return path;
    }
    
    /**
     * Removes the leading prefix tested here from a component name; names without it are returned
     * unchanged.
     */
    public static String getArtifactName(String name) {
        if (name.startsWith("oracle.")) {
            name = name.replaceFirst("oracle.", "");
        }
        return name;
    }

    /**
     * Group precedence: component override, then component group id, then POM_PREFIX plus the
     * component name without its prefix. Example: destination lib/foo.jar in a component at 12.2.1
     * gives artifact foo, version 12.2.1-0-0, type jar. The name is renamed on collision, but the
     * caller must register the module.
     */
    public static Module generateArtifactModule(Component comp, FileTarget file) {
        String groupId = (comp.getDefaultPomOverride() != null && !StringUtil.isNullOrEmpty(comp.getDefaultPomOverride().getGroup())) ?
                        comp.getDefaultPomOverride().getGroup() : (StringUtil.isNullOrEmpty(comp.getGroupId()) ? POM_PREFIX + getArtifactName(comp.getName()) :
                            comp.getGroupId());
        Module module = new ModuleImpl(groupId, getFileName(file.getDest()), generateVersion(comp.getVersion()),
                getFileExtension(file.getDest()));
        recalculateModule(module);
        
        return module;
    }
    
    /**
     * Each entry becomes the product home, the platform separator and the formatted file, compared
     * as is against formatted destinations.
     */
    private static List<String> generateSuppressList(List<PomReference> suppressPoms, DirectoryMap dirMap) throws GdrException {
        List<String> suppressedArtifacts = new ArrayList<String>();
        for (PomReference sup : suppressPoms) {
            String productHome = getProductHome(sup.getSymbol(), dirMap);
            String dest = productHome + File.separator + FileUtils.formatPath(sup.getFile());
            suppressedArtifacts.add(dest);
        }

        return suppressedArtifacts;
    }
    
    /**
     * Caches the retrieved group id on first use. Precedence of the returned group: featureset
     * override, then the cached group id, then FEATURE_GROUP.
     */
    private static String generateFeatureGroupId(FeatureSet feature, Collection<Component> comps, InstallerWrapper installerWrapper,
            FeatureSelectionTarget selectionTarget) throws GdrException, IOException, DataHandlerException {
        if (!featureGroupIds.containsKey(feature)) {
            String groupId = retrieveGroupId(feature, comps, installerWrapper, selectionTarget);
            if (!StringUtil.isNullOrEmpty(groupId)) {
                featureGroupIds.put(feature, groupId);
            }
        }

        if (feature.getDefaultPomOverride() != null && !StringUtil.isNullOrEmpty(feature.getDefaultPomOverride().getGroup())) {
            return feature.getDefaultPomOverride().getGroup();
        } else if (featureGroupIds.containsKey(feature)) {
            return featureGroupIds.get(feature);
        } else {
            return FEATURE_GROUP;
        }
    }

    /**
     * The first component with a group id wins, in set iteration order. Otherwise direct
     * featureset dependencies are searched recursively, but only when the featureset declares one
     * and a selection target is given. Returns null when none has a group id.
     */
    private static String retrieveGroupId(FeatureSet feature, Collection<Component> comps, InstallerWrapper installerWrapper,
            FeatureSelectionTarget selectionTarget) throws GdrException, IOException, DataHandlerException {
        for (Component comp : comps) {
            if (!StringUtil.isNullOrEmpty(comp.getGroupId())) {
                return comp.getGroupId();
            }
        }

        if (feature.hasFeatureDependency() && selectionTarget != null) {
            for (FeatureSet depFeature : selectionTarget.getDirectDependencies(feature)) {
                String groupId = retrieveGroupId(depFeature, installerWrapper.getComponents(depFeature), installerWrapper,
                        selectionTarget);
                if (!StringUtil.isNullOrEmpty(groupId)) {
                    return groupId;
                }
            }
        }

        return null;
    }
    
    /**
     * Pads a dotted version to five parts and joins them as a.b.c-d-e. Example: "12.2.1" gives
     * "12.2.1-0-0" and "12.2.1.3.0" gives "12.2.1-3-0". The version must have at most five
     * dot-separated parts, since more would overrun the five-slot array.
     */
    public static String generateVersion(String version) {
        String[] versionDigits = version.split("\\.");
        String[] completeVersionDigits = new String[5];
        
        int i;
        for (i = 0; i < versionDigits.length; i++) {
            completeVersionDigits[i] = versionDigits[i];
        }
        
        for (; i < completeVersionDigits.length; i++) {
            completeVersionDigits[i] = "0";
        }
        
        return completeVersionDigits[0] + "." + completeVersionDigits[1] + "." + completeVersionDigits[2] + "-" 
                + completeVersionDigits[3] + "-" + completeVersionDigits[4];
    }

    /**
     * Generates the dependency version range that should be referenced by another POM file.
     * The lower bound is the module version without its last '-' segment; the exclusive upper
     * bound is the lower bound with its last '-' segment incremented by one.
     * For example 1.2.3-4-5 becomes [1.2.3-4,1.2.3-5).
     */
    private static String generateDependencyVersion(String version) {
        // Get the lowest version in range
        String lowVersion = generateShortenedVersion(version);
        
        // Generate the highest version in range - requires splitting the text by the '-' sign
        String[] versionDigits = lowVersion.split("-");
        // The final segment must be numeric; otherwise Long.parseLong throws
        // NumberFormatException.
        versionDigits[versionDigits.length - 1] = Long.parseLong(versionDigits[versionDigits.length - 1]) + 1 + "";

        StringBuilder hiVersion = new StringBuilder();
        for (int i = 0; i < versionDigits.length; i++) {
            if (i < versionDigits.length - 1) {
                hiVersion.append(versionDigits[i]).append("-");
            } else {
                hiVersion.append(versionDigits[i]);
            }
        }
        
        return "[" + lowVersion + "," + hiVersion + ")";
    }
    
    /**
     * Drops everything from the last "-": "12.2.1-3-0" becomes "12.2.1-3". A version without "-"
     * is logged, shortened by ComponentHelper and given "-0".
     */
    private static String generateShortenedVersion(String version) {
        int index = version.lastIndexOf("-");
        if (index > -1) {
            return version.substring(0, index);
        }

        _log.warning("Incorrect POM module version found: " + version);
        String newVersion = ComponentHelper.getShortenedVersion(version);
        
        return newVersion + "-0";
    }

    /**
     * The POM's own dependency-version wins; the reference's is used only when the POM has none,
     * and having neither throws PomException.
     */
    private static String getDependencyVersion(PomArtifact dependencyPom, String pomRef) throws PomException {
        String dependencyVersion = dependencyPom.getDependencyVersion();
        if (StringUtil.isNullOrEmpty(dependencyVersion) && !StringUtil.isNullOrEmpty(pomRef)) {
            dependencyVersion = pomRef;
        }
        validateDependencyVersion(dependencyVersion);
        
        return dependencyVersion;
    }

    /**
     * Searches every component's modules in HashMap order, so when two components map the same
     * path either module may be returned.
     */
    private static Dependency getDependencyModule(String destPath) throws GdrException {
        for (Map<String, Module> map : compModules.values()) {
            if (map.containsKey(destPath)) {
                Module mod = map.get(destPath);
                return new DependencyImpl(mod.getGroup(), mod.getName(), generateDependencyVersion(mod.getVersionString()), mod.getType());
            }
        }

        return null;
    }

    private static void validateDependencyVersion(String dependencyVersion) throws PomException {
        if (StringUtil.isNullOrEmpty(dependencyVersion)) {
            PomException ex = new PomException("Dependency-version needs to be specified for pom reference " + dependencyVersion);
            _log.throwing(PomProcessor.class.getName(), "validateDependencyVersion", ex);
            throw ex;
        }
    }

    /**
     * Uses the symbol of the component's first file map, so the component must have at least one.
     */
    private static String getComponentProductHome(Component comp, DirectoryMap dirMap) throws GdrException {
        String symbol = comp.getFileMaps().get(0).getSymbol();
        return getProductHome(symbol, dirMap);
    }

    /**
     * Resolves a symbol through DistributionHelper. With several root directories the first in
     * iteration order is used after a warning; with none a PomException is thrown, so callers
     * never receive a missing home from here.
     */
    private static String getProductHome(String symbol, DirectoryMap dirMap) throws GdrException {
        Collection<String> rootDirs = DistributionHelper.getInstance().getRootDirsForSymbol(dirMap, symbol);

        if (rootDirs.size() > 1) {
            _log.warning("The symbol " + symbol + " is mapped to more than one directory. Use a different symbol for the POM");
        }

        if (!rootDirs.isEmpty()) {
            return rootDirs.iterator().next();
        }

        GdrException ex = new PomException("Unable to locate symbol " + symbol + " for POM generation.");
        _log.throwing(PomProcessor.class.getName(), "getProductHome", ex);
        throw ex;
    }

    /**
     * Maps each declared location to a path under the first component target that can locate it in
     * the given mode. Returns null as soon as one location is not found, and an empty list with a
     * warning when there are no targets.
     */
    private static List<String> getCompPomLocations(PomComponentDefinition artifact, Collection<ComponentTarget> compTargets,
            Mode mode) throws GdrException {
        List<String> modulePaths = new ArrayList<String>();
        
        if (compTargets != null && !compTargets.isEmpty()) {
            for (PomFile pomFile : artifact.getLocations()) {
                String path = FileUtils.formatPath(pomFile.getLocation());
                // With more than one location each file must carry a classifier, which tells the
                // files of one artifact apart.
                if (artifact.getLocations().size() > 1 && StringUtil.isNullOrEmpty(pomFile.getClassifier())) {
                    GdrException e = new GdrException("Empty classifier found for file " + path + " in POM definition");
                    _log.throwing(PomProcessor.class.getName(), "getCompPomLocations", e);
                    throw e;
                }

                String productHome = null;
                for (ComponentTarget compTarget : compTargets) {
                    FileTarget fileTarget = compTarget.locateFileTarget(path, mode);
                    if (fileTarget != null) {
                        productHome = compTarget.getLocation();
                        path = productHome + File.separator + path;
                        // Example: with two locations, lib/a-src.jar with classifier "sources" in
                        // a target located at prod becomes "sources: prod/lib/a-src.jar", using
                        // the platform separator.
                        if (artifact.getLocations().size() > 1) {
                            path = pomFile.getClassifier() + ": " + path;
                        }
                        modulePaths.add(path);
                        break;
                    }
                }

                if (productHome == null) {
                    _log.warning("Unable to locate file or directory corresponding to POM location: " + path);
                    return null;
                }
            }
        } else {
            _log.warning("Could not validate artifact " + artifact + ", the provided directory map was empty");
        }

        return modulePaths;
    }

    /**
     * Returns a single path for the first target owned by the component in a matching library key
     * whose type and visibility are not none: its product home plus its first library jar
     * location. Logs a warning and returns null when nothing matches.
     */
    private static List<String> getLibraryLocation(PomLibraryRef libRef, LibraryTargetHolder holder, Component comp, Mode mode)
            throws GdrException {

        if (holder != null) {
            Collection<LibraryKey> keys = holder.getLibraryKeys(
                    LibraryType.getLibraryType(libRef.getType()), 
                    libRef.getName(), new LibraryVersion(libRef.getVersion()), false, holder.getFeature().isSingleton());
            for (LibraryKey key : keys) {
                List<LibraryTarget> targets = holder.getLibraryTargets(key);
                if (targets != null && !targets.isEmpty()) {
                    if (!key.getType().isNone() && !key.getVisibility().isNone()) {
                        for (LibraryTarget target : targets) {
                            if (target.getComponent().equals(comp)) {
                                List<String> modulePaths = new ArrayList<String>();
                                modulePaths.add(FileUtils.formatPath(target.getProductHome(mode) + File.separator
                                        + target.getLibraryJarLocations().get(0)));
                                return modulePaths;
                            }
                        }
                    }
                }
            }
        }
        
        _log.warning("Unable to locate library " + libRef.getName() + " " + libRef.getVersion() + " ");
        return null;
    }

    /**
     * Group, artifact and version are all required; any empty one throws PomException.
     */
    private static void validateArtifact(PomArtifact artifact) throws PomException {
        if (StringUtil.isNullOrEmpty(artifact.getArtifact()) || StringUtil.isNullOrEmpty(artifact.getVersion())
                || StringUtil.isNullOrEmpty(artifact.getGroup())) {
            PomException ex = new PomException("Invalid artifact: " + artifact);
            _log.throwing(PomProcessor.class.getName(), "validateArtifact", ex);
            throw ex;
        }
    }
    
    /**
     * Group, artifact and version are all required on a ref-id file target; any empty one throws
     * PomException.
     */
    private static void validateFileTarget(FileTarget fileTarget) throws PomException {
        if (StringUtil.isNullOrEmpty(fileTarget.getArtifact()) || StringUtil.isNullOrEmpty(fileTarget.getVersion())
                || StringUtil.isNullOrEmpty(fileTarget.getGroup())) {
            PomException ex = new PomException("Invalid file target: " + fileTarget);
            _log.throwing(PomProcessor.class.getName(), "validateFileTarget", ex);
            throw ex;
        }
    }
    
    /**
     * Writes a single POM and records its path for deinstallation; in query mode only an existing
     * file is recorded for regeneration.
     */
    private static void generatePomFile(String pomsDir, Module subModule, Collection<Path> generatedFiles) 
    throws IOException, DependencyManagementException {
        Path pomFile = getFilePath(pomsDir, subModule, "pom");
        if (RegenerationHelper.getInstance().getQueryMode()) {
            if (Files.exists(pomFile)) {
                RegenerationHelper.getInstance().addFilesToRegenerate(pomFile);
            }
        } else {
            writePomFile(subModule, pomFile);
            generatedFiles.add(pomFile);
        }
    }

    /**
     * Wraps a single path in a list for the overload below.
     */
    private static void generatePomAndLocationFiles(String pomsDir, Module subModule, Collection<Path> generatedFiles,
                                                    String modulePath) throws IOException, DependencyManagementException {
        List<String> modulePaths = new ArrayList<String>();
        modulePaths.add(modulePath);
        generatePomAndLocationFiles(pomsDir, subModule, generatedFiles, modulePaths);
    }
    
    
    /**
     * Writes the POM first, then a location file listing the module paths; in query mode both only
     * record existing files for regeneration.
     */
    private static void generatePomAndLocationFiles(String pomsDir, Module subModule, Collection<Path> generatedFiles,
            List<String> modulePaths) throws IOException, DependencyManagementException {
        generatePomFile(pomsDir, subModule, generatedFiles);
        Path locationFile = getFilePath(pomsDir, subModule, "location");
        
        if (RegenerationHelper.getInstance().getQueryMode()) {
            if (Files.exists(locationFile)) {
                RegenerationHelper.getInstance().addFilesToRegenerate(locationFile);
            }
        } else {
            writeLocationFile(locationFile, modulePaths);
            generatedFiles.add(locationFile);
        }
    }
    
    /**
     * Lays out the Maven repository path: each group segment as a directory, then the name, then
     * the shortened version directory, then name-version.ext. Example: group a.b, name lib, ext
     * pom gives a/b/lib/<short>/lib-<short>.pom under parentDir.
     */
    private static Path getFilePath(String parentDir, GroupNameVersion artifact, String ext) {
        StringBuilder moduleSubPath = new StringBuilder();
        String[] moduleDirs = artifact.getGroup().split("\\.");

        for (String dir : moduleDirs) {
            moduleSubPath.append(dir).append(File.separator);
        }

        moduleSubPath.append(artifact.getName()).append(File.separator);
        moduleSubPath.append(ComponentHelper.getShortenedVersion(artifact.getVersionString())).append(File.separator);
        moduleSubPath.append(artifact.getName()).append("-").append(ComponentHelper.getShortenedVersion(artifact.getVersionString()))
                .append(".").append(ext);
        
        return NioHelper.getInstance().getPath(parentDir).resolve(moduleSubPath.toString());
    }

    /**
     * Each of these overloads only adds a context-specific severe message when the core writer
     * refuses an existing file; the file is then left as it was.
     */
    private static void writePomFile(Module module, Path pomFile, Component comp) throws IOException, DependencyManagementException {
        if (!writePomFile(module, pomFile)) {
        	_log.severe("POM file already exists in " + pomFile.toAbsolutePath() + ". Aggregate POM for Component " + comp.getName()
        			+ " couldn't be generated.");
        }
    }

    private static void writePomFile(Module module, Path pomFile, FeatureSet feature) throws IOException,
            DependencyManagementException {
        if (!writePomFile(module, pomFile)) {
        	_log.severe("POM file already exists in " + pomFile.toAbsolutePath() + ". Aggregate POM for FeatureSet" + feature.getName()
        			+ " couldn't be generated.");
        }
    }

    private static void writePomFile(Module module, Path pomFile, Component comp, String path) throws IOException,
            DependencyManagementException {
        if (!writePomFile(module, pomFile)) {
        	_log.severe("POM file already exists in " + pomFile.toAbsolutePath() + ". POM for file " + path + " from component " + comp.getName() + " couldn't be generated.");
        }
    }

    private static void writePomFile(Module module, Path pomFile, Component comp, LibraryKey key) throws IOException,
            DependencyManagementException {
        if (!writePomFile(module, pomFile)) {
        	_log.severe("POM file already exists in " + pomFile.toAbsolutePath() + ". POM for library " + key.getName() + " from component " + comp.getName() + " couldn't be generated.");
        }
    }

    private static void writePomFile(Module module, Path pomFile, FeatureSet feature, LibraryKey key) throws IOException,
            DependencyManagementException {
        if (!writePomFile(module, pomFile)) {
        	_log.severe("POM file already exists in " + pomFile.toAbsolutePath() + ". POM for library " + key.getName() + " from FeatureSet " + feature.getName()
        			+ " couldn't be generated.");
        }
    }

    private static boolean writePomFile(Module module, Path pomFilePath) throws IOException, DependencyManagementException {
        // A path without a parent cannot be placed in a directory and is rejected with an
        // IOException.
        if (pomFilePath.getParent() == null) {
            IOException ex = new IOException("Invalid file path detected: " + pomFilePath);
            _log.throwing(PomProcessor.class.getName(), "generatePomFile", ex);
            throw ex;
        }

        if (!Files.exists(pomFilePath.getParent())) {
            Files.createDirectories(pomFilePath.getParent());

            if (!Files.exists(pomFilePath.getParent())) {
                IOException ex = new IOException("Couldn't create directory " + pomFilePath.getParent());
                _log.throwing(PomProcessor.class.getName(), "generatePomFile", ex);
                throw ex;
            }
        }
        
        // The existing file is detected by listing its directory; only overwrite mode or a
        // regeneration state lets it be replaced, and a refusal sets errorsFound.
        if (!_overwritePoms) {
            try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(pomFilePath.getParent())) {
                for (Path file : directoryStream) {
                    if (!RegenerationHelper.isRegenerateState() &&
                        file.toAbsolutePath().equals(pomFilePath.toAbsolutePath())) {
                        _log.severe("POM file already exists in " + pomFilePath.toAbsolutePath());
                        errorsFound = true;
                        return false;
                    }
                }
            }
        }

        // Legal information is attached just before writing, so every written POM carries it.
        legalizeModule(module);

        try (OutputStream is = Files.newOutputStream(pomFilePath)) {
            fileHandler.writeDependenciesFile(module, is);
        }

        return true;
    }

    /**
     * Loads the shared legal model on first use, then fills each module's legal information from
     * it and from the group-specific description, url and inception year.
     */
    @SuppressWarnings("unchecked")
    private static void legalizeModule(Module module) {
        Map<String, String> additionalInfo = null;
        LegalInformation legalInfo = null;

        if (_legalModelInfo == null) {
            // Assigned before parsing, so a failed parse leaves an empty model and is not retried
            // in later calls.
            _legalModelInfo = new Model();
            Path legalFile = loadLegalInfoFile();

            try {
               
                    // factory for XML document builder
                    DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();

                    // prevent XML External Entity (XXE) injection
                    docFactory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
                    docFactory.setExpandEntityReferences(false);
                    docFactory.setNamespaceAware(true);
                    
                    DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
                    try (InputStream is = Files.newInputStream(legalFile)) {
                    Document document = docBuilder.parse(is);
                    // The parsed DOM is handed to JAXB for the Maven model package, which supplies
                    // the organization and licenses.
                    JAXBContext contextReader = JAXBContext.newInstance("com.oracle.cie.dependency.mgmt.xml.mvn");
                    Unmarshaller unmarshaller = contextReader.createUnmarshaller();
                    JAXBElement<Model> je = (JAXBElement<Model>) unmarshaller.unmarshal(document);
                    _legalModelInfo = je.getValue();
                }
            } catch (JAXBException e) {
                _log.warning("Unable to parse the Legal Information XML file, please verify. Cause: " + e);
            } catch (SAXException e) {
                _log.warning("Unable to parse the Legal Information XML file, please verify. Cause: " + e);
            } catch (IOException e) {
                _log.warning("Unable to parse the Legal Information XML file, please verify. Cause: " + e);
            } catch (ParserConfigurationException e) {
                _log.warning("Unable to parse the Legal Information XML file, please verify. Cause: " + e);
            } finally { 
                try {
                    // The temporary copy is deleted whether or not parsing succeeded; a failed
                    // delete is ignored.
                    Files.delete(legalFile);
                } catch (IOException e) { }
            }
        }

        try {
            // Group-specific legal text comes from the group id service; a failure only logs,
            // leaving these fields unset.
            additionalInfo = ComponentGroupIdService.getInstance().getLegaleseInformation(module.getGroup());
        } catch (GdrException e) {
            _log.warning("Unable to retrieve information from the Component Group ID Service. Cause: " + e);
        } catch (IOException e) {
            _log.warning("Unable to load the Legalese Information Properties file, please verify. Cause: " + e);
        }
        
        legalInfo = new LegalInformationImpl();
        if (additionalInfo != null) {
            legalInfo.setDescription(additionalInfo.get("description"));
            legalInfo.setUrl(additionalInfo.get("url"));
            legalInfo.setInceptionYear(additionalInfo.get("inception-year"));
        }
        // Organization and licenses are taken from the shared legal model for every module.
        legalInfo.setOrganization(_legalModelInfo.getOrganization());
        legalInfo.setLicenses(_legalModelInfo.getLicenses());

        module.setLegalInformation(legalInfo);
    }

    /**
     * Copies the bundled legal information resource to a local file and returns its path.
     */
    private static Path loadLegalInfoFile() {
        // Copies the bundled resource in BUFFER_SIZE chunks; on an IO failure it logs and returns
        // whatever path was reached, possibly null or a partial file.
        InputStream is = null;
        OutputStream fos = null;
        Path legalInfo = null;
        try {
            is = PomProcessor.class.getResourceAsStream("/resources/" + POM_LEGAL_INFO_FILE_NAME);
            if (is == null) {
                throw new IOException("Unable to locate POM Legal Information File for module legalization.");
            }
            // The target path is built by NioHelper from the bare file name.
            legalInfo = NioHelper.getInstance().getPath(POM_LEGAL_INFO_FILE_NAME);
            fos = Files.newOutputStream(legalInfo);
            int read = 0;
            byte[] bytes = new byte[BUFFER_SIZE];

            while ((read = is.read(bytes)) != -1) {
                fos.write(bytes, 0, read);
            }
        } catch (IOException ioe) {
            _log.warning("Unable to process legalese resources. " + ioe);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    _log.warning(e + e.getMessage());
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    _log.warning(e + e.getMessage());
                }
            }
        }
        
        return legalInfo;
    }
    
    /**
     * Wraps a single path in a list for the overload below.
     */
    private static void writeLocationFile(Path locationFile, String contents) throws IOException {
        List<String> contentsList = new ArrayList<String>();
        contentsList.add(contents);
        writeLocationFile(locationFile, contentsList);
    }
    
    private static boolean writeLocationFile(Path locationFile, List<String> contents) throws IOException {
        // Missing parent directories are created, and failure to create them throws.
        if (!Files.exists(locationFile.getParent())) {
            Files.createDirectories(locationFile.getParent());

            if (!Files.exists(locationFile.getParent())) {
                IOException ex = new IOException("Couldn't create directory " + locationFile.getParent());
                _log.throwing(PomProcessor.class.getName(), "generateLocationFile", ex);
                throw ex;
            }
        }
        
        // An existing location file is refused unless overwrite mode is on; a refusal sets
        // errorsFound.
        if (!_overwritePoms) {
            try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(locationFile.getParent())) {
                for (Path file : directoryStream) {
                    if (file.toAbsolutePath().equals(locationFile.toAbsolutePath())) {
                        _log.severe("Location file already exists in " + locationFile.toAbsolutePath());
                        errorsFound = true;
                        return false;
                    }
                }
            }
        }

        // CREATE and TRUNCATE_EXISTING replace earlier contents when overwriting is allowed.
        try (BufferedWriter bw = Files.newBufferedWriter(locationFile, StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING)) {
            // contents must hold at least one path; paths are formatted and separated by platform
            // line breaks, with no trailing newline.
            bw.write(FileUtils.formatPath(contents.get(0)));

            for (int i = 1;i < contents.size(); i++) {
                bw.newLine();
                bw.write(FileUtils.formatPath(contents.get(i)));
            }
        }

        return true;
    }

    /**
     * Resolves a pom-ref to a POM definition, searching the featureset's own POMs, its default
     * aggregate, its components' pom-group POMs and default aggregates, then its featureset
     * dependencies recursively. Featuresets already in cycleCheck are skipped. Returns null when
     * nothing matches.
     */
    private static PomArtifact getPomArtifact(PomArtifact pomRef, Set<Component> components, FeatureSet feature,
            InstallerWrapper installerWrapper, ComponentHelper compHelper, FeatureSetHelper helper, Set<FeatureSet> cycleCheck)
            throws PomException {
        cycleCheck.add(feature);

        // Check feature POMs
        for (PomArtifact featurePom : feature.getPoms()) {
            if (featurePom.getGroup().equals(pomRef.getGroup()) && featurePom.getArtifact().equals(pomRef.getArtifact())
                    && featurePom.getVersion().equals(pomRef.getVersion())) {
                // A match on the featureset's own POMs sets its type: pom for aggregates, jar for
                // library references.
                if (featurePom.getLibraryRef() == null) {
                    featurePom.setType("pom");
                } else {
                    featurePom.setType("jar");
                }
                return featurePom;
            }
        }

        // Check feature artifact
        if (feature.hasPomGen() && pomRef.getGroup().equals(FEATURE_GROUP) && pomRef.getArtifact().equals(feature.getName())
                && pomRef.getVersion().equals(generateVersion(feature.getVersion()))) {
            return new PomArtifact(FEATURE_GROUP, feature.getName(), generateVersion(feature.getVersion()), "pom");
        }

        // Check feature component POMs and artifacts
        for (ComponentReference compRef : feature.getComponentReferences()) {
            Component comp = compHelper.getComponent(components, compRef);
            if (comp != null) {
                for (PomGroup pomGroup : comp.getPomGroups()) {
                    for (PomArtifact pomArtifact : pomGroup.getPoms()) {
                        if (pomRef.getGroup().equals(pomArtifact.getGroup())
                                && pomRef.getArtifact().equals(pomArtifact.getArtifact())
                                && pomRef.getVersion().equals(pomArtifact.getVersion())) {
                            return pomArtifact;
                        }
                    }
                }

                // A component's default aggregate matches only when pomGen is "true", with
                // COMPONENT_GROUP, the component name and its padded version.
                if (comp.getPomGen().equals("true") && pomRef.getGroup().equals(COMPONENT_GROUP)
                        && pomRef.getArtifact().equals(comp.getName()) && pomRef.getVersion().equals(generateVersion(comp.getVersion()))) {
                    return new PomArtifact(COMPONENT_GROUP, comp.getName(), generateVersion(comp.getVersion()), "pom");
                }
            }
        }

        // Check FeatureSet dependencies
        Set<DependencyRef> dependencyRefs = helper.getFeatureDependencies(feature);
        if (dependencyRefs != null && !dependencyRefs.isEmpty()) {
            for (DependencyRef depRef : dependencyRefs) {
                try {
                    FeatureSet dep = helper.getFeatureDependency(depRef, installerWrapper.getFeatureSets());
                    // Already-visited featuresets are skipped, which stops the recursion on cyclic
                    // dependencies.
                    if (cycleCheck.contains(dep)) {
                        continue;
                    }

                    PomArtifact found = getPomArtifact(pomRef, components, dep, installerWrapper, compHelper, helper, cycleCheck);
                    if (found == null) {
                        continue;
                    } else {
                        return found;
                    }
                } catch (GdrException e) {
                    PomException ex = new PomException(e);
                    _log.throwing(PomProcessor.class.getName(), "getPomArtifact", ex);
                    throw ex;
                } catch (IOException e) {
                    PomException ex = new PomException(e);
                    _log.throwing(PomProcessor.class.getName(), "getPomArtifact", ex);
                    throw ex;
                } catch (DataHandlerException e) {
                    PomException ex = new PomException(e);
                    _log.throwing(PomProcessor.class.getName(), "getPomArtifact", ex);
                    throw ex;
                }
            }
        }

        return null;
    }

    /**
     * Returns the first pom-group across the components with the same name and version, or null.
     */
    private static PomGroup getPomGroup(PomGroupRef pomGroupRef, Set<Component> components) {
        for (Component comp : components) {
            for (PomGroup pomGroup : comp.getPomGroups()) {
                if (pomGroup != null && pomGroup.getName().equals(pomGroupRef.getName())
                        && pomGroup.getVersion().equals(pomGroupRef.getVersion())) {
                    return pomGroup;
                }
            }
        }

        return null;
    }
    
    /**
     * During regeneration a component needs new files when it is listed for POM regeneration, it
     * was modified, all files are being regenerated, or any of its file destinations is among the
     * modified files. Outside regeneration the answer is simply whether it is not installed.
     */
    private static boolean componentNeedsRegen(Component comp, boolean componentIsInstalled) throws GdrException, IOException, DataHandlerException {
        if (RegenerationHelper.isRegenerateState()) {
            Collection<Component> components = RegenerationHelper.getInstance().getPomComponentsToRegenerate();
            if (components.contains(comp) || 
                RegenerationHelper.getInstance().getModifiedComponents().contains(comp) ||
                RegenerationHelper.getInstance().needToRegenerateAllFiles()) {
                return true;
            } else {
                for (ComponentTarget compTarget : comp.getComponentTargets()) {
                    for (FileTarget fileTarget : compTarget.getFileTargets()) {
                        Path destFile = NioHelper.getInstance().getPath(fileTarget.getDest());
                        if (RegenerationHelper.getInstance().getModifiedFiles().containsKey(destFile)) {
                            return true;
                        }
                    }
                }
                return false;
            }
        } else {
            return !componentIsInstalled;
        }
    }

    /**
     * During regeneration true when the featureset is listed or modified, or when all files are
     * being regenerated; outside regeneration always true.
     */
    private static boolean featureNeedsRegen(FeatureSet feature) {
        if (RegenerationHelper.isRegenerateState()) {
            return RegenerationHelper.getInstance().getPomFeatureSetsToRegenerate().contains(feature) ||
                    RegenerationHelper.getInstance().getModifiedFeatureSets().contains(feature) ||
                    RegenerationHelper.getInstance().needToRegenerateAllFiles();
        } else {
            return true;
        }
    }
}
