package com.oracle.cie.gdr.helpers;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.dao.facfg.ConfigFiles;

import java.io.File;
import java.io.IOException;

/**
 * Reads the config files list (root "config-files") naming the installed files to be recorded as
 * configuration artifacts.
 */
public class ConfigFilesHelper extends GdrHelper<ConfigFiles>
{
   public static final String NAMESPACE = "http://xmlns.oracle.com/cie/gdr/facfg";
   public static final String CONFIG_FILES = "config-files";
   public static final String CONFIG_FILES_DIR = "config";

   /**
    * Created on the first getInstance call, with no class loader.
    */
   private static ConfigFilesHelper _instance = null;

   /**
    * @return the helper using the default class loader
    */
   public static ConfigFilesHelper getInstance()
   {
      if (_instance == null)
      {
         _instance = new ConfigFilesHelper(null);
      }
      return _instance;
   }

   private ConfigFilesHelper(ClassLoader classLoader)
   {
      super(ConfigFiles.class, classLoader);
   }

   /**
    * @return the namespace of config files lists
    */
   @Override
   public String getNamespace()
   {
      return NAMESPACE;
   }

   /**
    * @return the root element of config files lists
    */
   @Override
   public String getRootElement()
   {
      return CONFIG_FILES;
   }

   /**
    * @return the meta-data sub-directory of config files lists
    */
   @Override
   public String getPath()
   {
      return CONFIG_FILES_DIR;
   }

   /**
    * Reads a config files list.
    *
    * @param file the config files list
    * @return the list
    * @throws IOException if the file cannot be read
    * @throws DataHandlerException if the file is not a config files list
    */
   public ConfigFiles getConfigFiles(File file) throws IOException, DataHandlerException
   {
      // Unlike the component info reader, this performs no existence or null check on the file. A
      // missing file goes straight to getRootWrapper.
      return getRootWrapper(file);
   }
}
