package com.oracle.cie.gdr.libraries;

import com.oracle.cie.common.Version;
import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.JarHelper;
import com.oracle.cie.common.util.ManifestBuilder;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.dao.cmn.ManifestAttribute;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.Library;
import com.oracle.cie.gdr.dao.ftr.FeatureLibrary;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.external.impl.LibraryGeneratorImpl;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.helpers.RegenerationHelper;
import com.oracle.cie.gdr.installation.InstallerWrapper;
import com.oracle.cie.gdr.nio.NioHelper;
import com.oracle.cie.gdr.utils.FileUtils;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.nextgen.common.utils.UtilityOps;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Attributes.Name;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base for library handlers that emit jar files. It works out where each jar goes, skips jars
 * whose existing version is higher, builds their manifests, and registers created jars for
 * de-install. Subclasses supply naming, locations and the actual jar writing.
 */
public abstract class JarLibraryHandler extends DefaultLibraryHandler {

  private static final Logger _log = Logger.getLogger(JarLibraryHandler.class.getName());

  public static final String MODULES_DIR = "modules";
  public static final String INTERNAL_DIR = "internal";
  public static final String FEATURES_DIR = "features";
  public static final String FILENAME_SEPARATOR = "_";
  public static final String PATH_SEPARATOR = "/";
  public static final String LIBRARY_VERSION_ATTRIBUTE = "Library-Version";

  @Override
  public abstract LibraryType getLibraryType();

  @Override
  public boolean isSupportedLibraryType(LibraryType type) {
    // Each handler serves exactly one library type, compared by identity.
    return type == getLibraryType();
  }

  protected abstract String getInternalJarLocation();

  protected abstract String getExternalJarLocation();

  protected abstract String getComponentJarName(Component comp, LibraryKey key, boolean suppressPrefix, boolean suppressVersion);

  protected abstract String getFeatureJarName(FeatureSet featureSet, LibraryKey key, boolean suppressPrefix, boolean suppressVersion);

  @Override
  public String getEntryLocationPrefix() {
    return MODULES_DIR;
  }

  @Override
  protected void processComponentLibrary(LibraryKey key, LibraryTarget target, Set<LibraryEntryLocation> entryLocations, String jarLocation) throws LibraryHandlerException {
    List<String> jarLocations = getComponentJarLocations(key, target);
    // Filtering runs before the query-mode branch, so query mode also leaves out jars that would
    // not be overwritten.
    jarLocations = getFilteredJarLocations(key, target.getComponent().getVersion(), jarLocation, jarLocations);
    //if in query mode, then catalog it and return
    if (RegenerationHelper.getInstance().getQueryMode()) {
      if (!StringUtil.isNullOrEmpty(jarLocation)) {
        Logger regenLog = Logger.getLogger(LibraryGeneratorImpl.class.getName());
        for (String jarLoc : jarLocations) {
          String libraryPath = getFullJarLocation(jarLocation + File.separator + jarLoc);
          Path libraryFile = NioHelper.getInstance().getPath(libraryPath);
          // If library exists then catalog it in the "to re-generate list" in the regen helper,
          // if library doesn't exist just log it
          if (Files.exists(libraryFile)) {
            RegenerationHelper.getInstance().addSourceFilesToRegenerate(libraryFile, getEntryLocationPaths(entryLocations));
            regenLog.fine("Re-generating component library library at: " + libraryPath +  " with jars "+entryLocations);
          } else {
            regenLog.fine("Generating new component library library at: " + libraryPath +  " with jars "+entryLocations);
          }
        }
      }
    } else {
      // An empty list after filtering means every target jar is newer or none was declared, so no
      // manifest is built and nothing is generated.
      if (!jarLocations.isEmpty()) {
        Attributes manifestAttribs =
          getManifestAttributes(target.getComponent().getName(),
                                target.getComponent().getVersion(),
                                key.getName(),
                                key.getVersion(),
                                getOtherComponentAttributes(target),
                                key.getSuppressManifestProperties());
        // If we're regenerating, log the libraries that are being re-generated
        if (RegenerationHelper.isRegenerateState()) {
          Logger regenLog = Logger.getLogger(LibraryGeneratorImpl.class.getName());
          for (String jarLoc : jarLocations) {
            regenLog.fine("Re-generating component library library at: " + getFullJarLocation(jarLocation + File.separator + jarLoc));
          }
        }
        Collection<Path> created = generate(getHome(), entryLocations, jarLocation, jarLocations, manifestAttribs);

        // Stash created library jar(s) in the installerWrapper's de-install info.
        InstallerWrapper installerWrapper = getInstallerWrapper();
        // Now generate HK2 metadata for created jar even if installerWrapper is null
        generateHK2Metadata(key, created);
        if (installerWrapper != null && created != null && !created.isEmpty()) {
          try {
            // The final false records these as component files; the feature path passes true.
            installerWrapper.addExtraFilesToDeInstallInfo(target.getComponent().getName(), target.getComponent().getVersion(),
                                                          created, false);
          } catch (GdrException | IOException | DataHandlerException e) {
            throw new LibraryHandlerException(e);
          }
        }
      }
    }
  }

