package com.oracle.cie.gdr.dao.rgy;

import com.oracle.cie.common.dao.DataHandlerHelper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.selection.Status;

import java.util.Comparator;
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
      // Falls back to the current version, so a value always comes back when a version exists. Use
      // isOriginalVersionSet to tell whether one was recorded.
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
    * @param dynamic whether the entry was installed dynamically
    */
   public void setDynamic(boolean dynamic)
   {
      setAttribute("dynamic", dynamic);
   }

   /**
    * @return a new list of the sessions recorded for this entry
    */
   public List<SessionInfo> getSessions()
   {
      // Sessions sit under one "sessions" element. Reading does not create it, and the returned
      // list is a new one.
      return DataHandlerHelper.getWrapperList(getSingleOccuranceComplexValue("sessions"), "session", SessionInfo.class);
   }

   /**
    * Records a session on this entry.
    *
    * @param session the session
    */
   public void addSession(SessionInfo session)
   {
      // Creates the "sessions" element on the first add. Sessions with the same id are not
      // removed; use the two-argument form for that.
      getSingleOccuranceComplexValue("sessions", true).addComplexValue("session", session.getDataHandler());
   }

   /**
    * @return true if a version first installed is recorded
    */
   public boolean isOriginalVersionSet()
   {
      // Checks the attribute directly, since getOriginalVersion cannot tell a recorded value from
      // the fallback.
      return getStringAttribute("original-version") != null;
   }

   /**
    * @param originalVersion the version first installed
    */
   public void setOriginalVersion(String originalVersion)
   {
      setAttribute("original-version", originalVersion);
   }

   /**
    * @return a new list of the sessions recorded for this entry, by increasing id
    */
   public List<SessionInfo> getSortedSessions()
   {
      List<SessionInfo> sessions = getSessions();
      // Sorts only the new list; the stored order is unchanged. List.sort is stable, so sessions
      // with equal ids keep their recorded order.
      sessions.sort(Comparator.comparingInt(SessionInfo::getId));
      return sessions;
   }

   /**
    * @param sessions the sessions of this entry, replacing the recorded ones
    */
   public void setSessions(List<SessionInfo> sessions)
   {
      // Creates the "sessions" element when it is missing before writing.
      DataHandlerHelper.setWrapperList(getSingleOccuranceComplexValue("sessions", true), "session", sessions);
   }

   /**
    * Records a session on this entry.
    *
    * @param session the session
    * @param replace true to drop first the recorded sessions with the same id
    */
   public void addSession(SessionInfo session, boolean replace)
   {
      if (replace)
      {
         List<SessionInfo> sessions = getSessions();
         // Removes every recorded session with that id, not just the first.
         sessions.removeIf(recorded -> recorded.getId() == session.getId());
         // Written back before the add, so the new session ends up after the kept ones.
         setSessions(sessions);
      }
      addSession(session);
   }
}
