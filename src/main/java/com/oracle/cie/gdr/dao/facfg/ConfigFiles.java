package com.oracle.cie.gdr.dao.facfg;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.ConfigFilesHelper;

import java.util.List;

/**
 * The list of configuration files (root "config-files") whose installed files are recorded with
 * the "config" artifact type.
 */
public class ConfigFiles extends AbstractDataHandlerWrapper
{
   public ConfigFiles(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * Creates an empty list.
    */
   public ConfigFiles()
   {
      // The root element name comes from the helper's constant, so it matches the name the helper
      // uses.
      this(ConfigFilesHelper.getInstance().create(ConfigFilesHelper.CONFIG_FILES));
   }

   /**
    * @return the configuration files
    */
   public List<Config> getConfigList()
   {
      // A new list of wrappers on every call.
      return getComplexValueWrappedList("config", Config.class);
   }
}
