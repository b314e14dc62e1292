package com.oracle.cie.gdr.helpers;

import com.oracle.cie.gdr.dao.inv.OracleHomeReference;

/**
 * GDR helper for the inventory dumps of Oracle homes (the XML files InventoryDump writes and
 * InventoryCompare reads).
 */
public class InventoryHelper extends GdrHelper<OracleHomeReference>
{
   /** Namespace of the inventory dump's elements. */
   public static final String NAMESPACE = "http://xmlns.oracle.com/cie/gdr/inv";

   /** Root element of an inventory dump. */
   public static final String ORACLE_HOME = "oracle-home";

   /**
    * Created on the first getInstance call. The private constructor makes that the only way to
    * obtain one.
    */
   private static InventoryHelper _instance = null;

   /**
    * @return the singleton instance
    */
   public static InventoryHelper getInstance()
   {
      if (_instance == null)
      {
         _instance = new InventoryHelper();
      }
      return _instance;
   }

   private InventoryHelper()
   {
      // Bound to OracleHomeReference with no class loader of its own.
      super(OracleHomeReference.class, null);
   }

   @Override
   public String getNamespace()
   {
      return NAMESPACE;
   }

   @Override
   public String getRootElement()
   {
      return ORACLE_HOME;
   }

   /**
    * @return "": inventory dumps are written wherever the user asks, not in a meta-data directory
    */
   @Override
   public String getPath()
   {
      return "";
   }
}
