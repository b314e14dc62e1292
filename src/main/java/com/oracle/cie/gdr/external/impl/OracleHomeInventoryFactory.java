/*
 * Builds one OracleHomeInventory per home directory and keeps it in a static map keyed by the
 * directory File, so every factory instance hands back the same object for the same File until
 * clearCache empties the map. Both createInventory overloads look in the map first. On a miss they
 * read the operation mode from the global inputs and create a DummyOracleHomeInventoryImpl when
 * that mode reports an installer update, otherwise an OracleHomeInventoryImpl. The Home overload
 * keys by home.getHome(), so it shares entries with the File overload.
 */
package com.oracle.cie.gdr.external.impl;

import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.external.BaseInventoryFactory;
import com.oracle.cie.gdr.external.InventoryException;
import com.oracle.cie.gdr.external.OracleHomeInventory;
import com.oracle.cie.nextgen.common.inputs.enums.OperationModeType;
import com.oracle.cie.nextgen.common.inputs.helpers.InputHandler;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The internal implementation of the {@link BaseInventoryFactory}
 * interface.
 */
public class OracleHomeInventoryFactory implements BaseInventoryFactory {

  /**
   * The shared cache.
   */
  private static Map<File, OracleHomeInventory> _cache = 
    new HashMap<File, OracleHomeInventory>();
  
  /**
   * @see com.oracle.cie.gdr.external.BaseInventoryFactory#createInventory(java.io.File)
   */
  @Override
  public OracleHomeInventory createInventory(File homeDir) throws 
  InventoryException{
    if(homeDir == null){
      throw new InventoryException("The home directory provided was null.");
    }
    
    // The lookup relies on File.equals, which compares path strings, so "/u01/oh" and "/u01/./oh"
    // are separate keys and get separate inventories.
    OracleHomeInventory oracleHomeInventory = _cache.get(homeDir);
    if(null == oracleHomeInventory){
      // A null mode counts as not being an installer update, so the real implementation is built.
      OperationModeType mode = InputHandler.getInputs().getOperationModeType();
      if(mode != null && mode.isInstallerUpdate()){
        oracleHomeInventory = new DummyOracleHomeInventoryImpl(homeDir);
      } else {
        oracleHomeInventory = new OracleHomeInventoryImpl(homeDir);
      }
      // The chosen implementation stays cached, so a mode change after the first call has no
      // effect for this directory until clearCache runs. If a constructor throws, nothing is
      // stored.
      _cache.put(homeDir, oracleHomeInventory);
    }
    return oracleHomeInventory;
  }

  /**
   * Creates, or takes from the cache, the inventory for an already
   * loaded home.
   */
  OracleHomeInventory createInventory(Home home) throws 
  InventoryException{
    if(home == null){
      throw new InventoryException("The home provided was null.");
    }
    
    // The key is the home's directory, so an entry made earlier by the File overload is returned
    // here, and the reverse.
    OracleHomeInventory oracleHomeInventory = _cache.get(home.getHome());
    if(null == oracleHomeInventory){
      OperationModeType mode = InputHandler.getInputs().getOperationModeType();
      if(mode != null && mode.isInstallerUpdate()){
        oracleHomeInventory = new DummyOracleHomeInventoryImpl(home.getHome());
      } else {
        // Passing the Home itself lets the constructor skip the validity check and reload that the
        // File constructor does.
        oracleHomeInventory = new OracleHomeInventoryImpl(home);
      }
      _cache.put(home.getHome(), oracleHomeInventory);
    }
    return oracleHomeInventory;
  }
  
  /**
   * Empties the one map shared by every factory; the next request for any directory builds a fresh
   * inventory.
   */
  public static void clearCache(){
    _cache.clear();
  }
}
