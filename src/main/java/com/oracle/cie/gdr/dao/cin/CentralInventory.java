package com.oracle.cie.gdr.dao.cin;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.DataHandlerHelper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.CentralInventoryHelper;

/**
 * The central inventory of a host: the Oracle homes installed on it, and the versions of the
 * installers that wrote it.
 */
public class CentralInventory extends AbstractDataHandlerWrapper
{
   private static final String VERSION_INFO = "VERSION_INFO";
   private static final String HOME_LIST = "HOME_LIST";
   private static final String HOME = "HOME";

   /**
    * @param dataHandler the inventory's root element
    */
   public CentralInventory(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * Creates an inventory without homes.
    */
   public CentralInventory()
   {
      this(CentralInventoryHelper.getInstance().create(CentralInventoryHelper.INVENTORY));
   }

   /**
    * @param savedWith the version of the installer writing the inventory
    */
   public void setSavedWith(String savedWith)
   {
      getSingleOccuranceComplexValue(VERSION_INFO, true).setSimpleValue("SAVED_WITH", savedWith);
   }

   /**
    * @param minimumVer the lowest installer version able to read the inventory
    */
   public void setMinimumVer(String minimumVer)
   {
      getSingleOccuranceComplexValue(VERSION_INFO, true).setSimpleValue("MINIMUM_VER", minimumVer);
   }

   /**
    * @return the highest index of the inventory's homes, 0 if it has none
    */
   public int getHighestIdx()
   {
      int highest = 0;
      // The highest, not the count: with homes 1 and 3 this gives 3, and the next home gets 4.
      for (Home home : DataHandlerHelper.getWrapperList(getSingleOccuranceComplexValue(HOME_LIST), HOME, Home.class))
      {
         highest = Math.max(highest, home.getIdx());
      }
      return highest;
   }

   /**
    * Adds a home with the index after the highest, unless a home at the same location is listed
    * already.
    *
    * @param home the home
    */
   public void addHome(Home home)
   {
      for (Home listed : DataHandlerHelper.getWrapperList(getSingleOccuranceComplexValue(HOME_LIST), HOME, Home.class))
      {
         // equals is an exact match, case included, so the same directory written differently
         // counts as another home.
         if (listed.getLoc().equals(home.getLoc()))
         {
            // The caller's home is left unchanged, without an index.
            return;
         }
      }
      // The index is set before the home is listed, so getHighestIdx does not count it.
      home.setIdx(getHighestIdx() + 1);
      getSingleOccuranceComplexValue(HOME_LIST, true).addComplexValue(HOME, home.getDataHandler());
   }
}
