package com.oracle.cie.gdr.nio;

import java.io.File;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Turns file names and {@link File} objects into {@link Path}s of the default file system.
 */
public class NioHelper
{
   private static final NioHelper _instance = new NioHelper();

   /**
    * This is fixed when the class loads, so every getPath(String...) result belongs to the default
    * file system.
    */
   private final FileSystem _fileSystem = FileSystems.getDefault();

   private NioHelper()
   {
   }

   /**
    * @return the singleton instance
    */
   public static NioHelper getInstance()
   {
      return _instance;
   }

   /**
    * @param first the path string, or its first part
    * @param more further parts joined to it
    * @return the path
    */
   public Path getPath(String first, String... more)
   {
      return _fileSystem.getPath(first, more);
   }

   /**
    * @param file a file, may be null
    * @return the file's path, or null for a null file
    */
   public Path getPath(File file)
   {
      return file == null ? null : file.toPath();
   }

   /**
    * @param uri an absolute URI of a provider installed in the JVM, such as a "file" URI
    * @return the path the URI denotes
    */
   public Path getPath(URI uri)
   {
      // Paths.get throws IllegalArgumentException for a URI that is not absolute, and
      // FileSystemNotFoundException when the provider's file system is not open.
      return Paths.get(uri);
   }
}
