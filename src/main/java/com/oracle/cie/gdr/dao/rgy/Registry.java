package com.oracle.cie.gdr.dao.rgy;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.DataHandlerHelper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.dao.dbd.Distribution;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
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
      // Builds the whole entry list just to test it, so the cost grows with the number of
      // distributions.
      return getDistributions().isEmpty();
   }

   /**
    * Adds the entry of a distribution, with a session.
    *
    * @param distribution the distribution
    * @param session the session that installs it
    * @param setInstallDate whether the current date is recorded as the entry's install date
    * @return the added entry, live in the registry
    */
   public DistributionInfo addDistribution(Distribution distribution, SessionInfo session, boolean setInstallDate)
   {
      // Built with this registry's class loader, so the entry's element comes from the same helper
      // as the registry.
      DistributionInfo distributionInfo =
         new DistributionInfo(getObjectClassLoader(), distribution.getName(), distribution.getVersion());
      // The session and date are set before the entry is attached. If either step throws, the
      // registry is left unchanged.
      distributionInfo.addSession(session);
      if (setInstallDate)
      {
         // The install date is the time the entry is built, in the default time zone.
         distributionInfo.setInstallDate(Calendar.getInstance());
      }
      getSingleOccuranceComplexValue("distributions", true).addComplexValue("distribution-info",
         distributionInfo.getDataHandler());
      return distributionInfo;
   }

   /**
    * @return the id of the last session, 0 if there was none
    */
   public int getSessions()
   {
      String sessions = getStringAttribute("sessions");
      // Stored as text. A missing attribute reads as 0, and a non-numeric value throws
      // NumberFormatException.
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
      // Copied into an ArrayList because Arrays.asList is fixed-size. Changes to the returned list
      // do not reach the registry until setFederatedHomes is called.
      String[] homes = (String[]) getDataHandler().getSimpleValue("federated-home");
      return homes == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(homes));
   }

   /**
    * @param federatedHomes the paths of the federated homes, null removes them
    */
   public void setFederatedHomes(List<String> federatedHomes)
   {
      // Null removes the value. An empty list stores an empty array.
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
    * @return the global unique id of the home, or null
    */
   public String getGuid()
   {
      return getStringAttribute("guid");
   }

   /**
    * @param platform the platform id of the home
    */
   public void setPlatform(int platform)
   {
      setAttribute("platform", platform);
   }

   /**
    * @return the OUI id of the platform of the home, 0 if none is recorded
    */
   public int getPlatform()
   {
      String platform = getStringAttribute("platform");
      // Same parsing as getSessions: absent reads as 0, non-numeric throws.
      return platform == null ? 0 : Integer.parseInt(platform.trim());
   }

   /**
    * @return a detached deep copy of the registry
    */
   public Registry copy()
   {
      return new Registry(getDataHandler().copy());
   }

   /**
    * @param distributions the distribution entries, replacing the recorded ones (entries of
    *        another registry are copied)
    */
   public void setDistributions(List<DistributionInfo> distributions)
   {
      // The container is created and kept even for an empty list, unlike
      // ComponentInfo.removePatches, which drops it.
      DataHandlerHelper.setWrapperList(getSingleOccuranceComplexValue("distributions", true), "distribution-info",
         distributions);
   }
}
