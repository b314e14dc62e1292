package com.oracle.cie.gdr.dao.icm;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.dao.inv.OracleHomeReference;
import com.oracle.cie.gdr.helpers.InventoryCompareHelper;

/**
 * The result of comparing the inventories of two Oracle homes: the two homes compared and one
 * tree of what they hold, each node marked with the home(s) it was found in.
 */
public class InventoryCompare extends AbstractDataHandlerWrapper
{
   /**
    * @param dataHandler the root element
    */
   public InventoryCompare(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * Creates an empty comparison.
    */
   public InventoryCompare()
   {
      // The new root takes the INVENTORY_COMPARE name. The two homes and the tree are added later
      // through the setters.
      this(InventoryCompareHelper.getInstance().create(InventoryCompareHelper.INVENTORY_COMPARE));
   }

   /**
    * @return the tree of both homes' contents, or null if none is set
    */
   public OracleHomeReference getOracleHome()
   {
      // No create flag is passed, so reading never adds an empty tree to the comparison.
      return getSingleOccuranceComplexValueWrapped("oracle-home", OracleHomeReference.class);
   }

   /**
    * @param oracleHome the tree of both homes' contents
    */
   public void setOracleHome(OracleHomeReference oracleHome)
   {
      setSingleOccuranceComplexValueWrapped("oracle-home", oracleHome);
   }

   /**
    * @return the first Oracle home compared (a directory or an inventory dump)
    */
   public String getOracleHome1()
   {
      return getStringAttribute("oracle-home1");
   }

   /**
    * @param oracleHome1 the first Oracle home compared
    */
   public void setOracleHome1(String oracleHome1)
   {
      // Any string is accepted; nothing here checks that it names a directory or a dump.
      setAttribute("oracle-home1", oracleHome1);
   }

   /**
    * @return the second Oracle home compared (a directory or an inventory dump)
    */
   public String getOracleHome2()
   {
      return getStringAttribute("oracle-home2");
   }

   /**
    * @param oracleHome2 the second Oracle home compared
    */
   public void setOracleHome2(String oracleHome2)
   {
      // Any string is accepted; nothing here checks that it names a directory or a dump.
      setAttribute("oracle-home2", oracleHome2);
   }
}
