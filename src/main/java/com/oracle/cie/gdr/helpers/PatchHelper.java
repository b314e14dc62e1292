package com.oracle.cie.gdr.helpers;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.dao.pch.Patch;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Reads the patch definitions ({@link Patch}) kept in the {@value #PATCHES_DIR} directory of a
 * meta-data home.
 */
public class PatchHelper extends GdrHelper<Patch>
{
   /** The namespace of the patch definitions. */
   public static final String NAMESPACE = "http://xmlns.oracle.com/cie/gdr/pch";

   /** The root element of a patch definition. */
   public static final String PATCH = "patch";

   /** The directory of the patch definitions under a meta-data home. */
   public static final String PATCHES_DIR = "patches";

   private static PatchHelper _instance;

   private PatchHelper(ClassLoader classLoader)
   {
      super(Patch.class, classLoader);
   }

   /**
    * @return the helper for GDR's own data objects
    */
   public static synchronized PatchHelper getInstance()
   {
      if (_instance == null)
      {
         _instance = new PatchHelper(null);
      }
      return _instance;
   }

   /**
    * @param classLoader the class loader of the data objects, may be null
    * @return a helper for that class loader, or the shared one for null
    */
   public static PatchHelper getInstance(ClassLoader classLoader)
   {
      return classLoader == null ? getInstance() : new PatchHelper(classLoader);
   }

   @Override
   public String getNamespace()
   {
      return NAMESPACE;
   }

   @Override
   public String getRootElement()
   {
      return PATCH;
   }

   @Override
   public String getPath()
   {
      return PATCHES_DIR;
   }

   /**
    * Reads every patch definition (*.xml) in the patches directory of a meta-data home.
    *
    * @param metaDataHome the GDR meta-data home, e.g. the inventory of a home; may be null
    * @return the patches, in file name order; empty if there are none
    * @throws IOException a definition cannot be read
    * @throws DataHandlerException a definition is not a patch document
    */
   public Set<Patch> getPatches(Path metaDataHome) throws IOException, DataHandlerException
   {
      Set<Patch> patches = new LinkedHashSet<Patch>();
      if (metaDataHome != null)
      {
         for (Path file : getFileLocatorService(metaDataHome).getPathsUnderPath(getPath()))
         {
            if (file.getFileName().toString().endsWith(".xml"))
            {
               patches.add(getRootWrapper(file));
            }
         }
      }
      return patches;
   }
}
