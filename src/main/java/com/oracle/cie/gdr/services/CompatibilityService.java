package com.oracle.cie.gdr.services;

import com.oracle.cie.common.JarClassLoader;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Logger;

/**
 * Provides methods for accessing OUI jars of other versions.
 *
 */
public class CompatibilityService {

    private static final Logger _log = Logger.getLogger(CompatibilityService.class.getName());
    /**
     * Created eagerly when the class loads. The class holds no per-call state, so one instance
     * serves all callers.
     */
    private static CompatibilityService _instance = new CompatibilityService();
    private static final String OUI_DIR = "oui";
    private static final String MODULES_DIR = "modules";
    private static final String NEXTGEN_JAR_NAME = "com.oracle.cie.gdr_1.0.0.0.jar";
    private static final String COMDEV_JAR_NAME = "com.oracle.cie.comdev_7.0.0.0.jar";
    private static final String VERSION_CLASS_NAME = "com.oracle.cie.gdr.Version";

    /**
     * Gets the compatibility helper singleton instance.
     *
     * @return Compatibility instance
     */
    public static CompatibilityService getInstance() {
        return _instance;
    }

    /**
     * Private constructor to enforce singletons.
     */
    private CompatibilityService() {}

    /**
     *  Get the nextgen gdr version from an oracle home.
     *
     * @param oracleHome Oracle home to get the nextgen GDR version from.
     * @return The nextgen GDR version
     * @throws Exception
     */
    public String getNextGenVersion(File oracleHome) throws Exception {
        // Loads from <oracleHome>/oui/modules/OraInstaller.jar. A new loader is built on every
        // call; nothing is cached.
        JarClassLoader jarClassLoader = new JarClassLoader(oracleHome.getAbsolutePath() + File.separator +
                                                   OUI_DIR + File.separator + MODULES_DIR +
                                                   File.separator + "OraInstaller.jar", false, true);
        ClassLoader classLoader = jarClassLoader.load();

        String version = null;

        try {
            // Calls a static no-arg method. A null object makes process load the class by name,
            // and null argTypes and args mean an empty parameter list.
            version = (String) process(VERSION_CLASS_NAME, null, "getVersion", null, null, classLoader);
            return version;
        } catch (Exception exception) {
            _log.warning("A nextgen version could not be obtained from the Oracle Home: " +
                         oracleHome.getAbsolutePath());
            // The warning is logged and the original exception is rethrown, so getLatestVersion
            // can treat this home as having no version.
            throw exception;
        }
    }

    /**
     * A helper method for performing reflection.
     *
     * @param className  Class name to perform reflection
     * @param o          Object to perform reflection
     * @param methodName Method to reflect
     * @param argTypes   Method argument types
     * @param args       Method arguments
     * @param classloader Classloader to use within reflection, if null a delegate classloader of this class is used.
     * @throws ClassNotFoundException
     * @throws NoSuchMethodException
     * @throws SecurityException
     * @throws IllegalAccessException
     * @throws IllegalArgumentException
     * @throws InvocationTargetException
     */
    private Object process(String className, Object o, String methodName, Class[] argTypes, Object[] args,
                           ClassLoader classloader) throws ClassNotFoundException, NoSuchMethodException,
                                                           SecurityException, IllegalAccessException,
                                                           IllegalArgumentException, InvocationTargetException {
        // When o is non-null, className is ignored and o's runtime class is used.
        // getDeclaredMethod finds only methods declared on that exact class, not inherited ones.
        // setAccessible lets private methods be called.
        Method m = null;
        if (classloader == null)
            classloader = getClass().getClassLoader();
        Class classZ = null;
        if (o != null) {
            classZ = o.getClass();
        } else {
            classZ = Class.forName(className, true, classloader);
        }
        m = classZ.getDeclaredMethod(methodName, argTypes);
        m.setAccessible(true);
        return m.invoke(o, args);
    }

