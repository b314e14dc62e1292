package com.oracle.cie.gdr.dao.inv;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.InventoryHelper;

/**
 * An Oracle home in an inventory dump or comparison: its directory and its installed
 * distributions.
 */
public class OracleHomeReference extends AbstractDataHandlerWrapper
{
   /**
    * @param dataHandler the Oracle home's element
    */
   public OracleHomeReference(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * Creates an Oracle home without a directory, as the result of a comparison is.
    *
    * @param distributionGroup the distributions, or null if there are none
    */
   public OracleHomeReference(DistributionGroupReference distributionGroup)
   {
      // No directory attribute is set here, so getDirectory returns null unless the two-argument
      // constructor sets one.
      this(InventoryHelper.getInstance().create(InventoryHelper.ORACLE_HOME));
      setSingleOccuranceComplexValueWrapped("distributions", distributionGroup);
   }

   /**
    * @param directory the Oracle home's directory
    * @param distributionGroup the distributions, or null if there are none
    */
   public OracleHomeReference(String directory, DistributionGroupReference distributionGroup)
   {
      // Delegates, so the distributions are set first and the directory attribute after them.
      this(distributionGroup);
      setAttribute("directory", directory);
   }

   /**
    * @return the Oracle home's directory, or null if none is set
    */
   public String getDirectory()
   {
      return getStringAttribute("directory");
   }

   /**
    * @return the distributions, or null if there are none
    */
   public DistributionGroupReference getDistributionGroup()
   {
      // Unlike the other groups, no create flag is passed: a missing distributions element gives
      // null, and nothing is added.
      return getSingleOccuranceComplexValueWrapped("distributions", DistributionGroupReference.class);
   }

   /**
    * @param nextGenVersion the version of GDR that made the comparison
    */
   public void setNextGenVersion(String nextGenVersion)
   {
      // Stored as the nextgen-version attribute of this element.
      setAttribute("nextgen-version", nextGenVersion);
   }
}
