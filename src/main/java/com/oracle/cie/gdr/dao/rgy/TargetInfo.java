package com.oracle.cie.gdr.dao.rgy;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.DataHandlerHelper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.helpers.RegistryHelper;
import com.oracle.cie.gdr.selection.Status;

import java.util.List;

/**
 * The registry entry of one installed target of a component: where its source was deployed,
 * through which symbol and directory map.
 */
public class TargetInfo extends AbstractDataHandlerWrapper
{
   /**
    * @param dataHandler the entry's element
    */
   public TargetInfo(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @return the target's qualifier (source + "+" + location)
    */
   public String getQualifier()
   {
      return getStringAttribute("qualifier");
   }

   /**
    * @return the source of the target
    */
   public String getSource()
   {
      return getStringAttribute("source");
   }

   /**
    * @return the directory the target was deployed to
    */
   public String getLocation()
   {
      return getStringAttribute("location");
   }

   /**
    * @return the symbol mapped to the location
    */
   public String getSymbol()
   {
      return getStringAttribute("symbol");
   }

   /**
    * @return the name of the auxiliary directory map used, null for the default map
    */
   public String getDirectoryMapName()
   {
      return getStringAttribute("directory-map-name");
   }

   /**
    * @return the status, {@link Status#notinstalled} when none is recorded
    */
   public Status getStatus()
   {
      return Status.fromValue(getStringAttribute("status"));
   }

   /**
    * @param classLoader the class loader of the registry, may be null
    * @param target the installed component target
    */
   public TargetInfo(ClassLoader classLoader, ComponentTarget target)
   {
      this(RegistryHelper.getInstance(classLoader).create("target"));
      // All five attributes are copied from the target when the entry is built. No status is set,
      // so it reads as notinstalled until setStatus is called.
      setAttribute("qualifier", target.getReferenceQualifier());
      setAttribute("source", target.getSource());
      setAttribute("location", target.getLocation());
      setAttribute("symbol", target.getSymbol());
      // A null map name leaves the attribute unset, which means the default map.
      setAttribute("directory-map-name", target.getDirectoryMapName());
   }

   /**
    * @param status the status, null removes it
    */
   public void setStatus(Status status)
   {
      setAttribute("status", status);
   }

   /**
    * Records a session on this entry.
    *
    * @param session the session
    */
   public void addSession(SessionInfo session)
   {
      // The "sessions" container is created with the first session. Sessions are appended without
      // checking their ids.
      getSingleOccuranceComplexValue("sessions", true).addComplexValue("session", session.getDataHandler());
   }

   /**
    * @return a new list of the sessions recorded for this target
    */
   public List<SessionInfo> getSessions()
   {
      return DataHandlerHelper.getWrapperList(getSingleOccuranceComplexValue("sessions"), "session", SessionInfo.class);
   }

   /**
    * @param sessions the sessions of this target, replacing the recorded ones
    */
   public void setSessions(List<SessionInfo> sessions)
   {
      // Creates the "sessions" container even when the list is empty.
      DataHandlerHelper.setWrapperList(getSingleOccuranceComplexValue("sessions", true), "session", sessions);
   }
}
