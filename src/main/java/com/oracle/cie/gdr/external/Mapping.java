package com.oracle.cie.gdr.external;

import java.io.File;

/**
 * One mapping of a directory map: a directory of the home and the symbols placed in it.
 */
public interface Mapping
{
   /**
    * @return the directory, relative to the home; empty for the home itself
    */
   String getDirectory();

   /**
    * @return the symbols placed in the directory
    */
   String[] getSymbols();

   /**
    * @return the directory on disk
    * @throws InventoryException the location is not known for the inventory
    */
   File getDirectoryLocation() throws InventoryException;

   /**
    * @return true for the mapping of the home itself
    */
   boolean isRoot();
}
