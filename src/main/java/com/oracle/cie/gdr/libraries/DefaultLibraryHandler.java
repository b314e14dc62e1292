package com.oracle.cie.gdr.libraries;

import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.cpd.LibraryEntry;
import com.oracle.cie.gdr.dao.ftr.FeatureLibrary;
import com.oracle.cie.gdr.installation.InstallerWrapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The base of the library handlers. It resolves, for the home and mode it is given, the files a
 * library is built from and the product home it goes to, and passes them to
 * {@link #processComponentLibrary} or {@link #processFeatureLibrary}, which the handler of each
 * library type implements. Handlers are made by reflection, so each needs a public no-argument
 * constructor.
 */
public abstract class DefaultLibraryHandler implements LibraryHandler
{
   private Home _home;
   private InstallerWrapper _installerWrapper;
   /**
    * Stays INSTALL until setMode is called.
    */
   private Mode _mode = Mode.INSTALL;

   /**
    * @return the library type this handler generates
    */
   public abstract LibraryType getLibraryType();

   /**
    * @param type a library type
    * @return true if this handler generates libraries of the type
    */
   public abstract boolean isSupportedLibraryType(LibraryType type);

   /**
    * @return the directory, relative to a product home, under which this handler generates its
    *         libraries
    */
   public abstract String getEntryLocationPrefix();

   /**
    * @return true if libraries of this handler may be generated at the same time as others; false
    *         by default
    */
   public boolean isThreadable()
   {
      return false;
   }

   /**
    * Generates the library of one component.
    *
    * @param key the component library
    * @param target the contribution of the component to it
    * @param entryLocations the files the library is built from
    * @param productHome the product home, relative to the home, the library goes to
    * @throws LibraryHandlerException if the library cannot be generated
    */
   protected abstract void processComponentLibrary(LibraryKey key, LibraryTarget target,
                                                   Set<LibraryEntryLocation> entryLocations, String productHome)
      throws LibraryHandlerException;

   /**
    * Generates a feature set library.
    *
    * @param key the feature set library
    * @param holder the library targets of the feature set
    * @param entryLocations the files the library is built from
    * @param productHome the product home, relative to the home, the library goes to
    * @throws LibraryHandlerException if the library cannot be generated
    */
   protected abstract void processFeatureLibrary(LibraryKey key, LibraryTargetHolder holder,
                                                 Set<LibraryEntryLocation> entryLocations, String productHome)
      throws LibraryHandlerException;

   /**
    * {@inheritDoc}
    */
   @Override
   public void generateComponentLibrary(LibraryKey key, LibraryTarget target) throws LibraryHandlerException
   {
      // Fails before any location is resolved when this handler is asked for a type it does not
      // generate.
      checkSupported(key);
      // Copied into a new set, so the handler may change it without changing the target's list.
      // Order is kept, and locations of the same file in the same home are kept once.
      processComponentLibrary(key, target, new LinkedHashSet<LibraryEntryLocation>(target.getEntryLocations(_mode)),
                              target.getProductHome(_mode));
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void generateFeatureLibrary(LibraryKey key, LibraryTargetHolder holder) throws LibraryHandlerException
   {
      checkSupported(key);
      FeatureLibrary library = holder.getFeatureLibrary(key);
      // The feature library is looked up from the holder only to resolve its product home for this
      // mode.
      processFeatureLibrary(key, holder, getFeatureLibraryEntryLocations(holder, key),
                            holder.getProductHome(library, _mode));
   }

   /**
    * @return the home the libraries are generated in
    */
   public Home getHome()
   {
      return _home;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void setHome(Home home)
   {
      _home = home;
   }

   /**
    * @return the installer the generated files are recorded with, may be null
    */
   public InstallerWrapper getInstallerWrapper()
   {
      return _installerWrapper;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void setInstallerWrapper(InstallerWrapper installerWrapper)
   {
      _installerWrapper = installerWrapper;
   }

   /**
    * @return the operation the libraries are generated for ({@link Mode#INSTALL} unless set)
    */
   public Mode getMode()
   {
      return _mode;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void setMode(Mode mode)
   {
      _mode = mode;
   }

   /**
    * Prepares the directory a library file is generated in: creates it when it is missing.
    *
    * @param library the library file
    * @throws LibraryHandlerException if the directory cannot be created
    */
   protected void cleanLibraryDirectory(Path library) throws LibraryHandlerException
   {
      // Made absolute first, so that a bare file name such as "a.jar" still has a parent
      // directory.
      Path directory = library.toAbsolutePath().getParent();
      try
      {
         // A directory that already exists is not an error, and its contents are left as they are.
         Files.createDirectories(directory);
      }
      catch (IOException e)
      {
         throw new LibraryHandlerException("Unable to create the library directory " + directory, e);
      }
   }

   /**
    * @param entryLocation a file a library is built from
    * @param home the home the library is generated in
    * @param mode the operation the library is generated for; the location already carries the
    *        product home of that mode
    * @return the file: the location under its own home, or under {@code home} when it has none
    */
   public static Path getEntryLocationFile(LibraryEntryLocation entryLocation, Home home, Mode mode)
   {
      // The location's own home wins, so a library can be built from files of another home.
      Home entryHome = (entryLocation.getHome() != null) ? entryLocation.getHome() : home;
      return entryHome.getHomePath().resolve(entryLocation.getFullPath());
   }

   /**
    * The files a feature set library is built from: the generated jar of each component library
    * the feature set library gathers (see {@link LibraryTargetHolder#getFeatureLibraryTargets}),
    * exploded into it.
    *
    * @param holder the library targets of the feature set
    * @param key the feature set library
    * @return the entry locations, each with the component library target it comes from
    * @throws LibraryHandlerException if a component library has no valid location
    */
   public Set<LibraryEntryLocation> getFeatureLibraryEntryLocations(LibraryTargetHolder holder, LibraryKey key)
      throws LibraryHandlerException
   {
      Set<LibraryEntryLocation> entryLocations = new LinkedHashSet<LibraryEntryLocation>();
      // Follows the order of the gathered targets; a jar named twice in the same home is kept
      // once.
      for (LibraryTarget target : holder.getFeatureLibraryTargets(key))
      {
         List<String> jarLocations = target.getLibraryJarLocations();
         if (jarLocations == null)
         {
            // the component library handler works out (and keeps) where the library goes
            LibraryProcessor.createHandler(target.getKey(), _home, _installerWrapper, _mode)
                            .getAbsoluteComponentJarPaths(target.getKey(), target);
            // Read again because the handler call is made for its effect on the target; the
            // locations may still be null afterwards.
            jarLocations = target.getLibraryJarLocations();
         }
         // A component library with no location adds nothing to the feature set library.
         if (jarLocations != null && !jarLocations.isEmpty())
         {
            LibraryEntry entry = new LibraryEntry();
            // Exploded without its parent directory, so the jar's contents go straight into the
            // feature set library.
            entry.setExplode(Boolean.TRUE);
            entry.setIncludeParent(Boolean.FALSE);
            // Only the first location of the component library is used.
            entryLocations.add(new LibraryEntryLocation(entry, target, _home, target.getProductHome(_mode),
                                                        jarLocations.get(0)));
         }
      }
      return entryLocations;
   }

   private void checkSupported(LibraryKey key) throws LibraryHandlerException
   {
      if (!isSupportedLibraryType(key.getType()))
      {
         throw new LibraryHandlerException("The " + getLibraryType() + " library handler cannot generate the " +
                                           key.getType() + " library " + key.getName() + " " + key.getVersion());
      }
   }
}