  @Override
  protected void processFeatureLibrary(LibraryKey key, LibraryTargetHolder holder, Set<LibraryEntryLocation> entryLocations,
                                       String jarLocation) throws LibraryHandlerException {
    List<String> jarLocations = getFeaturesetJarLocations(key, holder);
    jarLocations = getFilteredJarLocations(key, holder.getFeature().getVersion(), jarLocation, jarLocations);
    //if in query mode, then catalog it and return
    if (RegenerationHelper.getInstance().getQueryMode()) {
      if (!StringUtil.isNullOrEmpty(jarLocation)) {
        Logger regenLog = Logger.getLogger(LibraryGeneratorImpl.class.getName());
        for (String jarLoc : jarLocations) {
          String libraryPath = getFullJarLocation(jarLocation + File.separator + jarLoc);
          Path libraryFile = NioHelper.getInstance().getPath(libraryPath);
          // If library exists then catalog it in the "to re-generate list" in the regen helper,
          // if library doesn't exist just log it
          if (Files.exists(libraryFile)) {
            RegenerationHelper.getInstance().addSourceFilesToRegenerate(libraryFile, getEntryLocationPaths(entryLocations));
            regenLog.fine("Re-generating featureset library library at: " + libraryPath +  " with jars "+entryLocations);
          } else {
            regenLog.fine("Generating new featureset library library at: " + libraryPath +  " with jars "+entryLocations);
          }
        }
      }
    } else {
      if (!jarLocations.isEmpty()) {
        Attributes manifestAttribs =
          getManifestAttributes(holder.getFeature().getName(),
                                holder.getFeature().getVersion(),
                                key.getName(),
                                key.getVersion(),
                                getOtherFeatureAttributes(key, holder),
                                key.getSuppressManifestProperties());
        // If we're regenerating, log the libraries that are being re-generated
        if (RegenerationHelper.isRegenerateState()) {
          Logger regenLog = Logger.getLogger(LibraryGeneratorImpl.class.getName());
          for (String jarLoc : jarLocations) {
            regenLog.fine("Re-generating feature library at: " + getFullJarLocation(jarLocation + File.separator + jarLoc));
          }
        }
        Collection<Path> created =
          generate(getHome(), entryLocations, jarLocation, jarLocations, manifestAttribs);

        // Stash created library jar(s) in the installerWrapper's de-install info.
        InstallerWrapper installerWrapper = getInstallerWrapper();
        // Now generate HK2 metadata for created jar even if installerWrapper is null
        generateHK2Metadata(key, created);
        if (installerWrapper != null && created != null && !created.isEmpty()) {
          try {
            installerWrapper.addExtraFilesToDeInstallInfo(holder.getFeature().getName(), holder.getFeature().getVersion(),
                                                          created, true);
          } catch (GdrException | IOException | DataHandlerException e) {
            throw new LibraryHandlerException(e);
          }
        }
      }
    }
  }

