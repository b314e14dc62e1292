package com.oracle.cie.gdr.dao.inv;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.helpers.InventoryHelper;

/**
 * A distribution, feature set or component in an inventory dump or comparison: equal by name
 * and version, whichever Oracle home it was found in.
 */
public abstract class InventoryReference extends Reference
{
   /**
    * @param dataHandler the element holding the name and version
    */
   protected InventoryReference(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @param elementName the local name of the element to create
    * @param name the name
    * @param version the version
    */
   protected InventoryReference(String elementName, String name, String version)
   {
      // Creates the element and sets name and version first, so subclass constructors add their
      // children after both are in place.
      this(InventoryHelper.getInstance().create(elementName));
      setName(name);
      setVersion(version);
   }

   /**
    * @return where a comparison found this node: oh1, oh2 or both; null if no comparison marked it
    */
   public String getOracleHomeDiff()
   {
      // Only oh1, oh2 and both are described; nothing here limits what setOracleHomeDiff stores.
      return getStringAttribute("oracle-home-diff");
   }

   /**
    * @param oracleHomeDiff where a comparison found this node: oh1, oh2 or both
    */
   public void setOracleHomeDiff(String oracleHomeDiff)
   {
      setAttribute("oracle-home-diff", oracleHomeDiff);
   }
}
