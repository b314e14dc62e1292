package com.oracle.cie.gdr.dao.dei;

import java.util.Objects;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.DeInstallInfoHelper;

/**
 * How many installs share a file of the Oracle home: equal and ordered by path.
 */
public class DeInstallRefCount extends AbstractDataHandlerWrapper implements Comparable<DeInstallRefCount>
{
   /**
    * @param dataHandler the reference count's element
    */
   public DeInstallRefCount(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * Creates a reference count without a count.
    *
    * @param path the file's path
    */
   public DeInstallRefCount(String path)
   {
      // The count attribute is left unset, so getCount gives -1 until setCount is called.
      this(DeInstallInfoHelper.getInstance().create("ref-count"));
      setAttribute("path", path);
   }

   /**
    * @return the file's path
    */
   public String getPath()
   {
      return getStringAttribute("path");
   }

   /**
    * @return the count, or -1 if none is set
    */
   public int getCount()
   {
      String count = getStringAttribute("count");
      // Spaces around the number are allowed; a value that is not a number throws
      // NumberFormatException.
      return count == null ? -1 : Integer.parseInt(count.trim());
   }

   /**
    * @param count the count
    */
   public void setCount(int count)
   {
      // Stored as an attribute; getCount reads it back as text.
      setAttribute("count", count);
   }

   @Override
   public int compareTo(DeInstallRefCount other)
   {
      // Ordered by path only, case-sensitive; the count takes no part in order or equality.
      return getPath().compareTo(other.getPath());
   }

   @Override
   public boolean equals(Object obj)
   {
      if (this == obj)
      {
         return true;
      }
      if (!(obj instanceof DeInstallRefCount))
      {
         return false;
      }
      return Objects.equals(getPath(), ((DeInstallRefCount) obj).getPath());
   }

   @Override
   public int hashCode()
   {
      return Objects.hashCode(getPath());
   }
}
