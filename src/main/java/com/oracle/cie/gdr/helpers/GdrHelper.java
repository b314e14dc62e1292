package com.oracle.cie.gdr.helpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.common.dao.tree.TreeDataHandlerSpiImpl;
import com.oracle.cie.dependency.mgmt.Artifact;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.dao.cmn.ResourceBundleInfo;
import com.oracle.cie.gdr.dao.cmn.ResourceBundleInfoHolder;
import com.oracle.cie.gdr.services.RepositoryService;

/**
 * Binds one kind of meta-data XML file to its data object: the root element {@code T}, its
 * namespace and the meta-data sub-directory are given by the subclass. Also finds the files
 * under a meta-data root and the resource bundles of the meta-data.
 *
 * @param <T> the data object of the root element
 */
public abstract class GdrHelper<T extends AbstractDataHandlerWrapper>
{
   private static final Logger _log = Logger.getLogger(GdrHelper.class.getName());

   /** Reads .properties bundles whose base names are paths that may contain dots. */
   private static final ResourceBundle.Control _bundleControl = new ResourceBundle.Control()
   {
      @Override
      public List<String> getFormats(String baseName)
      {
         // Only .properties files are looked up, so a bundle name is never tried as a class name.
         return ResourceBundle.Control.FORMAT_PROPERTIES;
      }

      @Override
      public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader,
                                      boolean reload)
         throws IOException
      {
         // The bundle name is used as a path as it is: the dots of names and versions are kept
         URL url = loader.getResource(toBundleName(baseName, locale) + ".properties");
         if (url == null)
         {
            // A null result tells ResourceBundle to try the next candidate locale. When none
            // matches, getBundle throws MissingResourceException.
            return null;
         }
         URLConnection connection = url.openConnection();
         // Jar URL connections cache their open jar by default. Without this, the jar would stay
         // open after the stream is closed, and clearResourceBundleCache could not free it for
         // replacement or deletion.
         connection.setUseCaches(false);
         try (InputStream in = connection.getInputStream())
         {
            return new PropertyResourceBundle(in);
         }
      }
   };

   private final Class<T> _rootClass;
   private final ClassLoader _classLoader;
   private final TreeDataHandlerSpiImpl _dataHandlerProvider = new TreeDataHandlerSpiImpl();
   /**
    * Guarded by synchronizing on the map itself.
    */
   private final Map<Path, URLClassLoader> _resourceClassLoaders = new HashMap<Path, URLClassLoader>();

   /**
    * @param rootClass the data object of the root element; it needs a public (IDataHandler)
    *           constructor
    * @param classLoader the class loader of the data objects, may be null
    */
   protected GdrHelper(Class<T> rootClass, ClassLoader classLoader)
   {
      _rootClass = rootClass;
      _classLoader = classLoader;
   }

   /**
    * @return the namespace of the meta-data's elements
    */
   public abstract String getNamespace();

   /**
    * @return the local name of the root element
    */
   public abstract String getRootElement();

   /**
    * @return the meta-data sub-directory under a meta-data root
    */
   public abstract String getPath();

   /**
    * @return the class loader of the data objects, or the one of GDR if none was given
    */
   public ClassLoader getClassLoader()
   {
      // The constructor's class loader may be null, in which case this returns GDR's own loader.
      // create and the readers pass the stored value, null included, to the provider.
      return _classLoader != null ? _classLoader : GdrHelper.class.getClassLoader();
   }

   /**
    * @return the provider that reads and writes the meta-data documents
    */
   public TreeDataHandlerSpiImpl getDataHandlerProvider()
   {
      return _dataHandlerProvider;
   }

   /**
    * Creates a new detached element in the meta-data's namespace.
    *
    * @param elementName the local name of the element
    * @return the element's handler
    */
   public IDataHandler create(String elementName)
   {
      return _dataHandlerProvider.createElement(getNamespace(), elementName, _classLoader);
   }

   /**
    * @return a new, empty root data object
    */
   public T getRootWrapper()
   {
      return wrap(create(getRootElement()));
   }

   /**
    * Reads a meta-data file.
    *
    * @param input the file
    * @return its root data object
    * @throws IOException the file cannot be opened
    * @throws DataHandlerException the file is not a document with the expected root element
    */
   public T getRootWrapper(File input) throws IOException, DataHandlerException
   {
      return readRootWrapper(input.toPath());
   }

   /**
    * Reads a meta-data file.
    *
    * @param input the file
    * @return its root data object
    * @throws IOException the file cannot be opened
    * @throws DataHandlerException the file is not a document with the expected root element
    */
   public T getRootWrapper(Path input) throws IOException, DataHandlerException
   {
      return readRootWrapper(input);
   }

   /**
    * Reads a meta-data document from a stream, which is left open.
    *
    * @param input the stream
    * @return its root data object
    * @throws DataHandlerException the stream does not hold a document with the expected root
    *            element
    */
   public T getRootWrapper(InputStream input) throws DataHandlerException
   {
      return wrap(_dataHandlerProvider.create(getNamespace(), getRootElement(), input, _classLoader));
   }

   /**
    * Reads a meta-data document given as text.
    *
    * @param xml the document text
    * @return its root data object
    * @throws DataHandlerException the text is not a document with the expected root element
    */
   public T getRootWrapper(String xml) throws DataHandlerException
   {
      return wrap(_dataHandlerProvider.create(getNamespace(), getRootElement(), new StringReader(xml), _classLoader));
   }

   /**
    * Reads a meta-data file through a channel (e.g. one that holds the file's lock), from position
    * 0. The channel is left open.
    *
    * @param channel the channel of the file
    * @return its root data object
    * @throws IOException the channel cannot be read
    * @throws DataHandlerException the file is not a document with the expected root element
    */
   public T getRootWrapper(FileChannel channel) throws IOException, DataHandlerException
   {
      ByteArrayOutputStream content = new ByteArrayOutputStream();
      // A heap buffer is allocated, so array() below is backed and starts at offset 0.
      ByteBuffer buffer = ByteBuffer.allocate(8192);
      long position = 0;
      int read;
      // Positional reads start at 0 whatever the channel's current position is, and leave that
      // position unchanged. A 20000-byte file is read as 8192, 8192 and 3616 bytes, then -1 ends
      // the loop.
      while ((read = channel.read(buffer, position)) != -1)
      {
         content.write(buffer.array(), 0, read);
         position += read;
         buffer.clear();
      }
      return getRootWrapper(new ByteArrayInputStream(content.toByteArray()));
   }

   /**
    * Writes a data object to a file, creating its directory if needed.
    *
    * @param wrapper the data object
    * @param output the file
    * @throws DataHandlerException the file cannot be written
    */
   public void save(T wrapper, File output) throws DataHandlerException
   {
      save(wrapper, output.toPath());
   }

   /**
    * Writes a data object to a file, creating its directory if needed.
    *
    * @param wrapper the data object
    * @param output the file
    * @throws DataHandlerException the file cannot be written
    */
   public void save(T wrapper, Path output) throws DataHandlerException
   {
      save(wrapper.getDataHandler(), output);
   }

   /**
    * Writes a bare meta-data element as a document, creating the file's directory if needed.
    *
    * @param dataHandler the element
    * @param output the file
    * @throws DataHandlerException the file cannot be written
    */
   public void save(IDataHandler dataHandler, Path output) throws DataHandlerException
   {
      // Serializing to memory first means a failed write call never creates or truncates the file.
      ByteArrayOutputStream serialized = new ByteArrayOutputStream();
      _dataHandlerProvider.write(dataHandler, serialized);
      byte[] content = serialized.toByteArray();
      try
      {
         // A bare relative name such as "a.xml" has no parent until it is made absolute. A
         // file-system root still has none, hence the check.
         Path parent = output.toAbsolutePath().getParent();
         if (parent != null)
         {
            Files.createDirectories(parent);
         }
         // The existing file is replaced, or created when absent.
         Files.write(output, content);
      }
      catch (IOException e)
      {
         throw new DataHandlerException("Failed to write " + output, e);
      }
   }

   /**
    * Writes a data object through a channel (e.g. one that holds the file's lock), replacing the
    * file's content. The channel is left open.
    *
    * @param wrapper the data object
    * @param channel the channel of the file
    * @throws DataHandlerException the file cannot be written
    */
   public void save(T wrapper, FileChannel channel) throws DataHandlerException
   {
      // The document is fully serialized before the channel is touched, so a serialization failure
      // leaves the old content in place instead of an emptied file.
      ByteBuffer buffer = ByteBuffer.wrap(serialize(wrapper));
      try
      {
         // Truncating first keeps a shorter document from leaving the tail of the old one behind.
         channel.truncate(0);
         long position = 0;
         while (buffer.hasRemaining())
         {
            // A single write may store fewer bytes than remain, so the loop runs until the buffer
            // is empty. Positional writes leave the channel's own position unchanged.
            position += channel.write(buffer, position);
         }
         // Content and file metadata reach the storage device before this method returns.
         channel.force(true);
      }
      catch (IOException e)
      {
         throw new DataHandlerException("Failed to write the " + getRootElement() + " document", e);
      }
   }

   /**
    * @param root a meta-data root directory
    * @return the locator of the files under it
    */
   public FileLocatorService getFileLocatorService(Path root)
   {
      return new FileLocatorService(root);
   }

   /**
    * Sets the resource bundle of meta-data read from {@code root}, when its resource jar exists.
    *
    * @param holder the meta-data
    * @param root the meta-data root, may be null
    */
   public void setResourcesBundleInfo(ResourceBundleInfoHolder holder, File root)
   {
      setResourcesBundleInfo(holder, root == null ? null : root.toPath());
   }

   /**
    * Sets the resource bundle of meta-data read from {@code root}: the jar
    * {@code root/getPath()/getResourceLocation(name, version)}, when it exists.
    *
    * @param holder the meta-data
    * @param root the meta-data root, may be null
    */
   public void setResourcesBundleInfo(ResourceBundleInfoHolder holder, Path root)
   {
      if (root != null)
      {
         // For example, with getPath() returning "p", name "a b" and version "1.0", this is
         // root/p/resources/modules/a_b_1.0.jar.
         Path jar = root.resolve(getPath()).resolve(getResourceLocation(holder.getName(), holder.getVersion()));
         if (Files.isRegularFile(jar))
         {
            // When the jar is absent, the holder keeps whatever bundle info it had.
            holder.setResourceBundleInfo(new ResourceBundleInfo(jar, holder.getName(), holder.getVersion(), this));
         }
      }
   }

   /**
    * Sets the resource bundle of meta-data to the one in a repository artifact, when the
    * repository has it.
    *
    * @param holder the meta-data
    * @param repositoryService the repository, may be null
    * @param artifact the artifact holding the bundle
    * @param stagePath the directory of the bundle inside the artifact, may be null
    */
   public void setResourcesBundleInfo(ResourceBundleInfoHolder holder, RepositoryService repositoryService,
                                      Artifact artifact, String stagePath)
   {
      if (repositoryService == null || artifact == null)
      {
         return;
      }
      File location;
      try
      {
         // Any failure to locate the artifact counts as having no resources and is logged only at
         // FINE.
         location = repositoryService.getArtifactLocation(artifact);
      }
      catch (Exception e)
      {
         // The resources are optional
         _log.log(Level.FINE, "No resource artifact " + artifact + " for " + holder.getName() + " "
                  + holder.getVersion(), e);
         return;
      }
      // A missing location leaves the holder unchanged.
      if (location != null && location.exists())
      {
         holder.setResourceBundleInfo(new ResourceBundleInfo(location.toPath(), holder.getName(),
                                                             holder.getVersion(), this, artifact, stagePath));
      }
   }

   /**
    * Sets the resource bundle of meta-data to the one in a repository artifact of a meta-data
    * home.
    *
    * @param holder the meta-data
    * @param metaDataHome the meta-data home, whose repository holds the artifact
    * @param artifact the artifact holding the bundle
    * @param stagePath the directory of the bundle inside the artifact, may be null
    */
   public void setResourcesBundleInfo(ResourceBundleInfoHolder holder, MetaDataHome metaDataHome,
                                      Artifact artifact, String stagePath)
   {
      setResourcesBundleInfo(holder, metaDataHome.getRepositoryService(), artifact, stagePath);
   }

   /**
    * Sets the resource bundle of meta-data to the one inside an archive.
    *
    * @param holder the meta-data
    * @param archive the archive holding the bundle
    * @param artifact the repository artifact of the archive, may be null
    * @param stagePath the directory of the bundle inside the archive, may be null
    */
   public void setResourcesBundleInfoJarFile(ResourceBundleInfoHolder holder, Path archive, Artifact artifact,
                                             String stagePath)
   {
      // Directories are not accepted as archives here, unlike the repository location above, which
      // only has to exist.
      if (archive != null && Files.isRegularFile(archive))
      {
         holder.setResourceBundleInfo(new ResourceBundleInfo(archive, holder.getName(), holder.getVersion(), this,
                                                             artifact, stagePath));
      }
   }

   /**
    * @param name the meta-data name
    * @param version the meta-data version
    * @return the resource jar of the meta-data, relative to the meta-data sub-directory
    */
   public String getResourceLocation(String name, String version)
   {
      return "resources/modules/" + getFormattedNameVersion(name, version) + ".jar";
   }

   /**
    * @return the base name of the bundles in the resource locations
    */
   public String getDefaultResourceBundleBaseName()
   {
      return "resources";
   }

   /**
    * @param name the meta-data name
    * @param version the meta-data version, may be null
    * @return the base name of the meta-data's bundle in its resource location
    */
   public String getResourceBundleBaseName(String name, String version)
   {
      return getDefaultResourceBundleBaseName();
   }

   /**
    * Loads a bundle for the default locale from a resource location.
    *
    * @param resourceLocation the jar or directory holding the bundle
    * @param baseName the base name, a path inside the location
    * @return the bundle, or null if the location has none
    */
   public ResourceBundle getResourceBundle(Path resourceLocation, String baseName)
   {
      try
      {
         // ResourceBundle caches bundles by base name, locale and loader. Each resource location
         // has its own loader, so several locations can share the base name "resources" without
         // mixing their bundles.
         return ResourceBundle.getBundle(baseName, Locale.getDefault(), getResourceClassLoader(resourceLocation),
                                         _bundleControl);
      }
      catch (MissingResourceException | MalformedURLException e)
      {
         _log.log(Level.FINE, "No resource bundle " + baseName + " in " + resourceLocation, e);
         return null;
      }
   }

   /**
    * Forgets the loaded bundles and closes the resource locations, so that they can be replaced
    * or deleted.
    */
   public void clearResourceBundleCache()
   {
      synchronized (_resourceClassLoaders)
      {
         for (URLClassLoader loader : _resourceClassLoaders.values())
         {
            // The cached bundles are dropped before the loader is closed. A later
            // getResourceBundle then creates a new loader and reads the location afresh.
            ResourceBundle.clearCache(loader);
            try
            {
               loader.close();
            }
            catch (IOException e)
            {
               _log.log(Level.FINE, "Failed to close a resource class loader", e);
            }
         }
         // The map is emptied under the same lock as getResourceClassLoader, so a lookup never
         // returns a closed loader.
         _resourceClassLoaders.clear();
      }
   }

   /**
    * @param name a name
    * @return the name made safe for file names, or null for null
    */
   public static String getFormattedName(String name)
   {
      // Whitespace and < > : " / \ | ? * each become '_'. For example, "My App: v/2" becomes
      // "My_App__v_2".
      return name == null ? null : name.replaceAll("[\\s<>:\"/\\\\|?*]", "_");
   }

   /**
    * @param name a name
    * @param version a version
    * @return {@code getFormattedName(name) + "_" + version}
    */
   public static String getFormattedNameVersion(String name, String version)
   {
      // String concatenation turns a null part into "null", so a null version gives a name ending
      // in "_null".
      return getFormattedName(name) + "_" + version;
   }

   /**
    * @param modulesDir a directory of jars
    * @return a class loader over the jars, or null if the directory is absent or has no jar
    */
   public static ClassLoader getConfiguredClassLoader(Path modulesDir)
   {
      if (modulesDir == null || !Files.isDirectory(modulesDir))
      {
         return null;
      }
      List<URL> jars = new ArrayList<URL>();
      try (DirectoryStream<Path> entries = Files.newDirectoryStream(modulesDir, "*.jar"))
      {
         for (Path jar : entries)
         {
            jars.add(jar.toUri().toURL());
         }
      }
      catch (IOException e)
      {
         _log.log(Level.WARNING, "Unable to read the modules directory " + modulesDir, e);
         return null;
      }
      if (jars.isEmpty())
      {
         return null;
      }
      // The jars are searched in the order the directory listing returns them, which the file
      // system decides. Classes not found in the jars come from GDR's own loader.
      return new URLClassLoader(jars.toArray(new URL[0]), GdrHelper.class.getClassLoader());
   }

   private URLClassLoader getResourceClassLoader(Path resourceLocation) throws MalformedURLException
   {
      synchronized (_resourceClassLoaders)
      {
         // One loader is kept per location until clearResourceBundleCache. Keys are the paths as
         // given, so two spellings of the same location get two loaders.
         URLClassLoader loader = _resourceClassLoaders.get(resourceLocation);
         if (loader == null)
         {
            // With a null parent, only the bootstrap loader is consulted before this location, so
            // a same-named bundle on the application class path is never picked up.
            loader = new URLClassLoader(new URL[] { resourceLocation.toUri().toURL() }, null);
            _resourceClassLoaders.put(resourceLocation, loader);
         }
         return loader;
      }
   }

   private T readRootWrapper(Path input) throws IOException, DataHandlerException
   {
      // The stream is closed whether or not parsing succeeds.
      try (InputStream in = Files.newInputStream(input))
      {
         return wrap(_dataHandlerProvider.create(getNamespace(), getRootElement(), in, _classLoader));
      }
      catch (DataHandlerException e)
      {
         // The file path is added to the message. IOException from opening the file passes through
         // unchanged.
         throw new DataHandlerException("Failed to read " + input + ": " + e.getMessage(), e);
      }
   }

   private byte[] serialize(T wrapper) throws DataHandlerException
   {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      _dataHandlerProvider.write(wrapper.getDataHandler(), out);
      return out.toByteArray();
   }

   private T wrap(IDataHandler dataHandler)
   {
      try
      {
         // The root class needs a public constructor taking an IDataHandler. A reflective failure
         // surfaces as an unchecked IllegalStateException rather than a DataHandlerException.
         return _rootClass.getConstructor(IDataHandler.class).newInstance(dataHandler);
      }
      catch (ReflectiveOperationException e)
      {
         throw new IllegalStateException("Cannot create a " + _rootClass.getName() + " over the "
                                         + getRootElement() + " element", e);
      }
   }

   /**
    * Finds the files under a meta-data root.
    */
   public static class FileLocatorService
   {
      private final Path _root;

      /**
       * @param root the meta-data root
       */
      public FileLocatorService(Path root)
      {
         _root = root;
      }

      /**
       * @param subDir a sub-directory of the root, may contain '/'
       * @param fileName a file name
       * @return root/subDir/fileName
       */
      public Path getPath(String subDir, String fileName)
      {
         // As with Path.resolve, an absolute subDir or fileName replaces everything before it
         // rather than being appended.
         return _root.resolve(subDir).resolve(fileName);
      }

      /**
       * @param subDir a sub-directory of the root, may contain '/'
       * @return the regular files directly inside root/subDir, sorted; empty if it is missing
       */
      public List<Path> getPathsUnderPath(String subDir)
      {
         List<Path> files = new ArrayList<Path>();
         Path dir = _root.resolve(subDir);
         if (Files.isDirectory(dir))
         {
            try (DirectoryStream<Path> entries = Files.newDirectoryStream(dir))
            {
               for (Path entry : entries)
               {
                  // Regular files are taken after following links. Sub-directories are skipped,
                  // not searched.
                  if (Files.isRegularFile(entry))
                  {
                     files.add(entry);
                  }
               }
            }
            catch (IOException e)
            {
               // A read failure still returns the files gathered so far.
               _log.log(Level.WARNING, "Unable to read the directory " + dir, e);
            }
         }
         // Directory listing order is unspecified. Sorting by Path's natural order makes the
         // result repeatable on a given platform.
         Collections.sort(files);
         return files;
      }
   }
}