    /**
     * Returns the higher of the two version strings.
     * This method helps dealing with versions like 2.0.10 and 2.0.8.6, 2.0.10 being the highest.
     *
     * @param version1 First version string.
     * @param version2 Second version string.
     *
     */
    private String getHighestVersion(String version1, String version2) {

        String[] versionParts1 = version1.split("\\.");
        String[] versionParts2 = version2.split("\\.");

        // Find out which array has the least number of items
        int maxLength = 0;
        if (versionParts2.length > versionParts1.length)
            maxLength = versionParts1.length;
        else if (versionParts1.length >= versionParts2.length) {
            maxLength = versionParts2.length;
        }

        for (int i = 0; i < maxLength; i++) {
            if (Integer.parseInt(versionParts1[i]) > Integer.parseInt(versionParts2[i])) {
                return version1;
            }
            if (Integer.parseInt(versionParts2[i]) > Integer.parseInt(versionParts1[i])) {
                return version2;
            }
        }
        if (versionParts2.length > versionParts1.length) {
            for (int i = maxLength; i < versionParts2.length; i++) {
                if (Integer.parseInt(versionParts2[i]) > 0)
                    return version2;
            }
        } else if (versionParts1.length >= versionParts2.length) {
            for (int i = maxLength; i < versionParts1.length; i++) {
                if (Integer.parseInt(versionParts1[i]) > 0)
                    return version1;
            }
        }
        // Ties return version1.
        return version1;
    }

    /**
     *  Get the highest version from different Oracle Homes.
     *
     * @param oracleHome1 Oracle home to get the GDR version from.
     * @param oracleHome2 Oracle home to get the GDR version from.
     * @throws Exception
     */
    public String getLatestVersion(File oracleHome1, File oracleHome2) throws Exception {

        String version1 = null;
        String version2 = null;
        // A failing home is not an error by itself. An exception is thrown only when neither home
        // yields a version, and a single usable version is returned without comparison.
        try {
            version1 = getNextGenVersion(oracleHome1);
        } catch (Exception exception) {
            // If the oracle home pointed out to us
            // is not valid this a headsup but we do not
            // return error here.
        }
        try {
            version2 = getNextGenVersion(oracleHome2);
        } catch (Exception exception) {
            // If the oracle home pointed out to us
            // is not valid this a headsup but we do not
            // return error here.
        }

        if ((version1 == null) && (version2 != null)) {
            _log.warning("Unable to obtain version for oracle home " + oracleHome1.getAbsolutePath() +
                         " will use version of oracle home " + oracleHome2.getAbsolutePath());
            return version2;
        } else if ((version2 == null) && (version1 != null)) {
            _log.warning("Unable to obtain version for oracle home " + oracleHome2.getAbsolutePath() +
                         " will use version of oracle home " + oracleHome1.getAbsolutePath());
            return version1;
        } else if ((version1 == null) && (version2 == null)) {
            throw new Exception("Unable to obtain versions for oracle home: " + oracleHome1.getAbsolutePath() +
                                "  and oracle home: " + oracleHome2.getAbsolutePath());
        }

        return getHighestVersion(version1, version2);
    }

    /**
     * Gets an isolated class loader with the OUI API available for the given oracle home.
     *
     * @param oracleHome Oracle home to find OUI API classes
     * @return JarClassLoader with access to nextgen OUI JARs
     */
    public ClassLoader getIsolatedClassLoader(File oracleHome) {
        // Same jar location as getNextGenVersion. Each call builds a separate loader, so classes
        // from two calls are not interchangeable.
        JarClassLoader jarClassLoader = new JarClassLoader(oracleHome.getAbsolutePath() + File.separator +
                                                   OUI_DIR + File.separator + MODULES_DIR +
                                                   File.separator + "OraInstaller.jar", false, true);
        return jarClassLoader.load();
    }

    /**
     * Gets an instance of a specific isolated nextgen OUI api class.
     *
     * @param oracleHome Oracle home for which we want to get an instance of a nextgen OUI api class.
     * @param className Name of the class for which we want to get an instance.
     *
     * @return Object instance from the nextgen OUI api class or null.
     */
    public Object getIsolatedInstance(File oracleHome, String className) {

        // We get our isolated classloader which provides access to OraInstaller.jar
        ClassLoader classLoader = getIsolatedClassLoader(oracleHome);

        Class inventoryCompareClazz = null;
        try {
            // The class is loaded and initialized in the isolated loader. It needs an accessible
            // no-arg constructor.
            inventoryCompareClazz = Class.forName(className, true, classLoader);
            return inventoryCompareClazz.newInstance();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        // Reflection failures are printed and reported as null. An exception thrown by the
        // constructor itself is not caught here.
        return null;
    }
}
