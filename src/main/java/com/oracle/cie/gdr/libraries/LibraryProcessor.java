package com.oracle.cie.gdr.libraries;

import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.helpers.RegenerationHelper;
import com.oracle.cie.gdr.installation.InstallerWrapper;
import com.oracle.cie.gdr.nio.NioHelper;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * The generation of one library: a component library for one component, or a feature set
 * library. {@link #process} works out the libraries of a feature set that are to be generated
 * and hands them to {@link LibraryProcessorManager}, which generates them.
 */
public class LibraryProcessor
{
   private static final Logger _log = Logger.getLogger(LibraryProcessor.class.getName());

   private final LibraryHandler _handler;
   private final LibraryKey _key;
   private final LibraryTargetHolder _holder;
   private final LibraryTarget _target;

   private LibraryProcessor(LibraryHandler handler, LibraryKey key, LibraryTargetHolder holder, LibraryTarget target)
   {
      _handler = handler;
      _key = key;
      _holder = holder;
      _target = target;
   }

   /**
    * Queues the libraries of a feature set for generation by
    * {@link LibraryProcessorManager#processLibraries()}. Libraries of type or visibility none are
    * skipped, and so is a feature set library that is one of its component libraries. The
    * locations of the other libraries are worked out at once, as the POMs refer to them. While
    * libraries are regenerated (see {@link RegenerationHelper}), only the libraries of the
    * regenerated types are queued, and of these only the ones built from a modified file, or
    * belonging to a modified component or feature set.
    *
    * @param holder the library targets of the feature set
    * @param home the home the libraries are generated in
    * @param installerWrapper the installer the generated files are recorded with, may be null
    * @param mode the operation the libraries are generated for
    * @throws LibraryHandlerException if there is no handler for a library type, or a library
    *         location is not valid
    */
   public static void process(LibraryTargetHolder holder, Home home, InstallerWrapper installerWrapper, Mode mode)
      throws LibraryHandlerException
   {
      // Read once, so the whole call sees one regeneration state.
      boolean regenerating = RegenerationHelper.isRegenerateState();
      for (LibraryKey key : holder.getLibraryKeys())
      {
         if (!key.getType().isNone() && !key.getVisibility().isNone())
         {
            // A single handler serves every target of the key.
            LibraryHandler handler = createHandler(key, home, installerWrapper, mode);
            for (LibraryTarget target : holder.getLibraryTargets(key))
            {
               // Called for every target, queued or not, for its effect of recording the library's
               // locations on the target, which the POMs and feature set libraries read. The
               // returned list is not used.
               handler.getAbsoluteComponentJarPaths(key, target);
               // Outside regeneration everything is queued. During regeneration both the type and
               // the modification test must pass.
               if (!regenerating ||
                   (RegenerationHelper.getInstance().regenerateType(key.getType()) &&
                    isModified(target, holder, home, mode)))
               {
                  LibraryProcessorManager.add(new LibraryProcessor(handler, key, holder, target));
               }
            }
         }
      }
      for (LibraryKey key : holder.getFeatureLibraryKeys())
      {
         if (!holder.getLibraryTargets(key).isEmpty())
         {
            // the same library as a component library: generated as that one
            _log.fine("The " + key.getType() + " library " + key.getName() + " " + key.getVersion() + " of " +
                      holder.getFeature() + " is a library of its components");
         }
         else if (!key.getType().isNone() && !key.getVisibility().isNone())
         {
            LibraryHandler handler = createHandler(key, home, installerWrapper, mode);
            // As for component libraries, the locations are worked out even when the library is
            // not queued.
            handler.getAbsoluteFeaturesetJarPaths(key, holder);
            if (!regenerating ||
                (RegenerationHelper.getInstance().regenerateType(key.getType()) && isModified(key, holder, home, mode)))
            {
               // A null target marks a feature set library; run and getIdentity branch on it.
               LibraryProcessorManager.add(new LibraryProcessor(handler, key, holder, null));
            }
         }
      }
   }

   /**
    * @return the handler of the library's type, set up for the home, installer and mode
    */
   static LibraryHandler createHandler(LibraryKey key, Home home, InstallerWrapper installerWrapper, Mode mode)
      throws LibraryHandlerException
   {
      LibraryHandler handler;
      try
      {
         // The handler is made by reflection. Each reflective failure below is wrapped, so callers
         // only see LibraryHandlerException.
         handler = key.getType().getHandler();
      }
      catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException |
             InstantiationException e)
      {
         throw new LibraryHandlerException("No handler for the " + key.getType() + " library " + key.getName() + " " +
                                           key.getVersion(), e);
      }
      // All three are set before the handler is returned, so its callers never see an unconfigured
      // handler.
      handler.setHome(home);
      handler.setInstallerWrapper(installerWrapper);
      handler.setMode(mode);
      return handler;
   }

   /**
    * @return what this generation writes: the same library of the same component or feature set
    *         is generated once
    */
   List<Object> getIdentity()
   {
      // The last element tells component libraries from feature set libraries, so the two kinds
      // never share an identity even with the same key. For example, [key, component, true]
      // differs from [key, feature set, false]. Lists compare element by element.
      return Arrays.asList(_key, (_target != null) ? _target.getComponent() : _holder.getFeature(), _target != null);
   }

   /**
    * Generates the library.
    *
    * @throws LibraryHandlerException if the library cannot be generated
    */
   void run() throws LibraryHandlerException
   {
      if (_target != null)
      {
         _log.fine("Generating the " + _key.getType() + " library " + _key.getName() + " " + _key.getVersion() +
                   " of component " + _target.getComponent());
         _handler.generateComponentLibrary(_key, _target);
      }
      else
      {
         _log.fine("Generating the " + _key.getType() + " library " + _key.getName() + " " + _key.getVersion() +
                   " of feature set " + _holder.getFeature());
         _handler.generateFeatureLibrary(_key, _holder);
      }
   }

   private static boolean isModified(LibraryTarget target, LibraryTargetHolder holder, Home home, Mode mode)
   {
      RegenerationHelper regeneration = RegenerationHelper.getInstance();
      // A full regeneration, or a modified component or feature set, makes the library modified
      // without checking its files.
      if (regeneration.needToRegenerateAllFiles() ||
          regeneration.getModifiedComponents().contains(target.getComponent()) ||
          regeneration.getModifiedFeatureSets().contains(holder.getFeature()))
      {
         return true;
      }
      Map<Path, Set<String>> modifiedFiles = regeneration.getModifiedFiles();
      for (LibraryEntryLocation entryLocation : target.getEntryLocations(mode))
      {
         // A file counts as modified whether it was recorded by its path relative to the home or
         // by its file resolved under its home.
         if (modifiedFiles.containsKey(NioHelper.getInstance().getPath(entryLocation.getFullPath())) ||
             modifiedFiles.containsKey(DefaultLibraryHandler.getEntryLocationFile(entryLocation, home, mode)))
         {
            return true;
         }
      }
      return false;
   }

   private static boolean isModified(LibraryKey featureKey, LibraryTargetHolder holder, Home home, Mode mode)
   {
      // A feature set library is modified when its feature set is, or when any component library
      // it gathers is.
      if (RegenerationHelper.getInstance().getModifiedFeatureSets().contains(holder.getFeature()))
      {
         return true;
      }
      for (LibraryTarget target : holder.getFeatureLibraryTargets(featureKey))
      {
         if (isModified(target, holder, home, mode))
         {
            return true;
         }
      }
      return false;
   }
}
