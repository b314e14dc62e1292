/*
 * Builds an isolated class loader from the jar files of a few named installed components, then
 * uses reflection to run an HK2 metadata generator against a library jar. init walks every feature
 * set and component from the InstallerWrapper, resolves matching file targets against the home
 * path, and records them both as loader URLs and in the shared _hk2Jars set. generateHK2Metadata
 * and getHK2Jars each call init first. The static _loader, _hk2Available and _hk2Jars are shared
 * across all calls, and once _hk2Available turns false, no later call tries again.
 */
package com.oracle.cie.gdr.libraries;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.FileTarget;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.installation.InstallerWrapper;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * HK2 metadata generator
 */
public class HK2Generator {
  /**
   * Created only by init, and at most once; it stays null until at least six jar URLs have been
   * collected.
   */
  private static ClassLoader _loader;
  private static final Logger _log = Logger.getLogger(HK2Generator.class.getName());
  private static final String _sharedLibCompName = "oracle.wls.jrf.tenancy.common.sharedlib";
  private static final String _sharedLibJarName = "javax.inject.javax.inject.jar";
  private static final String _hk2CompName1 = "oracle.wls.shared.with.inst";
  private static final String _hk2CompName2 = "oracle.wls.shared.with.inst.sharedlib";
  private static final String _hk2InstallerAPIComp = "oracle.wls.inst.only";
  /**
   * Cleared when too few jars are found or the generator classes or methods cannot be loaded;
   * after that, init is skipped and metadata generation only logs a warning.
   */
  private static boolean _hk2Available = true;
  /**
   * HK2 verbose system property. Setting this to true
   * will cause the generator to output verbose generation logs
   *
   * ex. -Dhk2.verbose=true
   */
  public static final String _hk2SystemProperty = "hk2.verbose";
  /**
   * List of HK2 related jars
   */
  private static final Set<Path> _hk2Jars = new HashSet<Path>();

  /**
   * Synchronized so that concurrent callers cannot build two loaders or fill _hk2Jars at the same
   * time.
   */
  private static synchronized void init(InstallerWrapper installerWrapper) throws GdrException, IOException,
                                                                                  DataHandlerException {
    // Makes init a no-op after a loader has been built or after HK2 has been marked unavailable.
    if (_loader == null && _hk2Available) {
      List<URL> urls = new ArrayList<URL>();
      for (FeatureSet feature : installerWrapper.getFeatureSets()) {
        for (Component comp : installerWrapper.getComponents(feature)) {
          //add the javax.inject jar from oracle.wls.jrf.tenancy.common.sharedlib to the classpath and to a list
          //for use elsewhere
          if (comp.getName().equals(_sharedLibCompName)) {
            for (ComponentTarget compTarget : comp.getComponentTargets()) {
              for (FileTarget fileTarget : compTarget.getFileTargets()) {
                // From the shared-lib component, only the javax.inject jar is taken; its other
                // file targets are ignored.
                if (fileTarget.getDest().endsWith(_sharedLibJarName)) {
                  // The file target destination is resolved against the installation home path to
                  // get the jar's location on disk.
                  Path lib = installerWrapper.getHome().getHomePath().resolve(fileTarget.getDest());
                  urls.add(lib.toUri().toURL());
                  _hk2Jars.add(lib);
                  // toRealPath throws IOException if the file does not exist, which aborts init
                  // even though the path is already in urls and _hk2Jars.
                  _log.finer("Found " + lib.toRealPath() + " file for HK2 classpath");
                }
              }
            }
          }
          //add all of the Jars from the HK2 components to the classpath and to a list
          //for use elsewhere
          if (comp.getName().equals(_hk2CompName1) || comp.getName().equals(_hk2CompName2) ||
              comp.getName().equals(_hk2InstallerAPIComp)) {
            for (ComponentTarget compTarget : comp.getComponentTargets()) {
              for (FileTarget fileTarget : compTarget.getFileTargets()) {
                // Unlike the shared-lib case, every jar target of these three components is added.
                if (fileTarget.getDest().endsWith(".jar")) {
                  Path lib = installerWrapper.getHome().getHomePath().resolve(fileTarget.getDest());
                  urls.add(lib.toUri().toURL());
                  _hk2Jars.add(lib);
                  _log.finer("Found " + lib.toRealPath() + " file for HK2 classpath");
                }
              }
            }
          }
        }
      }
      //the classloader needs the jars of all of the components above, not the first six found
      if (urls.size() >= 6) {
        _log.finer("Creating HK2 classloader with Jars: " + urls);
        // A null parent leaves only bootstrap classes visible besides these jars, so the generator
        // does not resolve classes from the caller's classpath.
        _loader =
            new URLClassLoader(urls.toArray(new URL[urls.size()]), null);
        return;
      }
      _log.warning("HK2 Jars missing. Can't execute HK2 metadata generation");
      // The jars found stay in _hk2Jars even though no loader is created.
      _log.fine("Jars found for HK2 classloader: " + urls);
      _hk2Available = false;
    }
  }
  
