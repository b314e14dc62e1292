package com.oracle.cie.gdr.helpers;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.dei.DeInstallComponent;
import com.oracle.cie.gdr.dao.dei.DeInstallFeature;
import com.oracle.cie.gdr.dao.dei.DeInstallInfo;
import com.oracle.cie.gdr.dao.dei.DeInstallInfoFile;
import com.oracle.cie.gdr.dao.dei.DeInstallRefCount;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.deinstallation.DeInstallerShutdownHook;
import com.oracle.cie.gdr.nio.NioFileLockService;
import com.oracle.cie.gdr.nio.NioHelper;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**  GDR helper for dealing  with DeInstallInfo files. */
public class DeInstallInfoHelper
        extends GdrHelper<DeInstallInfo> {
    private static final Logger _log =
            Logger.getLogger(DeInstallInfoHelper.class.getName());
    //Path constants
    public static final String NAMESPACE =
            "http://xmlns.oracle.com/cie/gdr/dei";
    public static final String DEINSTALL_INFO = "deinstall-info";
    public static final String DEINSTALL_INFO_FILE_NAME = DEINSTALL_INFO+".xml";
    public static final String DEINSTALL_DIRECTORY = "deinstall";

    /** Singleton instance */
    private static DeInstallInfoHelper _instance = null;
    // Lock used to ensure exclusive management of save and load of deinstall-info files
    private static final Object _deInstallInfoSaveLock = new Object();

    /**
     * Singleton implementation.
     * @return DeInstallInfoHelper instance.
     */
    public static DeInstallInfoHelper getInstance() {
        if (_instance == null) {
            _instance = new DeInstallInfoHelper(null);
        }
        return _instance;
    }
    
    /**
     * Returns the singleton instance if no class loader is given,
     * otherwise a new instance using the given class loader.
     * @param classLoader the specific classloader to use to load the serviceProvider factory
     * implementation class from jar files.
     * @return DeInstallInfoHelper instance.
     */
    public static DeInstallInfoHelper getInstance(ClassLoader classLoader) {
        if (classLoader == null) {
            return getInstance();
        }
        // A non-null class loader yields a new instance on every call; only the null case uses the
        // cached singleton.
        return new DeInstallInfoHelper(classLoader);
    }

    /**
     * Private constructor; instances are obtained through getInstance.
     * @param classLoader the specific classloader to use to load the serviceProvider factory
     * implementation class from jar files.
     */
    private DeInstallInfoHelper(ClassLoader classLoader) {
        super(DeInstallInfo.class,classLoader);
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String getRootElement() {
        return DEINSTALL_INFO;
    }

    @Override
    public String getPath() {
        return DEINSTALL_DIRECTORY;
    }

    /**
     * Get the deinstall-info.xml file from 
     * <code>&lt;metaDataRoot&gt;/deinstall</code> directory.
     * @param metaDataRoot the root of the meta data for the home
     * @return File to deinstall-info.xml
     */
    public File getDeInstallInfoFile(File metaDataRoot) {
        return getDeInstallInfoFilePath(metaDataRoot).toFile();
    }
    
    /**
     * Get the deinstall-info.xml file from 
     * <code>&lt;metaDataRoot&gt;/deinstall</code> directory.
     * @param metaDataRoot the root of the meta data for the home
     * @return Path to deinstall-info.xml
     */
    public Path getDeInstallInfoFilePath(File metaDataRoot) {
        return getDeInstallInfoFilePath(metaDataRoot.toPath());
    }
    
    /**
     * Get the deinstall-info.xml file from 
     * <code>&lt;metaDataRoot&gt;/deinstall</code> directory.
     * @param metaDataRoot the root of the meta data for the home
     * @return Path to deinstall-info.xml
     */
    public Path getDeInstallInfoFilePath(Path metaDataRoot) {
        // Example: root "/oh/inventory" gives "/oh/inventory/deinstall/deinstall-info.xml".
        return metaDataRoot.resolve(getPath()).resolve(DEINSTALL_INFO_FILE_NAME);
    }

    /**
     * Load deinstall data from
     * a File representing deinstall-info.xml.
     * @param deinstallInfoFile DeInstall File passed in that represents deinstall-info.xml
     * @return DeInstallInfo (data structure representing <code>deinstall-info</code> xml schema)
     * @throws IOException
     * @throws DataHandlerException
     * @throws GdrException
     */
    public DeInstallInfo getDeInstallInfo(File deinstallInfoFile)
            throws IOException, DataHandlerException, GdrException {
        return getDeInstallInfo(NioHelper.getInstance().getPath(deinstallInfoFile));
    }
    
    /**
     * Load deinstall data from
     * a Path representing deinstall-info.xml.
     * @param deinstallInfoPath DeInstall File passed in that represents deinstall-info.xml
     * @return DeInstallInfo (data structure representing <code>deinstall-info</code> xml schema)
     * @throws IOException
     * @throws DataHandlerException
     * @throws GdrException
     */
    public DeInstallInfo getDeInstallInfo(Path deinstallInfoPath)
            throws IOException, DataHandlerException, GdrException {
        // A null path or one that is not a regular file, such as a missing file or a directory,
        // raises GdrException instead of being read.
        if (deinstallInfoPath != null && Files.isRegularFile(deinstallInfoPath)) {
            return getRootWrapper(deinstallInfoPath);
        }
        GdrException ex = new GdrException("DeInstall info file specified was invalid: "+deinstallInfoPath);
        _log.throwing(DeInstallInfoHelper.class.getName(), "getDeInstallInfo" ,ex);
        throw ex;
    }

    public DeInstallInfo getDeInstallInfo(FileChannel deInstallInfoFile)
            throws IOException, DataHandlerException, GdrException {
        return getRootWrapper(deInstallInfoFile);
    }

    /**
     * Load deinstall data from the deinstall-info.xml
     * inside the inventory of the given home.
     * @param homeDir File representing the oracle home
     * @return DeInstallInfo (data structure representing <code>deinstall-info</code> xml schema),
     * or null if the file does not exist
     * @throws IOException
     * @throws DataHandlerException
     * @throws GdrException
     */
    public DeInstallInfo getDeInstallInfoFromHome(File homeDir)
            throws IOException, DataHandlerException, GdrException {
        return getDeInstallInfoFromHome(NioHelper.getInstance().getPath(homeDir));
    }

    /**
     * Load deinstall data from the deinstall-info.xml
     * inside the inventory of the given home.
     * @param homeDir Path representing the oracle home
     * @return DeInstallInfo (data structure representing <code>deinstall-info</code> xml schema),
     * or null if the file does not exist
     * @throws IOException
     * @throws DataHandlerException
     * @throws GdrException
     */
    public DeInstallInfo getDeInstallInfoFromHome(Path homeDir)
            throws IOException, DataHandlerException, GdrException {
        DeInstallInfo deInstallInfo = null;
        Path deInstallInfoFilePath =
            getDeInstallInfoFilePath(Home.getInventoryDirectory(homeDir));
        // A missing file yields null; a path that exists but is not a regular file still reaches
        // getDeInstallInfo and throws.
        if (Files.exists(deInstallInfoFilePath)) {
            deInstallInfo =
                this.getDeInstallInfo(deInstallInfoFilePath);
        }
        return deInstallInfo;
    }

    /**
     * Save deinstall data to
     * a Home by writing it to deinstall-info.xml.
     * @param deInstallInfo data structure representing <code>deinstall-info</code> xml schema.
     * @param homeDir DeInstall File passed in that represents the oracle home for
     * deinstall-info.xml to reside within.
     * @throws IOException
     * @throws DataHandlerException
     * @throws GdrException
     */
    public void saveDeInstallInfoToHome(DeInstallInfo deInstallInfo, File homeDir)
            throws IOException, DataHandlerException, GdrException {
        saveDeInstallInfoToHome(deInstallInfo, NioHelper.getInstance().getPath(homeDir));
    }
    
    /**
     * Save deinstall data to
     * a Home by writing it to deinstall-info.xml.
     * @param deInstallInfo data structure representing <code>deinstall-info</code> xml schema.
     * @param homeDir DeInstall File passed in that represents the oracle home for
     * deinstall-info.xml to reside within.
     * @throws IOException
     * @throws DataHandlerException
     * @throws GdrException
     */
    public void saveDeInstallInfoToHome(DeInstallInfo deInstallInfo, Path homeDir)
            throws IOException, DataHandlerException, GdrException {
        // Null info or home does nothing here, whereas saveDeInstallInfo deletes the file when the
        // info is null.
        if (deInstallInfo != null && homeDir != null) {
            saveDeInstallInfo(deInstallInfo,getDeInstallInfoFilePath(Home.getInventoryDirectory(homeDir)));
        }
    }

    /**
     * Save deinstall data to
     * a deInstallInfoFile that is passed in.
     * @param deInstallInfo data structure representing <code>deinstall-info</code> xml schema.
     * @param deInstallInfoFile DeInstall File passed in that represents deinstall-info.xml
     * @throws IOException
     * @throws DataHandlerException
     * @throws GdrException
     */
    public void saveDeInstallInfo(DeInstallInfo deInstallInfo,
                                  File deInstallInfoFile)
            throws IOException, DataHandlerException, GdrException {
        saveDeInstallInfo(deInstallInfo, NioHelper.getInstance().getPath(deInstallInfoFile));
    }
    
    /**
     * Save deinstall data to
     * a deInstallInfoFile that is passed in.
     * @param deInstallInfo data structure representing <code>deinstall-info</code> xml schema.
     * @param deInstallInfoPath DeInstall File passed in that represents deinstall-info.xml
     * @throws IOException
     * @throws DataHandlerException
     * @throws GdrException
     */
    public void saveDeInstallInfo(DeInstallInfo deInstallInfo,
                                  Path deInstallInfoPath)
            throws IOException, DataHandlerException, GdrException {
        // A null path is rejected before any lock is taken.
        if (deInstallInfoPath == null) {
            GdrException ex = new GdrException("DeInstallInfo file was null.");
            _log.throwing(DeInstallInfoHelper.class.getName(),
                          "saveDeInstallInfo", ex);
            throw ex;
        }

        // Null info means the file is removed below, without taking the file lock, only the static
        // monitor.
        if (deInstallInfo != null) {
            // Obtain the lock on the file
            if (!NioFileLockService.getFileLock(deInstallInfoPath)) {
                // No lock means nothing is written or deleted.
                GdrException ex =
                    new GdrException("Unable to obtain lock on deinsatll-info.");
                _log.throwing(DeInstallInfoHelper.class.getName(),
                              "saveDeInstallInfo", ex);
                throw ex;
            }
            // Remove ref counts below 2
            boolean removed = false;
            List<DeInstallRefCount> refCounts = deInstallInfo.getRefCounts();
            Iterator<DeInstallRefCount> it = refCounts.iterator();
            while (it.hasNext()) {
                DeInstallRefCount refCount = it.next();
                // Counts below 2 are dropped before saving, so a path referenced once is never
                // stored and only shared paths keep an entry. Example: counts 1, 2 and 0 leave
                // only the entry with 2.
                if (refCount.getCount() < 2) {
                    it.remove();
                    removed = true;
                }
            }
            if (removed) {
                deInstallInfo.setRefCounts(refCounts);
            }

            // The monitor is static, so writes and deletes through any helper instance in this JVM
            // run one at a time, on top of the file lock.
            synchronized(_deInstallInfoSaveLock) {
                // Checked after pruning, so info holding only counts below 2 deletes the file.
                if (deInstallInfo.isEmpty()) {
                    // If there are no deinstall entries left at all, we should remove the file
                    _log.fine("DeInstall info is empty, deleting deinstall-info file "+deInstallInfoPath);
                    // The file lock is released here rather than in a finally, before deleting the
                    // file it guards.
                    NioFileLockService.releaseFileLock(deInstallInfoPath);
                    // Files.delete throws NoSuchFileException if the file is already gone.
                    Files.delete(deInstallInfoPath);
                    if (Files.exists(deInstallInfoPath)) {
                        _log.warning("Unable to delete deinstall-info file "+deInstallInfoPath);
                    }
                } else {
                    try {
                        // Sorting before saving makes the written order independent of insertion
                        // order.
                        sortDeInstallInfo(deInstallInfo);
                        FileChannel fileChannel =
                            NioFileLockService.getFileChannel(deInstallInfoPath);
                        this.save(deInstallInfo, fileChannel);
                    } finally {
                        NioFileLockService.releaseFileLock(deInstallInfoPath);
                    }
                }
            }
        } else {
            // Just remove the deinstall file
            if (Files.exists(deInstallInfoPath)) {
                synchronized(_deInstallInfoSaveLock) {
                    Files.delete(deInstallInfoPath);
                    if (Files.exists(deInstallInfoPath)) {
                        _log.warning("Unable to delete deinstall-info file "+deInstallInfoPath);
                    }
                }
            }
        }
    }
    
    
    /**
     * Sorts the lists within the deInstallInfo object to allow for 
     * output beautifying and comparison.
     * 
     * @param deInstallInfo deInstall info object to be processed.
     */
    public void sortDeInstallInfo(DeInstallInfo deInstallInfo) {
        // Ensure reference counts are sorted
        if (deInstallInfo != null) {
            List<DeInstallRefCount> refCounts = deInstallInfo.getRefCounts();
            if (!refCounts.isEmpty()) {
                // Uses DeInstallRefCount's natural order; each list is sorted in place and then
                // set back.
                Collections.sort(refCounts);
                deInstallInfo.setRefCounts(refCounts);
            }
            
            // Components and features sort by String.compareTo on the formatted name and version
            // text, not by any numeric reading of the version.
            Comparator<Reference> referenceComparator = new Comparator<Reference>() {
                
                @Override
                public int compare(Reference o1, Reference o2) {
                    String ref1 = getFormattedNameVersion(o1.getName(), o1.getVersion());
                    String ref2 = getFormattedNameVersion(o2.getName(), o2.getVersion());
                    return ref1.compareTo(ref2);
                }
            };
            
            // Ensure components are sorted, also include files 
            // and order by name+version
            List<DeInstallComponent> components = deInstallInfo.getComponents();
            if (!components.isEmpty()) {
                for (DeInstallComponent component : components) {
                    List<DeInstallInfoFile> files = component.getFiles();
                    // Files are sorted inside each entry before the entries themselves; each files
                    // list must be non-null.
                    Collections.sort(files);
                    component.setFiles(files);
                }
                Collections.sort(components, referenceComparator);
                deInstallInfo.setComponents(components);
            }
            
            // Ensure features are sorted, also include files 
            // and order by name+version
            List<DeInstallFeature> features = deInstallInfo.getFeatures();
            if (!features.isEmpty()) {
                for (DeInstallFeature feature : features) {
                    List<DeInstallInfoFile> files = feature.getFiles();
                    Collections.sort(files);
                    feature.setFiles(files);
                }
                Collections.sort(features, referenceComparator);
                deInstallInfo.setFeatures(features);
            }
        }
    }

    /**
     * Method to merge the "additional" deInstallInfo into
     * the "current" deInstallInfo passed in.
     * @param deInstallInfo The original DeInstallInfo
     * @param additionalInfo The extra info to merge in
     */
    @SuppressWarnings("unchecked")
    public void mergeDeInstallInfos(DeInstallInfo deInstallInfo,
                                    DeInstallInfo additionalInfo) {
        if (deInstallInfo != null && additionalInfo != null) {
            List<DeInstallRefCount> addRefCounts =
                additionalInfo.getRefCounts();
            if (addRefCounts != null && !addRefCounts.isEmpty()) {
                List<DeInstallRefCount> currRefCounts =
                    deInstallInfo.getRefCounts();
                if (currRefCounts != null && !currRefCounts.isEmpty()) {
                    for (DeInstallRefCount addRefCount : addRefCounts) {
                        // Matched through DeInstallRefCount.equals; unmatched entries from
                        // additionalInfo are appended as the same objects.
                        int index = currRefCounts.indexOf(addRefCount);
                        if (index > -1) {
                            DeInstallRefCount rc =
                                currRefCounts.get(index);
                            // A negative current count is replaced rather than summed. Example:
                            // current 2 plus added 3 gives 5; current -1 with added 3 gives 3.
                            int count = rc.getCount();
                            if (count > -1) {
                                count += addRefCount.getCount();
                            } else {
                                count = addRefCount.getCount();
                            }
                            rc.setCount(count);
                        } else {
                            currRefCounts.add(addRefCount);
                        }
                    }
                } else {
                    // With no current counts, additionalInfo's list is set on deInstallInfo
                    // directly.
                    deInstallInfo.setRefCounts(addRefCounts);
                }
            }

            List<DeInstallComponent> comps =
                additionalInfo.getComponents();
            List<DeInstallComponent> currComps =
                deInstallInfo.getComponents();

            if (comps != null && !comps.isEmpty()) {
                for (DeInstallComponent comp : comps) {
                    // Components are matched through equals; files are merged with contains so a
                    // file already listed is not added twice, and unmatched components are
                    // appended whole.
                    int index = currComps.indexOf(comp);
                    if (index > -1) {
                        DeInstallComponent dic = currComps.get(index);
                        List<DeInstallInfoFile> addFiles =
                            comp.getFiles();
                        List<DeInstallInfoFile> currFiles =
                            dic.getFiles();
                        for (DeInstallInfoFile file : addFiles) {
                            if (!currFiles.contains(file)) {
                                currFiles.add(file);
                            }
                        }
                        dic.setFiles(currFiles);
                    } else {
                        currComps.add(comp);
                    }
                }
            }
            // Set back even when nothing was added.
            deInstallInfo.setComponents(currComps);

            List<DeInstallFeature> features =
                additionalInfo.getFeatures();
            List<DeInstallFeature> currFeatures =
                deInstallInfo.getFeatures();
            if (features != null && !features.isEmpty()) {
                for (DeInstallFeature feature : features) {
                    // Same merge rule as for components, applied to features.
                    int index = currFeatures.indexOf(feature);
                    if (index > -1) {
                        DeInstallFeature dif =
                            currFeatures.get(index);
                        List<DeInstallInfoFile> addFiles =
                            feature.getFiles();
                        List<DeInstallInfoFile> currFiles =
                            dif.getFiles();
                        for (DeInstallInfoFile file : addFiles) {
                            if (!currFiles.contains(file)) {
                                currFiles.add(file);
                            }
                        }
                        dif.setFiles(currFiles);
                    } else {
                        currFeatures.add(feature);
                    }
                }
            }
            deInstallInfo.setFeatures(currFeatures);
        }
    }

    /**
     * Save the DeInstallInfo object to the deinstall-info
     * passed in.  Any existing values in the file will be
     * merged with the values passed in.
     * @param deInstallInfo Valid DeInstallInfo object
     * @param deInstallInfoPath Path to valid deinstall-info
     * @throws IOException
     * @throws DataHandlerException
     * @throws GdrException
     */
    public void saveMergedDeInstallInfo(DeInstallInfo deInstallInfo,
                                        Path deInstallInfoPath)
            throws IOException, DataHandlerException, GdrException {
        // Null or empty info is a no-op here: the file is neither written nor deleted, unlike
        // saveDeInstallInfo.
        if (deInstallInfo != null && !deInstallInfo.isEmpty()) {
            // Obtain the lock on the file
            if (!NioFileLockService.getFileLock(deInstallInfoPath)) {
                GdrException ex =
                    new GdrException("Unable to obtain lock on deinstall-info.");
                _log.throwing(DeInstallInfoHelper.class.getName(),
                              "mergeDeInstallInfo", ex);
                throw ex;
            }

            synchronized(_deInstallInfoSaveLock) {
                DeInstallInfo dii = null;
                try {
                    FileChannel fileChannel =
                        NioFileLockService.getFileChannel(deInstallInfoPath);
                    // An empty channel means there is no content yet, and the passed info is saved
                    // as it is. Otherwise the disk content is the merge target, so its entries are
                    // kept and the new ones merged into it.
                    if (fileChannel.size() > 0) {
                        dii = this.getDeInstallInfo(fileChannel);
                    }
                    if (dii == null) {
                        dii = deInstallInfo;
                    } else {
                        mergeDeInstallInfos(dii, deInstallInfo);
                    }
                    // Unlike saveDeInstallInfo, counts below 2 are not pruned on this path.
                    sortDeInstallInfo(dii);
                    this.save(dii, fileChannel);
                } finally {
                    NioFileLockService.releaseFileLock(deInstallInfoPath);
                }
            }
        }
    }

    /**
     * Helper method to lookup a specific component
     * object inside DeInstallInfo based on name/version.
     * @param deInstallInfo DeInstallInfo object with components to search.
     * @param componentName String with component name to search for.
     * @param componentVersion String with component version to search for.
     * @return DeInstallComponent or null if not found.
     */
    public DeInstallComponent
        getComponentFromDeInstallInfo(DeInstallInfo deInstallInfo,
                                      String componentName,
                                      String componentVersion) {
        DeInstallComponent component = null;
        if (deInstallInfo != null) {
            // Both name and version must be non-empty, otherwise null is returned. Matching is
            // exact and case-sensitive through equals, and the first match wins.
            if (!StringUtil.isNullOrEmpty(componentName) &&
                !StringUtil.isNullOrEmpty(componentVersion)) {
                    List<DeInstallComponent> comps =
                        deInstallInfo.getComponents();
                if (comps != null && !comps.isEmpty()) {
                    for (DeInstallComponent comp : comps) {
                        if (comp.getName().equals(componentName) &&
                            comp.getVersion().equals(componentVersion)) {
                            component = comp;
                            break;
                        }
                    }
                }
            }
        }
        return component;
    }

    /**
     * Helper method to lookup a specific feature
     * object inside DeInstallInfo based on name/version.
     * @param deInstallInfo DeInstallInfo object with
     * features to search.
     * @param featureName String with feature name to search for.
     * @param featureVersion String with feature version to search for.
     * @return DeInstallFeature or null if not found.
     */
    public DeInstallFeature
    getFeatureFromDeInstallInfo(DeInstallInfo deInstallInfo,
                                String featureName,
                                String featureVersion) {
        DeInstallFeature feature = null;
        if (deInstallInfo != null) {
            // Same rules as the component lookup: non-empty name and version, exact match, first
            // hit.
            if (!StringUtil.isNullOrEmpty(featureName) &&
                !StringUtil.isNullOrEmpty(featureVersion)) {
                    List<DeInstallFeature> features =
                        deInstallInfo.getFeatures();
                    if (features != null && !features.isEmpty()) {
                        for (DeInstallFeature ftr : features) {
                            if (ftr.getName().equals(featureName) &&
                                ftr.getVersion().equals(featureVersion)) {
                                feature = ftr;
                                break;
                            }
                        }
                    }
            }
        }
        return feature;
    }

    /**
     * Removes a component from the DeInstallInfo
     * object based on passed in name/version.
     * @param deInstallInfo DeInstallInfo object with components to search.
     * @param componentName String with component name to search for.
     * @param componentVersion String with component version to search for.
     * @return Was there a change to DeInstallInfo because of the removal.
     */
    public boolean
        removeComponentFromDeInstallInfo(DeInstallInfo deInstallInfo,
                                         String componentName,
                                         String componentVersion) {
        boolean changed = false;
        if (deInstallInfo != null) {
            if (!StringUtil.isNullOrEmpty(componentName) &&
                !StringUtil.isNullOrEmpty(componentVersion)) {
                    List<DeInstallComponent> comps =
                        deInstallInfo.getComponents();
                    if (comps != null && !comps.isEmpty()) {
                        Iterator<DeInstallComponent> it = comps.iterator();
                        while (it.hasNext()) {
                            DeInstallComponent comp = it.next();
                            if (comp.getName().equals(componentName) &&
                                comp.getVersion().equals(componentVersion)) {
                                // Only the first match is removed; any later entry with the same
                                // name and version stays.
                                it.remove();
                                changed = true;
                                break;
                            }
                        }
                        if (changed) {
                            deInstallInfo.setComponents(comps);
                        }
                    }
            }
        }
        return changed;
    }

    /**
     * Removes a feature from the DeInstallInfo
     * object based on passed in name/version.
     * @param deInstallInfo DeInstallInfo object with
     * features to search.
     * @param featureName String with feature name to search for.
     * @param featureVersion String with feature version to search for.
     * @return Was there a change to DeInstallInfo because of the removal.
     */
    public boolean
        removeFeatureFromDeInstallInfo(DeInstallInfo deInstallInfo,
                                       String featureName,
                                       String featureVersion) {
        boolean changed = false;
        if (deInstallInfo != null) {
            if (!StringUtil.isNullOrEmpty(featureName) &&
                !StringUtil.isNullOrEmpty(featureVersion)) {
                    List<DeInstallFeature> features =
                        deInstallInfo.getFeatures();
                    if (features != null && !features.isEmpty()) {
                        Iterator<DeInstallFeature> it = features.iterator();
                        while (it.hasNext()) {
                            DeInstallFeature feature = it.next();
                            if (feature.getName().equals(featureName) &&
                                feature.getVersion().equals(featureVersion)) {
                                // Only the first matching feature is removed.
                                it.remove();
                                changed = true;
                                break;
                            }
                        }
                        if (changed) {
                            deInstallInfo.setFeatures(features);
                        }
                    }
            }
        }
        return changed;
    }

    /**
     * Adds the list of extra files to a component or feature in DeInstallInfo.
     * @param home Base path to the 
     * Oracle home (path to make the extra files relative to)
     * @param name Name of the component or feature
     * @param version Version of the component or feature
     * @param files Collection of extra files that should be added to the deinstall info
     * @param isFeature Indicates if files are for a feature (true) or a component (false)
     * @throws GdrException
     * @throws IOException
     * @throws DataHandlerException
     */
    public void addExtraFilesToDeInstallInfo(File home, String name, 
                                             String version, Collection<File> files, 
                                             boolean isFeature)
        throws GdrException, IOException, DataHandlerException {
        Path homePath = NioHelper.getInstance().getPath(home);
        Collection<Path> filePaths = new ArrayList<Path>();
        for (File file : files) {
            // Paths.get uses the default file system, while the home is converted through
            // NioHelper.
            filePaths.add(Paths.get(file.toString()));
        }
        addExtraFilesToDeInstallInfo(homePath, name, version, filePaths, isFeature);
    }

    /**
     * Adds the list of extra files to a component or feature in DeInstallInfo.
     * @param home Base path to the 
     * Oracle home (path to make the extra files relative to)
     * @param name Name of the component or feature
     * @param version Version of the component or feature
     * @param files Collection of extra files that should be added to the deinstall info
     * @param isFeature Indicates if files are for a feature (true) or a component (false)
     * @throws GdrException
     * @throws IOException
     * @throws DataHandlerException
     */
    @SuppressWarnings("unchecked")
    public void addExtraFilesToDeInstallInfo(Path home, String name, String version, 
                                             Collection<Path> files, boolean isFeature)
        throws GdrException, IOException, DataHandlerException {
        if (home != null && Files.isDirectory(home)) {
            // The new info holds only the files of this call; saveMergedDeInstallInfo then merges
            // it into whatever is already on disk.
            DeInstallInfo deInstallInfo = getRootWrapper();
            addExtraFilesToDeInstallInfo(deInstallInfo, name, 
                                                     version, files, 
                                                     isFeature, home);
            // Target is home/inventory/deinstall/deinstall-info.xml, built from the literal
            // "inventory" rather than Home.getInventoryDirectory used by the other home methods.
            saveMergedDeInstallInfo(deInstallInfo,
                                    getDeInstallInfoFilePath(home.resolve("inventory")));
        } else {
            GdrException ex = new GdrException("The home specified was null or was not a directory.");
            _log.throwing(DeInstallInfoHelper.class.getName(), "addExtraFilesToDeInstallInfo", ex);
            throw ex;
        }
    }

    /**
     * Adds the given files, relative to the Oracle home, to the component
     * or feature in the deInstallInfo, and updates the reference counts
     * of already tracked paths.
     * 
     * @param deInstallInfo deInstallInfo to add extra files to.
     * @param name Name of the component or feature
     * @param version Version to be used 
     * @param files All files associated to the Component or Feature.
     * @param isFeature Indicates if files are for a component or feature.
     * @param oracleHomePath Oracle home 
     * @throws GdrException
     */
    @SuppressWarnings("unchecked")
    public synchronized void
        addExtraFilesToDeInstallInfo(DeInstallInfo deInstallInfo, String name,
                                     String version,
                                     Collection<Path> files, boolean isFeature,
                                     Path oracleHomePath)
            throws GdrException {
        // Synchronized on this instance only; every instance created with a class loader has its
        // own monitor, and _deInstallInfoSaveLock is not taken here.
        String path = null;
        // For safety just skip if files is null or empty
        if (files != null && !files.isEmpty()) {
            // Name and version are checked only when there are files; a null or empty collection
            // returns without checks or changes.
            if (StringUtil.isNullOrEmpty(name, true)) {
                GdrException ex = new GdrException("The name was null or empty.");
                _log.throwing(DeInstallInfoHelper.class.getName(), 
                              "addExtraFilesToDeInstallInfo", ex);
                throw ex;
            }
            if (StringUtil.isNullOrEmpty(version, true)) {
                GdrException ex = new GdrException("The version was null or empty.");
                _log.throwing(DeInstallInfoHelper.class.getName(), 
                              "addExtraFilesToDeInstallInfo", ex);
                throw ex;
            }
            // Each added file is counted once
            Map<String, Integer> overwritten = new HashMap<String, Integer>();
            if (isFeature) {
                DeInstallFeature feature =
                    new DeInstallFeature(name, version);
                List<DeInstallFeature> features =
                    deInstallInfo.getFeatures();
                boolean featureAdded = false;
                // A null list is replaced by a new one; it gets set back because featureAdded is
                // then true.
                if (features == null) {
                    features = new ArrayList<DeInstallFeature>();
                }
                // Matched through DeInstallFeature.equals; an existing feature is reused and its
                // file list extended, otherwise the new one is appended.
                int index = features.indexOf(feature);
                if (index > -1) {
                    feature = features.get(index);
                } else {
                    features.add(feature);
                    featureAdded = true;
                }
                List<DeInstallInfoFile> difs = feature.getFiles();
                if (difs == null) {
                    difs = new ArrayList<DeInstallInfoFile>();
                }
                for (Path p : files) {
                    path = makeRelativePath(oracleHomePath.toString(), p.toString());
                    // Each path counts once per call, since put replaces any earlier value for the
                    // same key.
                    overwritten.put(p.toString(), 1);
                    // Appended without a duplicate check, unlike mergeDeInstallInfos, so adding
                    // the same path twice lists it twice.
                    difs.add(new DeInstallInfoFile(path));
                }
                feature.setFiles(difs);
                if (featureAdded) {
                    deInstallInfo.setFeatures(features);
                }
            } else {
                DeInstallComponent comp =
                    new DeInstallComponent(name, version);
                List<DeInstallComponent> components =
                    deInstallInfo.getComponents();
                boolean compAdded = false;
                if (components == null) {
                    components = new ArrayList<DeInstallComponent>();
                }
                // Same matching as for features, through DeInstallComponent.equals.
                int index = components.indexOf(comp);
                if (index > -1) {
                    comp = components.get(index);
                } else {
                    components.add(comp);
                    compAdded = true;
                }
                List<DeInstallInfoFile> difs = comp.getFiles();
                if (difs == null) {
                    difs = new ArrayList<DeInstallInfoFile>();
                }
                for (Path p : files) {
                    path = makeRelativePath(oracleHomePath.toString(), p.toString());
                    overwritten.put(p.toString(), 1);
                    difs.add(new DeInstallInfoFile(path));
                }
                comp.setFiles(difs);
                if (compAdded) {
                    deInstallInfo.setComponents(components);
                }
            }
            // add is false, so only paths that already have a ref count go up by one; new paths
            // get no entry. Ref counts are keyed by the absolute path string as given, while the
            // file entries above hold the home-relative form.
            updateDeInstallRefCounts(deInstallInfo, overwritten, false);
        }
    }
    
    /**
     * Updates the reference counts for the given paths. Existing counts are
     * increased; missing ones are only created when add is true.
     * 
     * @param deInstallInfo DeInstallInfo to update reference counts for.
     * @param overwritten Map of overwritten file paths and their count.
     * @param add Whether to create a reference count for paths not yet tracked
     */
    public void updateDeInstallRefCounts(DeInstallInfo deInstallInfo,
                                         Map<String, Integer> overwritten, boolean add) {
        if (overwritten != null && !overwritten.isEmpty()) {
            // deInstallInfo must be non-null once overwritten has entries; a null list is replaced
            // and always set back.
            List<DeInstallRefCount> refCounts = deInstallInfo.getRefCounts();
            if (refCounts == null) {
                refCounts = new ArrayList<DeInstallRefCount>();
            }
            for (String path : overwritten.keySet()) {
                DeInstallRefCount refCount = new DeInstallRefCount(path);
                int index = refCounts.indexOf(refCount);
                if (index > -1) {
                    refCount = refCounts.get(index);
                    // Existing entries grow by the given value whether or not add is set, e.g. 2
                    // plus 1 gives 3.
                    refCount.setCount(refCount.getCount() + overwritten.get(path));
                } else {
                    if (add) {
                        // A new entry starts one above the given value, so a first overwrite with
                        // value 1 yields 2 and survives the pruning of counts below 2 in
                        // saveDeInstallInfo.
                        refCount.setCount(overwritten.get(path) + 1);               
                        refCounts.add(refCount);
                    }
                }
            }
            deInstallInfo.setRefCounts(refCounts);
        }
    }

    /**
     * Returns all extra files installed with the component from deinstallInfo
     * @param home Base path 
     * to the Oracle home (path to resolve the extra files paths relative to)
     * @param deInstallInfo The DeInstallInfo that will have the files removed
     * @param component The component to retrieve all extra files for
     *
     * @return Returns all files installed with the component (sorted in case of nested directories)
     */
    public Collection<Path> getExtraFilesFromDeInstallInfo(Path home, DeInstallInfo deInstallInfo,
                                                           Component component)
        throws GdrException {
        if (component != null && deInstallInfo != null) {
            DeInstallComponent comp =
                getComponentFromDeInstallInfo(deInstallInfo, component.getName(), 
                                              component.getVersion());
            if (comp != null) {
                return getExtraFilesFromDeInstallInfo(home, comp.getFiles());
            }
        }
        // Null when an argument is null or no entry matches; removeExtraFiles accepts null.
        return null;
    }

    /**
     * Returns all extra files installed with the featureset from deinstallInfo
     * @param home Base path 
     * to the Oracle home (path to resolve the extra files paths relative to)
     * @param deInstallInfo The DeInstallInfo that will have the feature removed
     * @param feature The feature to retrieve all extra files for
     * @return Returns all files installed with the feature (sorted in case of nested directories)
     */
    public Collection<Path> getExtraFilesFromDeInstallInfo(Path home, DeInstallInfo deInstallInfo,
                                                           FeatureSet feature)
        throws GdrException {
        if (feature != null && deInstallInfo != null) {
            DeInstallFeature dif =
                getFeatureFromDeInstallInfo(deInstallInfo, feature.getName(), 
                                              feature.getVersion());
            if (dif != null) {
                return getExtraFilesFromDeInstallInfo(home, dif.getFiles());
            }
        }
        return null;
    }

    /**
     * Removes the files installed with the component from deinstallInfo
     * @param deInstallInfo The DeInstallInfo that will have the files removed
     * @param home Base path to the Oracle home 
     * (home header bean to resolve the extra files paths relative to)
     * @param component The component to retrieve all extra files for
     * @return Has there been a change in the DeInstallInfo object 
     * due to the removal of component files.
     */
    public boolean removeComponentFiles(DeInstallInfo deInstallInfo, Home home,
                                        Component component)
        throws GdrException {
        boolean changed = false;
        if (deInstallInfo != null && home != null && component != null) {
            // Files are removed from disk before the entry is dropped; the return value reflects
            // only the entry removal. A missing entry deletes nothing and returns false.
            removeExtraFiles(getExtraFilesFromDeInstallInfo(home.getHomePath(), deInstallInfo, component));
            changed = removeComponentFromDeInstallInfo(deInstallInfo, component.getName(), 
                                                       component.getVersion());
        }
        return changed;
    }

    /**
     * Removes the files installed with the featureset from deinstallInfo
     * @param deInstallInfo The DeInstallInfo that will have the feature removed
     * @param home Base path to the Oracle home 
     * (home header bean to resolve the extra files paths relative to)
     * @param featureSet The featureSet to retrieve all extra files for
     * @return Has there been a change in the DeInstallInfo object 
     * due to the removal of feature files.
     */
    public boolean removeFeatureSetFiles(DeInstallInfo deInstallInfo, Home home,
                                         FeatureSet featureSet)
        throws GdrException {
        boolean changed = false;
        if (deInstallInfo != null && home != null && featureSet != null) {
            // Same order as for components: disk files first, then the entry.
            removeExtraFiles(getExtraFilesFromDeInstallInfo(home.getHomePath(), deInstallInfo,
                                                          featureSet));
            changed = removeFeatureFromDeInstallInfo(deInstallInfo, featureSet.getName(), 
                                                   featureSet.getVersion());
        }
        return changed;
    }

    /**
     * Removes the given files from the system in the order of the collection.
     * Files that could not be deleted are registered with the deinstaller shutdown hook.
     * @param files File collection to be removed
     */
    private void removeExtraFiles(Collection<Path> files) {
        if (files != null) {
            for (Path file : files) {
                try {
                    // A failed delete is ignored here; whatever still exists afterwards, such as a
                    // non-empty directory, goes to DeInstallerShutdownHook, with true passed for
                    // anything that is not a directory.
                    Files.deleteIfExists(file);
                } catch (IOException ignore) {}
                if (Files.exists(file)) {
                    DeInstallerShutdownHook.add(file, !Files.isDirectory(file));
                }
            }
        }
    }

    /**
     * Returns a list of files to delete including sub folders contained 
     * in deInstallInfo for the component.
     * 
     * @param home Base path to the Oracle home (path to resolve the extra files paths relative to)
     * @param deInstallFiles List of DeInstallInfo files (entry in deInstall-info with path info)
     *
     * @return File list including directory structure 
     * and all files to remove, in reverse order.
     * 
     * @throws GdrException
     */
    private Collection<Path> getExtraFilesFromDeInstallInfo(Path home,
                                                           List<DeInstallInfoFile> deInstallFiles)
        throws GdrException {
        // Reverse natural order puts a deeper path before its ancestors, e.g. "/oh/lib/x" before
        // "/oh/lib", so removeExtraFiles deletes contents before the directories holding them. The
        // set also drops duplicates between the directory walk and the parent prefixes below.
        Set<Path> files = new TreeSet<Path>(Collections.reverseOrder());
        if (deInstallFiles != null && !deInstallFiles.isEmpty()) {
            for (DeInstallInfoFile deInstallFile : deInstallFiles) {
                String path = deInstallFile.getPath();
                String parentPath = "";
                // This call converts the path to be based on the actual oracle home
                Path filePath = makeAbsolutePath(home, path);

                // Only an existing directory is walked; a recorded file or a missing path goes
                // straight to the parent-prefix handling.
                if (Files.isDirectory(filePath)) {
                    // Depth-first walk of the recorded directory. Only directories are added to
                    // the set, including the recorded one when it is popped; regular files reached
                    // during the walk are popped and not added.
                    Stack<Path> deleteQueue = new Stack<Path>();

                    deleteQueue.add(filePath);

                    while (!deleteQueue.isEmpty()) {
                        Path deletePath = deleteQueue.pop();
                        if (Files.isDirectory(deletePath)) {
                            try (DirectoryStream<Path> candidateFiles =
                                Files.newDirectoryStream(deletePath)) {
                                if (candidateFiles != null) {
                                    for (Path newFile : candidateFiles) {
                                        deleteQueue.push(newFile);
                                    }
                                }
                            } catch (IOException | DirectoryIteratorException e) {
                                throw new GdrException(e);
                            } finally {
                                // Added in finally so the directory is recorded even when listing
                                // it fails, but the GdrException still propagates and the set is
                                // never returned in that case.
                                files.add(deletePath);
                            }
                        }
                    }
                }
                //Break up the path of the file to be deleted and add the 
                //individual parent directories so that when doing a
                //treeset removal all is valid.
                for (String subDir : path.split(Pattern.quote(File.separator))) {
                    if (!subDir.isEmpty()) {
                        // Example: stored path "/lib/x/a.jar" adds "/lib", "/lib/x" and
                        // "/lib/x/a.jar", each resolved under home, so the recorded entry itself
                        // and every ancestor below the home become deletion candidates. Ancestors
                        // that still hold other files cannot be removed by Files.deleteIfExists
                        // and end up with the shutdown hook.
                        parentPath += File.separator+subDir;
                        Path absoluteParentPath =
                            makeAbsolutePath(home, parentPath);
                        files.add(absoluteParentPath);
                    }
                }
            }
            return files;
        }
        // Null, not an empty collection, when no files are recorded.
        return null;
    }

    /**
     * Convenience method to convert the oraHome and filePath into a valid relative path.
     *
     * @param oraHome String Oracle home path
     * @param filePath String absolute file path
     * @return A String representing a relative file path or basically a substring based off oraHome.
     *
     * @throws GdrException
     */
    private String makeRelativePath(String oraHome,
                                          String filePath)
            throws GdrException {
        // Both arguments must be non-empty; there is no fallback for a missing home.
        if (oraHome == null || oraHome.isEmpty()) {
            GdrException ex = new GdrException("oraHome was null or empty.");
            _log.throwing(DeInstallInfoHelper.class.getName(),
                          "makeRelativePath", ex);
            throw ex;
        }
        if (filePath == null || filePath.isEmpty()) {
            GdrException ex = new GdrException("filePath was null or empty.");
            _log.throwing(DeInstallInfoHelper.class.getName(),
                          "makeRelativePath", ex);
            throw ex;
        }
        if (filePath.contains(oraHome)) {
            // Cuts oraHome.length() characters from the front whenever oraHome appears anywhere in
            // filePath, keeping the leading separator. Example: home "/u01/oh" and
            // "/u01/oh/lib/a.jar" give "/lib/a.jar". A path not containing oraHome is stored
            // unchanged.
            return filePath.substring(oraHome.length());
        } else {
            return filePath;
        }
    }

    /**
     * Convenience method used to convert a oraHome and a relative filePath 
     * to a properly formed absolute file path.
     *
     * @param homePath Path representing Oracle home
     * @param filePath String with relative path
     * @return Absolute file Path based off of path info
     *
     * @throws GdrException
     */
    private Path makeAbsolutePath(Path homePath, String filePath) throws GdrException {
        if (homePath == null) {
            GdrException ex = new GdrException("oraHome was null or empty.");
            _log.throwing(DeInstallInfoHelper.class.getName(),
                          "makeAbsolutePath", ex);
            throw ex;
        }

        if (filePath == null || filePath.isEmpty()) {
            GdrException ex = new GdrException("filePath was null or empty.");
            _log.throwing(DeInstallInfoHelper.class.getName(),
                          "makeAbsolutePath", ex);
            throw ex;
        }
        // Drops the first character, expected to be the separator left by makeRelativePath:
        // "/lib/a.jar" resolves to home/lib/a.jar. Every stored path must therefore begin with
        // exactly one separator character.
        return homePath.resolve(filePath.substring(1));
    }

}
