/*
 * Chooses the Java home an installation should use and answers system property queries, keeping
 * one instance per normalized Oracle home path. getInstance looks up or builds the instance, and
 * the constructor runs loadJVMInfo, which calls loadJDKHome to set the Java location and then
 * takes a snapshot of the running JVM's system properties. loadJDKHome uses a valid user-supplied
 * home first, then searches the installer's selected features for jdk, jrockit or jre components,
 * and finally falls back to the running JVM. getProperty answers java.home from that chosen
 * location and answers every other property from the snapshot.
 */
package com.oracle.cie.gdr.utils;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.FileMap;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.helpers.DistributionHelper;
import com.oracle.cie.gdr.installation.InstallerWrapper;
import com.oracle.cie.gdr.nio.NioHelper;
import com.oracle.cie.nextgen.common.utils.JavaHomeHelper;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class JDKQueryUtils 
{
    //Logger
    private static final Logger _logger = Logger.getLogger (JDKQueryUtils.class.getName());
    
    /**
     * Keyed by normalized home path. A later getInstance call for the same path returns the cached
     * instance even if it passes a different installer or javaHome.
     */
    private static Map<Path,JDKQueryUtils> _instances = new HashMap<>();
    
    private InstallerWrapper    _installer;
    /**
     * Set by loadJDKHome. Stays null when the only candidate is an extracted running JVM.
     */
    private String              _javaLoc         = null;
    private Path                _oracleHomeLoc   = null;
    /**
     * Snapshot of the running JVM's properties, taken once in loadJVMInfo. It does not describe
     * the JVM at _javaLoc.
     */
    private Map<String,String>  _systemProperties = null;
    
    //system properties
    public static final String JAVA_HOME = "java.home";
    public static final String JAVA_VENDOR = "java.vendor";
    /**
     * getProperty answers this key from sun.arch.data.model, a data model such as "64", not from
     * os.arch.
     */
    public static final String JAVA_ARCH = "java.arch";
    public static final String OS_NAME = "os.name";
    
    /**
     * Retrieve an instance of the JDKQueryUtils class
     * 
     * @param installer
     * @param javaHome
     * @return
     * @throws GdrException
     */
    public static JDKQueryUtils getInstance(InstallerWrapper installer, String javaHome) throws GdrException
    {
        return getInstance(null, installer, javaHome);
    }
    
    /**
     * Retrieve an instance of the JDKQueryUtils class
     * 
     * @param oracleHome
     * @param installer
     * @param javaHome
     * @return
     * @throws GdrException
     */
    public static JDKQueryUtils getInstance(String oracleHome, InstallerWrapper installer, String javaHome) throws GdrException
    {
        Path homePath;
        // An explicit oracleHome wins over the installer's home. The installer is still passed on
        // and used for the component search.
        if ( oracleHome != null )
            homePath = NioHelper.getInstance().getPath(oracleHome);
        else if ( installer != null )
            homePath = installer.getHome().getHomePath();
        else
            throw new GdrException("Failed to create JDKQueryUtils instance since " + 
                                   "both oracleHome and installer were null.");
        // Normalizing makes equivalent spellings share one cache entry, e.g. "/u01/oh/../oh" and
        // "/u01/oh" both become "/u01/oh".
        homePath = homePath.normalize();
        JDKQueryUtils instance = _instances.get(homePath);
        if ( instance == null )
        {
            // If the constructor throws GdrException, nothing is cached and the next call tries
            // again.
            instance = new JDKQueryUtils(homePath, installer, javaHome);
            _instances.put(homePath, instance);
        }
        return instance;
    }
    
    /**
     * Constructor
     * @param oracleHome
     * @param installer
     * @param javaHome
     * @throws GdrException
     */
    public JDKQueryUtils(Path oracleHome, 
                         InstallerWrapper installer, 
                         String javaHome) throws GdrException
    {
        // Both fields must be set before loadJVMInfo runs, because loadJDKHome needs both the home
        // path and the installer to search components.
        this._oracleHomeLoc = oracleHome;
        this._installer = installer;
        loadJVMInfo(javaHome);
    }
    
    protected void loadJVMInfo(String javaHome) throws GdrException
    {
        try 
        {
            loadJDKHome(javaHome);
        }
        catch ( Exception e )
        {
            // IOException and DataHandlerException from the search are wrapped here, so the
            // constructor fails before any properties are loaded.
            throw new GdrException(e);
        }
        final RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();
        _systemProperties = runtimeBean.getSystemProperties();
    }
    
    /**
     * Retrieves the location of the installed JVM
     * @return  java home location
     * @throws GdrException 
     */
    public String getJavaLoc() throws GdrException
    {
        // May be null when no home could be chosen.
        return _javaLoc;
    }
    
    /**
     * Retrieves a system property
     * @param property
     * @return 
     * @throws GdrException 
     */
    public String getProperty(String property) throws GdrException
    {
        // A null home makes every lookup return null, java.home included.
        if (this._oracleHomeLoc == null)
        {
            _logger.finest("Oracle Home location is null or empty");
            return null;
        }
        
        if (this._systemProperties == null || this._systemProperties.isEmpty())
        {
            _logger.finest("System properties are null or empty");
            return null;
        }

        if (StringUtil.isNullOrEmpty(property))
        {
            _logger.finest("Requested property \"" + property + "\" is null or empty");
            return null;
        }

        // Matching ignores case, so "JAVA.HOME" also returns the chosen location rather than the
        // running JVM's java.home.
        if (property.equalsIgnoreCase(JDKQueryUtils.JAVA_HOME))
            return this.getJavaLoc();
        // The vendor string is reduced to a short name by the first substring that matches,
        // checked in order: "Sun Microsystems Inc." gives "Sun" and "Oracle Corporation" gives
        // "Oracle". A vendor that matches none of them returns null.
        if (property.equalsIgnoreCase(JDKQueryUtils.JAVA_VENDOR))
        {
            String javaVendor = null;
            String vendor = this._systemProperties.get(property);
            if (vendor != null)
            {
                vendor = vendor.toLowerCase();
                if (vendor.contains("sun"))
                    javaVendor = "Sun";
                else if (vendor.contains("oracle"))
                    javaVendor = "Oracle";
                else if (vendor.contains("ibm"))
                    javaVendor = "IBM";
                else if (vendor.contains("hp") || vendor.contains("hewlett") )
                    javaVendor = "HP";
            }
            return javaVendor;    
        }    
        if (property.equalsIgnoreCase(JDKQueryUtils.JAVA_ARCH))
            return this._systemProperties.get("sun.arch.data.model");
        
        // Any other key is looked up in the snapshot exactly as spelled by the caller.
        return this._systemProperties.get(property);
    }
    
    /**
     * Loads the JDK home for the current component
     * @param userJdkHome a location for the jdk (specified by the user)
     * @throws java.io.IOException 
     * @throws com.oracle.cie.gdr.utils.GdrException 
     * @throws com.oracle.cie.common.dao.DataHandlerException 
     */
    private void loadJDKHome (String userJdkHome) throws IOException, 
                                                              GdrException, 
                                                              DataHandlerException
    {
        // Keys are the lowercase component types "jdk", "jre" or "jrockit". A later hit of the
        // same type overwrites an earlier one.
        HashMap<String,String> javaHomes = new HashMap<>();
        if ( !StringUtil.isNullOrEmpty(userJdkHome, true) )
        {
            // Canonicalizing resolves symlinks before the home check. A user path that is neither
            // a JDK home nor a JRE home is dropped, which lets the installer search run.
            userJdkHome = getCanonicalPath(userJdkHome).toString();
            //we can't trust that a user-specified JAVA_HOME was well-formed
            if ( JavaHomeHelper.isJdkHome(userJdkHome) )
                javaHomes.put("jdk", userJdkHome);
            else if ( JavaHomeHelper.isJreHome(userJdkHome) )
                javaHomes.put("jre", userJdkHome);
        }
        
        //If we were passed a JDK home, we don't need to try and query for one
        //and if _oracleHomeLoc or the installer is null, then we don't have all the
        //info we need to query for a JDK
        if ( javaHomes.isEmpty() && _oracleHomeLoc != null && _installer != null )
        {
            // All selected features and their components are scanned. Only components whose type
            // is jdk, jre or jrockit contribute.
            Set<FeatureSet> features = _installer.getSelectedFeatures();
            if ( features != null && !features.isEmpty() )
            {
                for (FeatureSet feature : features)
                {
                    Set<Component> components = _installer.getComponents(feature);
                    if ( components == null || components.isEmpty() )
                        continue;
                    
                    for ( Component component : components )
                    {
                        // With no declared type, the text after the last dot of the name is used,
                        // e.g. "oracle.jdk" gives "jdk". A name ending in a dot yields no type and
                        // is skipped.
                        String type = component.getType();
                        if (type == null) 
                        {
                            String name = component.getName();
                            if (name != null) 
                            {
                                int index = name.lastIndexOf(".");
                                if (index > -1 && name.length() > (index + 1)) 
                                {
                                    type = name.substring(index + 1);
                                }
                            }
                        }
                        if ( StringUtil.isNullOrEmpty(type) )
                            continue;
                        
                        // Lowercasing lets types such as "JDK" match the checks below and serve as
                        // map keys.
                        type = type.toLowerCase();
                        // Map the component type to its home relative to the root dir
                        String relativeHome;
                        // Maps each type to its home under the component's root dir: jrockit to
                        // "jrockit", jre to "jdk/jre" (with the platform separator), and jdk to
                        // "jdk".
                        if ( type.equals("jrockit") )
                            relativeHome = "jrockit";
                        else if( type.equals("jre") )
                            relativeHome = "jdk" + File.separator + "jre";
                        else if( type.equals("jdk") )
                            relativeHome = "jdk";
                        else
                            continue;

                        List<FileMap> fileMaps = component.getFileMaps();
                        if ( fileMaps != null && !fileMaps.isEmpty() )
                        {
                            for (FileMap fileMap : fileMaps)
                            {
                                // Only packaged file maps with a symbol are used, and only the
                                // first root dir returned for that symbol.
                                if (fileMap.isPackaged()) 
                                {
                                    String symbol = fileMap.getSymbol();
                                    if (symbol != null) 
                                    {
                                        Collection<String> dirs = DistributionHelper.getInstance().getRootDirsForSymbol(
                                                                     _installer.getDistribution().getDirectoryMap(), symbol);
                                        if ( dirs != null && !dirs.isEmpty() )
                                        {
                                            String dir = dirs.iterator().next();
                                            // Example: home /u01/oh, root dir "x", type jdk
                                            // resolves to /u01/oh/x/jdk.
                                            Path fileJava = _oracleHomeLoc.resolve(dir + File.separator + relativeHome);
                                            Path realPath = getCanonicalPath(fileJava);
                                            if (Files.exists(realPath))
                                                _logger.finest("Found " + type + " in " + realPath);
                                            else
                                                _logger.finest("Java home found but does not exist: " + realPath);
                                            //Add it even if it doesn't exist
                                            javaHomes.put(type, realPath.toString());
                                            // Only the first usable file map of each component is
                                            // taken. Later components are still scanned and may
                                            // replace the entry for the same type.
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        
        // Prefer a JDK, then a JRockit, then a JRE; fall back to the
        // JVM we're running on only if none was found
        if ( javaHomes.containsKey("jdk") )
            _javaLoc = javaHomes.get("jdk");
        else if ( javaHomes.containsKey("jrockit") )
            _javaLoc = javaHomes.get("jrockit");
        else if ( javaHomes.containsKey("jre") ) 
            _javaLoc = javaHomes.get("jre");
        else
        {
            //Convert java.home to a JDK home if possible
            String jreLoc = System.getProperty("java.home");
            // Fallback to the JVM running this code. If it is an extracted Java home, _javaLoc
            // stays null and only a warning is logged.
            if ( !JavaHomeHelper.isExtractedJavaHome(jreLoc) )
            {
                // Tries to map the running JRE home to an enclosing JDK home. A null result means
                // none was found, so java.home is used as is.
                String jdkLoc = JavaHomeHelper.getJdkHomeFromJreHome(jreLoc);
                if ( jdkLoc != null )
	                _javaLoc = jdkLoc;
                else
                {
                	// return jre location, which may be correct
                    _javaLoc = jreLoc;
                }
            }
            else
                _logger.warning("Can't determine Java Home: only candidate is the executing extracted JVM: " + jreLoc);
        }
    }
    
    public static Path getCanonicalPath(String pathStr)
    {
        // Blank strings are rejected, and the text is trimmed before it becomes a path.
        if ( pathStr == null || pathStr.trim().isEmpty() )
            throw new IllegalArgumentException("getCanonicalPath: null or empty path");
        Path path = NioHelper.getInstance().getPath(pathStr.trim());
        return getCanonicalPath(path);
    }
    
    public static Path getCanonicalPath(Path path)
    {
        if ( path == null )
            throw new IllegalArgumentException("getCanonicalPath: null path");
        try
        {
           // toRealPath resolves symlinks and needs the path to exist. On IOException the
           // unresolved absolute path is returned instead, so loadJDKHome can still record a Java
           // home that does not exist.
           return path.toRealPath();
        } 
        catch (IOException ex)
        {
            return path.toAbsolutePath();
        }
    }
}
