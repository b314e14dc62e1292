package com.oracle.cie.gdr.dao.dbd;

import com.oracle.cie.common.dao.IDataHandler;

/**
 * A named directory map of a distribution, used instead of the default map by the components
 * that name it.
 */
public class AuxiliaryDirectoryMap extends DirectoryMap
{
   /**
    * @param dataHandler the map's element
    */
   public AuxiliaryDirectoryMap(IDataHandler dataHandler)
   {
      // All mapping caching is inherited from DirectoryMap, so this wrapper holds no state of its
      // own.
      super(dataHandler);
   }

   /**
    * @return the name of the map
    */
   public String getName()
   {
      // Components that name an auxiliary map are matched by this value instead of using the
      // default map.
      return getStringAttribute("name");
   }
}
