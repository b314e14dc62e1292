package com.oracle.cie.gdr.dao.dbd;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.DistributionHelper;

import java.util.List;

/**
 * The directory map of a distribution: the root mapping and the directory mappings that say
 * where the symbols of the components point in a home.
 * <p>
 * The mapping and root-mapping wrappers are kept once read, so that the state they hold beyond
 * the XML (the directory map name, regular expression symbols) lasts as long as this map.
 */
public class DirectoryMap extends AbstractDataHandlerWrapper
{
   /**
    * Cached wrappers: null until first read, and set back to null whenever the whole list is
    * replaced.
    */
   private List<Mapping> _mappings;
   private RootMapping _rootMapping;
   /**
    * A separate flag is needed because null is a valid cached root mapping; without it a map with
    * no root mapping would be read again on every call.
    */
   private boolean _rootMappingRead;

   /**
    * @param dataHandler the map's element
    */
   public DirectoryMap(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * Creates an empty directory map.
    */
   public DirectoryMap()
   {
      this(DistributionHelper.getInstance().create("directory-map"));
   }

   /**
    * @param classLoader the class loader of the distribution, may be null
    */
   public DirectoryMap(ClassLoader classLoader)
   {
      this(DistributionHelper.getInstance(classLoader).create("directory-map"));
   }

   /**
    * @return the directory mappings, never null
    */
   public List<Mapping> getMappings()
   {
      if (_mappings == null)
      {
         // Read once, so later calls return the same wrappers and the state kept on them lasts.
         _mappings = getComplexValueWrappedList("mapping", Mapping.class);
      }
      return _mappings;
   }

   /**
    * Replaces the directory mappings. Mappings that belong to another map are copied.
    *
    * @param mappings the new mappings, null removes them all
    */
   public void setMappings(List<Mapping> mappings)
   {
      setComplexValueWrappedList("mapping", mappings);
      // The cache is dropped rather than updated: the stored elements may be copies, so the next
      // read must wrap what the element now holds.
      _mappings = null;
   }

   /**
    * Adds a new, empty directory mapping.
    *
    * @return the new mapping
    */
   public Mapping addMapping()
   {
      Mapping mapping = new Mapping(DistributionHelper.getInstance(getObjectClassLoader()).create("mapping"));
      getDataHandler().addComplexValue("mapping", mapping.getDataHandler());
      // The cache is only kept in step if it exists; otherwise the next read picks up the new
      // element.
      if (_mappings != null)
      {
         _mappings.add(mapping);
      }
      return mapping;
   }

   /**
    * Adds a directory mapping. A mapping that belongs to another map is copied.
    *
    * @param mapping the mapping to add
    */
   public void addMapping(Mapping mapping)
   {
      getDataHandler().addComplexValue("mapping", mapping.getDataHandler());
      if (_mappings != null)
      {
         // The handler may have been copied into this map, so the wrapper of the last stored
         // element is cached, not the mapping passed in.
         List<Mapping> current = getComplexValueWrappedList("mapping", Mapping.class);
         _mappings.add(current.get(current.size() - 1));
      }
   }

   /**
    * @return the root mapping, or null
    */
   public RootMapping getRootMapping()
   {
      if (!_rootMappingRead)
      {
         _rootMapping = getSingleOccuranceComplexValueWrapped("root-mapping", RootMapping.class);
         _rootMappingRead = true;
      }
      return _rootMapping;
   }

   /**
    * Replaces the root mapping. A root mapping that belongs to another map is copied.
    *
    * @param rootMapping the root mapping, null removes it
    */
   public void setRootMapping(RootMapping rootMapping)
   {
      setSingleOccuranceComplexValueWrapped("root-mapping", rootMapping);
      // Resetting the flag as well makes the next get read the element again instead of returning
      // a stale null.
      _rootMapping = null;
      _rootMappingRead = false;
   }
}
