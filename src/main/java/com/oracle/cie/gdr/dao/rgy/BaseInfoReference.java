package com.oracle.cie.gdr.dao.rgy;

import com.oracle.cie.common.dao.DataHandlerHelper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.selection.Status;

import java.util.List;

/**
 * The registry entry of an installed distribution, feature set or component: its name and
 * version, its status and the sessions that changed it.
 */
public class BaseInfoReference extends Reference
{
   /**
    * @param dataHandler the entry's element
    */
   public BaseInfoReference(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @return the version first installed, or the version when none is recorded
    */
   public String getOriginalVersion()
   {
      String originalVersion = getStringAttribute("original-version");
      return originalVersion != null ? originalVersion : getVersion();
   }

   /**
    * @return the status, {@link Status#notinstalled} when none is recorded
    */
   public Status getStatus()
   {
      return Status.fromValue(getStringAttribute("status"));
   }

   /**
    * @param status the status, null removes it
    */
   public void setStatus(Status status)
   {
      setAttribute("status", status);
   }

   /**
    * @return true if the entry was installed dynamically (not from the distribution's definition)
    */
   public boolean isDynamic()
   {
      return getBooleanAttribute("dynamic");
   }

   /**
    * @return a new list of the sessions recorded for this entry
    */
   public List<SessionInfo> getSessions()
   {
      return DataHandlerHelper.getWrapperList(getSingleOccuranceComplexValue("sessions"), "session", SessionInfo.class);
   }
}
