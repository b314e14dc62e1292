/*
 * Keeps an in-memory store of feature set dependency records keyed by name and version, and writes
 * them back out as one file per record. The store is filled from dependency XML files under a
 * metadata home, or from distribution compatibility files. Parsing goes through the feature set
 * helper's data handler provider, which wraps a stream as a FeatureSetDependency or
 * FeatureSetDependencies. The parsed object then gets its source URL recorded and, when asked, a
 * check that the file name matches its name and version. Every load, lookup and save method shares
 * one map in which the first entry for a key wins, so load order decides which copy is kept.
 * cleanDependencies empties the store and drops the cached aggregate.
 */
package com.oracle.cie.gdr.dependency;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.dao.ftr.FeatureSetDependencies;
import com.oracle.cie.gdr.dao.ftr.FeatureSetDependency;
import com.oracle.cie.gdr.helpers.DistributionHelper;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.nio.NioHelper;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FeatureDependencyManager
{
    /**
     * Used for fine and finer trace messages, and for a throwing() record just before each
     * GdrException this class raises.
     */
    private static final Logger _log = Logger.getLogger(FeatureDependencyManager.class.getName());

    /**
     * Root element name handed to the data handler provider when parsing a single dependency file;
     * the next constant is used for compatibility files holding many.
     */
    public static final String FEATURE_SET_DEPENDENCY = "feature-set-dependency";
    public static final String FEATURE_SET_DEPENDENCIES = "feature-set-dependencies";

    /**
     * Last segments of the relative paths built by getFeatureSetDependencyPath and
     * getDistributionCompatibilityPath.
     */
    public static final String FEATURE_SETS_DEPENDENCIES_DIR = "dependencies";
    public static final String DISTRIBUTION_COMPATIBILITY_DIR = "compatibility";

    public static final String COMPATIBILITY_FILE_PROPERTY = "oracle.installer.compatibilityFile";

    /**
     * Keys come from buildFeatureKey, so name "core" with version "1.0" is stored under
     * "core:1.0". Loads only add absent keys, so an entry is never replaced until
     * cleanDependencies clears the map.
     */
    private Map<String,FeatureSetDependency> _featureDependenciesMap = new HashMap<String,FeatureSetDependency>();

    /**
     * Created lazily by getFeatureSetDependencies and reused across calls; its contents are reset
     * from the map on every call.
     */
    private FeatureSetDependencies _featureSetDependencies;

    /**
     * May be null when the no-argument constructor is used; it is passed on to both helpers'
     * getInstance and to new FeatureSetDependencies.
     */
    private ClassLoader _classLoader;
    private FeatureSetHelper _featureSetHelper;


    public FeatureDependencyManager()
    {
        this(null);
    }

    public FeatureDependencyManager(ClassLoader loader)
    {
        _classLoader = loader;
        // The helper is fetched once here, and all parsing, file naming and saving of feature set
        // files go through it.
        _featureSetHelper = FeatureSetHelper.getInstance(_classLoader);
    }

    public static String getFeatureSetDependencyPath()
    {
        // Gives the relative path "featuresets/dependencies", which both save and load resolve
        // against a metadata home path.
        return "featuresets" + "/" + FeatureDependencyManager.FEATURE_SETS_DEPENDENCIES_DIR;
    }

    public static String getDistributionCompatibilityPath()
    {
        // Gives the relative path "distributions/compatibility", which is handed to file locator
        // services rather than resolved directly.
        return "distributions" + "/" + FeatureDependencyManager.DISTRIBUTION_COMPATIBILITY_DIR;
    }
    
    public void saveFeatureDependencies(MetaDataHome metaDataHome) throws GdrException, DataHandlerException
    {
        // Writes into the same featuresets/dependencies directory that
        // loadFeatureSetDependencies(MetaDataHome) reads, so a save followed by a load reproduces
        // the store.
        saveFeatureDependencies(metaDataHome.getGdrMetaDataHomePath().resolve(getFeatureSetDependencyPath()));
    }

    public List<File> getDistributionCompatibilityFiles(File distDir)
    {
        // Converts to a Path via NioHelper, delegates, then turns each result back into a File.
        List<Path> paths = getDistributionCompatibilityPaths(NioHelper.getInstance().getPath(distDir));
        List<File> files = new ArrayList<File>();
        for (Path path : paths)
        {
            files.add(path.toFile());
        }
        return files;
    }

    /*
     * Return all compatibility xml files found under
     * distributions/compatibility/ in the given metadata directory.
     */
    public List<Path> getDistributionCompatibilityPaths(Path distDir)
    {
        List<Path> paths = new ArrayList<Path>();
        // A null or non-directory argument yields an empty list rather than an exception.
        if (distDir != null && Files.isDirectory(distDir))
        {
            // The locator lists what lies under distributions/compatibility within distDir. The
            // loop then removes anything that is not a regular file ending in ".xml", so a
            // subdirectory or "notes.txt" is dropped. Removing through the iterator avoids the
            // ConcurrentModificationException a for-each removal would throw.
            paths.addAll(_featureSetHelper.getFileLocatorService(distDir).getPathsUnderPath(
                    getDistributionCompatibilityPath()));
            for (Iterator<Path> iterator = paths.iterator(); iterator.hasNext();)
            {
                Path path = iterator.next();
                if (!Files.isRegularFile(path) || !path.getFileName().toString().endsWith(".xml"))
                {
                    iterator.remove();
                }
            }
        }
        return paths;
    }

    /*
     * Return the compatibility file for a distribution, wherever it is
     * located in a GdrMetaDataHome.
     */
    public File getDistributionCompatibilityFile(File parentDir, String distributionName, String distributionVersion)
            throws FileNotFoundException
    {
        // Converts and delegates; a FileNotFoundException comes from the locator lookup in the
        // Path overload.
        return getDistributionCompatibilityPath(NioHelper.getInstance().getPath(parentDir), distributionName,
                distributionVersion).toFile();
    }

    public Path getDistributionCompatibilityPath(Path parentDir, String distributionName, String distributionVersion)
            throws FileNotFoundException
    {
        // The file name comes from DistributionHelper's naming for the name and version, and is
        // looked up under distributions/compatibility by a locator rooted at parentDir.
        return DistributionHelper.getInstance(_classLoader).getFileLocatorService(parentDir).getPath(
                getDistributionCompatibilityPath(), getDistributionCompatibilityFileName(distributionName, distributionVersion));
    }

    public String getDistributionCompatibilityFileName(String distributionName, String distributionVersion)
    {
        // This is the same name loadDistributionCompatibilityFile compares against when
        // verifyFileName is true.
        return DistributionHelper.getInstance(_classLoader).getDistributionFileName(distributionName, distributionVersion);
    }

    /*
     * Save any FeatureSetDependency objects that may be loaded, to the given
     * directory, in the correct format
     */
    public void saveFeatureDependencies(File dir) throws GdrException, DataHandlerException
    {
        saveFeatureDependencies(NioHelper.getInstance().getPath(dir));
    }

    /*
     * Save any FeatureSetDependency objects that may be loaded, to the given
     * directory, in the correct format
     */
    public void saveFeatureDependencies(Path dir) throws GdrException, DataHandlerException
    {
        // An empty store only logs; no directory is created.
        if (!_featureDependenciesMap.isEmpty())
        {
            for (FeatureSetDependency dependency : _featureDependenciesMap.values())
            {
                // Each stored dependency gets its own file, named by the helper from its name and
                // version and placed directly in dir.
                Path location = dir.resolve(_featureSetHelper.getFeatureSetFileName(dependency.getName(),
                        dependency.getVersion()));

                _log.fine("Saving feature set dependency " + dependency + " to " + location);

                // The private overload creates the directory if needed before the helper writes.
                saveFeatureDependencies(dependency.getDataHandler(), location);
            }
        }
        else
        {
            _log.fine("No feature-set dependencies to save.");
        }
    }

    /*
     * Save one feature set dependencies object into the given directory, in a
     * file named after its name and version.
     */
    public void saveFeatureDependencies(FeatureSetDependencies dependencies, File dir) throws GdrException,
            DataHandlerException
    {
        saveFeatureDependencies(dependencies, NioHelper.getInstance().getPath(dir));
    }

    /*
     * Save one feature set dependencies object into the given directory, in a
     * file named after its name and version.
     */
    public void saveFeatureDependencies(FeatureSetDependencies dependencies, Path dir) throws GdrException,
            DataHandlerException
    {
        // The whole object is written as one file, not split into one file per contained
        // dependency.
        Path featureSetLocation = dir.resolve(_featureSetHelper.getFeatureSetFileName(dependencies.getName(),
                dependencies.getVersion()));
        _log.fine("Saving feature set dependencies " + dependencies + " to " + featureSetLocation);
        saveFeatureDependencies(dependencies.getDataHandler(), featureSetLocation);
    }

    private void saveFeatureDependencies(IDataHandler data, Path location) throws GdrException, DataHandlerException
    {
        // getParent returns null when location has a single name element and no directory part;
        // saving is refused in that case.
        Path parentLocation = location.getParent();
        if (parentLocation == null)
        {
            GdrException ex = new GdrException("The directory specified was null.");
            _log.throwing(FeatureDependencyManager.class.getName(), "saveFeatureDependency", ex);
            throw ex;
        }

        // A missing parent is created together with any missing ancestors. It is then checked
        // again, and an IOException is wrapped in a GdrException that keeps the cause.
        if (!Files.exists(parentLocation))
        {
            try
            {
                Files.createDirectories(parentLocation);
                // Now check again.
                if (!Files.exists(parentLocation))
                {
                    GdrException ex = new GdrException(
                            "The directory specified did not exist and could not be created: " + parentLocation);
                    _log.throwing(FeatureDependencyManager.class.getName(), "saveFeatureDependency", ex);
                    throw ex;
                }
            }
            catch (IOException e)
            {
                GdrException ex = new GdrException(
                        "The directory specified did not exist and could not be created: " + parentLocation, e);
                _log.throwing(FeatureDependencyManager.class.getName(), "saveFeatureDependency", ex);
                throw ex;
            }

        }
        else if (!Files.isDirectory(parentLocation))
        {
            // The path exists but is a regular file, so nothing can be written beneath it.
            GdrException ex = new GdrException("The directory specified was not a directory: " + parentLocation);

            _log.throwing(FeatureDependencyManager.class.getName(), "saveFeatureDependency", ex);
            throw ex;
        }
        // write the dependences data into the dependencies file in the dependencies directory
        _featureSetHelper.save(data, location);
    }

    /*
     * Load all feature set dependency files from the featuresets/dependencies
     * directory of the given metadata home.
     */
    public void loadFeatureSetDependencies(MetaDataHome metaDataHome) throws IOException, DataHandlerException,
            GdrException
    {
        // A null home, or a home without a featuresets/dependencies directory, leaves the store
        // unchanged without error.
        if (metaDataHome != null)
        {
            Path dependencyDir = metaDataHome.getGdrMetaDataHomePath().resolve(getFeatureSetDependencyPath());
            if (Files.isDirectory(dependencyDir))
            {
                // Try-with-resources closes the stream even if parsing fails. Every entry,
                // whatever its extension, goes through the file name check, so the first failing
                // file ends the loop while entries from earlier files stay in the store.
                try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(dependencyDir);)
                {
                    for (Path featureFile : dirStream)
                    {
                        loadFeatureSetDependency(featureFile);
                    }
                }
            }
        }
    }

    public FeatureSetDependencies loadDistributionCompatibilityFile(File distCompFile, boolean verifyFileName)
            throws GdrException, MalformedURLException, DataHandlerException
    {
        return loadDistributionCompatibilityFile(NioHelper.getInstance().getPath(distCompFile), verifyFileName);
    }

    /**
     * Parses and returns the object without adding anything to the store.
     */
    public FeatureSetDependencies loadDistributionCompatibilityFile(Path distCompFile, boolean verifyFileName)
            throws GdrException, MalformedURLException, DataHandlerException
    {
        if (distCompFile != null)
        {
            if (_log.isLoggable(Level.FINER))
            {
                _log.finer("Parsing file " + distCompFile);
            }
            FeatureSetDependencies deps;
            // Opening and reading happen inside this block so the stream is closed before
            // validation. An IOException is wrapped in a GdrException here, whereas
            // getFeatureSetDependency lets it propagate.
            try (InputStream is = Files.newInputStream(distCompFile);)
            {
                deps = new FeatureSetDependencies(_featureSetHelper.getDataHandlerProvider().create(
                        _featureSetHelper.getNamespace(), FEATURE_SET_DEPENDENCIES, is,
                        _featureSetHelper.getClassLoader()));
            }
            catch (IOException e)
            {
                throw new GdrException(e);
            }
            // The file's URI becomes the recorded location; toURL is where a MalformedURLException
            // can arise.
            deps.setFeatureSetDependenciesLocation(distCompFile.toUri().toURL());
            // The expected name uses DistributionHelper's naming, not the feature set helper's
            // naming used for single dependency files.
            if (verifyFileName && !distCompFile.getFileName().toString().equals(getDistributionCompatibilityFileName(deps.getName(), deps.getVersion())))
            {
                GdrException ex = new GdrException(
                        "The internal distribution compatibility file name and version is incorrect.  File name should be: "
                                + getDistributionCompatibilityFileName(deps.getName(), deps.getVersion()) + " File name is: "
                                + distCompFile.getFileName());
                _log.throwing(FeatureDependencyManager.class.getName(), "loadDistributionCompatibilityFile", ex);
                throw ex;
            }
            return deps;
        }
        // Reached only when distCompFile is null.
        GdrException ex = new GdrException("The specified distribution compatibility file was null.");
        _log.throwing(FeatureDependencyManager.class.getName(), "loadDistributionCompatibilityFile", ex);
        throw ex;
    }

    /*
     * Load the user specified file as a FeatureSetDependencies and add the
     * FeatureSetDependency objects contained within to the internal store.
     */
    public void loadDistributionCompatibilityFile(File distCompFile) throws GdrException, MalformedURLException,
            DataHandlerException
    {
        loadDistributionCompatibilityFile(NioHelper.getInstance().getPath(distCompFile));
    }

    /*
     * Load the user specified file as a FeatureSetDependencies and add the
     * FeatureSetDependency objects contained within to the internal store.
     */
    public void loadDistributionCompatibilityFile(Path distCompFile) throws GdrException, MalformedURLException,
            DataHandlerException
    {
        // A user-specified file is parsed without a file name check, then merged into the store.
        FeatureSetDependencies deps = loadDistributionCompatibilityFile(distCompFile, false);
        loadFeatureSetDependencies(deps);
    }

    /*
     * Load a FeatureSetDependencies object into the internal store. If an
     * existing FeatureSetDependency exists in the store, it will be ignored and
     * will not be overwritten by the one passed as the parameter.
     */
    public void loadFeatureSetDependencies(FeatureSetDependencies deps) throws GdrException
    {
        if (deps != null)
        {
            // Duplicates inside one file follow the same first-wins rule as duplicates across
            // files.
            for (FeatureSetDependency dep : deps.getFeatureSetDependencies())
            {
                String key = buildFeatureKey(dep.getName(), dep.getVersion());
                if (!_featureDependenciesMap.containsKey(key))
                {
                    // only put the dependency in our map if we dont have one
                    // already
                    _featureDependenciesMap.put(key, dep);
                }
            }
        }
        else
        {
            GdrException exp = new GdrException("The specified FeatureSetDependencies were null.");
            _log.throwing(FeatureDependencyManager.class.getName(), "loadFeatureSetDependencies", exp);
            throw exp;
        }
    }

    /*
     * Load a single feature set dependency file specified by featureDepFile.
     * Add the FeatureSetDependency to the internal store.
     */
    public void loadFeatureSetDependency(Path featureDepFile) throws IOException, DataHandlerException, GdrException
    {
        // Goes through the overload that always checks the file name and rejects names containing
        // spaces.
        FeatureSetDependency dep = getFeatureSetDependency(featureDepFile);
        if (dep != null)
        {
            String key = buildFeatureKey(dep.getName(), dep.getVersion());
            if (!_featureDependenciesMap.containsKey(key))
            {
                _featureDependenciesMap.put(key, dep);
            }
        }
    }

    /*
     * Return the FeatureSetDependency associated with the name and version
     * given. Return null if not found.
     */
    public FeatureSetDependency getFeatureSetDependency(String name, String version)
    {
        // String concatenation turns a null name or version into "null", so a null argument looks
        // up a key such as "null:1.0" instead of throwing.
        return _featureDependenciesMap.get(buildFeatureKey(name, version));
    }

    /*
     * Return all the FeatureSetDependency objects as a single
     * FeatureSetDependencies object.
     */
    public FeatureSetDependencies getFeatureSetDependencies()
    {
        // The same instance is returned on every call, and its list is replaced with a fresh copy
        // of the map values. The order follows HashMap iteration, not load order.
        if (_featureSetDependencies == null)
        {
            _featureSetDependencies = new FeatureSetDependencies(_classLoader);
        }
        _featureSetDependencies.setFeatureSetDependencies(new ArrayList<FeatureSetDependency>(_featureDependenciesMap
                .values()));

        return _featureSetDependencies;
    }

    /*
     * Return true if there are FeatureSetDependencies in the store.
     */
    public boolean hasFeatureSetDependencies()
    {
        return !_featureDependenciesMap.isEmpty();
    }

    private FeatureSetDependency getFeatureSetDependency(Path featureDepFile) throws IOException,
            DataHandlerException, GdrException
    {
        // File name validation is always enabled for this path, which is used by
        // loadFeatureSetDependency.
        return getFeatureSetDependency(featureDepFile, true);
    }

    /*
     * Load the FeatureSetDependency specified by the Path passed as a
     * parameter.
     */
    private FeatureSetDependency getFeatureSetDependency(Path featureDepFile,
            boolean validateFileName) throws IOException, DataHandlerException, GdrException
    {
        if (featureDepFile != null)
        {
            if (_log.isLoggable(Level.FINER))
            {
                _log.finer("Parsing file " + featureDepFile);
            }
            FeatureSetDependency dep;
            // Unlike the compatibility loader, an IOException here propagates to the caller
            // unwrapped.
            try (InputStream is = Files.newInputStream(featureDepFile);)
            {
                dep = new FeatureSetDependency(_featureSetHelper.getDataHandlerProvider().create(
                        _featureSetHelper.getNamespace(), FEATURE_SET_DEPENDENCY, is, _featureSetHelper.getClassLoader()));
            }
            // The URL is set before validation, so a rejected object has already recorded its
            // location when the exception is thrown.
            dep.setFeatureSetDependencyLocation(featureDepFile.toUri().toURL());
            // The name the helper derives from the parsed name and version, for example from
            // "core" and "1.0", must equal the actual file name exactly.
            if (validateFileName && !featureDepFile.getFileName().toString().equals(
                    _featureSetHelper.getFeatureSetFileName(dep.getName(), dep.getVersion())))
            {
                GdrException ex = new GdrException(
                        "The internal feature set dependency name and version is incorrect.  File name should be: "
                                + _featureSetHelper.getFeatureSetFileName(dep.getName(), dep.getVersion()) + " File name is: "
                                + featureDepFile.getFileName());
                _log.throwing(FeatureDependencyManager.class.getName(), "getFeatureSetDependency", ex);
                throw ex;
            }

            // Runs only after the file name check passes; any space anywhere in the name is
            // rejected.
            if (dep.getName().contains(" "))
            {
                GdrException ex = new GdrException(
                        "The feature set dependency file "
                                + featureDepFile
                                + " contains an invalid name.  Feature sets names may not contain spaces: \""
                                + dep.getName() + "\"");
                _log.throwing(FeatureDependencyManager.class.getName(), "getFeatureSetDependency", ex);
                throw ex;
            }
            return dep;
        }

        // Reached only when featureDepFile is null.
        GdrException ex = new GdrException("The specified feature set dependency file was null.");
        _log.throwing(FeatureDependencyManager.class.getName(), "getFeatureSetDependency", ex);
        throw ex;
    }

    /*
     * Clean up any artifacts in the store.
     */
    public void cleanDependencies()
    {
        // Dropping the aggregate as well means the next getFeatureSetDependencies call builds a
        // new object instead of reusing the old one.
        _featureSetDependencies = null;
        _featureDependenciesMap.clear();
    }

    private String buildFeatureKey(String featureName, String version)
    {
        // The colon separates the two parts, e.g. "core" and "1.0" give "core:1.0"; loaders and
        // getFeatureSetDependency(String, String) all depend on this format.
        return featureName + ":" + version;
    }
}
