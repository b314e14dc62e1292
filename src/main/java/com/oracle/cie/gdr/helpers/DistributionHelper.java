/*
 * Loads, checks, lists, saves and removes distribution definition XML files, working either from a
 * local meta-data directory or through a repository service and its cache. A lookup turns a name
 * and version into a file path, parses the file through the generic helper, validates it (file
 * name, directory-mapping names, install-type flags) and then records the file location and
 * resource bundle details on the resulting Distribution. Other methods flatten a distribution's
 * nested feature-set groups, match references against dependency declarations, and build or merge
 * directory maps in which the ORACLE_HOME entry becomes the root mapping. The product-variable
 * methods write one variables XML file per distribution, plus one properties bundle per locale
 * gathered from component resources.
 */
package com.oracle.cie.gdr.helpers;

import com.oracle.cie.common.Version;
import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.common.dao.tree.TreeDataHandlerSpiImpl;
import com.oracle.cie.common.util.FileCopy;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.dependency.VersionHelper;
import com.oracle.cie.dependency.dao.DependencyRef;
import com.oracle.cie.dependency.dao.VersionRange;
import com.oracle.cie.dependency.mgmt.Artifact;
import com.oracle.cie.dependency.mgmt.DependencyManagementFactory;
import com.oracle.cie.gdr.FeatureLoader;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cmn.ResourceBundleInfo;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.dbd.DirectoryMap;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.dbd.FeatureSetGroup;
import com.oracle.cie.gdr.dao.dbd.FeatureSetReference;
import com.oracle.cie.gdr.dao.dbd.InstallType;
import com.oracle.cie.gdr.dao.dbd.Mapping;
import com.oracle.cie.gdr.dao.dbd.MappingSymbol;
import com.oracle.cie.gdr.dao.dbd.RootMapping;
import com.oracle.cie.gdr.dao.di.DistributionInfo;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.external.InstallerConfig;
import com.oracle.cie.gdr.nio.NioCopy;
import com.oracle.cie.gdr.nio.NioDelete;
import com.oracle.cie.gdr.nio.NioHelper;
import com.oracle.cie.gdr.services.RepositoryService;
import com.oracle.cie.gdr.utils.FileUtils;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.nextgen.common.OuiConstants;
import com.oracle.cie.nextgen.common.inputs.dao.variables.VariableDao;
import com.oracle.cie.nextgen.common.inputs.impl.InputHandlerException;
import com.oracle.cie.nextgen.common.inputs.parser.VariablesParser;
import com.oracle.cie.rest.Repository;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helper bound to the Distribution type; the only per-instance state is the class loader handed to
 * the base class, which is reused when feature-set references and merged directory maps are built.
 */
public class DistributionHelper extends GdrHelper<Distribution> {

    private static final Logger _log = Logger.getLogger(DistributionHelper.class.getName());

    /**
     * Namespace used by locateDistribution, which builds its own tree data handler to read a
     * distribution file without going through the base helper's loading and validation.
     */
    public static final String NAMESPACE = "http://xmlns.oracle.com/cie/gdr/dbd";
    /**
     * Serves both as the XML root element name and, through getRepositoryPath, as the sub-path
     * used for repository-style layouts.
     */
    public static final String DISTRIBUTION = "distribution";
    /**
     * Local layout sub-directory returned by getPath; removeDistribution also resolves the
     * resources tree and the distribution file under this directory.
     */
    public static final String DISTRIBUTIONS_DIR = "distributions";
    public static final String DISTRIBUTIONS_PATCHES_UPGRADES_DIR = "upgrades";
    /**
     * Name given by createDefaultInstallType to the install type it marks as default.
     */
    public static final String DEFAULT_INSTALL_TYPE = "Typical";

    /**
     * Shared instance created lazily by getInstance() with a null class loader.
     */
    private static DistributionHelper _instance;

    public static DistributionHelper getInstance() {
        if (_instance == null) {
            _instance = new DistributionHelper(null);
        }
        return _instance;
    }

    /**
     * A null loader returns the shared instance, while each non-null loader gets a brand-new
     * helper on every call, so callers holding a loader should keep their own reference instead of
     * calling this repeatedly.
     */
    public static DistributionHelper getInstance(ClassLoader classLoader) {
        if (classLoader == null) {
            return getInstance();
        }
        return new DistributionHelper(classLoader);
    }

