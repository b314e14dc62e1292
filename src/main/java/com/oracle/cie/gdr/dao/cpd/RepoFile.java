package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.ComponentHelper;

/**
 * A file entry whose content is a repository artifact, given by its group, artifact, version,
 * classifier and type.
 */
public class RepoFile extends Mapping
{
   public RepoFile(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @return a new, detached file entry with the destination, id, mode and artifact coordinates of
    *         this entry
    */
   public File createFile()
   {
      // The new element is created through the helper for this object's class loader and is not
      // added to any parent.
      File file = new File(ComponentHelper.getInstance(getObjectClassLoader()).create("file"));
      copyMappingAttributes(file);
      return file;
   }
}
