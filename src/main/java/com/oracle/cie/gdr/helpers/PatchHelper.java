package com.oracle.cie.gdr.helpers;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.JarHelper;
import com.oracle.cie.gdr.dao.pch.Patch;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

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

   /** The metadata file of an OPatch patch, relative to the patch directory. */
   public static final String OPATCH_INVENTORY = "etc/config/inventory.xml";

   /**
    * This is created on first use under the synchronized getInstance().
    */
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
      // A non-null loader gets a new helper on every call, and it is not cached.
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
    * @param patchId a patch id
    * @return the name of the patch's definition file in the patches directory
    */
   public String getPatchFileName(String patchId)
   {
      return patchId + ".xml";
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
      // The set keeps the order in which the files are listed, and it drops patches that are equal
      // to one already read.
      Set<Patch> patches = new LinkedHashSet<Patch>();
      if (metaDataHome != null)
      {
         for (Path file : getFileLocatorService(metaDataHome).getPathsUnderPath(getPath()))
         {
            // The check is case-sensitive, so "x.XML" and files without the suffix are not read.
            if (file.getFileName().toString().endsWith(".xml"))
            {
               patches.add(getRootWrapper(file));
            }
         }
      }
      return patches;
   }

   /**
    * @param metaDataHome the meta-data home directory
    * @return the patches described under it, empty if there are none
    * @throws IOException a patch file cannot be read
    * @throws DataHandlerException a patch file is not valid
    */
   public Set<Patch> getPatches(File metaDataHome) throws IOException, DataHandlerException
   {
      return getPatches(metaDataHome.toPath());
   }

   /**
    * Extracts an OPatch patch archive (zip).
    *
    * @param patchZip the patch archive
    * @param destination the directory it is extracted into, made if missing
    * @throws GdrException the archive cannot be read or extracted
    */
   public void extractPatch(File patchZip, File destination) throws GdrException
   {
      try
      {
         // If the constructor fails there is nothing to close. Otherwise the finally closes the
         // archive even when extraction fails.
         JarHelper zip = new JarHelper(patchZip);
         try
         {
            zip.extract(destination);
         }
         finally
         {
            zip.close();
         }
      }
      catch (IOException e)
      {
         // IOExceptions from opening, extracting or closing all end up here.
         throw new GdrException("Unable to extract the patch " + patchZip + " into " + destination, e);
      }
   }

   /**
    * Finds the patches of an extracted patch archive: the directory itself or its sub-directories
    * that hold OPatch patch metadata ({@value #OPATCH_INVENTORY}).
    *
    * @param extractedPatch the directory a patch archive was extracted into
    * @return the patch ids (their directory names) with the patch directories
    * @throws GdrException no patch was found
    */
   public Map<String, String> getPatchLocationMap(File extractedPatch) throws GdrException
   {
      // A TreeMap keeps the ids sorted. A sub-directory with the same name as the top directory
      // replaces its entry.
      Map<String, String> locations = new TreeMap<String, String>();
      // The top directory is checked too, for an archive whose contents are a single patch with no
      // enclosing directory.
      if (new File(extractedPatch, OPATCH_INVENTORY).isFile())
      {
         locations.put(extractedPatch.getName(), extractedPatch.getAbsolutePath());
      }
      // listFiles gives null when the path is not a readable directory. Only one level of
      // sub-directories is searched.
      File[] children = extractedPatch.listFiles();
      if (children != null)
      {
         for (File child : children)
         {
            // For a plain file, this path cannot be a file, so such children are skipped.
            if (new File(child, OPATCH_INVENTORY).isFile())
            {
               locations.put(child.getName(), child.getAbsolutePath());
            }
         }
      }
      if (locations.isEmpty())
      {
         throw new GdrException("No patch metadata " + OPATCH_INVENTORY + " was found in " + extractedPatch);
      }
      return locations;
   }
}