    /**
     * Private so that instances are only obtained through the two getInstance methods.
     */
    private DistributionHelper(ClassLoader classLoader) {
        super(Distribution.class, classLoader);
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    /* (non-Javadoc)
     * @see com.oracle.cie.gdr.helpers.GdrHelper#getRootElement()
     */
    @Override
    public String getRootElement() {
        return DISTRIBUTION;
    }

    /* (non-Javadoc)
     * @see com.oracle.cie.gdr.helpers.GdrHelper#getPath()
     */
    @Override
    public String getPath() {
        return DISTRIBUTIONS_DIR;
    }

    /**
     * Repository layouts keep distributions under "distribution", whereas local meta-data homes
     * use "distributions" (getPath); getDistributionFilePaths checks both.
     */
    public String getRepositoryPath() {
        return DISTRIBUTION;
    }

    public String getDistributionFileName(Distribution distribution) {
        return getDistributionFileName(distribution.getName(), distribution.getVersion());
    }

    /**
     * The same name is what validateDistribution expects a loaded file to carry and what
     * removeDistribution deletes, so changing the format here affects all three.
     */
    public String getDistributionFileName(String name, String version) {
        return getFormattedNameVersion(name, version) + ".xml";
    }

    /**
     * Repository homes resolve the file through artifact lookup; any other home resolves it under
     * its meta-data path, which also validates the file name.
     */
    public Distribution getDistribution(MetaDataHome metaDataHome, String name, String version)
            throws IOException, DataHandlerException, GdrException {
        if (metaDataHome == null) {
            GdrException ex = new GdrException("The meta-data home provided was null.");
            _log.throwing(DistributionHelper.class.getName(), "getDistribution", ex);
            throw ex;
        }
        if (metaDataHome.isRepository()) {
            return getDistributionFromRepository(metaDataHome.getRepositoryService(), name, version);
        }
        return getDistribution(metaDataHome.getGdrMetaDataHomePath(), name, version);
    }

    public Distribution getDistribution(File metaDataDir, String name, String version)
            throws IOException, DataHandlerException, GdrException {
        return getDistribution(NioHelper.getInstance().getPath(metaDataDir), name, version);
    }

    /**
     * Arguments are checked before any file access. The file is found through the file locator
     * under "distributions" and loaded through the single-path overload, which validates that its
     * file name matches its internal name and version.
     */
    public Distribution getDistribution(Path metaDataDir, String name, String version)
            throws IOException, DataHandlerException, GdrException {
        if (StringUtil.isNullOrEmpty(name)) {
            GdrException ex = new GdrException("The distribution name provided was invalid: " + name);
            _log.throwing(DistributionHelper.class.getName(), "getDistribution", ex);
            throw ex;
        }
        if (StringUtil.isNullOrEmpty(version)) {
            GdrException ex = new GdrException("The distribution version provided was invalid: " + version);
            _log.throwing(DistributionHelper.class.getName(), "getDistribution", ex);
            throw ex;
        }
        if (metaDataDir == null) {
            GdrException ex = new GdrException("The meta-data directory provided was null.");
            _log.throwing(DistributionHelper.class.getName(), "getDistribution", ex);
            throw ex;
        }
        String distFileName = getDistributionFileName(name, version);
        Path distributionFile = getFileLocatorService(metaDataDir).getPath(getPath(), distFileName);
        return getDistribution(distributionFile);
    }

    /**
     * Wraps the directory in a MetaDataHome built with a false flag. A GdrException from that step
     * is logged and yields an empty list, so callers cannot tell a bad directory from one with no
     * distributions.
     */
    public List<File> getDistributionFiles(final File metaDataDir) {
        List<File> files = new ArrayList<File>();
        try {
            MetaDataHome metaDataHome = new MetaDataHome(metaDataDir, false);
            files.addAll(getDistributionFiles(metaDataHome));
        } catch (GdrException e) {
            _log.warning("Error loading metadata directory : " + metaDataDir + ". " + e.getMessage());
        }
        return files;
    }

    public List<Path> getDistributionFiles(final Path metaDataDir) {
        List<Path> files = new ArrayList<Path>();
        try {
            MetaDataHome metaDataHome = new MetaDataHome(metaDataDir, false);
            files.addAll(getDistributionFilePaths(metaDataHome));
        } catch (GdrException e) {
            _log.warning("Error loading metadata directory : " + metaDataDir + ". " + e.getMessage());
        }
        return files;
    }

    /**
     * Path-based listing converted to File objects, keeping the same order and filtering.
     */
    public List<File> getDistributionFiles(MetaDataHome metaDataHome) {
        List<Path> paths = getDistributionFilePaths(metaDataHome);
        List<File> files = new ArrayList<File>();
        for (Path path : paths) {
            files.add(path.toFile());
        }
        return files;
    }

    /**
     * Collects candidate distribution files, first through the file locator and, if that finds
     * nothing, through a direct directory scan, then keeps only regular files whose names end in
     * ".xml". An empty list is returned when the home path is null or not a directory.
     */
    public List<Path> getDistributionFilePaths(MetaDataHome metaDataHome) {
        List<Path> files = new ArrayList<Path>();

        Path metaDataDir = metaDataHome.getGdrMetaDataHomePath();

        if (metaDataDir != null && Files.isDirectory(metaDataDir)) {
            // check dist repository location first. if not found resort to previous location
            if (metaDataHome.isRepository()) {
                files.addAll(getFileLocatorService(metaDataDir).getPathsUnderPath(getRepositoryPath()));
            } else {
                files.addAll(getFileLocatorService(metaDataDir).getPathsUnderPath(getPath()));
            }
            // The scan runs only when the locator found nothing at all; if the locator returned
            // even one non-XML entry, the scan is skipped and the final filter may leave the list
            // empty.
            if (files.isEmpty()) {
                // Prefers the repository-style "distribution" directory and falls back to
                // "distributions" only when the former is not a directory.
                Path distributionDir = metaDataHome.getGdrMetaDataHomePath().resolve(getRepositoryPath());
                if (!Files.isDirectory(distributionDir)) {
                    distributionDir = metaDataHome.getGdrMetaDataHomePath().resolve(getPath());
                }
                try (DirectoryStream<Path> distributionDirDS = Files.newDirectoryStream(distributionDir)) {
                    for (Path distributionNames : distributionDirDS) {
                        if (Files.isDirectory(distributionNames)) {
                            try (DirectoryStream<Path> distributionNamesDS = Files
                                    .newDirectoryStream(distributionNames)) {
                                for (Path distributionVersions : distributionNamesDS) {
                                    try (DirectoryStream<Path> distributionVersionsDS = Files
                                            .newDirectoryStream(distributionVersions)) {
                                        for (Path distirbutionVersion : distributionVersionsDS) {
                                            files.add(distirbutionVersion);
                                        }
                                    } catch (IOException e) {
                                        // either it is not a directory, or it couldn't be read, either way its not an
                                        // error
                                        _log.warning("Unable to read contents of directory " + distributionVersions);
                                    }
                                }
                            } catch (IOException e) {
                                // either it is not a directory, or it couldn't be read, either way its not an error
                                _log.warning("Unable to read contents of directory " + distributionNames);
                            }
                        } else {
                            // Plain files directly under the distributions directory are kept too,
                            // which covers the flat <name_version>.xml layout.
                            files.add(distributionNames);
                        }
                    }
                } catch (IOException e) {
                    _log.warning("Unable to read contents of directory " + distributionDir);
                }
            }
            // Removes directories, version folders and non-XML files picked up by either path, so
            // only regular ".xml" files remain.
            Iterator<Path> it = files.iterator();
            while (it.hasNext()) {
                Path f = it.next();
                if (Files.isRegularFile(f) && f.getFileName().toString().endsWith(".xml")) {
                    continue;
                }
                it.remove();
            }
        }
        return files;
    }

    public Distribution getDistribution(File distributionFile) throws IOException, DataHandlerException, GdrException {
        return getDistribution(distributionFile, true);
    }

    public Distribution getDistribution(Path distributionFile) throws IOException, DataHandlerException, GdrException {
        return getDistribution(distributionFile, true);
    }

    public Distribution getDistribution(File distributionFile, boolean validateFileName)
            throws IOException, DataHandlerException, GdrException {
        return getDistribution(NioHelper.getInstance().getPath(distributionFile), validateFileName);
    }

    /**
     * Parses the file, validates it, records where it came from and then attaches resource bundle
     * details relative to the meta-data root. A null path raises GdrException instead of returning
     * null.
     */
    public Distribution getDistribution(Path distributionFile, boolean validateFileName)
            throws IOException, DataHandlerException, GdrException {
        if (distributionFile != null) {
            Distribution distribution = getRootWrapper(distributionFile);
            validateDistribution(distribution, distributionFile, validateFileName);
            // set the distribution file location on the distribution dao. note the file location is not saved
            // in the xml
            distribution.setDistributionFileLocation(distributionFile);

            // The meta-data root is taken as the file's grandparent, e.g.
            // /home/distributions/x.xml gives /home; a path with fewer than two ancestors leaves
            // it null.
            Path metaDataRoot = distributionFile.getParent();
            if (metaDataRoot != null) {
                metaDataRoot = metaDataRoot.getParent();
            }

            // set the resource jar location if it is defined
            setResourcesBundleInfo(distribution, metaDataRoot);

            return distribution;
        }
        GdrException ex = new GdrException("The distribution file provided was null.");
        _log.throwing(DistributionHelper.class.getName(), "getDistribution", ex);
        throw ex;
    }

    /**
     * Resolves the distribution artifact through the repository's version resolver, loads the file
     * from the artifact location and validates it without the file-name check, since repository
     * file names are not compared with the internal name and version here.
     */
    public Distribution getDistributionFromRepository(RepositoryService repositoryService, String distributionName,
            String distributionVersion) throws IOException, DataHandlerException, GdrException {
        if (repositoryService == null) {
            GdrException ex = new GdrException("The repository service provided was null.");
            _log.throwing(DistributionHelper.class.getName(), "getDistributionFromRepository", ex);
            throw ex;
        }
        if (StringUtil.isNullOrEmpty(distributionName)) {
            GdrException ex = new GdrException("The distribution name provided was invalid: " + distributionName);
            _log.throwing(DistributionHelper.class.getName(), "getDistributionFromRepository", ex);
            throw ex;
        }
        if (StringUtil.isNullOrEmpty(distributionVersion)) {
            GdrException ex = new GdrException("The distribution version provided was invalid: " + distributionVersion);
            _log.throwing(DistributionHelper.class.getName(), "getDistributionFromRepository", ex);
            throw ex;
        }

        Artifact distributionArtifact;
        try {
            // Any resolver failure, checked or not, is wrapped in a GdrException with the original
            // as its cause.
            distributionArtifact = repositoryService.getRepositoryVersionResolver().getDistributionArtifact(
                    distributionName, distributionVersion);
        } catch (Exception e) {
            GdrException ex = new GdrException("Unable to resolve distribution.", e);
            _log.throwing(DistributionHelper.class.getName(), "getDistributionFromRepository", ex);
            throw ex;
        }
        // the distribution has been resolved, get a handle to the file on disk
        Path distributionFile = NioHelper.getInstance().getPath(
                repositoryService.getArtifactLocation(distributionArtifact));
        Distribution distribution = getRootWrapper(distributionFile);
        validateDistribution(distribution, distributionFile, false);
        // set the distribution file location on the distribution dao. note the file location is not saved
        // in the xml
        distribution.setDistributionFileLocation(distributionFile);
        // look up the resources artifact of the distribution
        Artifact resourceArtifact = null;
        try {
            // A missing resources artifact is normal: the failure is logged at FINEST and the
            // distribution is returned without resource bundle details.
            resourceArtifact = repositoryService.getRepositoryVersionResolver()
                    .getDistributionResourcesArtifact(distributionName, distributionVersion);
        } catch (Exception e) {
            // it's ok, there are no resources associated with this distribution
            _log.log(Level.FINEST, "Failed to locate distribution resource artifact for " + distributionName + " "
                    + distributionVersion + " under " + repositoryService.getLocalCacheRepositoryLocation());
        }
        if (resourceArtifact != null) {
            setResourcesBundleInfo(distribution, repositoryService, resourceArtifact, null);
        }

        return distribution;
    }

    /**
     * Same resolution steps as getDistributionFromRepository but for the distribution-info
     * artifact, which is parsed by DistributionInfoHelper and is not validated by this helper.
     */
    public DistributionInfo getDistributionInfoFromRepository(RepositoryService repositoryService,
            String distributionName, String distributionVersion) throws IOException, DataHandlerException, GdrException {
        if (repositoryService == null) {
            GdrException ex = new GdrException("The repository service provided was null.");
            _log.throwing(DistributionHelper.class.getName(), "getDistributionInfoFromRepository", ex);
            throw ex;
        }
        if (StringUtil.isNullOrEmpty(distributionName)) {
            GdrException ex = new GdrException("The distribution name provided was invalid: " + distributionName);
            _log.throwing(DistributionHelper.class.getName(), "getDistributionInfoFromRepository", ex);
            throw ex;
        }
        if (StringUtil.isNullOrEmpty(distributionVersion)) {
            GdrException ex = new GdrException("The distribution version provided was invalid: " + distributionVersion);
            _log.throwing(DistributionHelper.class.getName(), "getDistributionInfoFromRepository", ex);
            throw ex;
        }

        Artifact distributionInfoArtifact;
        try {
            distributionInfoArtifact = repositoryService.getRepositoryVersionResolver().getDistributionInfoArtifact(
                    distributionName, distributionVersion);
        } catch (Exception e) {
            GdrException ex = new GdrException("Unable to resolve distribution.", e);
            _log.throwing(DistributionHelper.class.getName(), "getDistributionFromRepository", ex);
            throw ex;
        }
        // the distribution info has been resolved, get a handle to the file on disk
        File distributionInfoFile = repositoryService.getArtifactLocation(distributionInfoArtifact);
        Path distributionInfoPath = NioHelper.getInstance().getPath(distributionInfoFile);

        DistributionInfo distributionInfo = DistributionInfoHelper.getInstance().getRootWrapper(
                distributionInfoPath);

        // set the distribution info file location on the distribution info dao. note the file location is not saved
        // in the xml
        distributionInfo.setDistributionInfoFileLocation(distributionInfoPath);

        return distributionInfo;
    }

    public Set<Distribution> getDistributions(File metaDataDir) throws IOException, DataHandlerException, GdrException {
        return getDistributions(NioHelper.getInstance().getPath(metaDataDir), false);
    }

    public Set<Distribution> getDistributions(Path metaDataDir) throws IOException, DataHandlerException, GdrException {
        return getDistributions(metaDataDir, false);
    }

    /**
     * Non-repository homes take the path scan with parsing failures fatal. Repository homes load
     * every listed file without the file-name check and have no option to skip files that fail to
     * parse.
     */
    public Set<Distribution> getDistributions(MetaDataHome metaDataDir) throws IOException, DataHandlerException,
            GdrException {
        if (!metaDataDir.isRepository()) {
            return getDistributions(metaDataDir.getGdrMetaDataHomePath(), false);
        }
        Set<Distribution> distributions = new LinkedHashSet<Distribution>();
        for (File repositoryDistribution : getDistributionFiles(metaDataDir)) {
            Distribution distribution = getDistribution(repositoryDistribution, false);
            distributions.add(distribution);
        }
        return distributions;
    }

    public Set<Distribution> getDistributions(File metaDataDir, boolean ignoreParsingFailures) throws IOException,
            DataHandlerException, GdrException {
        return getDistributions(NioHelper.getInstance().getPath(metaDataDir), ignoreParsingFailures);
    }

    /**
     * Returns an insertion-ordered set, empty when the directory is null or not a directory. Each
     * file is loaded with name validation; with ignoreParsingFailures set, only
     * DataHandlerException is skipped, so a validation GdrException always propagates.
     */
    public Set<Distribution> getDistributions(Path metaDataDir, boolean ignoreParsingFailures) throws IOException,
            DataHandlerException, GdrException {
        Set<Distribution> distributions = new LinkedHashSet<Distribution>();
        if (metaDataDir != null && Files.isDirectory(metaDataDir)) {
            for (Path f : getDistributionFiles(metaDataDir)) {
                Distribution distribution;
                try {
                    // make sure to validate file names when iterating through all distributions
                    distribution = getDistribution(f);
                } catch (DataHandlerException dhe) {
                    if (!ignoreParsingFailures) {
                        // allow the caller to fail immediately
                        throw dhe;
                    }
                    // ignore the distribution
                    _log.log(Level.WARNING, "Error parsing distribution file " + f, dhe);
                    continue;
                }
                distributions.add(distribution);
            }
        }
        return distributions;
    }

    /**
     * An InvalidPathException from converting the File is turned into a GdrException so callers
     * see a single error type.
     */
    public void saveDistribution(Distribution distribution, File directory) throws DataHandlerException, GdrException,
            IOException {
        Path dirPath = null;
        try {
            dirPath = NioHelper.getInstance().getPath(directory);
        } catch (InvalidPathException e) {
            GdrException ex = new GdrException("The directory specified is invalid: " + directory);
            _log.throwing(DistributionHelper.class.getName(), "saveDistribution", ex);
            throw ex;
        }
        saveDistribution(distribution, dirPath);
    }

    /**
     * Writes the distribution XML under the directory using its standard file name and, if it has
     * a resource file, copies that file to the distribution's resource location under the same
     * directory.
     */
    public void saveDistribution(Distribution distribution, Path directory) throws DataHandlerException, GdrException,
            IOException {
        if (distribution == null) {
            GdrException ex = new GdrException("The distribution specified was null.");
            _log.throwing(DistributionHelper.class.getName(), "saveDistribution", ex);
            throw ex;
        }
        if (directory == null) {
            GdrException ex = new GdrException("The directory specified was null.");
            _log.throwing(DistributionHelper.class.getName(), "saveDistribution", ex);
            throw ex;
        }
        // create the directory if it doesn't exist first of all
        if (!Files.exists(directory)) {
            Files.createDirectories(directory);
            if (!Files.exists(directory)) {
                GdrException ex = new GdrException(
                        "The directory specified did not exist and could not be created: " + directory);
                _log.throwing(DistributionHelper.class.getName(), "saveDistribution", ex);
                throw ex;
            }
        } else if (!Files.isDirectory(directory)) {
            GdrException ex = new GdrException("The directory specified was not a directory: " + directory);
            _log.throwing(DistributionHelper.class.getName(), "saveDistribution", ex);
            throw ex;
        }

        // now write the distribution
        save(distribution, directory.resolve(getDistributionFileName(distribution)));

        ResourceBundleInfo rbi = distribution.getResourceBundleInfo();
        if (rbi != null) {
            Path resourceLocation = rbi.getResourceLocationPath();
            // Only an existing regular file is copied; a missing or directory resource location is
            // skipped silently.
            if (resourceLocation != null && Files.exists(resourceLocation) && Files.isRegularFile(resourceLocation)) {
                // As in removeDistribution, the resource bundle cache is cleared before the
                // resource jar at the destination is touched.
                clearResourceBundleCache();

                Path destLocation = directory
                        .resolve(getResourceLocation(distribution.getName(), distribution.getVersion()));
                NioCopy.copyFile(resourceLocation, destLocation);
            }
        }
    }

    /**
     * Copies the distribution's already-loaded file and optional resource file into a cache-type
     * repository at their artifact locations. The distribution must carry a file location, which
     * getDistribution and getDistributionFromRepository set.
     */
    public void saveDistribution(Distribution distribution, Repository repository) throws DataHandlerException,
            GdrException, IOException {
        if (distribution == null) {
            GdrException ex = new GdrException("The distribution specified was null.");
            _log.throwing(DistributionHelper.class.getName(), "saveDistribution", ex);
            throw ex;
        }
        if (repository == null) {
            GdrException ex = new GdrException("The repository specified was null.");
            _log.throwing(DistributionHelper.class.getName(), "saveDistribution", ex);
            throw ex;
        }
        // Only cache-type repositories have a local cache directory that can receive the copied
        // files.
        if (!repository.getType().isCache()) {
            throw new GdrException("Cannot save distribution in repository of type " + repository.getType());
        }
        File repositoryDir = repository.getCacheLocation();
        // create the directory if it doesn't exist first of all
        if (!repositoryDir.exists()) {
            if (!repositoryDir.mkdirs()) {
                GdrException ex = new GdrException(
                        "The repository directory specified did not exist and could not be created: " + repositoryDir);
                _log.throwing(DistributionHelper.class.getName(), "saveDistribution", ex);
                throw ex;
            }
        }
        if (!repositoryDir.isDirectory()) {
            GdrException ex = new GdrException("The repository directory specified was not a directory: "
                    + repositoryDir);
            _log.throwing(DistributionHelper.class.getName(), "saveDistribution", ex);
            throw ex;
        }

        // store the distribution within the repository first
        Artifact artifact = distribution.getDistributionArtifact();
        // A distribution without its own artifact gets one built from its name and version, type
        // "xml", with the repository version qualifier as classifier, so the copy lands at the
        // same place the resolver would look.
        if (artifact == null) {
            artifact = DependencyManagementFactory.getInstance().getArtifact(
                    "com.oracle.cie.gdr.distribution",
                    distribution.getName(),
                    distribution.getVersion(),
                    "xml",
                    new String[] { RepositoryService.getVersionQualifier() });
        }
        FileCopy.copy(distribution.getDistributionFileLocation(), artifact.getLocalLocation(repository
                .getCacheLocation()));

        // store the distribution resource within the repository now if one is set
        ResourceBundleInfo rbi = distribution.getResourceBundleInfo();
        // The resource file is copied only when it exists as a file and an artifact describing its
        // destination is present.
        if (rbi != null) {
            File resourceLocation = rbi.getResourceLocation();
            // now if it was set, copy it to the cache
            Artifact resourceArtifact = rbi.getResourceArtifact();
            if (resourceLocation != null && resourceLocation.exists() && resourceLocation.isFile()
                    && resourceArtifact != null) {
                File destLocation = resourceArtifact.getLocalLocation(repositoryDir);
                FileCopy.copy(resourceLocation, destLocation);
            }
        }
    }

    /**
     * Same directory checks as saveDistribution, but the artifact is always built from the info's
     * name and version under the distribution.info group, and the info's recorded path is copied
     * to the artifact location in the cache.
     */
    public void saveDistributionInfo(DistributionInfo distributionInfo, Repository repository)
            throws DataHandlerException, GdrException, IOException {
        if (distributionInfo == null) {
            GdrException ex = new GdrException("The distributionInfo specified was null.");
            _log.throwing(DistributionHelper.class.getName(), "saveDistributionInfo", ex);
            throw ex;
        }
        if (repository == null) {
            GdrException ex = new GdrException("The repository specified was null.");
            _log.throwing(DistributionHelper.class.getName(), "saveDistributionInfo", ex);
            throw ex;
        }
        if (!repository.getType().isCache()) {
            throw new GdrException("Cannot save distribution in repository of type " + repository.getType());
        }
        File repositoryDir = repository.getCacheLocation();
        // create the directory if it doesn't exist first of all
        if (!repositoryDir.exists()) {
            if (!repositoryDir.mkdirs()) {
                GdrException ex = new GdrException(
                        "The repository directory specified did not exist and could not be created: " + repositoryDir);
                _log.throwing(DistributionHelper.class.getName(), "saveDistributionInfo", ex);
                throw ex;
            }
        }
        if (!repositoryDir.isDirectory()) {
            GdrException ex = new GdrException("The repository directory specified was not a directory: "
                    + repositoryDir);
            _log.throwing(DistributionHelper.class.getName(), "saveDistributionInfo", ex);
            throw ex;
        }

        Artifact artifact = DependencyManagementFactory.getInstance().getArtifact(
                "com.oracle.cie.gdr.distribution.info",
                distributionInfo.getName(),
                distributionInfo.getVersion(),
                "xml",
                new String[] { RepositoryService.getVersionQualifier() });
        NioCopy.copyFile(distributionInfo.getDistributionInfoPathLocation(),
                NioHelper.getInstance().getPath(artifact.getLocalLocation(repository.getCacheLocation())));
    }

    public void removeDistribution(Distribution distribution, File metaDataRoot) {
        removeDistribution(distribution, NioHelper.getInstance().getPath(metaDataRoot));
    }

    /**
     * Deletes the distribution XML and its resource jar under <root>/distributions, then prunes
     * resources/modules, resources and the distributions directory only when each is empty. Every
     * failure is logged instead of thrown; a null root does nothing, while a null distribution is
     * not accepted.
     */
    public void removeDistribution(Distribution distribution, Path metaDataRoot) {
        if (metaDataRoot != null) {
            Path distributionsDir = metaDataRoot.resolve(getPath());
            Path distributionFile = distributionsDir.resolve(getDistributionFileName(distribution));
            try {
                // Existence is checked again after delete so a file that survives is reported.
                if (Files.exists(distributionFile)) {
                    Files.delete(distributionFile);
                    if (Files.exists(distributionFile)) {
                        _log.warning("Unable to delete distribution file " + distributionFile);
                    }
                }
            } catch (IOException e) {
                _log.warning("Unable to delete distribution file " + distributionFile);
            }

            // clear anything held within the resource bundle cache before deleting resource jars
            clearResourceBundleCache();

            Path resourceJarLocation = distributionsDir.resolve(getResourceLocation(distribution.getName(),
                    distribution.getVersion()));

            if (Files.exists(resourceJarLocation)) {
                try {
                    Files.delete(resourceJarLocation);
                    if (Files.exists(resourceJarLocation)) {
                        _log.warning("Unable to delete distribution resource file " + resourceJarLocation);
                    }
                } catch (IOException e) {
                    _log.warning("Unable to delete resource modules location " + resourceJarLocation);
                }
            }

            // Pruning runs from the deepest directory upward so each parent can become empty once
            // its child is gone.
            Path p = distributionsDir.resolve("resources").resolve("modules");
            try {
                if (Files.exists(p) && FileUtils.isDirectoryEmpty(p)) {
                    Files.delete(p);
                }
            } catch (IOException e) {
                _log.warning("Unable to delete resource modules location " + p);
            }

            p = distributionsDir.resolve("resources");
            try {
                if (Files.exists(p) && FileUtils.isDirectoryEmpty(p)) {
                    Files.delete(p);
                }
            } catch (IOException e) {
                _log.warning("Unable to delete resource location " + p);
            }

            try {
                if (Files.exists(distributionsDir) && FileUtils.isDirectoryEmpty(distributionsDir)) {
                    Files.delete(distributionsDir);
                    if (Files.exists(distributionsDir)) {
                        _log.warning("Unable to delete distribution location " + distributionsDir);
                    }
                }
            } catch (IOException e) {
                _log.warning("Unable to delete distribution location " + distributionsDir);
            }
        }
    }

    public Set<FeatureSetReference> getFeatureSetReferences(Distribution distribution) {
        // by default, we will include external features
        return getFeatureSetReferences(distribution, false);
    }

    /**
     * Flattens nested groups depth-first, each group before its children, e.g. [A[A1,A2],B] gives
     * A, A1, A2, B. A null or empty collection gives an empty list.
     */
    public List<FeatureSetGroup> getFeatureSetGroups(Collection<FeatureSetGroup> featureGroups) {
        List<FeatureSetGroup> featureSetGroups = new ArrayList<FeatureSetGroup>();
        if (featureGroups != null && !featureGroups.isEmpty()) {
            for (FeatureSetGroup featureSetGroup : featureGroups) {
                featureSetGroups.add(featureSetGroup);
                featureSetGroups.addAll(getFeatureSetGroups(featureSetGroup.getFeatureSetGroups()));
            }
        }
        return featureSetGroups;
    }

    /**
     * Gathers feature references from every nested group into an insertion-ordered set, so a
     * reference listed in several groups appears once; with filterExternal set, references marked
     * external are left out.
     */
    public Set<FeatureSetReference> getFeatureSetReferences(Distribution distribution, boolean filterExternal) {
        Set<FeatureSetReference> featureRefs = new LinkedHashSet<FeatureSetReference>();
        if (distribution != null) {
            List<FeatureSetGroup> groups = getFeatureSetGroups(distribution.getFeatureSetGroups());
            if (groups != null && !groups.isEmpty()) {
                for (FeatureSetGroup group : groups) {
                    List<FeatureSetReference> refs = group.getFeatures();
                    if (refs != null && !refs.isEmpty()) {
                        if (filterExternal) {
                            for (FeatureSetReference ref : refs) {
                                if (!ref.isExternal()) {
                                    featureRefs.add(ref);
                                }
                            }
                        } else {
                            featureRefs.addAll(refs);
                        }
                    }
                }
            }
        }
        return featureRefs;
    }

    /**
     * Returns only external references from all nested groups in an unordered set; each group's
     * feature list is iterated directly here, without the null check used by
     * getFeatureSetReferences.
     */
    public Set<FeatureSetReference> getExternalFeatureSetReferences(Distribution distribution) {
        Set<FeatureSetReference> externalFeatureSetRefs = new HashSet<FeatureSetReference>();
        if (distribution != null) {
            Collection<FeatureSetGroup> featureSetGroups = getFeatureSetGroups(distribution.getFeatureSetGroups());
            for (FeatureSetGroup group : featureSetGroups) {
                List<FeatureSetReference> refs = group.getFeatures();
                for (FeatureSetReference ref : refs) {
                    if (ref.isExternal()) {
                        externalFeatureSetRefs.add(ref);
                    }
                }
            }
        }
        return externalFeatureSetRefs;
    }

    /**
     * Builds one name-and-version reference per feature set using this helper's class loader,
     * keeping the input order; null or empty input gives an empty list.
     */
    public List<FeatureSetReference> getFeatureSetReferences(Collection<FeatureSet> features) {
        List<FeatureSetReference> featureRefs = new ArrayList<FeatureSetReference>();
        if (features != null && !features.isEmpty()) {
            for (FeatureSet feature : features) {
                FeatureSetReference fsr = new FeatureSetReference(getClassLoader());
                fsr.setName(feature.getName());
                fsr.setVersion(feature.getVersion());
                featureRefs.add(fsr);
            }
        }
        return featureRefs;
    }

    public boolean isMatchingDependencyReference(Reference ref, DependencyRef dependency) {
        return ref != null && isMatchingDependencyReference(ref.getName(), ref.getVersion(), dependency);
    }

    /**
     * Matches when the names are equal and either the dependency's exact version equals the given
     * version or the version lies within one of its ranges. Example: version "1.2" against a
     * dependency with no exact version and a range containing 1.2 returns true.
     */
    public boolean isMatchingDependencyReference(String name, String version, DependencyRef dependency) {
        if (name != null && version != null) {
            if (dependency != null && dependency.getName().equals(name)) {
                String depVersion = dependency.getVersion();
                List<VersionRange> ranges = dependency.getVersionRanges();
                Version refVersion = new Version(version);
                // Versions are compared as Version objects, not strings, and an exact-version
                // check only happens when the dependency's version is not empty.
                if ((!StringUtil.isNullOrEmpty(depVersion, true) && refVersion.equals(new Version(depVersion)))
                        || (ranges != null && !ranges.isEmpty() && VersionHelper.isVersionWithinRanges(refVersion,
                                ranges))) {
                    return true;
                }
            }
        }
        return false;
    }

    public Set<FeatureSet> getFeatureSets(Distribution distribution, File metaDataDir) throws IOException,
            DataHandlerException, GdrException {
        return getFeatureSets(distribution, NioHelper.getInstance().getPath(metaDataDir));
    }

    /**
     * Pools the references of all nested groups into a hash set, so duplicates collapse, and lets
     * FeatureLoader load the matching feature sets from the meta-data directory. A null
     * distribution is logged and yields an empty set.
     */
    public Set<FeatureSet> getFeatureSets(Distribution distribution, Path metaDataDir) throws IOException,
            DataHandlerException, GdrException {
        Set<FeatureSet> featureSets = new LinkedHashSet<FeatureSet>();
        if (distribution != null) {
            Set<FeatureSetReference> featureRefs = new HashSet<FeatureSetReference>();
            List<FeatureSetGroup> groups = getFeatureSetGroups(distribution.getFeatureSetGroups());
            for (FeatureSetGroup group : groups) {
                featureRefs.addAll(group.getFeatures());
            }
            featureSets = new FeatureLoader(metaDataDir, featureRefs).getFeatureSets();
        } else {
            _log.warning("Distribution was null, no feature sets returned.");
        }
        return featureSets;
    }

    /**
     * Same as the Path overload except that FeatureLoader is given the meta-data home, which may
     * be a repository.
     */
    public Set<FeatureSet> getFeatureSets(Distribution distribution, MetaDataHome metaDataHome) throws IOException,
            DataHandlerException, GdrException {
        Set<FeatureSet> featureSets = new LinkedHashSet<FeatureSet>();
        if (distribution != null) {
            Set<FeatureSetReference> featureRefs = new HashSet<FeatureSetReference>();
            List<FeatureSetGroup> groups = getFeatureSetGroups(distribution.getFeatureSetGroups());
            for (FeatureSetGroup group : groups) {
                featureRefs.addAll(group.getFeatures());
            }
            featureSets = new FeatureLoader(metaDataHome, featureRefs).getFeatureSets();
        } else {
            _log.warning("Distribution was null, no feature sets returned.");
        }
        return featureSets;
    }

    /**
     * Reduces the matching mappings to their directory names in an unordered set, so two mappings
     * with the same directory give one entry.
     */
    public Collection<String> getRootDirsForSymbol(DirectoryMap dirMap, String symbol) throws GdrException {
        Collection<Mapping> mappings = getRootDirsMappingsForSymbol(dirMap, symbol);
        Collection<String> dirs = new HashSet<String>();
        if (mappings != null && !mappings.isEmpty()) {
            for (Mapping mapping : mappings) {
                dirs.add(mapping.getDirectory());
            }
        }
        return dirs;
    }

    /**
     * Collects every mapping that has a symbol matching the given one, keeping exact matches and
     * regex matches in separate lists with duplicates removed. A null map or an empty symbol
     * raises GdrException.
     */
    public Collection<Mapping> getRootDirsMappingsForSymbol(DirectoryMap dirMap, String symbol) throws GdrException {
        if (dirMap == null) {
            GdrException ex = new GdrException("DirectoryMap provided was null.");
            _log.throwing(DistributionHelper.class.getName(), "getRootDirsMappingsForSymbol", ex);
            throw ex;
        }
        if (StringUtil.isNullOrEmpty(symbol, true)) {
            GdrException ex = new GdrException("The symbol provided was null or empty.");
            _log.throwing(DistributionHelper.class.getName(), "getRootDirsMappingsForSymbol", ex);
            throw ex;
        }
        Collection<Mapping> matches = new ArrayList<Mapping>();
        Collection<Mapping> regexMatches = new ArrayList<Mapping>();

        RootMapping rootMapping = dirMap.getRootMapping();
        if (rootMapping != null && !StringUtil.isNullOrEmpty(symbol)) {
            List<MappingSymbol> symbols = rootMapping.getMappingSymbols();
            // A matching root symbol contributes a placeholder Mapping built with an empty string
            // instead of a real directory mapping.
            for (MappingSymbol sym : symbols) {
                if (sym.matches(symbol)) {
                    Mapping mapping = new Mapping("");
                    if (sym.isRegex()) {
                        if (!regexMatches.contains(mapping)) {
                            regexMatches.add(mapping);
                        }
                    } else if (!matches.contains(mapping)) {
                        matches.add(mapping);
                    }
                }
            }
        }
        // Each directory mapping is added at most once per list even if several of its symbols
        // match.
        List<Mapping> mappings = dirMap.getMappings();
        if (mappings != null && !mappings.isEmpty()) {
            for (Mapping mapping : mappings) {
                List<MappingSymbol> symbols = mapping.getMappingSymbols();
                for (MappingSymbol sym : symbols) {
                    if (sym.matches(symbol)) {
                        if (sym.isRegex()) {
                            if (!regexMatches.contains(mapping)) {
                                regexMatches.add(mapping);
                            }
                        } else if (!matches.contains(mapping)) {
                            matches.add(mapping);
                        }
                    }
                }
            }
        }

        // prefer non-regex mapping matches over regex match
        return (!matches.isEmpty() ? matches : regexMatches);
    }

    /**
     * Helper utility to create a directory map
     * 
     * @param dirMap
     *            symbols keyed by directory
     */
    public DirectoryMap createDirectoryMap(Map<String, Set<String>> dirMap) {
        return createDirectoryMap(dirMap, null);
    }

    /**
     * Creates a directory map from the symbols and modes keyed by directory. The ORACLE_HOME directory becomes the
     * root mapping.
     * 
     * @param dirMap
     *            symbols keyed by directory
     * @param modes
     *            modes keyed by directory, may be null
     */
    public DirectoryMap createDirectoryMap(Map<String, Set<String>> dirMap, Map<String, String> modes) {
        // Entries keyed "ORACLE_HOME" become the root mapping and every other key becomes a
        // directory mapping; each key must have a non-null symbol set. Mode comes from modes when
        // given, otherwise null.
        Set<RootMapping> directoryMappings = new LinkedHashSet<RootMapping>();
        if (dirMap != null && !dirMap.isEmpty()) {
            for (String dir : dirMap.keySet()) {
                Set<String> symbols = dirMap.get(dir);
                if ("ORACLE_HOME".equals(dir)) {
                    RootMapping rootMapping = new RootMapping();
                    rootMapping.setSymbols(symbols.toArray(new String[symbols.size()]));
                    rootMapping.setMode(modes != null ? modes.get(dir) : null);
                    directoryMappings.add(rootMapping);
                } else {
                    Mapping mapping = new Mapping();
                    mapping.setDirectory(dir);
                    mapping.setSymbols(symbols.toArray(new String[symbols.size()]));
                    mapping.setMode(modes != null ? modes.get(dir) : null);
                    directoryMappings.add(mapping);
                }
            }
        }
        // Mapping is a subtype of RootMapping, so both kinds travel in one set and are told apart
        // by the overload below.
        return createDirectoryMap(directoryMappings);
    }

    /**
     * Splits the set by type: Mapping entries form the mapping list and any other RootMapping
     * becomes the root, with the last one seen winning if there are several. An empty set gives an
     * empty map.
     */
    public DirectoryMap createDirectoryMap(Set<RootMapping> directoryMappings) {
        DirectoryMap directoryMap = new DirectoryMap();
        if (directoryMappings != null && !directoryMappings.isEmpty()) {
            List<Mapping> mappings = new ArrayList<Mapping>();
            for (RootMapping mapping : directoryMappings) {
                if (mapping instanceof Mapping) {
                    mappings.add((Mapping) mapping);
                } else {
                    directoryMap.setRootMapping(mapping);
                }
            }
            if (!mappings.isEmpty()) {
                directoryMap.setMappings(mappings);
            }
        }
        return directoryMap;
    }

    /**
     * Create an all matching, regex directory map for the directory specified. If the directory is ORACLE_HOME, then
     * a root mapping is created. Otherwise a normal mapping is created for that directory. Either way the mapping gets
     * a ".*" symbol and the mode, if one is given.
     * 
     * @param directory
     * @param mode
     */
    public DirectoryMap createRegexDirectoryMap(String directory, String mode) {
        DirectoryMap directoryMap = new DirectoryMap();
        // A null or empty directory gives an empty DirectoryMap with no mappings.
        if (!StringUtil.isNullOrEmpty(directory, true)) {
            Mapping mapping;
            RootMapping rootMapping;
            if ("ORACLE_HOME".equals(directory)) {
                rootMapping = new RootMapping();
                directoryMap.setRootMapping(rootMapping);
            } else {
                mapping = directoryMap.addMapping();
                mapping.setDirectory(directory);
                rootMapping = mapping;
            }
            // The same variable is used for both cases because Mapping extends RootMapping, so the
            // symbol and mode setters below apply to whichever was created.
            MappingSymbol mappingSymbol = rootMapping.getMappingSymbol(".*", true);
            List<MappingSymbol> mappingSymbols = new ArrayList<MappingSymbol>();
            mappingSymbols.add(mappingSymbol);
            rootMapping.setSymbols(mappingSymbols);

            if (!StringUtil.isNullOrEmpty(mode, true)) {
                rootMapping.setMode(mode);
            }
        }
        return directoryMap;
    }

    /**
     * Collects the non-null directory maps of all distributions, then the non-null extra maps, and
     * merges them in that order.
     */
    public DirectoryMap mergeDirectoryMaps(Collection<Distribution> distributions, DirectoryMap... directoryMaps) {
        List<DirectoryMap> allDirectoryMaps = new ArrayList<DirectoryMap>();
        if (distributions != null && !distributions.isEmpty()) {
            for (Distribution distribution : distributions) {
                if (distribution.getDirectoryMap() != null) {
                    allDirectoryMaps.add(distribution.getDirectoryMap());
                }
            }
        }
        // now add the extra directory maps if provided
        if (directoryMaps != null && directoryMaps.length > 0) {
            for (DirectoryMap directoryMap : directoryMaps) {
                if (directoryMap != null) {
                    allDirectoryMaps.add(directoryMap);
                }
            }
        }
        return mergeDirectoryMaps(allDirectoryMaps);
    }

    /**
     * Merge the directory maps into a single DirectoryMap.
     * 
     * @param directoryMaps
     */
    public DirectoryMap mergeDirectoryMaps(List<DirectoryMap> directoryMaps) {
        // Merges by directory: the first Mapping seen for a directory is kept and later ones only
        // add symbols to it, and the same holds for the root mapping. The kept objects belong to
        // the input maps and are changed in place.
        DirectoryMap directoryMap = new DirectoryMap(getClassLoader());
        if (directoryMaps != null && !directoryMaps.isEmpty()) {
            RootMapping rootMapping = null;
            // Keyed by directory name and insertion-ordered, so the merged mapping list follows
            // the order in which directories first appear.
            Map<String, Mapping> directoryMappings = new LinkedHashMap<String, Mapping>();
            for (DirectoryMap dm : directoryMaps) {
                // merge any directory mappings into a list
                List<Mapping> mappings = dm.getMappings();
                for (Mapping mapping : mappings) {
                    // first check if the mapping exists. it is possible the same mapping is present for multiple
                    // distributions in which case they should be treated the same.
                    Mapping existing = directoryMappings.get(mapping.getDirectory());
                    if (existing != null) {
                        // add the symbols. make sure we don't create duplicates
                        List<MappingSymbol> symbolList = existing.getMappingSymbols();
                        // Symbols are pooled through a HashSet, so duplicates by MappingSymbol
                        // equality are dropped and the resulting symbol order is not preserved.
                        Set<MappingSymbol> symbols = new HashSet<MappingSymbol>();
                        if (symbolList != null) {
                            symbols.addAll(symbolList);
                        }
                        symbolList = mapping.getMappingSymbols();
                        symbols.addAll(symbolList);
                        existing.setSymbols(new ArrayList<MappingSymbol>(symbols));
                    } else {
                        directoryMappings.put(mapping.getDirectory(), mapping);
                    }
                }
                // add the root mappings
                RootMapping rm = dm.getRootMapping();
                if (rm != null) {
                    // The first root mapping found becomes the merged root, and the symbols of
                    // later ones are added to it.
                    if (rootMapping == null) {
                        rootMapping = rm;
                    } else {
                        // merge the 2
                        List<MappingSymbol> symbolList = rootMapping.getMappingSymbols();
                        Set<MappingSymbol> symbols = new HashSet<MappingSymbol>();
                        if (symbolList != null) {
                            symbols.addAll(symbolList);
                        }
                        symbolList = rm.getMappingSymbols();
                        symbols.addAll(symbolList);
                        rootMapping.setSymbols(new ArrayList<MappingSymbol>(symbols));
                    }
                }
            }
            if (!directoryMappings.isEmpty()) {
                directoryMap.setMappings(new ArrayList<Mapping>(directoryMappings.values()));
            }
            if (rootMapping != null) {
                directoryMap.setRootMapping(rootMapping);
            }
        }
        return directoryMap;
    }

    /**
     * Unlike the Collection-based getFeatureSetReferences, this builds references without the
     * class loader and returns an unordered set; the features set must not be null.
     */
    public Set<FeatureSetReference> createFeatureSetReferences(Set<FeatureSet> features) {
        Set<FeatureSetReference> featureRefs = new HashSet<FeatureSetReference>();
        for (FeatureSet feature : features) {
            featureRefs.add(new FeatureSetReference(feature.getName(), feature.getVersion()));
        }
        return featureRefs;
    }

    /**
     * Returns a new "Typical" install type flagged as default.
     */
    public InstallType createDefaultInstallType() {
        InstallType installType = createInstallType(DistributionHelper.DEFAULT_INSTALL_TYPE);
        installType.setDefault(true);
        return installType;
    }

    public InstallType createInstallType(String name) {
        return new InstallType(name);
    }

    /**
     * Finds exactly one distribution file in the home and returns its name and version as a
     * Reference, failing with GdrException on zero or several files.
     */
    public Reference locateDistribution(MetaDataHome metaDataHome) throws GdrException {
        if (metaDataHome == null) {
            GdrException ex = new GdrException("The meta-data home was null.");
            _log.throwing(DistributionHelper.class.getName(), "getShipHomeDistributionInfo", ex);
            throw ex;
        }
        List<Path> files = getDistributionFilePaths(metaDataHome);
        if (files == null || files.size() == 0) {
            GdrException ex = new GdrException(
                    "Unable to find distribution xml file in distributions directory "
                            + metaDataHome.getGdrMetaDataHome());
            _log.throwing(DistributionHelper.class.getName(), "locateDistribution", ex);
            throw ex;
        }
        if (files.size() > 1) {
            GdrException ex = new GdrException("Encountered multiple xml files in distributions directory "
                    + Arrays.asList(files));
            _log.throwing(DistributionHelper.class.getName(), "locateDistribution", ex);
            throw ex;
        }
        // try and determine the name and version from the xml file
        Reference reference = null;
        try (InputStream is = Files.newInputStream(files.get(0))) {
            // Parses directly with a tree data handler, so neither the base helper's loading nor
            // validateDistribution runs here.
            IDataHandler dataHandler = new TreeDataHandlerSpiImpl().create(NAMESPACE, DISTRIBUTION, is);
            Distribution distribution = new Distribution(dataHandler);
            if (metaDataHome.isRepository()) {
                reference = InstallerConfig.createReference(distribution.getName(), files.get(0).getParent()
                        .getFileName().toString());
            } else {
                reference = InstallerConfig.createReference(distribution.getName(), distribution.getVersion());
            }
        } catch (Exception e) {
            _log.log(Level.WARNING, "Error getting distribution name and version from " + files.get(0), e);
        }

        if (reference == null) {
            // fall back to the <name>_<version>.xml file name
            String filename = files.get(0).getFileName().toString();
            int index = filename.lastIndexOf(".");
            if (index > -1) {
                filename = filename.substring(0, index);
            }
            index = filename.lastIndexOf("_");
            if (index >= 1 && (index + 1) <= filename.length()) {
                String name = filename.substring(0, index);
                String version = filename.substring(index + 1);
                return InstallerConfig.createReference(name, version);
            }
            GdrException ex = new GdrException("Distribution definition xml file name format incorrect "
                    + files.get(0));
            _log.throwing(DistributionHelper.class.getName(), "locateDistribution", ex);
            throw ex;
        }

        return reference;
    }

    /**
     * Rejects a mismatched file name when asked, bad directory-mapping names, and more than one
     * default or more than one custom install type. Null arguments raise GdrException.
     */
    private void validateDistribution(Distribution distribution, Path distributionFile, boolean validateFileName)
            throws GdrException {
        // With validateFileName set, the file name must equal getDistributionFileName for the
        // parsed name and version.
        if (distributionFile != null && distribution != null) {
            // firstly, do the names match?
            if (validateFileName
                    && !distributionFile.getFileName().toString().equals(getDistributionFileName(distribution))) {
                GdrException ex = new GdrException(
                        "The internal distribution name and version is incorrect.  File name should be: "
                                + getDistributionFileName(distribution) + " File name is: "
                                + distributionFile.getFileName());
                _log.throwing(DistributionHelper.class.getName(), "validateDistribution", ex);
                throw ex;
            }
            // check the directory mappings
            if (distribution.getDirectoryMap() != null) {
                for (Mapping mapping : distribution.getDirectoryMap().getMappings()) {
                    String directory = mapping.getDirectory();
                    // A directory must be a single plain name: non-empty, without leading or
                    // trailing spaces, without "/" or "\", and not made only of dots. For example
                    // "bin" passes, while "a/b", " bin" and ".." are rejected.
                    if (StringUtil.isNullOrEmpty(directory, true) || directory.startsWith(" ")
                            || directory.endsWith(" ") || directory.contains("/") || directory.contains("\\")
                            || directory.trim().matches("\\.+")) {
                        GdrException ex = new GdrException("The directory mapping for \"" + directory
                                + "\" contains an invalid directory name or path.");
                        _log.throwing(DistributionHelper.class.getName(), "validateDistribution", ex);
                        throw ex;
                    }
                }
            }
            // at most one default and one custom install type
            List<InstallType> installTypes = distribution.getInstallType();
            // One install type may be both default and custom, since the two flags are checked
            // independently.
            if (installTypes != null && !installTypes.isEmpty()) {
                boolean foundDefault = false;
                boolean foundCustom = false;
                for (InstallType installType : installTypes) {
                    if (installType.isDefault()) {
                        if (foundDefault) {
                            GdrException ex = new GdrException(
                                    "Distributions are not permitted to contain multiple \"default\" install types : "
                                            + distribution);
                            _log.throwing(DistributionHelper.class.getName(), "validateDistribution", ex);
                            throw ex;
                        }
                        foundDefault = true;
                    }
                    if (installType.isCustom()) {
                        if (foundCustom) {
                            GdrException ex = new GdrException(
                                    "Distributions are not permitted to contain multiple \"custom\" install types : "
                                            + distribution);
                            _log.throwing(DistributionHelper.class.getName(), "validateDistribution", ex);
                            throw ex;
                        }
                        foundCustom = true;
                    }
                }
            }
        } else {
            GdrException ex = new GdrException("Distribution object and file source should not have null values");
            _log.throwing(DistributionHelper.class.getName(), "validateDistribution", ex);
            throw ex;
        }
    }

    /**
     * File adapter over the Path overload, passing no existing variables; a null result from there
     * stays null.
     */
    public File saveProductVariables(File dir, Set<Component> components, String distName, String distVersion)
            throws DataHandlerException, InputHandlerException, IOException {
        Path productVariables = saveProductVariables(NioHelper.getInstance().getPath(dir), null, components, distName,
                distVersion);
        return (productVariables != null ? productVariables.toFile() : null);
    }

    public Path saveProductVariables(Path dir, Set<Component> components, String distName, String distVersion)
            throws DataHandlerException, InputHandlerException, IOException {
        return saveProductVariables(dir, null, components, distName, distVersion);
    }

    public File updateProductVariables(File dir, HashMap<Component, Component> components, String distName,
            String distVersion) throws InputHandlerException, DataHandlerException, IOException {
        Path productVariables = updateProductVariables(NioHelper.getInstance().getPath(dir), components, distName,
                distVersion);
        return (productVariables != null ? productVariables.toFile() : null);
    }

    /**
     * Components maps each new component to its previous version, which may be null. The first
     * file in <dir>/variables whose name starts with the formatted distribution name is read, the
     * previous components' variables are removed from it, the file is deleted, and the rest are
     * written back together with the new components' variables.
     */
    public Path updateProductVariables(Path dir, HashMap<Component, Component> components, String name, String version)
            throws InputHandlerException, DataHandlerException, IOException {
        List<VariableDao> existingProductVars = null;

        Path outputDir = dir.resolve("variables");
        String formattedName = GdrHelper.getFormattedName(name);

        // A missing variables directory makes opening the directory stream throw an IOException.
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(outputDir);) {
            for (Path varFile : ds) {
                if (varFile.getFileName().toString().startsWith(formattedName)) {

                    // Variables from every group returned by the parser are pooled into one list
                    // before the removal.
                    existingProductVars = new ArrayList<VariableDao>();
                    for (List<VariableDao> variableDaos : VariablesParser.getInstance().getVariableDaos(varFile)
                            .values()) {
                        existingProductVars.addAll(variableDaos);
                    }
                    for (Component prevComp : components.values()) {
                        if (prevComp != null) {
                            List<VariableDao> prevVars = prevComp.getProductVariables();
                            if (prevVars != null && prevVars.size() > 0) {
                                existingProductVars.removeAll(prevVars);
                            }
                        }
                    }
                    // The old file is deleted before the new one is written, so only the first
                    // matching file is handled.
                    NioDelete.delete(varFile);
                    break;
                }
            }
        }
        // When no existing file matched, existingProductVars stays null and only the new
        // components' variables are saved.
        return saveProductVariables(dir, existingProductVars, components.keySet(), name, version);
    }

