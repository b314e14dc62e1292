package com.oracle.cie.gdr.dao.rgy;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.DataHandlerHelper;
import com.oracle.cie.common.dao.IDataHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The registry of a home (inventory/registry.xml): the distributions installed in it, the
 * session counter and the homes it is federated with.
 */
public class Registry extends AbstractDataHandlerWrapper
{
   /**
    * @param dataHandler the registry's root element
    */
   public Registry(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @return a new list of the distribution entries, never null
    */
   public List<DistributionInfo> getDistributions()
   {
      return DataHandlerHelper.getWrapperList(getSingleOccuranceComplexValue("distributions"), "distribution-info", DistributionInfo.class);
   }

   /**
    * @return true if no distribution is recorded
    */
   public boolean isEmpty()
   {
      return getDistributions().isEmpty();
   }

   /**
    * @return the id of the last session, 0 if there was none
    */
   public int getSessions()
   {
      String sessions = getStringAttribute("sessions");
      return sessions == null ? 0 : Integer.parseInt(sessions.trim());
   }

   /**
    * @param sessions the id of the last session
    */
   public void setSessions(int sessions)
   {
      setAttribute("sessions", sessions);
   }

   /**
    * @return a new, modifiable list of the paths of the federated homes
    */
   public List<String> getFederatedHomes()
   {
      String[] homes = (String[]) getDataHandler().getSimpleValue("federated-home");
      return homes == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(homes));
   }

   /**
    * @param federatedHomes the paths of the federated homes, null removes them
    */
   public void setFederatedHomes(List<String> federatedHomes)
   {
      getDataHandler().setSimpleValue("federated-home",
         federatedHomes == null ? null : federatedHomes.toArray(new String[federatedHomes.size()]));
   }

   /**
    * @return the path of the home, as recorded
    */
   public String getHome()
   {
      return getStringAttribute("home");
   }

   /**
    * @param home the path of the home
    */
   public void setHome(String home)
   {
      setAttribute("home", home);
   }

   /**
    * @param platform the platform id of the home
    */
   public void setPlatform(int platform)
   {
      setAttribute("platform", platform);
   }
}
