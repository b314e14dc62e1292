package com.oracle.cie.gdr.libraries;

import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.nio.NioHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.jar.Attributes;

/**
 * The LibraryHandler for generating manifest libraries: jars holding only a manifest whose
 * Class-Path names the library entries, relative to where each jar lies.
 */
public class ManifestLibraryHandler
  extends JarLibraryHandler
{
  /**
   * {@inheritDoc}
   */
  @Override
  public LibraryType getLibraryType()
  {
    return LibraryType.manifest;
  }

  /**
   * Creates the library jar at each of the jar locations, each with a Class-Path relative to itself.
   * @throws LibraryHandlerException
   */
  @Override
  protected Collection<Path> generate(Home home, Set<LibraryEntryLocation> entryLocations, String productHome,
                                      List<String> jarLocations, Attributes manifestAttribs)
    throws LibraryHandlerException
  {
    Collection<Path> created = new ArrayList<Path>();
    for (String jarLocation : jarLocations)
    {
      Path jar = NioHelper.getInstance().getPath(getFullJarLocation(productHome + File.separator + jarLocation), new String[] {});
      cleanLibraryDirectory(jar);
      // Each jar gets its own copy of the attributes, so anything added while writing one jar does
      // not carry over to the next.
      generateJar(entryLocations, productHome, jarLocation, jar, new Attributes(manifestAttribs));
      created.add(jar);
    }
    return created;
  }

  /**
   * Creates the library jar at one jar location: a manifest jar whose Class-Path names the
   * entries relative to the jar.
   * @param entryLocations The files the library is built from
   * @param productHome The product home, relative to the home, the library goes to
   * @param jarLocation The location of the jar under the product home
   * @param jar The jar to create
   * @param manifestAttribs The main attributes of the jar's manifest
   * @throws LibraryHandlerException Thrown if the jar could not be created
   */
  protected void generateJar(Set<LibraryEntryLocation> entryLocations, String productHome, String jarLocation, Path jar,
                             Attributes manifestAttribs)
    throws LibraryHandlerException
  {
    try
    {
      // The Class-Path is worked out per jar location, so its relative paths start from that jar's
      // own directory.
      createManifestJar(jar, getClasspathString(entryLocations, jarLocation, productHome), manifestAttribs);
    }
    catch (IOException e)
    {
      // Wrapped so that callers only deal with LibraryHandlerException.
      throw new LibraryHandlerException(e);
    }
  }

  /**
   * @return the library directory under modules/internal
   */
  @Override
  protected String getInternalJarLocation()
  {
    return MODULES_DIR + PATH_SEPARATOR + INTERNAL_DIR + PATH_SEPARATOR + getLibraryDirectory();
  }

  /**
   * @return the library directory under modules
   */
  @Override
  protected String getExternalJarLocation()
  {
    return MODULES_DIR + PATH_SEPARATOR + getLibraryDirectory();
  }

  /**
   * @return FEATURES_DIR, the directory the libraries of this type go to under modules or
   * modules/internal
   */
  protected String getLibraryDirectory()
  {
    // Subclasses override this to put their jars in another directory under the same modules and
    // modules/internal roots.
    return FEATURES_DIR;
  }

  /**
   * The library name as prefix (unless suppressed), the component name and the version (unless
   * suppressed).
   */
  @Override
  protected String getComponentJarName(Component component, LibraryKey key, boolean suppressPrefix, boolean suppressVersion)
  {
    return getJarName(component.getName(), key, suppressPrefix, suppressVersion);
  }

  /**
   * The library name as prefix (unless suppressed), the feature set name and the version (unless
   * suppressed).
   */
  @Override
  protected String getFeatureJarName(FeatureSet feature, LibraryKey key, boolean suppressPrefix, boolean suppressVersion)
  {
    return getJarName(feature.getName(), key, suppressPrefix, suppressVersion);
  }

  private static String getJarName(String owner, LibraryKey key, boolean suppressPrefix, boolean suppressVersion)
  {
    String name = owner;
    if (!suppressPrefix)
      name = key.getName() + FILENAME_SEPARATOR + name;
    if (!suppressVersion)
      name += FILENAME_SEPARATOR + key.getVersion();
    // The extension is always appended, even when prefix and version are both suppressed.
    return name + "." + key.getExtension();
  }
}