    public File saveProductVariables(File dir, List<VariableDao> existingProductVars, Set<Component> components,
            String distName, String distVersion) throws DataHandlerException, InputHandlerException, IOException {
        Path productVariables = saveProductVariables(NioHelper.getInstance().getPath(dir), existingProductVars,
                components, distName, distVersion);
        return (productVariables != null ? productVariables.toFile() : null);
    }

    /**
     * Combines the existing variables with those of each component, rejecting any variable already
     * present by equality with a DataHandlerException, and writes them to
     * <dir>/variables/<formatted name and version>.xml. Returns null and writes nothing when there
     * are no variables.
     */
    public Path saveProductVariables(Path dir, List<VariableDao> existingProductVars, Set<Component> components,
            String distName, String distVersion) throws DataHandlerException, InputHandlerException, IOException {
        Map<Component, Set<String>> compAndHelpIds = new HashMap<Component, Set<String>>();
        List<VariableDao> productVars = new ArrayList<VariableDao>();
        if (existingProductVars != null) {
            productVars.addAll(existingProductVars);
        }
        Path outputFile = null;
        for (Component comp : components) {
            // Help ids are collected only for the given components, so retained existing variables
            // add no entries to the resource bundles written below.
            Set<String> helpIds = new HashSet<String>();
            for (VariableDao var : comp.getProductVariables()) {
                if (productVars.contains(var)) {
                    throw new DataHandlerException("The variable " + var.getName() + " defined in "
                            + comp.getName() + " is already defined in other component");
                }
                productVars.add(var);
                helpIds.add(var.getHelpId());
            }
            compAndHelpIds.put(comp, helpIds);
        }

        // create output file only if variables exist
        if (!productVars.isEmpty()) {
            // The same formatted name and version is used for the XML file name and as the base
            // name of the resource bundles.
            outputFile = dir.resolve("variables").resolve(
                    GdrHelper.getFormattedNameVersion(distName, distVersion) + ".xml");
            VariablesParser.getInstance().writeProductVariablesFile(productVars, outputFile, distName, distVersion,
                    GdrHelper.getFormattedNameVersion(distName, distVersion));
            // now save the resource bundles
            saveProductVariablesResourceBundle(compAndHelpIds, dir,
                    GdrHelper.getFormattedNameVersion(distName, distVersion));
        }
        return outputFile;
    }

