/*
 * Stand-in for the outside com.oracle.cie.common.services.ClassLoaderService (not served by any
 * registry): finds where a class was loaded from.
 */
package com.oracle.cie.common.services;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;

public class ClassLoaderService
{
   private static final ClassLoaderService _instance = new ClassLoaderService();

   public static ClassLoaderService getInstance()
   {
      return _instance;
   }

   /**
    * @return the jar file, or the root directory of the class files, the class was loaded from;
    *         null if the class loader does not find the class file
    */
   public File locateClass(Class<?> cls, ClassLoader classLoader)
   {
      String resource = cls.getName().replace('.', '/') + ".class";
      ClassLoader loader = classLoader != null ? classLoader : ClassLoader.getSystemClassLoader();
      URL url = loader.getResource(resource);
      if (url == null)
         return null;
      try
      {
         if ("jar".equals(url.getProtocol()))
            return new File(((JarURLConnection) url.openConnection()).getJarFileURL().toURI());
         if ("file".equals(url.getProtocol()))
         {
            File file = new File(url.toURI());
            for (int i = resource.split("/").length; i > 0; i--)
               file = file.getParentFile();
            return file;
         }
      }
      catch (java.io.IOException | URISyntaxException e)
      {
         return null;
      }
      return null;
   }
}
