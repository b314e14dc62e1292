package com.oracle.cie.gdr;

import com.oracle.cie.gdr.dependency.FeatureDependencyManager;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.nio.NioHelper;
import com.oracle.cie.gdr.services.RepositoryService;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Where meta-data is read from. The GDR meta-data (distributions, feature sets, patches) lives in
 * the GDR meta-data home; the component definitions live in the component meta-data home. For an
 * installed home both are its inventory directory; for a ship home both are its stage directory;
 * for a source ("label") home they are separate directories. The meta-data may instead be in an
 * artifact repository, reached through a {@link RepositoryService}.
 */
public class MetaDataHome
{
   /** The directory of the GDR meta-data inside a repository's cache. */
   private static final String REPOSITORY_GDR_PATH = "com/oracle/cie/gdr";

   /**
    * Null only through the repository constructor, which skips checkLocation; every getter below
    * checks for null before using it.
    */
   private final Path _gdrMetaDataHome;
   private final Path _componentMetaDataHome;
   private final RepositoryService _repositoryService;
   private final boolean _shiphome;
   private final boolean _patch;
   private final boolean _archive;
   /**
    * Not final and settable at any time, but the feature dependency manager takes the loader once,
    * on its first creation, so set it before the first call to getFeatureDependencyManager.
    */
   private ClassLoader _classLoader;
   private FeatureDependencyManager _featureDependencyManager;

   /**
    * Meta-data whose GDR and component meta-data share one directory that is not a ship home,
    * e.g. the inventory of a home.
    *
    * @param metaDataDir the directory
    * @throws GdrException the directory is null or not a directory
    */
   public MetaDataHome(Path metaDataDir) throws GdrException
   {
      this(metaDataDir, false);
   }

   /**
    * Meta-data whose GDR and component meta-data share one directory that is not a ship home,
    * e.g. the inventory of a home.
    *
    * @param metaDataDir the directory
    * @throws GdrException the directory is null or not a directory
    */
   public MetaDataHome(File metaDataDir) throws GdrException
   {
      this(NioHelper.getInstance().getPath(metaDataDir));
   }

   /**
    * Meta-data whose GDR and component meta-data share one directory.
    *
    * @param metaDataDir the directory
    * @param shiphome true if the directory is the stage directory of a ship home
    * @throws GdrException the directory is null or not a directory
    */
   public MetaDataHome(File metaDataDir, boolean shiphome) throws GdrException
   {
      this(NioHelper.getInstance().getPath(metaDataDir), shiphome);
   }

   /**
    * Meta-data whose GDR and component meta-data share one directory.
    *
    * @param metaDataDir the directory
    * @param shiphome true if the directory is the stage directory of a ship home
    * @throws GdrException the directory is null or not a directory
    */
   public MetaDataHome(Path metaDataDir, boolean shiphome) throws GdrException
   {
      this(metaDataDir, shiphome, false);
   }

   /**
    * Meta-data whose GDR and component meta-data share one location.
    *
    * @param metaDataDir the directory, or the component archive when {@code archive} is true
    * @param shiphome true if the directory is the stage directory of a ship home
    * @param archive true if the component meta-data is read from a component archive
    * @throws GdrException the location is null, or a file where a directory is expected
    */
   public MetaDataHome(Path metaDataDir, boolean shiphome, boolean archive) throws GdrException
   {
      // Every single-location constructor ends here; those that do not take archive or patch pass
      // false for them.
      this(metaDataDir, shiphome, archive, false);
   }

   /**
    * Meta-data whose GDR and component meta-data share one location.
    *
    * @param metaDataDir the directory, or the component archive when {@code archive} is true
    * @param shiphome true if the directory is the stage directory of a ship home
    * @param archive true if the component meta-data is read from a component archive
    * @param patch true if the meta-data is the one of a patch
    * @throws GdrException the location is null, or a file where a directory is expected
    */
   public MetaDataHome(Path metaDataDir, boolean shiphome, boolean archive, boolean patch) throws GdrException
   {
      // Checked before any field is set. A location that does not exist yet is accepted; only an
      // existing non-directory is refused, and for an archive no type check is made.
      checkLocation(metaDataDir, archive);
      _gdrMetaDataHome = metaDataDir;
      _componentMetaDataHome = metaDataDir;
      _repositoryService = null;
      _shiphome = shiphome;
      _patch = patch;
      _archive = archive;
   }

   /**
    * Meta-data whose GDR and component meta-data are in separate directories.
    *
    * @param gdrMetaDataHome the directory of the GDR meta-data
    * @param componentMetaDataHome the directory of the component meta-data
    * @param shiphome true if the directories belong to a ship home
    * @throws GdrException a directory is null or not a directory
    */
   public MetaDataHome(File gdrMetaDataHome, File componentMetaDataHome, boolean shiphome) throws GdrException
   {
      _gdrMetaDataHome = NioHelper.getInstance().getPath(gdrMetaDataHome);
      _componentMetaDataHome = NioHelper.getInstance().getPath(componentMetaDataHome);
      // Both paths are checked as directories, since this form never reads from an archive.
      checkLocation(_gdrMetaDataHome, false);
      checkLocation(_componentMetaDataHome, false);
      _repositoryService = null;
      _shiphome = shiphome;
      _patch = false;
      _archive = false;
   }

