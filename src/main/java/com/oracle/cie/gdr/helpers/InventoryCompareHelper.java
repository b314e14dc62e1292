package com.oracle.cie.gdr.helpers;

import com.oracle.cie.gdr.dao.icm.InventoryCompare;

/**
 * GDR helper for the results of inventory comparisons of two Oracle homes.
 */
public class InventoryCompareHelper extends GdrHelper<InventoryCompare>
{
   /** Namespace of the comparison's elements. */
   public static final String NAMESPACE = "http://xmlns.oracle.com/cie/gdr/icm";

   /** Root element of a comparison. */
   public static final String INVENTORY_COMPARE = "inventory-compare";

   /**
    * Created on the first getInstance call. The private constructor makes that the only way to
    * obtain one.
    */
   private static InventoryCompareHelper _instance = null;

   /**
    * @return the singleton instance
    */
   public static InventoryCompareHelper getInstance()
   {
      if (_instance == null)
      {
         _instance = new InventoryCompareHelper();
      }
      return _instance;
   }

   private InventoryCompareHelper()
   {
      // Bound to InventoryCompare with no class loader of its own.
      super(InventoryCompare.class, null);
   }

   @Override
   public String getNamespace()
   {
      return NAMESPACE;
   }

   @Override
   public String getRootElement()
   {
      return INVENTORY_COMPARE;
   }

   /**
    * @return "": comparisons are written wherever the user asks, not in a meta-data directory
    */
   @Override
   public String getPath()
   {
      return "";
   }
}
