package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A library a component contributes: a named, versioned set of entries selected from the files
 * of the component, generated at one or more locations.
 */
public class Library extends AbstractDataHandlerWrapper
{
   public Library(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @return the library name
    */
   public String getName()
   {
      return getStringAttribute("name");
   }

   /**
    * @param name the library name
    */
   public void setName(String name)
   {
      setAttribute("name", name);
   }

   /**
    * @return the library version, or null
    */
   public String getVersion()
   {
      return getStringAttribute("version");
   }

   /**
    * @param version the library version
    */
   public void setVersion(String version)
   {
      setAttribute("version", version);
   }

   /**
    * @return the library type name, or null
    */
   public String getType()
   {
      return getStringAttribute("type");
   }

   /**
    * @return the library visibility name, or null
    */
   public String getVisibility()
   {
      return getStringAttribute("visibility");
   }

   /**
    * @return the locations the library is generated at; empty if none is given
    */
   public Set<String> getLocation()
   {
      String[] locations = (String[]) getDataHandler().getSimpleValue("location");
      return (locations != null) ? new LinkedHashSet<String>(Arrays.asList(locations)) : new LinkedHashSet<String>();
   }

   /**
    * @return the size of the library in bytes, 0 if it is not known
    */
   public long getSize()
   {
      String size = getStringAttribute("size");
      return (size != null) ? Long.parseLong(size.trim()) : 0L;
   }

   /**
    * @param size the size of the library in bytes
    */
   public void setSize(long size)
   {
      setAttribute("size", size);
   }

   /**
    * @return the entries of the library
    */
   public List<LibraryEntry> getEntries()
   {
      return getComplexValueWrappedList("entry", LibraryEntry.class);
   }

   /**
    * @param entries the entries of the library; null removes them all
    */
   public void setEntries(List<LibraryEntry> entries)
   {
      setComplexValueWrappedList("entry", entries);
   }
}
