package com.oracle.cie.gdr.dao.dbd;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.DistributionHelper;

/**
 * A directory mapping of a directory map: the directory (relative to the home) that its symbols
 * stand for. The root mapping is the mapping of the directory "".
 */
public class Mapping extends RootMapping
{
   /**
    * @param dataHandler the mapping's element
    */
   public Mapping(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * Creates a mapping with no directory.
    */
   public Mapping()
   {
      // No directory attribute is set until setDirectory is called.
      this(DistributionHelper.getInstance().create("mapping"));
   }

   /**
    * @param directory the directory, "" for the home itself
    */
   public Mapping(String directory)
   {
      this();
      setDirectory(directory);
   }

   /**
    * @return the directory
    */
   public String getDirectory()
   {
      return getStringAttribute("directory");
   }

   /**
    * @param directory the directory, null removes it
    */
   public void setDirectory(String directory)
   {
      setAttribute("directory", directory);
   }

   /**
    * Mappings are equal when they map the same directory.
    */
   @Override
   public boolean equals(Object o)
   {
      // Equality goes by directory only, so two mappings with the same directory but different
      // symbols are equal.
      if (this == o)
      {
         return true;
      }
      if (!(o instanceof Mapping))
      {
         return false;
      }
      String directory = getDirectory();
      String thatDirectory = ((Mapping) o).getDirectory();
      // A null directory equals only another null directory.
      return directory != null ? directory.equals(thatDirectory) : thatDirectory == null;
   }

   @Override
   public int hashCode()
   {
      String directory = getDirectory();
      // Matches equals: only the directory counts and a null directory hashes to 0. Changing the
      // directory of a mapping held in a hash set makes it unfindable there.
      return directory != null ? directory.hashCode() : 0;
   }
}