  public static void generateHK2Metadata(Path jarFile, String hk2Location, InstallerWrapper installerWrapper) 
   throws IllegalArgumentException, IOException, GdrException, IllegalAccessException, InvocationTargetException,
   NoSuchMethodException, SecurityException, ClassNotFoundException, DataHandlerException {
    if (_hk2Available) {
      init(installerWrapper);
      if (_loader != null) {
        try {
          //load class HK2InstallationMetadataGeneratorFactory, call it's getInstance to create a code generator
          Object generatorFactory =
            _loader.loadClass("com.oracle.weblogic.hk2.installer.plugin.HK2InstallationMetadataGeneratorFactory")
                   .getMethod("getInstance").invoke(null);
          // The factory receives the isolated loader so that the generator resolves its own
          // dependencies from the same jars.
          Object hk2Generator =
            _loader.loadClass("com.oracle.weblogic.hk2.installer.plugin.HK2InstallationMetadataGeneratorFactory")
                   .getMethod("getHK2InstallationMetadataGenerator", ClassLoader.class).invoke(generatorFactory,
                                                                                               _loader);
          // An empty location is passed as null, the same as a missing one.
          String locationInJar = StringUtil.isNullOrEmpty(hk2Location)?null:hk2Location;
          // Boolean.valueOf returns false when the property is unset.
          boolean verbose = Boolean.valueOf(System.getProperty(_hk2SystemProperty));
          _log.fine("Generating HK2 metadata for library " + jarFile.toRealPath());
          
          //call HK2InstallationMetadataGenerator to generate HK2 metadata into a jar
          _loader.loadClass("com.oracle.weblogic.hk2.installer.plugin.HK2InstallationMetadataGenerator").getMethod("generateIntoJARFile",
                                                                                                                   File.class,
                                                                                                                   List.class,
                                                                                                                   String.class,
                                                                                                                   boolean.class,
                                                                                                                   File.class)
                 .invoke(hk2Generator, jarFile.toFile(), null, locationInJar, verbose, null);
        }catch(ClassNotFoundException | NoSuchMethodException e) {
          // Only missing classes or methods disable HK2 for later calls; failures inside the
          // generator arrive as InvocationTargetException and reach the caller.
          _log.warning("HK2 metadata for file " + jarFile.toAbsolutePath()+ " not generated, HK2 classes missing");
          _hk2Available = false;
        }
      }
      else {
        // Reached when init has just found too few jars.
        _log.warning("HK2 metadata for file " + jarFile.toAbsolutePath() + " not generated");
      }
    }
    else {
      _log.warning("HK2 metadata for file " + jarFile.toAbsolutePath()+ " not generated");
    }
  }
  /**
   * The returned set may be empty, or partly filled if init failed partway through.
   */
  public static Set<Path> getHK2Jars(InstallerWrapper installerWrapper) throws GdrException, IOException, DataHandlerException {
    if (_hk2Available) {
      init(installerWrapper);
    }
    // Returns the shared static set itself, so changes the caller makes are seen by later calls.
    return _hk2Jars;
  }
}
