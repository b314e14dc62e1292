package com.oracle.cie.gdr.dao.rgy;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.RegistryHelper;

import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * One registry session (an install, deinstall, upgrade or patch run) as recorded on an entry.
 * The ids of the patches a session applied are stored comma separated.
 */
public class SessionInfo extends AbstractDataHandlerWrapper
{
   /**
    * A patch id must not contain this separator. For example, "a,b" would be read back as two ids,
    * "a" and "b".
    */
   private static final String PATCH_ID_SEPARATOR = ",";

   /**
    * @param dataHandler the session's element
    */
   public SessionInfo(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @param classLoader the class loader of the registry, may be null
    * @param id the session id
    */
   public SessionInfo(ClassLoader classLoader, int id)
   {
      this(RegistryHelper.getInstance(classLoader).create("session"));
      // Stored as text; getId parses it back.
      setAttribute("id", id);
   }

   /**
    * @return the session id, 0 if none is recorded
    */
   public int getId()
   {
      String id = getStringAttribute("id");
      // A missing id reads as 0. A non-numeric value throws NumberFormatException.
      return id == null ? 0 : Integer.parseInt(id.trim());
   }

   /**
    * @return the action, or null
    */
   public SessionAction getAction()
   {
      String action = getStringAttribute("action");
      // valueOf is case-sensitive and throws IllegalArgumentException for unknown names. "install"
      // parses, but "Install" throws. Only surrounding blanks are tolerated.
      return action == null ? null : SessionAction.valueOf(action.trim());
   }

   /**
    * @param action the action, null removes it
    */
   public void setAction(SessionAction action)
   {
      setAttribute("action", action);
   }

   /**
    * @param date the date of the session, null removes it
    */
   public void setDate(Calendar date)
   {
      setAttribute("date", date);
   }

   /**
    * @return the version the entry had before this session, or null
    */
   public String getPreviousVersion()
   {
      return getStringAttribute("previous-version");
   }

   /**
    * @return the id of the patch that started this session, or null
    */
   public String getOriginatingPatchId()
   {
      return getStringAttribute("originating-patch-id");
   }

   /**
    * @return a new set of the ids of the patches applied in this session
    */
   public Set<String> getPatchIdsSet()
   {
      // Keeps the stored order and drops repeats. For example, " a, b,,a" reads as [a, b].
      Set<String> patchIds = new LinkedHashSet<String>();
      String value = getStringAttribute("patch-ids");
      if (value != null)
      {
         for (String patchId : value.split(PATCH_ID_SEPARATOR))
         {
            // Skips the empty pieces left by doubled or trailing separators.
            if (!patchId.trim().isEmpty())
            {
               patchIds.add(patchId.trim());
            }
         }
      }
      return patchIds;
   }

   /**
    * @return a detached deep copy of the session
    */
   public SessionInfo copy()
   {
      return new SessionInfo(getDataHandler().copy());
   }

   /**
    * @param version the version the session installed
    */
   public void setVersion(String version)
   {
      setAttribute("version", version);
   }

   /**
    * @param previousVersion the version the session replaced
    */
   public void setPreviousVersion(String previousVersion)
   {
      setAttribute("previous-version", previousVersion);
   }

   /**
    * @param patchLevel the patch level the session installed, null removes it
    */
   public void setPatchLevel(String patchLevel)
   {
      setAttribute("patch-level", patchLevel);
   }

   /**
    * @param previousPatchLevel the patch level the session replaced, null removes it
    */
   public void setPreviousPatchLevel(String previousPatchLevel)
   {
      setAttribute("previous-patch-level", previousPatchLevel);
   }

   /**
    * Records a patch applied in the session, once.
    *
    * @param patchId the patch id
    */
   public void addPatchId(String patchId)
   {
      Set<String> patchIds = getPatchIdsSet();
      // Written only when the id is new, and the stored text is rewritten normalised. For example,
      // " a ,,b" plus "c" becomes "a,b,c". The argument itself is not trimmed.
      if (patchIds.add(patchId))
      {
         setAttribute("patch-ids", String.join(PATCH_ID_SEPARATOR, patchIds));
      }
   }

   /**
    * @param originatingPatchId the id of the patch that started the session
    */
   public void setOriginatingPatchId(String originatingPatchId)
   {
      setAttribute("originating-patch-id", originatingPatchId);
   }

   /**
    * @return the version the session installed, or null
    */
   public String getVersion()
   {
      return getStringAttribute("version");
   }

   /**
    * @return the patch level the session installed, or null
    */
   public String getPatchLevel()
   {
      return getStringAttribute("patch-level");
   }

   /**
    * @return the ids of the patches applied in this session, comma separated, or null
    */
   public String getPatchIds()
   {
      return getStringAttribute("patch-ids");
   }

   /**
    * Forgets a patch applied in the session.
    *
    * @param patchId the patch id
    */
   public void removePatchId(String patchId)
   {
      Set<String> patchIds = getPatchIdsSet();
      if (patchIds.remove(patchId))
      {
         // When the last id is removed, the attribute is removed instead of being stored as an
         // empty string, so getPatchIds then returns null. Matching is against the trimmed ids.
         setAttribute("patch-ids", patchIds.isEmpty() ? null : String.join(PATCH_ID_SEPARATOR, patchIds));
      }
   }
}
