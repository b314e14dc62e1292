/*
 * Builds a client library jar under a product home and spreads copies of it. generate resolves the
 * jar from the first listed location, then takes one of two paths. It either patches an existing
 * jar in place from entries that extractUpdatedEntries pulls into a temporary directory made by
 * createTempDir, or rebuilds it from every entry location, exploding source jars where asked. The
 * built jar is then copied to each further location, and all resulting paths are returned. Jar
 * names are the library key's name, an optional underscore and version, and the extension.
 */
package com.oracle.cie.gdr.libraries;

import com.oracle.cie.common.Version;
import com.oracle.cie.common.util.JarHelper;
import com.oracle.cie.common.util.ManifestBuilder;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.Selection;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.helpers.RegenerationHelper;
import com.oracle.cie.gdr.nio.NioCopy;
import com.oracle.cie.gdr.nio.NioDelete;
import com.oracle.cie.gdr.nio.NioHelper;
import com.oracle.cie.gdr.tools.NextGenPropertiesManager;
import com.oracle.cie.gdr.utils.StagingFileFilter;
import com.oracle.cie.nextgen.common.utils.UtilityOps;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipException;

/**
 * The LibraryHandler for generating client libraries.
 */
public class ClientLibraryHandler
  extends JarLibraryHandler
{

  private static final Logger _log = Logger.getLogger(ClientLibraryHandler.class.getName());

  public static final String CLIENTS_DIR = "clients";
  /**
   * Relative subdirectories returned by getExternalJarLocation and getInternalJarLocation.
   */
  public static final String EXTERNAL_JAR_LOCATION = "modules/clients";
  public static final String INTERNAL_JAR_LOCATION = "modules/internal/clients";
  
  /**
   * {@inheritDoc}
   */
  @Override
  public LibraryType getLibraryType()
  {
    return LibraryType.client;
  }

  /**
   * Creates the client jar at the first jar location and copies it to the other jar locations.
   * @throws LibraryHandlerException
   */
  @SuppressWarnings("resource")
  @Override
  protected Collection<Path> generate(Home home,
                                    Set<LibraryEntryLocation> entryLocations, 
                                    String productHome, 
                                    List<String> jarLocations,
                                    Attributes manifestAttribs)
    throws LibraryHandlerException
  {
    // With no locations jarLoc stays empty, so the path handed to getFullJarLocation reduces to
    // the product home plus a separator.
    String jarLoc ="";
    Path clientJar = null;
    if(jarLocations !=null && !jarLocations.isEmpty())
      jarLoc = jarLocations.get(0);
    
    if (home == null)
    {
      LibraryHandlerException ex = new LibraryHandlerException("The home provided was null.");
      _log.throwing(getClass().getName(), "handle", ex);
      throw ex;
    }

    Collection<Path> created = new ArrayList<Path>();

    // With a null or empty product home nothing is built and clientJar stays null, so the copy
    // loop below is skipped too and an empty collection is returned.
    if(!StringUtil.isNullOrEmpty(productHome, true))
    {
      // Example: product home /p with first location lib gives /p/lib (with the platform
      // separator) as the input to getFullJarLocation; the copy loop resolves its targets the same
      // way.
      clientJar = NioHelper.getInstance().getPath(getFullJarLocation(productHome + File.separator + jarLoc), new String[] {});
      cleanLibraryDirectory(clientJar);
      JarHelper jarHelper = null;
      JarFile sourceJarFile = null;
      Path myTempDir = null;
      try
      {
        if(_log.isLoggable(Level.FINE))
        {
          _log.fine("Creating client jar at " + clientJar + " with jars " + entryLocations);
        }
        // If we are in update then only extract the updated entries and update the library
        if (RegenerationHelper.isRegenerateState() && Files.exists(clientJar)
            && extractUpdatedEntries(entryLocations, (myTempDir = createTempDir(clientJar.getParent())), home))
        {
            // Reached only when regeneration is active, the jar already exists and every modified
            // entry was extracted into the temp dir. The condition short-circuits, so the temp dir
            // is created only once the first two hold. Because it is assigned inside the
            // condition, the finally block deletes it even when extraction returns false and the
            // rebuild path runs.
            jarHelper = new JarHelper(clientJar.toFile(), 2);
            jarHelper.setPreserve(true);
            // A false result from the in-place update aborts with an exception; the finally block
            // still closes the helper and removes the temp dir.
            if (!jarHelper.update(myTempDir.toFile(),
                                  NextGenPropertiesManager.getInstance()
                                                            .getVariable("JAVA_HOME", home.getHomePath().toAbsolutePath().toString())))
            {
              throw new LibraryHandlerException("Failed to update library " + clientJar);
            }
        }
        else
        {
          //We need to create Manifest file if we have LibraryDeployments
          Manifest manifest = ManifestBuilder.getManifest(manifestAttribs,null);

          // Rebuild path: the new jar gets a manifest from the given attributes and is stamped
          // with the stored session timestamp.
          jarHelper = new JarHelper(clientJar.toFile(), 1, manifest,
              Long.valueOf(UtilityOps.getStoredSessionTimeStamp()));

          jarHelper.setPreserve(true);
          jarHelper.setLevel(1);
          
          if (entryLocations != null && !entryLocations.isEmpty())
          {
            for (LibraryEntryLocation entryLocation : entryLocations)
            {
              Path sourceJar = getEntryLocationFile(entryLocation, home, getMode());
              // Entries are exploded only when the entry asks for it and the source is an existing
              // regular file ending in .jar; anything else, a directory included, is appended
              // whole in the else branch.
              if (entryLocation.getEntry().getExplode() && Files.isRegularFile(sourceJar) && sourceJar.toString().endsWith(".jar"))
              {
                // If we have to explode the jar then we have to append each entry in the jar instead of the whole jar
                List<Selection> includes = entryLocation.getIncludes();
                Version gdrVersion = entryLocation.getLibraryTarget().getComponent().getGdrVersion();
                if (gdrVersion != null && gdrVersion.compareTo(new Version("1.1.0.0")) >= 0)
                {
                  //gdr version 1.1.0.0 or later
                  sourceJarFile = new JarFile(sourceJar.toFile());
                  if (includes != null && !includes.isEmpty())
                  {
                    for (Selection include : includes)
                    {
                      try
                      {
                        // A name absent from the source jar gives a null entry, and the
                        // NullPointerException that follows is caught below, so only that include
                        // is skipped, with a warning.
                        JarEntry entry = sourceJarFile.getJarEntry(include.getName());
                        jarHelper.append(entry, sourceJarFile.getInputStream(entry));
                      }
                      catch (NullPointerException npe)
                      {
                        //the included entry is missing from the source jar
                        _log.warning("Entry not found: " + include.getName() + " in jar: " + sourceJarFile.getName());
                      }
                    }
                  }
                  else
                  {
                    // No includes means every entry of the source jar is appended, with no filter.
                    jarHelper.append(sourceJarFile, null);
                  }
                }
                else
                {
                  //Old behavior
                  FileFilter filter = null;
                  List<Selection> excludes = entryLocation.getExcludes();
                  // A filter is built only when includes or excludes are given; it keeps files
                  // that pass StagingFileFilter and are not directories, while a null filter
                  // appends everything.
                  if ((includes != null && !includes.isEmpty()) ||
                      (excludes != null && !excludes.isEmpty()))
                  {
                    filter = new FileFilter()
                    {
                      @Override
                      public boolean accept(File file)
                      {
                        return StagingFileFilter.accept(file.toPath(),
                                                        includes, excludes) && !file.isDirectory();
                      }
                    };
                  }
                  sourceJarFile = new JarFile(new File(sourceJar.toString()));
                  jarHelper.append(sourceJarFile, filter);
                }
                // Closed after each exploded source so open handles do not pile up across entry
                // locations; the finally block closes the last one again, which a JarFile
                // tolerates.
                sourceJarFile.close();
              }
              else
              {
                try
                {
                  
                  // Opening and closing a .jar here only probes that it is a readable archive
                  // before it is appended. A ZipException or FileNotFoundException closes the
                  // helper, deletes the partial client jar and reports the library as unavailable.
                  if(sourceJar.toString().endsWith(".jar"))
                  {
                    JarFile jarFile = new JarFile(new File(sourceJar.toString()));
                    jarFile.close();
                  }
                  jarHelper.append(sourceJar.toFile(), 
                                   entryLocation.getEntry().getIncludeParent()
                                   .booleanValue());
                }
                catch (ZipException e)
                {
                  jarHelper.close();
                  Files.delete(clientJar);
                  throw new LibraryAccessException("Library " +  
                          sourceJar.toAbsolutePath() + " not available for inclusion");
                }
                catch(FileNotFoundException e)
                {
                  jarHelper.close();
                  Files.delete(clientJar);
                  throw new LibraryAccessException("Library " +  
                          sourceJar.toAbsolutePath() + " not available for inclusion");  
                }
              }
            }
          }
          // Closes the rebuilt jar before it is recorded and copied below; the finally block calls
          // close on the same helper again.
          jarHelper.close();
        }
      }
      catch (IOException e)
      {
        throw new LibraryHandlerException(e);
      }
      finally
      {
        // Runs on every path, including the update path and failures, so the helper, the source
        // jar and the temp dir are released.
        if (jarHelper != null)
        {
          jarHelper.close();
        }
        if (sourceJarFile != null)
        {
          try
          {
            sourceJarFile.close();
          }
          catch (IOException e)
          {
            //Ignore
          }
        }
        if (myTempDir != null && Files.exists(myTempDir))
        {
          NioDelete.delete(myTempDir);
        }
      }
      created.add(clientJar);
    }
    else
    {
      _log.finest("No " + getLibraryType() +" jars were created for " + jarLocations + " because no product home directories were provided.");
    }
    
    // Copying runs only when a jar was built and there are at least two locations. The first
    // location resolves to clientJar itself and is skipped by the equality check. Example:
    // locations a and b under /p create /p/a, copy it to /p/b, and return both paths.
    if(jarLocations != null && jarLocations.size() > 1 && clientJar != null)
    {
      // Copy the client jar to each of the other jar locations
      for (String location : jarLocations)
      {
        Path target = NioHelper.getInstance().getPath(getFullJarLocation(productHome + File.separator + location), new String[] {});
        try
        {
          // Skip the location the client jar was created in
          if (!clientJar.equals(target))
          {
            NioCopy.copyFile(clientJar, target);
            // A copy that leaves no regular file at the target is raised as a
            // FileNotFoundException and wrapped below, which stops the remaining copies.
            if (Files.isRegularFile(target) && Files.exists(target))
            {
              created.add(target);
            }
            else
            {
              throw new FileNotFoundException("Failed to create client library "
                + target + " because source jar was not a file or did not exist: " + target);
            }
          }
        }
        catch (IOException e)
        {
          throw new LibraryHandlerException(e);
        }
      }
    }
    return created;
  }
  
  @Override
  protected String getInternalJarLocation()
  {
  	return INTERNAL_JAR_LOCATION;
  }
  

  /**
   * @return EXTERNAL_JAR_LOCATION
   */
  @Override
  protected String getExternalJarLocation()
  {
    return EXTERNAL_JAR_LOCATION;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getComponentJarName(Component component, LibraryKey key, boolean suppressPrefix, boolean suppressVersion)
  {
    // Example: key name foo, version 1.0 and extension jar give foo_1.0.jar, or foo.jar when
    // suppressVersion is set; the component and suppressPrefix are not used.
    if(suppressVersion)
      return key.getName() + "." + key.getExtension();
    
    return key.getName() + "_" + key.getVersion() + "." + key.getExtension();
  }
  
  @Override
  protected String getFeatureJarName(FeatureSet feature, LibraryKey key, boolean suppressPrefix, boolean suppressVersion)
  {
    // Same naming as component jars; the feature and suppressPrefix are ignored.
    if(suppressVersion)
      return key.getName() + "." + key.getExtension();
    return key.getName() + "_" + key.getVersion() + "." + key.getExtension();
  }

  
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isThreadable()
  {
    return true;
  }
  
  /**
   * This creates a temporary directory in the specified parent dir.
   * @param parentDir
   * @return
   * @throws LibraryHandlerException
   */
  private Path createTempDir(Path parentDir)
      throws LibraryHandlerException
  {
    Path myTempDir;
    try
    {
      // The temp directory sits beside the client jar, since generate passes the jar's parent, and
      // its name starts with temp.
      myTempDir = Files.createTempDirectory(parentDir, "temp");
    }
    catch (IOException e1)
    {
      throw new LibraryHandlerException("Failed to create temporary directory for : " 
          + parentDir + e1.getMessage());
    }
    // A directory that is missing after creation is treated as a failure as well.
    if (!Files.exists(myTempDir))
    {
      throw new LibraryHandlerException("Failed to create temporary directory for : " 
          + parentDir);
    }
    return myTempDir;
  }
  
  /**
   * This extracts the modified entries from the source jars in the product home so
   * that they can be updated in the generated client jar. 
   * If any entry from the list of entries could not be extracted then this
   * returns false.
   * @param entryLocations
   * @param clientDir  The directory the entries are extracted into
   * @param home     The source home location
   * @return true if all of the modified/added entries could be extracted, false 
   * otherwise
   * @throws LibraryHandlerException
   */
  private boolean extractUpdatedEntries(Set<LibraryEntryLocation> entryLocations,
                                        Path clientDir, Home home)
      throws LibraryHandlerException
  {
    // result starts false, so if no entry location appears in the modified-files map the method
    // returns false and generate rebuilds the jar fully.
    boolean result = false;
    if (entryLocations != null && !entryLocations.isEmpty())
    {
      for (LibraryEntryLocation entryLocation : entryLocations)
      {
        // Locations are matched to RegenerationHelper's modified-files map by their full path;
        // locations without an entry there are skipped.
        Path entryLocationPath = NioHelper.getInstance().getPath(entryLocation.getFullPath(), new String[] {});
        if (RegenerationHelper.getInstance().getModifiedFiles().containsKey(entryLocationPath))
        {
          Set<String> jarEntries = RegenerationHelper.getInstance().getModifiedFiles().get(entryLocationPath);
          // A modified location with an empty entry set is treated as a complete override, so the
          // method returns false at once.
          if (!jarEntries.isEmpty())
          {
            for (String jarEntry : jarEntries)
            {
              // Reset for each entry so that one entry's success cannot carry over to the next.
              result = false;
              Path extractedEntry = clientDir.resolve(jarEntry);
              // Every entry location is searched, not only the modified one; the first jar that
              // yields the entry wins and ends the search.
              for (LibraryEntryLocation entryLocationToExtract : entryLocations)
              {
                JarHelper jarToExtract = null;
                try
                {
                  // Each candidate jar is opened here and closed by the finally block below before
                  // the next one is tried.
                  jarToExtract = new JarHelper(getEntryLocationFile(entryLocationToExtract,home, getMode()).toFile());
                  jarToExtract.setPreserve(true);
                  List<Selection> includes = entryLocationToExtract.getIncludes();
                  List<Selection> excludes = entryLocationToExtract.getExcludes();
                  // getIncludes and getExcludes must return non-null lists here, unlike in
                  // generate, which checks for null. With neither set, the entry is extracted only
                  // if the jar contains it.
                  if (includes.isEmpty() && excludes.isEmpty()) 
                  {
                    if (jarToExtract.getJar().getEntry(jarEntry) != null)
                    {
                      jarToExtract.extract(jarEntry, extractedEntry.toFile());
                      result = true;
                      break;
                    }
                  }
                  else
                  {
                    Version gdrVersion = entryLocationToExtract.getLibraryTarget()
                        .getComponent().getGdrVersion();
                    if (gdrVersion != null && gdrVersion.compareTo(new Version("1.1.0.0")) >= 0)
                    {
                      //gdr version 1.1.0.0 or later
                      for (Selection include : entryLocationToExtract.getIncludes())
                      {
                        if(include.getName().equals(jarEntry))
                        {
                          jarToExtract.extract(jarEntry, extractedEntry.toFile());
                          result = true;
                          break;
                        }
                      }
                      if (result)
                      {
                        break;
                      }
                    }
                    else
                    {
                      // Lower or null versions match the entry path against the include and
                      // exclude patterns instead.
                      if (StagingFileFilter
                          .accept(NioHelper.getInstance().getPath(jarEntry,
                                                                  new String[] {}),
                                  includes, excludes))
                      {
                        jarToExtract.extract(jarEntry, extractedEntry.toFile());
                        result = true;
                        break;
                      }
                    }
                  }
                   // else we havent yet located the modified jarEntry, 
                   // hence continue searching for the jar file 
                   // which will have the jarEntry in it
                }
                catch (IOException e)
                {
                  // Any I/O failure aborts the whole extraction rather than counting as a missed
                  // entry.
                  throw new LibraryHandlerException(e);
                }
                finally
                {
                  if (jarToExtract != null)
                  {
                    jarToExtract.close();
                  }
                }
              }
              // This entry could not be extracted, so updating the existing
              // jar will not yield a correct jar
                  if (!result)
              {
                // return false which will result in overriding all of the jar entries.
                return result;
              }
            }
          }
          else
          {
            // No jarEntry in list suggests complete override.
            // Thus return false.
            return false;
          }
        }
        // else entryLocation does not have any updated entries. Thus continue by default.
      }
    }        
    // Since any entry that could not be extracted returns early, reaching here with true means at
    // least one modified entry was extracted and none failed.
    return result;
  }
}
