package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.ComponentHelper;

/**
 * A directory entry whose content is an archive from the repository, given by its group,
 * artifact, version, classifier and type. The source is a path inside the expanded archive.
 */
public class RepoDirectory extends Mapping
{
   public RepoDirectory(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @return a new, detached directory entry with the destination, id, mode and artifact
    *         coordinates of this entry
    */
   public Directory createDirectory()
   {
      // The new element is created through the helper for this object's class loader and is not
      // added to any parent.
      Directory directory = new Directory(ComponentHelper.getInstance(getObjectClassLoader()).create("directory"));
      // Only the attributes in MAPPING_ATTRIBUTES are carried over; child elements are not.
      copyMappingAttributes(directory);
      return directory;
   }
}