   /**
    * Meta-data in an artifact repository. Its GDR meta-data is under the repository's local
    * cache, in {@value #REPOSITORY_GDR_PATH}.
    *
    * @param repositoryService the repository
    * @throws GdrException the repository service is null
    */
   public MetaDataHome(RepositoryService repositoryService) throws GdrException
   {
      if (repositoryService == null)
      {
         throw new GdrException("The repository service of the meta-data home was null.");
      }
      _repositoryService = repositoryService;
      // The cache location is not checked with checkLocation, so it may be missing or not a
      // directory.
      File cache = repositoryService.getLocalCacheRepositoryLocation();
      _componentMetaDataHome = NioHelper.getInstance().getPath(cache);
      // For example, a cache at /home/u/repo gives the GDR meta-data home
      // /home/u/repo/com/oracle/cie/gdr, while the component meta-data home stays the cache
      // itself.
      _gdrMetaDataHome = _componentMetaDataHome != null ? _componentMetaDataHome.resolve(REPOSITORY_GDR_PATH) : null;
      _shiphome = false;
      _patch = false;
      _archive = false;
   }

   /**
    * @return the directory of the GDR meta-data (distributions, feature sets, patches)
    */
   public File getGdrMetaDataHome()
   {
      return _gdrMetaDataHome != null ? _gdrMetaDataHome.toFile() : null;
   }

   /**
    * @return the directory of the GDR meta-data (distributions, feature sets, patches)
    */
   public Path getGdrMetaDataHomePath()
   {
      return _gdrMetaDataHome;
   }

   /**
    * @return the directory of the component meta-data, or the component archive
    */
   public File getComponentMetaDataHome()
   {
      return _componentMetaDataHome != null ? _componentMetaDataHome.toFile() : null;
   }

   /**
    * @return the directory of the component meta-data, or the component archive
    */
   public Path getComponentMetaDataHomePath()
   {
      return _componentMetaDataHome;
   }

   /**
    * @return the source home the meta-data belongs to: the directory that holds the GDR
    *         meta-data home (for a source home, the directory of its top-level label directories;
    *         for an installed home, the home)
    */
   public Path getSrchomePath()
   {
      // The parent of the absolute path, so a relative GDR home still has one: gdr resolved under
      // /srv/src gives /srv/src. For a repository home this is the com/oracle/cie directory in the
      // cache, not the cache. A root path has no parent and gives null.
      return _gdrMetaDataHome != null ? _gdrMetaDataHome.toAbsolutePath().getParent() : null;
   }

   /**
    * @return the source home the meta-data belongs to, as a file; see {@link #getSrchomePath()}
    */
   public File getSrchome()
   {
      Path srchome = getSrchomePath();
      return srchome != null ? srchome.toFile() : null;
   }

   /**
    * @return the install directory under the component meta-data home
    */
   public Path getInstallDirPath()
   {
      return ComponentHelper.getInstallDir(_componentMetaDataHome);
   }

   /**
    * @return the stage directory: the component meta-data home of a ship home, otherwise the one
    *         under the install directory
    */
   public Path getStageDirPath()
   {
      // For a ship home the component meta-data home already is the stage directory, so no install
      // directory is looked for.
      return _shiphome ? _componentMetaDataHome : ComponentHelper.getStageDir(getInstallDirPath());
   }

   /**
    * @return the repository of the meta-data, or null if it is not in a repository
    */
   public RepositoryService getRepositoryService()
   {
      return _repositoryService;
   }

   /**
    * @return the class loader of the meta-data's data objects, or null for GDR's own
    */
   public ClassLoader getClassLoader()
   {
      return _classLoader;
   }

   /**
    * @param classLoader the class loader of the meta-data's data objects, may be null
    */
   public void setClassLoader(ClassLoader classLoader)
   {
      _classLoader = classLoader;
   }

   /**
    * @return true if the meta-data is the one of a ship home
    */
   public boolean isShiphome()
   {
      return _shiphome;
   }

   /**
    * @return true if the meta-data is in an artifact repository
    */
   public boolean isRepository()
   {
      return _repositoryService != null;
   }

   /**
    * @return true if the meta-data is the one of a patch
    */
   public boolean isPatch()
   {
      return _patch;
   }

   /**
    * @return true if the component meta-data is read from a component archive
    */
   public boolean isArchive()
   {
      return _archive;
   }

   private static void checkLocation(Path location, boolean archive) throws GdrException
   {
      if (location == null)
      {
         throw new GdrException("The meta-data home directory was null.");
      }
      // Files.exists is false for a missing path, so a home that is not created yet passes this
      // check.
      if (!archive && Files.exists(location) && !Files.isDirectory(location))
      {
         throw new GdrException("The meta-data home is not a directory: " + location);
      }
   }

   /**
    * @return the store of the feature set dependencies loaded for this meta-data home, made empty on
    *         first use
    */
   public synchronized FeatureDependencyManager getFeatureDependencyManager()
   {
      // Synchronized, so concurrent first calls share a single manager. It keeps the class loader
      // of that moment, and a later setClassLoader does not change it.
      if (_featureDependencyManager == null)
      {
         _featureDependencyManager = new FeatureDependencyManager(_classLoader);
      }
      return _featureDependencyManager;
   }
}
