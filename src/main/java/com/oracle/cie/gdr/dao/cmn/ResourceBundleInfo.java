package com.oracle.cie.gdr.dao.cmn;

import java.io.File;
import java.nio.file.Path;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import com.oracle.cie.dependency.mgmt.Artifact;
import com.oracle.cie.gdr.helpers.GdrHelper;

/**
 * Where the resource bundle of a piece of meta-data is: a jar or directory (the resource
 * location), and the bundle's base name inside it, which the meta-data's helper decides.
 */
public class ResourceBundleInfo
{
   private final Path _resourceLocation;
   private final String _name;
   /**
    * May be null; passed unchanged to the helper that builds the bundle base name.
    */
   private final String _version;
   private final GdrHelper<?> _helper;
   private final Artifact _resourceArtifact;
   private final String _stagePath;

   /**
    * @param resourceLocation the jar or directory holding the bundle
    * @param name the meta-data name
    * @param version the meta-data version, may be null
    * @param helper the helper of the meta-data, which names the bundle
    */
   public ResourceBundleInfo(Path resourceLocation, String name, String version, GdrHelper<?> helper)
   {
      this(resourceLocation, name, version, helper, null, null);
   }

   /**
    * @param resourceLocation the jar or directory holding the bundle
    * @param name the meta-data name
    * @param version the meta-data version, may be null
    * @param helper the helper of the meta-data, which names the bundle
    * @param resourceArtifact the repository artifact of the resource location, may be null
    * @param stagePath the directory of the bundle inside the resource location, may be null
    */
   public ResourceBundleInfo(Path resourceLocation, String name, String version, GdrHelper<?> helper,
                             Artifact resourceArtifact, String stagePath)
   {
      _resourceLocation = resourceLocation;
      _name = name;
      _version = version;
      _helper = helper;
      _resourceArtifact = resourceArtifact;
      _stagePath = stagePath;
   }

   /**
    * Looks a localized string up.
    *
    * @param resourceBundleInfo where the bundle is, may be null
    * @param key the key, may be null
    * @param defaultValue returned when there is no bundle, key or entry
    * @return the localized string, or the default value
    */
   public static String getLocalizedString(ResourceBundleInfo resourceBundleInfo, String key, String defaultValue)
   {
      // A null key is caught here because ResourceBundle.getString throws NullPointerException on
      // null.
      if (resourceBundleInfo == null || key == null)
      {
         return defaultValue;
      }
      // The bundle is looked up again on every call; nothing is cached in this class.
      ResourceBundle bundle = resourceBundleInfo.getResourceBundle();
      if (bundle == null)
      {
         return defaultValue;
      }
      try
      {
         return bundle.getString(key);
      }
      catch (MissingResourceException e)
      {
         // MissingResourceException is how ResourceBundle reports an absent key; it becomes the
         // default value instead of propagating.
         return defaultValue;
      }
   }

   /**
    * @return the meta-data name
    */
   public String getName()
   {
      return _name;
   }

   /**
    * @return the meta-data version, may be null
    */
   public String getVersion()
   {
      return _version;
   }

   /**
    * @return the jar or directory holding the bundle
    */
   public File getResourceLocation()
   {
      // A null location stays null rather than failing in toFile.
      return _resourceLocation == null ? null : _resourceLocation.toFile();
   }

   /**
    * @return the jar or directory holding the bundle
    */
   public Path getResourceLocationPath()
   {
      return _resourceLocation;
   }

   /**
    * @return the repository artifact of the resource location, or null
    */
   public Artifact getResourceArtifact()
   {
      return _resourceArtifact;
   }

   /**
    * @return the bundle for the default locale, or null if there is none
    */
   private ResourceBundle getResourceBundle()
   {
      // Without a location or helper there is nothing to load from, so lookups fall back to their
      // default values.
      if (_resourceLocation == null || _helper == null)
      {
         return null;
      }
      String baseName = _helper.getResourceBundleBaseName(_name, _version);
      // An empty stage path is treated like null so no leading "/" appears. Example: stage path
      // "res/x" and base name "B" give "res/x/B".
      if (_stagePath != null && !_stagePath.isEmpty())
      {
         baseName = _stagePath + "/" + baseName;
      }
      return _helper.getResourceBundle(_resourceLocation, baseName);
   }
}
