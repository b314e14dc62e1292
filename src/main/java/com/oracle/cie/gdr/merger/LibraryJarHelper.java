package com.oracle.cie.gdr.merger;

import com.oracle.cie.common.util.JarHelper;
import com.oracle.cie.gdr.utils.FileUtils;

/**
 * A jar taking part in a merge, with where it lies in the home.
 */
public class LibraryJarHelper
{
   private final JarHelper _jar;
   private final String _moduleLocation;

   /**
    * @param jar the opened jar
    * @param entryProductHome the product home the jar is in, relative to the home, may be empty
    * @param mergedProductHome the product home of the merged jar
    * @param location the location of the merged jar under its product home
    * @param entryPath the path of the jar under its product home
    */
   public LibraryJarHelper(JarHelper jar, String entryProductHome, String mergedProductHome, String location,
                           String entryPath)
   {
      _jar = jar;
      // A null or empty product home leaves the entry path on its own. Otherwise the two are
      // joined with '/', so "a" and "lib/x.jar" give "a/lib/x.jar".
      _moduleLocation = FileUtils.formatPath((entryProductHome == null || entryProductHome.isEmpty()) ? entryPath
                                             : entryProductHome + "/" + entryPath, "/");
   }

   /**
    * @return the opened jar
    */
   public JarHelper getJar()
   {
      return _jar;
   }

   /**
    * @return the path of the jar relative to the home, with '/' separators
    */
   public String getModuleLocation()
   {
      return _moduleLocation;
   }
}
