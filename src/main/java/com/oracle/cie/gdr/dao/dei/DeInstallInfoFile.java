package com.oracle.cie.gdr.dao.dei;

import java.util.Objects;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.DeInstallInfoHelper;

/**
 * An extra file of a component or feature set, by its path relative to the Oracle home: equal and
 * ordered by path.
 */
public class DeInstallInfoFile extends AbstractDataHandlerWrapper implements Comparable<DeInstallInfoFile>
{
   /**
    * @param dataHandler the file's element
    */
   public DeInstallInfoFile(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @param path the file's path relative to the Oracle home
    */
   public DeInstallInfoFile(String path)
   {
      this(DeInstallInfoHelper.getInstance().create("file"));
      setAttribute("path", path);
   }

   /**
    * @return the file's path relative to the Oracle home
    */
   public String getPath()
   {
      return getStringAttribute("path");
   }

   @Override
   public int compareTo(DeInstallInfoFile other)
   {
      // Both paths must be set. The order is that of String.compareTo, so it is case-sensitive,
      // e.g. "Z" sorts before "a".
      return getPath().compareTo(other.getPath());
   }

   @Override
   public boolean equals(Object obj)
   {
      if (this == obj)
      {
         return true;
      }
      if (!(obj instanceof DeInstallInfoFile))
      {
         return false;
      }
      // Equal by path only, in step with compareTo, so sorted and hash collections agree on
      // duplicates.
      return Objects.equals(getPath(), ((DeInstallInfoFile) obj).getPath());
   }

   @Override
   public int hashCode()
   {
      // Path only, as in equals; a null path hashes to 0.
      return Objects.hashCode(getPath());
   }
}
