/*
 * Stand-in for the outside com.oracle.cie.common.JarClassLoader (not served by any registry):
 * a class loader over one jar and the jars named by its manifest Class-Path.
 */
package com.oracle.cie.common;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class JarClassLoader
{
   private final File _jar;
   private final boolean _useParent;
   private final boolean _useClassPath;

   /**
    * @param jar the jar to load from
    * @param useParent true to delegate to the caller's loader, false for an isolated loader
    * @param useClassPath true to add the jars of the manifest Class-Path
    */
   public JarClassLoader(String jar, boolean useParent, boolean useClassPath)
   {
      _jar = new File(jar);
      _useParent = useParent;
      _useClassPath = useClassPath;
   }

   public ClassLoader load()
   {
      List<URL> urls = new ArrayList<URL>();
      try
      {
         urls.add(_jar.toURI().toURL());
         if (_useClassPath && _jar.isFile())
         {
            try (JarFile jarFile = new JarFile(_jar))
            {
               Manifest manifest = jarFile.getManifest();
               String classPath = manifest == null ? null : manifest.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
               if (classPath != null)
               {
                  for (String entry : classPath.trim().split("\\s+"))
                     urls.add(new File(_jar.getParentFile(), entry).toURI().toURL());
               }
            }
         }
      }
      catch (MalformedURLException e)
      {
         throw new IllegalArgumentException(e);
      }
      catch (IOException e)
      {
         // an unreadable jar gives a loader that finds nothing in it
      }
      ClassLoader parent = _useParent ? JarClassLoader.class.getClassLoader() : ClassLoader.getPlatformClassLoader();
      return new URLClassLoader(urls.toArray(new URL[0]), parent);
   }
}
