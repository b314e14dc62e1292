package com.oracle.cie.gdr.external;

import java.io.File;

/**
 * Creates the inventory of an Oracle home.
 */
public interface BaseInventoryFactory
{
   /**
    * @param homeDir the home directory
    * @return the inventory of the home
    * @throws InventoryException the directory is null or not a valid Oracle home
    */
   OracleHomeInventory createInventory(File homeDir) throws InventoryException;
}
