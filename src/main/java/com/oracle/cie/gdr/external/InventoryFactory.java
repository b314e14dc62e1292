package com.oracle.cie.gdr.external;

import com.oracle.cie.gdr.external.impl.OracleHomeInventoryFactory;

import java.io.File;

/**
 * The entry of the inventory API: gives the inventory of an Oracle home.
 */
public final class InventoryFactory
{
   /**
    * One factory, created when the class loads, serves every call.
    */
   private static final BaseInventoryFactory _factory = new OracleHomeInventoryFactory();

   private InventoryFactory()
   {
   }

   /**
    * @param homeDir the home directory
    * @return the inventory of the home, shared by all callers asking for the same directory
    * @throws InventoryException the directory is null or not a valid Oracle home
    */
   public static OracleHomeInventory getOracleHomeInventory(File homeDir) throws InventoryException
   {
      // A null or invalid directory is reported by the factory; this method adds no check.
      return _factory.createInventory(homeDir);
   }
}
