package com.oracle.cie.gdr.helpers;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.dao.cpi.ComponentInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the component info files (root "component-info") that describe the component archives a
 * component consists of in a repository.
 */
public class ComponentInfoHelper extends GdrHelper<ComponentInfo>
{
   public static final String NAMESPACE = "http://xmlns.oracle.com/cie/gdr/cpi";
   public static final String COMPONENT_INFO = "component-info";
   public static final String COMPONENT_INFO_DIR = "componentinfo";

   /**
    * Created on the first getInstance call, with no class loader.
    */
   private static ComponentInfoHelper _instance = null;

   /**
    * @return the helper using the default class loader
    */
   public static ComponentInfoHelper getInstance()
   {
      if (_instance == null)
      {
         _instance = new ComponentInfoHelper(null);
      }
      return _instance;
   }

   private ComponentInfoHelper(ClassLoader classLoader)
   {
      super(ComponentInfo.class, classLoader);
   }

   /**
    * @return the namespace of component info files
    */
   @Override
   public String getNamespace()
   {
      return NAMESPACE;
   }

   /**
    * @return the root element of component info files
    */
   @Override
   public String getRootElement()
   {
      return COMPONENT_INFO;
   }

   /**
    * @return the meta-data sub-directory of component info files
    */
   @Override
   public String getPath()
   {
      return COMPONENT_INFO_DIR;
   }

   /**
    * Reads a component info file.
    *
    * @param file the component info file
    * @param create whether a missing file gives an empty component info rather than an error
    * @return the component info
    * @throws FileNotFoundException if the file does not exist and create is false
    * @throws IOException if the file cannot be read
    * @throws DataHandlerException if the file is not a component info
    */
   public ComponentInfo getComponentInfo(File file, boolean create) throws IOException, DataHandlerException
   {
      // A null path, a directory or a missing file all count as no file.
      if ((file != null) && file.isFile())
      {
         return getRootWrapper(file);
      }
      if (create)
      {
         // With create set, a missing file gives an empty component info instead of an error.
         return getRootWrapper();
      }
      // Reached only without create; the message reads "null" when no file was given.
      throw new FileNotFoundException("The component info file did not exist: " + file);
   }
}
