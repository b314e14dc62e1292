package com.oracle.cie.gdr.dao.rgy;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.RegistryHelper;
import com.oracle.cie.gdr.selection.Status;

import java.util.Calendar;

/**
 * The registry entry of a patch applied to a component.
 */
public class PatchInfo extends AbstractDataHandlerWrapper
{
   /**
    * @param dataHandler the entry's element
    */
   public PatchInfo(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @param classLoader the class loader of the registry, may be null
    * @param patchId the patch id
    */
   public PatchInfo(ClassLoader classLoader, String patchId)
   {
      // Set right after creation, so an entry built this way always carries its id.
      this(RegistryHelper.getInstance(classLoader).create("patch"));
      setAttribute("patch-id", patchId);
   }

   /**
    * @return the patch id
    */
   public String getPatchId()
   {
      return getStringAttribute("patch-id");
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
      // Unlike the getter, null is not mapped: passing null removes the attribute, which then
      // reads back as notinstalled.
      setAttribute("status", status);
   }

   /**
    * @return the install date, or null
    */
   public Calendar getInstallDate()
   {
      return getCalendarAttribute("install-date");
   }

   /**
    * @param date the install date, null removes it
    */
   public void setInstallDate(Calendar date)
   {
      setAttribute("install-date", date);
   }

   /**
    * Records a session on this entry.
    *
    * @param session the session
    */
   public void addSession(SessionInfo session)
   {
      // The "sessions" container is created with the first session. Session ids are not checked
      // for duplicates.
      getSingleOccuranceComplexValue("sessions", true).addComplexValue("session", session.getDataHandler());
   }
}
