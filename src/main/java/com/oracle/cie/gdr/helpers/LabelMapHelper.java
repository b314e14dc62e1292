package com.oracle.cie.gdr.helpers;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.lbm.LabelMap;
import com.oracle.cie.gdr.services.TopLevelDirectoryService;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Reads label maps ({@link LabelMap}) and finds, in a source home made of label top-level
 * directories, the ones that hold a component's definition and its extensions. A label map names
 * the labels (products, series or labels) of each component; {@link TopLevelDirectoryService}
 * gives their top-level directories.
 */
public class LabelMapHelper extends GdrHelper<LabelMap>
{
   /** The namespace of the label maps. */
   public static final String NAMESPACE = "http://xmlns.oracle.com/cie/gdr/lbm";

   /** The root element of a label map. */
   public static final String LABEL_MAP = "label-map";

   /** The directory of the label map under a GDR meta-data home. */
   public static final String LABEL_MAP_DIR = "labelmap";

   /**
    * Holds only the helper for the null class loader. Helpers for other loaders are never cached
    * here.
    */
   private static LabelMapHelper _instance;

   private LabelMapHelper(ClassLoader classLoader)
   {
      super(LabelMap.class, classLoader);
   }

   /**
    * @return the helper for GDR's own data objects
    */
   public static LabelMapHelper getInstance()
   {
      return getInstance(null);
   }

   /**
    * @param classLoader the class loader of the data objects, may be null
    * @return a helper for that class loader, or the shared one for null
    */
   public static synchronized LabelMapHelper getInstance(ClassLoader classLoader)
   {
      // Each call with a class loader builds a new helper, so two calls with the same loader
      // return different objects.
      if (classLoader != null)
      {
         return new LabelMapHelper(classLoader);
      }
      if (_instance == null)
      {
         _instance = new LabelMapHelper(null);
      }
      return _instance;
   }

   @Override
   public String getNamespace()
   {
      return NAMESPACE;
   }

   @Override
   public String getRootElement()
   {
      return LABEL_MAP;
   }

   @Override
   public String getPath()
   {
      return LABEL_MAP_DIR;
   }

   /**
    * @param srchome the source home
    * @param labelMap the label map
    * @param ref the component
    * @return the top-level directories that may hold the component's definition, in the label
    *         map's order; null if the label map names none
    * @throws GdrException a label's top-level directory cannot be determined
    */
   public Collection<Path> getBaseTopLevelDir(Path srchome, LabelMap labelMap, ComponentReference ref)
      throws GdrException
   {
      // An empty result becomes null here, unlike getExtensionTopLevelDirs, which returns an empty
      // collection. Callers must check for null.
      List<Path> dirs = getTopLevelDirs(srchome, labelMap.getBaseLabels(ref.getName(), ref.getVersion()));
      return dirs.isEmpty() ? null : dirs;
   }

   /**
    * @param srchome the source home
    * @param labelMap the label map
    * @param ref the component
    * @return the top-level directories that hold extensions of the component, in the label map's
    *         order; empty if there are none
    * @throws GdrException a label's top-level directory cannot be determined
    */
   public Collection<Path> getExtensionTopLevelDirs(Path srchome, LabelMap labelMap, ComponentReference ref)
      throws GdrException
   {
      return getTopLevelDirs(srchome, labelMap.getExtensionLabels(ref.getName(), ref.getVersion()));
   }

   private List<Path> getTopLevelDirs(Path srchome, Collection<String> labels) throws GdrException
   {
      List<Path> dirs = new ArrayList<Path>();
      // A label map that names no labels gives an empty list.
      if (labels != null)
      {
         for (String label : labels)
         {
            // A label with no top-level directory is skipped silently. A directory shared by
            // several labels is kept once, at its first label's position.
            Path dir = TopLevelDirectoryService.getTopLevelDirectory(srchome, label, null);
            if (dir != null && !dirs.contains(dir))
            {
               dirs.add(dir);
            }
         }
      }
      return dirs;
   }

   /**
    * Reads the label map of a meta-data home, {@code labelmap/label-map.xml}.
    *
    * @param metaDataHome the GDR meta-data home
    * @return the label map, or null if the meta-data home has none
    * @throws IOException the label map cannot be read
    * @throws DataHandlerException the label map is not valid
    */
   public LabelMap getLabelMap(Path metaDataHome) throws IOException, DataHandlerException
   {
      // For example, <metaDataHome>/labelmap/label-map.xml.
      Path file = metaDataHome.resolve(getPath()).resolve(LABEL_MAP + ".xml");
      // A missing file, or a directory at that path, gives null instead of an exception.
      return Files.isRegularFile(file) ? getRootWrapper(file) : null;
   }
}