  /**
   * Does nothing unless the key requests HK2 generation. Otherwise each created jar is processed
   * in turn, and the first failure aborts the rest as LibraryHandlerException.
   */
  protected void generateHK2Metadata(LibraryKey key,
                                     Collection<Path> created) throws LibraryHandlerException {
    if (key.getHK2Gen()) {
      for (Path jarFile : created) {
        try {
          HK2Generator.generateHK2Metadata(jarFile, key.getHK2Location(), getInstallerWrapper());
        } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException | NoSuchMethodException |
                 SecurityException | ClassNotFoundException | IOException | GdrException | DataHandlerException e) {
          throw new LibraryHandlerException(e);
        }
      }
    }
  }

  protected abstract Collection<Path> generate(Home internalHome, Set<LibraryEntryLocation> entryLocations,
                                               String baseJarLocation, List<String> jarLocations, Attributes manifestAttribs) throws LibraryHandlerException;

  public Attributes getManifestAttributes(String implTitle, String implVer, String specTitle, String specVer) {
    return getManifestAttributes(implTitle, implVer, specTitle, specVer, null);
  }

  public Attributes getManifestAttributes(String implTitle, String implVer, String specTitle, String specVer, Map<String, String> others) {
    return getManifestAttributes(implTitle, implVer, specTitle, specVer, others, null);
  }

  /**
   * suppressManifestProperties is a comma-separated list of attribute names matched exactly.
   * Entries are not trimmed, so "A, B" suppresses "A" and " B". Null values for the standard
   * attributes are written as empty strings.
   */
  public Attributes getManifestAttributes(String implTitle, String implVer, String specTitle, String specVer, Map<String, String> others, String suppressManifestProperties) {
    Attributes manifestAttribs = new Attributes();
    Set<String> suppressedProperties = new HashSet<String>();
    if (!StringUtil.isNullOrEmpty(suppressManifestProperties)) {
      suppressedProperties.addAll(Arrays.asList(suppressManifestProperties.split(",")));
    }

    if (!suppressedProperties.contains(Attributes.Name.IMPLEMENTATION_TITLE.toString())) {
      manifestAttribs.put(Attributes.Name.IMPLEMENTATION_TITLE,
                          implTitle != null ? implTitle : "");
    }
    if (!suppressedProperties.contains(Attributes.Name.IMPLEMENTATION_VERSION.toString())) {
      manifestAttribs.put(Attributes.Name.IMPLEMENTATION_VERSION,
                          implVer != null ? implVer : "");
    }
    if (!suppressedProperties.contains(Attributes.Name.SPECIFICATION_TITLE.toString())) {
      manifestAttribs.put(Attributes.Name.SPECIFICATION_TITLE,
                          specTitle != null ? specTitle : "");
    }
    if (!suppressedProperties.contains(Attributes.Name.SPECIFICATION_VERSION.toString())) {
      manifestAttribs.put(Attributes.Name.SPECIFICATION_VERSION,
                          specVer != null ? specVer : "");
    }
    if (!suppressedProperties.contains(Attributes.Name.MANIFEST_VERSION.toString())) {
      manifestAttribs.put(Attributes.Name.MANIFEST_VERSION,
                          "1.0");
    }
    if (!suppressedProperties.contains("Created-By")) {
      manifestAttribs.put(new Name("Created-By"),
                          System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")");
    }
    // Library-Version mirrors the implementation version and is what getFilteredJarLocations reads
    // back from an existing jar. Suppressing it makes every later generation treat that jar as
    // replaceable.
    if (!suppressedProperties.contains(LIBRARY_VERSION_ATTRIBUTE)) {
      manifestAttribs.put(new Name(LIBRARY_VERSION_ATTRIBUTE), implVer != null ? implVer : "");
    }
    // Extra attributes are applied last, so one with the same name as a standard attribute
    // replaces it unless that name is suppressed.
    if (others != null && !others.isEmpty()) {
      for (String key : others.keySet()) {
        if (!suppressedProperties.contains(key)) {
          manifestAttribs.put(new Name(key), others.get(key));
        }
      }
    }

    return manifestAttribs;
  }

  /**
   * Joins the relative entry paths with single spaces, as a manifest Class-Path requires, in the
   * set's iteration order. A null or empty set yields "".
   */
  protected String getClasspathString(Set<LibraryEntryLocation> entryLocations, String jarLocation, String productHome) {

    String cp = null;
    if (entryLocations != null && !entryLocations.isEmpty()) {
      for (LibraryEntryLocation entryLocation : entryLocations) {
        if (cp != null) {
          cp += " ";
        } else {
          cp = "";
        }

        cp += calculateRelativeEntryPath(entryLocation, jarLocation, productHome);
      }
    }

    if (cp == null) {
      cp = "";
    }

    return cp;
  }

  /**
   * Internal method for getting relative path for within the jar.
   */
  protected String calculateRelativeEntryPath(LibraryEntryLocation entryLocation, String jarLocation,
                                              String productHome) {
    // Calculate LibraryEntryLocation dir path relative to Jar dir path by counting slashes.
    int depth = jarLocation.replace("\\", "/").split("/").length;
    // Without a product home the path has one level less.
    if (productHome == null || productHome.isEmpty()) {
      // Without a product home the jar sits one level closer to the home root, so one fewer "..".
      // For example, "modules/internal" then gives only "..".
      depth -= 1;
    }
    // Check if local file reference is to "this" product Home or fed product Home
    boolean federated = !entryLocation.getHome().equals(getHome());
    // An entry from another home needs one extra climb out of this home, and then the other home's
    // directory name, to reach it.
    if (federated) {
      // Relative path needs to include one additional level to fed product Home dir.
      depth += 1;
    }
    // Build prefixPath using calculated depth.
    String prefixPath = null;
    for (int x = 0; x < depth; x++) {
      if (prefixPath == null) {
        prefixPath = "..";
      } else {
        prefixPath += "/..";
      }
    }
    // When depth works out to zero or less, the loop adds nothing and the prefix stays empty.
    if (prefixPath == null) {
      prefixPath = "";
    }

    // If local file reference is federated then append federated product home dir to prefixPath.
    if (federated) {
      prefixPath += "/" + entryLocation.getHome().getHomePath().getFileName().toString();
    }

    return prefixPath + "/" + entryLocation.getFullPath();
  }

  /**
   * Creates a jar file that contains a manifest with a classpath entry.
   * The jar must be in a location in which the entry paths to the classpath elements are resolved relative to the jar location,
   * but does not need to be in any particular sub directory.
   * @param jar The jar to create
   * @param cp The classpath entry to be used.
   * @throws IOException Thrown if the jar could not be created
   */
  public static void createManifestJar(Path jar, String cp) throws IOException {
    createManifestJar(jar, cp, null);
  }

  /**
   * Creates a jar file that contains a manifest with a classpath entry.
   * The jar must be in a location in which the entry paths to the classpath elements are resolved relative to the jar location,
   * but does not need to be in any particular sub directory.
   * @param jar The jar to create
   * @param cp The classpath entry to be used.
   * @param mainAttribs Additional main attributes.  If there is a collision, these will take precedence.
   * @throws IOException Thrown if the jar could not be created
   */
  public static void createManifestJar(Path jar, String cp, Attributes mainAttribs) throws IOException {
    createManifestJar(jar, cp, mainAttribs, null);
  }

  /**
   * Creates a jar file that contains a manifest with a classpath entry.
   * The jar must be in a location in which the entry paths to the classpath elements are resolved relative to the jar location,
   * but does not need to be in any particular sub directory.
   * @param jar The jar to create
   * @param cp The classpath entry to be used.
   * @param mainAttribs Additional main attributes.  If there is a collision, these will take precedence.
   * @param sectionAttribs Map of additional individual section attributes.  The map key is the section name (e.g. the jar name).
   * @throws IOException Thrown if the jar could not be created
   */
  public static void createManifestJar(Path jar, String cp, Attributes mainAttribs, Map<String, Attributes> sectionAttribs) throws IOException {
    Attributes attr = new Attributes();
    attr.put(Name.CLASS_PATH, cp);
    if (mainAttribs != null) {
      attr.putAll(mainAttribs);
    }
    createManifestJar(jar, attr, sectionAttribs);
  }

  /**
   * The manifest is serialised for logging only at FINEST, so the extra write costs nothing at
   * normal log levels.
   */
  public static void createManifestJar(Path jar, Attributes mainAttribs, Map<String, Attributes> sectionAttribs) throws IOException {
    Manifest manifest = ManifestBuilder.getManifest(mainAttribs, sectionAttribs);
    // Log CP debugging info
    if (_log.isLoggable(Level.FINEST)) {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      if (manifest != null) {
        manifest.write(bos);
      }
      _log.finest("Creating manifest classpath jar " + jar + " with manifest: " + bos.toString());
    }
    // The jar carries the stored session timestamp, so all jars made in one session share the same
    // entry time. It is closed straight away because it holds only the manifest.
    JarHelper jarHelper = new JarHelper(jar.toFile(), 1, manifest, UtilityOps.getStoredSessionTimeStamp());
    jarHelper.close();
  }
  /**
   * Copies the library's declared manifest attributes in declared order. A repeated name keeps its
   * first position but takes the last value. A library without a manifest yields an empty map.
   */
  public static Map<String, String> getOtherComponentAttributes(LibraryTarget target) {
    Map<String, String> attrMap = new LinkedHashMap<String, String>();
    com.oracle.cie.gdr.dao.cmn.Manifest man = target.getLibrary().getManifest();
    if (null != man) {
      for (ManifestAttribute attribute : man.getAttributes()) {
        attrMap.put(attribute.getName(), attribute.getValue());
      }
    }
    return attrMap;
  }

  /**
   * Feature counterpart of getOtherComponentAttributes, read from the feature library that matches
   * the key.
   */
  public static Map<String, String> getOtherFeatureAttributes(LibraryKey key, LibraryTargetHolder holder) {
    Map<String, String> attrMap = new LinkedHashMap<String, String>();
    com.oracle.cie.gdr.dao.cmn.Manifest man = holder.getFeatureLibrary(key).getManifest();
    if (null != man) {
      for (ManifestAttribute attribute : man.getAttributes()) {
        attrMap.put(attribute.getName(), attribute.getValue());
      }
    }
    return attrMap;
  }

  /**
   * Paths are resolved against the home only, without the base jarLocation that
   * processComponentLibrary prepends. Calling this also fills the target's location cache.
   */
  @Override
  public List<String> getAbsoluteComponentJarPaths(LibraryKey key, LibraryTarget target) throws LibraryHandlerException {
    List<String> jarAbsoluteLocations = new ArrayList<String>();
    List<String> jarLocations = getComponentJarLocations(key, target);
    for (String jarLoc : jarLocations) {
      jarAbsoluteLocations.add(getFullJarLocation(jarLoc));
    }

    return jarAbsoluteLocations;
  }

  @Override
  public List<String> getAbsoluteFeaturesetJarPaths(LibraryKey key, LibraryTargetHolder holder) throws LibraryHandlerException {
    List<String> jarAbsoluteLocations = new ArrayList<String>();

    List<String> jarLocations = getFeaturesetJarLocations(key, holder);
    for (String jarLoc : jarLocations) {
      jarAbsoluteLocations.add(getFullJarLocation(jarLoc));
    }
    return jarAbsoluteLocations;
  }

  /**
   * Computed once per target and cached on it, so later calls, including the absolute-path
   * lookups, return the same list object. An empty location set yields exactly one jar at the
   * default location. Otherwise there is one jar per declared location, in the set's iteration
   * order.
   */
  protected List<String> getComponentJarLocations(LibraryKey key, LibraryTarget target) throws LibraryHandlerException {
    List<String> jarLocations = target.getLibraryJarLocations();
    if (jarLocations == null) {
      jarLocations = new ArrayList<String>();
      Set<String> targetLocation = target.getLibrary().getLocation();
      if (targetLocation.isEmpty()) {
        String loc = getJarLocation(key, null);
        loc += "/" + getComponentJarName(target.getComponent(), key,
                                         target.getLibrary().getSuppressPrefix(), target.getLibrary().getSuppressVersion());
        jarLocations.add(loc);
      } else {
        for (String loc : targetLocation) {
          if (isValidLocation(loc)) {
            loc = getJarLocation(key, loc);
            // Keep component library type specific naming convention when generating component library of same type.
            if (getLibraryType().equals(key.getType())) {
              loc +=
                  "/" + getComponentJarName(target.getComponent(), key, target.getLibrary().getSuppressPrefix(), target.getLibrary().getSuppressVersion());
            } else {
              // Honor passed-in target (e.g. module) component library type naming convention if generating component libraries
              // of different types (e.g. ear, ejb, etc.).
              try {
                // When the key asks for another library type, that type's handler supplies the jar
                // name, so names follow the key's type rather than this handler's. Every
                // reflection failure while obtaining the handler surfaces as
                // LibraryHandlerException.
                JarLibraryHandler libHandler = (JarLibraryHandler)key.getType().getHandler();
                loc +=
                    "/" + libHandler.getComponentJarName(target.getComponent(), key, target.getLibrary().getSuppressPrefix(), target.getLibrary().getSuppressVersion());
              } catch (ClassNotFoundException e) {
                throw new LibraryHandlerException(e);
              } catch (NoSuchMethodException e) {
                throw new LibraryHandlerException(e);
              } catch (InvocationTargetException e) {
                throw new LibraryHandlerException(e);
              } catch (IllegalAccessException e) {
                throw new LibraryHandlerException(e);
              } catch (InstantiationException e) {
                throw new LibraryHandlerException(e);
              }
            }
            jarLocations.add(loc);
          } else {
            throw new
              LibraryHandlerException("The location must be a relative path and cannot contain \".\"");
          }
        }
      }
      target.setLibraryJarLocations(jarLocations);
    }
    return jarLocations;
  }

  /**
   * Returns the jar file locations for generating the specified component library.
   *
   * @param library The component library to generate
   * @param component The component to use for naming purposes
   * @return The jar locations for generating the component library
   * @throws LibraryHandlerException Thrown if there is a problem determining the jar locations
   */
  public List<String> getComponentJarLocations(Library library, Component component) throws LibraryHandlerException {

    List<String> jarLocations = new ArrayList<String>();
    Set<String> targetLocation = library.getLocation();

    String type = library.getType();
    String name = library.getName();
    String extension = library.getExtension();
    String version = library.getVersion();
    String completeVersion = version;
    // A library without its own version borrows the component's. The shortened form goes into the
    // key version used for naming, while the full version is kept as completeVersion.
    if (StringUtil.isNullOrEmpty(version, true)) {
      version = ComponentHelper.getShortenedVersion(component.getVersion());
      completeVersion = component.getVersion();
    }
    LibraryKey key = new LibraryKey(type,
                                    name,
                                    extension,
                                    version,
                                    completeVersion,
                                    library.getVisibility(),
                                    library.getIgnoreType(),
                                    library.getIgnoreVersion(),
                                    library.getPomGen(),
                                    library.getHK2Gen(),
                                    library.getHK2Location(),
                                    library.getOverwriteHigherVersion(),
                                    library.getSuppressManifestProperties());

    if (targetLocation.isEmpty()) {
      String loc = getJarLocation(key, null);
      loc += "/" + getComponentJarName(component, key,
                                       library.getSuppressPrefix(), library.getSuppressVersion());
      jarLocations.add(loc);
    } else {
      for (String loc : targetLocation) {
        if (isValidLocation(loc)) {
          loc = getJarLocation(key, loc);

          loc +=
              "/" + getComponentJarName(component, key, library.getSuppressPrefix(), library.getSuppressVersion());
          jarLocations.add(loc);
        } else {
          throw new
            LibraryHandlerException("The location must be a relative path and cannot contain \".\"");
        }
      }
    }
    return jarLocations;
  }

  /**
   * Same rules as the component lookup, but the cache lives on the holder per key, and naming
   * comes from the feature library's suppress flags.
   */
  protected List<String> getFeaturesetJarLocations(LibraryKey key, LibraryTargetHolder holder) throws
    LibraryHandlerException {
    List<String> jarLocations = holder.getFeaturesetJarLocations(key);
    if (jarLocations == null) {
      jarLocations = new ArrayList<String>();
      Set<String> holderLocation = holder.getFeatureLibrary(key).getLocation();
      if (holderLocation.isEmpty()) {
        String loc = getJarLocation(key, null);
        loc += "/" + getFeatureJarName(holder.getFeature(), key,
                                       holder.getFeatureLibrary(key).getSuppressPrefix(), holder.getFeatureLibrary(key).getSuppressVersion());
        jarLocations.add(loc);
      } else {
        for (String loc : holderLocation) {
          if (isValidLocation(loc)) {
            loc = getJarLocation(key, loc);
            // Keep featureset library type specific naming convention when generating featureset library of same type.
            if (getLibraryType().equals(key.getType())) {
              loc +=
                  "/" + getFeatureJarName(holder.getFeature(), key, holder.getFeatureLibrary(key).getSuppressPrefix(), holder.getFeatureLibrary(key).getSuppressVersion());
            } else {
              // Honor passed-in target (e.g. module) featureset library type naming convention if generating featureset libraries
              // of different types (e.g. ear, ejb, etc.).
              try {
                JarLibraryHandler libHandler = (JarLibraryHandler)key.getType().getHandler();
                loc +=
                    "/" + libHandler.getFeatureJarName(holder.getFeature(), key, holder.getFeatureLibrary(key).getSuppressPrefix(), holder.getFeatureLibrary(key).getSuppressVersion());
              } catch (ClassNotFoundException e) {
                throw new LibraryHandlerException(e);
              } catch (NoSuchMethodException e) {
                throw new LibraryHandlerException(e);
              } catch (InvocationTargetException e) {
                throw new LibraryHandlerException(e);
              } catch (IllegalAccessException e) {
                throw new LibraryHandlerException(e);
              } catch (InstantiationException e) {
                throw new LibraryHandlerException(e);
              }
            }
            jarLocations.add(loc);
          } else {
            throw new
              LibraryHandlerException("The location must be a relative path and cannot contain \".\"");
          }
        }
      }
      holder.setFeaturesetJarLocations(key, jarLocations);
    }
    return jarLocations;
  }

  /**
   * Returns the jar file locations for generating the specified featureset library.
   *
   * @param library The featureset library to generate
   * @param featureSet The featureset to use for naming purposes
   * @return The jar locations for generating the featureset library
   * @throws LibraryHandlerException Thrown if there is a problem determining the jar locations
   */
  public List<String> getFeaturesetJarLocations(FeatureLibrary library, FeatureSet featureSet) throws
    LibraryHandlerException {
    List<String> jarLocations = new ArrayList<String>();
    Set<String> holderLocation = library.getLocation();

    String type = library.getType();

    String name = library.getName();
    String extension = library.getExtension();
    String version = library.getVersion();
    String completeVersion = version;
    // A feature library without its own version borrows the featureset version, shortened for the
    // key version and full for completeVersion.
    if (StringUtil.isNullOrEmpty(version, true)) {
      version = ComponentHelper.getShortenedVersion(featureSet.getVersion());
      completeVersion = featureSet.getVersion();
    }
    LibraryKey key = new LibraryKey(type,
                                    name,
                                    extension,
                                    version,
                                    completeVersion,
                                    library.getVisibility(),
                                    library.getIgnoreType(),
                                    library.getIgnoreVersion(),
                                    library.getPomGen(),
                                    library.getHK2Gen(),
                                    library.getHK2Location(),
                                    library.getOverwriteHigherVersion(),
                                    library.getSuppressManifestProperties());

    if (holderLocation.isEmpty()) {
      String loc = getJarLocation(key, null);
      loc += "/" + getFeatureJarName(featureSet, key,
                                     library.getSuppressPrefix(), library.getSuppressVersion());
      jarLocations.add(loc);
    } else {
      for (String loc : holderLocation) {
        if (isValidLocation(loc)) {
          loc = getJarLocation(key, loc);

          loc += "/" + getFeatureJarName(featureSet, key, library.getSuppressPrefix(), library.getSuppressVersion());
          jarLocations.add(loc);
        } else {
          throw new
            LibraryHandlerException("The location must be a relative path and cannot contain \".\"");
        }
      }
    }
    return jarLocations;
  }

  /**
   * Drops jar locations whose existing jar declares a higher Library-Version than compVersion, so
   * an older version never replaces a newer one. With overwrite-higher-version set, every location
   * is returned unfiltered. The version compared is the component or feature version, not the
   * library key version.
   */
  public List<String> getFilteredJarLocations(LibraryKey key, String compVersion, String location,
                                              List<String> jarLocations) {
    if (key.getOverWriteHigherVersion()) {
      return jarLocations;
    }

    List<String> filteredJarLocations = new ArrayList<String>();

    for (String jarLoc : jarLocations) {
      String libraryPath = getFullJarLocation(location + File.separator + jarLoc);
      Path libraryFile = NioHelper.getInstance().getPath(libraryPath);
      // An existing library is skipped only if its manifest declares a higher library version
      if (Files.exists(libraryFile)) {
        JarHelper jar = null;
        try {
          jar = new JarHelper(libraryFile.toFile());
          Manifest man = jar.getManifest();
          if (man != null) {
            if (man.getMainAttributes().containsKey(new Name(LIBRARY_VERSION_ATTRIBUTE))) {
              String libraryVersion = man.getMainAttributes().getValue(new Name(LIBRARY_VERSION_ATTRIBUTE));
              Version existingVersion = new Version(libraryVersion);
              Version newVersion = new Version(compVersion);
              // Only a strictly lower new version is skipped; an equal version is regenerated. For
              // example, an existing 2.0 with a new 1.5 is skipped, and an existing 2.0 with a new
              // 2.0 is kept.
              if (newVersion.compareTo(existingVersion) < 0) {
                _log.info("Skipping generation of library " +
                          key.getName() + " " + key.getVersion() + " in location " + libraryPath +
                          " because overwrite-higher-version property was set to true and existing library version is higher: " +
                          libraryVersion);
              } else {
                filteredJarLocations.add(jarLoc);
              }
            } else {
              filteredJarLocations.add(jarLoc);
            }
          } else {
            filteredJarLocations.add(jarLoc);
          }
        } catch (Exception e) {
          // If for some exception you cannot open library and get MANIFEST then just append/continue..
          filteredJarLocations.add(jarLoc);
        } finally {
          // Closed in every path so the jar file handle is released even when reading the manifest
          // failed.
          if (jar != null) {
            jar.close();
          }
        }
      } else {
        filteredJarLocations.add(jarLoc);
      }
    }

    return filteredJarLocations;
  }

  /**
   * Joins the home and the relative path with the platform separator, then normalises the result
   * through FileUtils.formatPath.
   */
  public String getFullJarLocation(String relativePath) {
    return FileUtils.formatPath(getHome()+File.separator+relativePath);
  }

  /**
   * Null input yields an empty set. Entries with the same full path collapse into one Path.
   */
  public Set<Path> getEntryLocationPaths(Set<LibraryEntryLocation> entryLocations) {
    Set<Path> sourcePaths = new HashSet<Path>();
    if (entryLocations != null) {
      for (LibraryEntryLocation entryLocation : entryLocations) {
        sourcePaths.add(NioHelper.getInstance().getPath(entryLocation.getFullPath()));
      }
    }
    return sourcePaths;
  }

  /**
   * Accepts only relative paths that stay inside the home. Backslashes are normalised first, so
   * "a\\..\\b" is rejected like "a/../b". Anything with ":" or a leading "/" is also rejected. A
   * null location means the default location and passes.
   */
  private boolean isValidLocation(String location) {
    // A null location means the default location and is valid.
    if (location != null) {
      String newLocation = location.replaceAll("\\\\", "/");
      if (newLocation.contains(":") || newLocation.startsWith("/")) {
        return false;
      }
      String[] locationFragments = newLocation.split("/");
      for (String fragment : locationFragments) {
        if (fragment.equals(".") || fragment.equals("..")) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * An explicit location (trimmed) wins over visibility. Without one, the internal or external
   * location is chosen from the key's visibility.
   */
  private String getJarLocation(LibraryKey key, String locationOverride) {
    if (locationOverride != null) {
      return locationOverride.trim();
    }
    if (key.getVisibility().isInternal()) {
      return getInternalJarLocation();
    } else {
      return getExternalJarLocation();
    }
  }
}