    /**
     * Builds one map of help texts per locale from each component's component*.properties files,
     * keeping only keys that are help ids of that component's variables, then writes each map as
     * <baseName><locale>.properties under the variables resources directory.
     */
    private void saveProductVariablesResourceBundle(Map<Component, Set<String>> compAndResources, Path dir,
            String baseName) throws IOException {
        Map<String, Map<String, String>> distResource = new HashMap<String, Map<String, String>>();

        for (Component c : compAndResources.keySet()) {
            ResourceBundleInfo rbi = c.getResourceBundleInfo();
            if (rbi != null) {
                // The resource directory is resolved under the component's resource location path
                // and must exist as a directory; components without resource bundle info are
                // skipped.
                String resoruceDir = ComponentHelper.getInstance(getClassLoader()).getResourceLocation(rbi.getName(),
                        rbi.getVersion());
                Path resDir = rbi.getResourceLocationPath().resolve(resoruceDir);
                if (Files.exists(resDir) && Files.isDirectory(resDir)) {
                    // The component helper's global exclude filter is applied while listing the
                    // resource files.
                    DirectoryStream.Filter<Path> filter = ComponentHelper.getInstance(getClassLoader())
                            .getGlobalExcludeFilter();
                    try (DirectoryStream<Path> allFiles = Files.newDirectoryStream(resDir, filter)) {
                        for (Path p : allFiles) {
                            String fileName = p.getFileName().toString();
                            if (fileName.matches("component[_a-zA-Z]*.properties")) {
                                // The locale suffix comes from the file name, e.g.
                                // "component_fr.properties" gives "_fr", while
                                // "component.properties" gives an empty string, which is stored as
                                // "Default".
                                String locale = fileName.replace("component", "").replace(".properties", "");
                                if (locale.isEmpty()) {
                                    locale = "Default";
                                }
                                Map<String, String> prop = null;
                                // Maps are shared per locale across components; when two
                                // components supply the same key, the one processed later wins,
                                // and HashMap key order decides which that is.
                                if (distResource.containsKey(locale)) {
                                    prop = distResource.get(locale);
                                } else {
                                    prop = new HashMap<String, String>();
                                }
                                try (InputStream is = Files.newInputStream(p);) {
                                    PropertyResourceBundle bundle = new PropertyResourceBundle(is);
                                    for (String key : compAndResources.get(c)) {
                                        if (bundle.containsKey(key)) {
                                            prop.put(key, bundle.getString(key));
                                        }
                                    }
                                }
                                distResource.put(locale, prop);
                            }
                        }
                    }
                }
            }
        }
        for (String loc : distResource.keySet()) {
            Properties prop = new Properties();
            // "Default" maps back to an empty suffix, so "component.properties" turns into
            // <baseName>.properties and "_fr" into <baseName>_fr.properties.
            String locale = (loc.equals("Default") ? "" : loc);
            Path outputFile = dir.resolve(OuiConstants.VARIABLES_RESOURCES_DIR).resolve(
                    baseName + locale + ".properties");
            // Parent directories are created first so that opening the output stream does not fail
            // on a missing directory.
            if (outputFile.getParent() != null) {
                Files.createDirectories(outputFile.getParent());
            }
            prop.putAll(distResource.get(loc));
            // The stream is flushed and closed in finally; a failure while closing is only logged
            // at FINE, while a failure in store propagates to the caller.
            OutputStream os = null;
            try {
                os = Files.newOutputStream(outputFile);
                prop.store(os, "This file is automatically generated");
            } finally {
                if (os != null) {
                    try {
                        os.flush();
                        os.close();
                    } catch (IOException e) {
                        _log.fine("An exception occurred while closing properties file: " + outputFile);
                    }
                }
            }
        }
    }
}
