package com.oracle.cie.gdr.libraries;

import com.oracle.cie.gdr.dao.cmn.MergedJarClasspath;
import com.oracle.cie.gdr.merger.LibraryJarMerger;
import com.oracle.cie.gdr.merger.MergeException;

import java.nio.file.Path;
import java.util.Set;
import java.util.jar.Attributes;

/**
 * The LibraryHandler for generating merged jar libraries: jars merged from the library entries
 * by the {@link LibraryJarMerger}, named as the manifest libraries are. The jars a component
 * library's class path rules select are not merged but named on the Class-Path.
 */
public class MergedJarLibraryHandler
  extends ManifestLibraryHandler
{
  public static final String MERGER_DIR = "merger";

  /** The class path rules of the component library being generated, null for none. */
  private MergedJarClasspath _classpathJars;

  /**
   * {@inheritDoc}
   */
  @Override
  public LibraryType getLibraryType()
  {
    return LibraryType.mergedJar;
  }

  /**
   * Generates the component library with the class path rules of the component's library.
   */
  @Override
  protected void processComponentLibrary(LibraryKey key, LibraryTarget target, Set<LibraryEntryLocation> entryLocations, String jarLocation)
    throws LibraryHandlerException
  {
    // Kept in a field because generateJar has no parameter for it. Only component libraries set
    // it, so feature set libraries merge with null rules.
    _classpathJars = target.getLibrary().getClasspathJars();
    try
    {
      super.processComponentLibrary(key, target, entryLocations, jarLocation);
    }
    finally
    {
      // Cleared even on failure, so a later feature set library does not reuse this component's
      // rules.
      _classpathJars = null;
    }
  }

  /**
   * Merges the entries into the jar at one jar location. The merger is given the jar's path under
   * the product home as its location, from which the Class-Path is worked out.
   */
  @Override
  protected void generateJar(Set<LibraryEntryLocation> entryLocations, String productHome, String jarLocation, Path jar,
                             Attributes manifestAttribs)
    throws LibraryHandlerException
  {
    try
    {
      // The jar's directory and file name are passed separately, together with its location under
      // the product home.
      LibraryJarMerger merger = new LibraryJarMerger(entryLocations, getMode(), getHome().getHomePath(), jar.getParent().toString(),
                                                     productHome, jarLocation, jar.getFileName().toString(), null, null,
                                                     _classpathJars);
      merger.addManifestAttributes(manifestAttribs);
      merger.mergeJars();
    }
    catch (MergeException e)
    {
      // Wrapped so that callers only deal with LibraryHandlerException.
      throw new LibraryHandlerException(e);
    }
  }

  /**
   * @return MERGER_DIR
   */
  @Override
  protected String getLibraryDirectory()
  {
    // Merged jars go to this directory under modules or modules/internal, apart from the manifest
    // libraries' directory.
    return MERGER_DIR;
  }
}
