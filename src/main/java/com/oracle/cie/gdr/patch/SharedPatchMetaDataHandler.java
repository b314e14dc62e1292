package com.oracle.cie.gdr.patch;

import com.oracle.cie.common.Version;
import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.dao.rgy.BaseInfoReference;
import com.oracle.cie.gdr.dao.rgy.SessionAction;
import com.oracle.cie.gdr.dao.rgy.SessionInfo;
import com.oracle.cie.gdr.helpers.RegistryHelper;
import com.oracle.cie.gdr.selection.Status;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import oracle.glcm.opatch.common.api.Patch;

/**
 * The registry bookkeeping shared by the handlers of the metadata a patch upgrades (distributions,
 * feature sets, components), whose registry entries are <code>T</code>.
 * <p>
 * Every entry a patch changes gets a copy of the patch handler's registry session that lists the
 * patch's unique id (UPI). When the patch itself caused the change (a new version, an install or
 * a de-install), the session also names the patch as its originating patch; rolling the patch
 * back undoes only the changes of such sessions.
 *
 * @param <T> the kind of registry entry
 */
public abstract class SharedPatchMetaDataHandler<T extends BaseInfoReference>
{
   private static final Logger _log = Logger.getLogger(SharedPatchMetaDataHandler.class.getName());

   private final InternalPatchHandler _patchHandler;
   private Patch _patch;

   /**
    * @param patchHandler the handler of the patch being processed
    * @param patch the patch, may be null until {@link #setPatch(Patch)}
    */
   public SharedPatchMetaDataHandler(InternalPatchHandler patchHandler, Patch patch)
   {
      _patchHandler = patchHandler;
      _patch = patch;
   }

   /**
    * @return the handler of the patch being processed
    */
   public InternalPatchHandler getPatchHandler()
   {
      return _patchHandler;
   }

   /**
    * @return the patch, or null if none is set yet
    */
   public Patch getPatch()
   {
      return _patch;
   }

   /**
    * @param patch the patch to process
    */
   public void setPatch(Patch patch)
   {
      _patch = patch;
   }

   /**
    * @return the registry helper of the patched home
    */
   public RegistryHelper getRegistryHelper()
   {
      return _patchHandler.getHome().getRegistryHelper();
   }

   /**
    * Applies the upgrades the patch brings for this kind of metadata.
    */
   public abstract void applyUpgradePatches()
      throws GdrException, IOException, DataHandlerException;

   /**
    * Rolls back the upgrades the patch brought for this kind of metadata.
    */
   public abstract void rollbackUpgradePatches()
      throws GdrException, IOException, DataHandlerException;

   /**
    * Works out, before the patch is applied, what its upgrades of this kind of metadata affect.
    */
   protected abstract void analyzeUpgradePatches()
      throws GdrException, IOException, DataHandlerException;

   /**
    * Undoes the installation of an entry the patch installed; its registry status is reset
    * afterwards.
    *
    * @param registryInfo the entry
    */
   protected abstract void performInstallationRollback(T registryInfo)
      throws GdrException;

   /**
    * Undoes the de-installation of an entry the patch de-installed; its registry status is reset
    * afterwards.
    *
    * @param registryInfo the entry
    */
   protected abstract void performDeinstallationRollback(T registryInfo)
      throws GdrException;

   /**
    * @param registryInfos the entries to search
    * @param name the name of the wanted entries
    * @param versionRegex a regular expression their versions must match
    * @return the installed (or upgraded in place) entries with that name and a matching version
    */
   public List<T> getMatchingInstalledRegistryInfos(List<T> registryInfos, String name, String versionRegex)
   {
      List<T> matching = new ArrayList<T>();
      for (T registryInfo : registryInfos)
      {
         // isInstalled is true for both installed and upgraded, so entries already upgraded in
         // place match too.
         if (matches(registryInfo, name, versionRegex) && registryInfo.getStatus().isInstalled())
         {
            matching.add(registryInfo);
         }
      }
      return matching;
   }

   /**
    * @param registryInfos the entries to search
    * @param name the name of the wanted entries
    * @param versionRegex a regular expression their versions must match
    * @param status the status of the wanted entries
    * @return the entries with that name, a matching version and that status
    */
   public List<T> getMatchingRegistryInfos(List<T> registryInfos, String name, String versionRegex, Status status)
   {
      List<T> matching = new ArrayList<T>();
      for (T registryInfo : registryInfos)
      {
         // This is an exact status match: asking for installed does not return upgraded entries.
         if (matches(registryInfo, name, versionRegex) && registryInfo.getStatus() == status)
         {
            matching.add(registryInfo);
         }
      }
      return matching;
   }

   private static boolean matches(BaseInfoReference registryInfo, String name, String versionRegex)
   {
      // A null name or an entry without a version never matches. String.matches needs the whole
      // version to match, so "12\\.2\\..*" matches "12.2.1" but not "1.12.2".
      return name != null && name.equals(registryInfo.getName()) && registryInfo.getVersion() != null
         && registryInfo.getVersion().matches(versionRegex);
   }

   /**
    * Upgrades the entries older than {@code version} to it.
    *
    * @see #applyPatchRegistryInfo(List, String, String, boolean)
    */
   public Map<SessionInfo, T> applyPatchRegistryInfo(List<T> registryInfos, String version)
      throws GdrException
   {
      return applyPatchRegistryInfo(registryInfos, version, null, false);
   }

   /**
    * Upgrades the entries older than {@code version} at {@code patchLevel} to that version.
    *
    * @see #applyPatchRegistryInfo(List, String, String, boolean)
    */
   public Map<SessionInfo, T> applyPatchRegistryInfo(List<T> registryInfos, String version, String patchLevel)
      throws GdrException
   {
      return applyPatchRegistryInfo(registryInfos, version, patchLevel, false);
   }

   /**
    * Records the patch on registry entries.
    * <p>
    * When processing is required, every entry older than the patch (see
    * {@link #compareVersions(BaseInfoReference, String, String)}) gets an upgrade session naming
    * the patch as its originating patch, with the previous and the new version, and takes the new
    * version. An entry whose version changes is marked upgraded in place, keeping its original
    * version. Patch levels are left to the caller. Entries at or above the patch are not changed.
    * <p>
    * When processing is not required, every entry only gets a session listing the patch, so that
    * the patch is known to apply to it; nothing else changes.
    *
    * @param registryInfos the entries of the patched metadata
    * @param version the version the patch brings
    * @param patchLevel the patch level the patch brings, may be null
    * @param processingNotRequired true to only record the patch
    * @return the sessions added to the upgraded entries, with those entries; empty when processing
    *         is not required
    * @throws GdrException the registry session cannot be obtained
    */
   public Map<SessionInfo, T> applyPatchRegistryInfo(List<T> registryInfos, String version, String patchLevel,
                                                     boolean processingNotRequired)
      throws GdrException
   {
      Map<SessionInfo, T> upgraded = new LinkedHashMap<SessionInfo, T>();
      // The patch must be set by now, or this throws NullPointerException.
      String patchUpi = getPatch().getPatchUpi();
      for (T registryInfo : registryInfos)
      {
         // Only the patch id is listed here, with the entry's current version. No originating
         // patch is set, so a rollback of this patch just removes the listing and never touches
         // the entry.
         if (processingNotRequired)
         {
            SessionInfo session = getPatchHandler().getRegistrySession().copy();
            session.addPatchId(patchUpi);
            session.setVersion(registryInfo.getVersion());
            registryInfo.addSession(session, false);
         }
         else if (compareVersions(registryInfo, version, patchLevel) < 0)
         {
            String previousVersion = registryInfo.getVersion();
            SessionInfo session = getPatchHandler().getRegistrySession().copy();
            session.addPatchId(patchUpi);
            session.setOriginatingPatchId(patchUpi);
            session.setPreviousVersion(previousVersion);
            session.setVersion(version);
            // The comparison can report older while the version string is the same, for example
            // when only the patch level is lower. The session is still recorded, but the version
            // and status stay as they are.
            if (!version.equals(previousVersion))
            {
               if (!registryInfo.isOriginalVersionSet())
               {
                  registryInfo.setOriginalVersion(previousVersion);
               }
               registryInfo.setVersion(version);
               registryInfo.setStatus(Status.upgraded);
            }
            registryInfo.addSession(session, false);
            // LinkedHashMap returns the upgraded entries in the order of registryInfos.
            upgraded.put(session, registryInfo);
            _log.fine("Patch " + patchUpi + " upgrades " + registryInfo.getName() + " " + previousVersion + " to "
                      + version);
         }
      }
      return upgraded;
   }

   /**
    * Undoes the registry changes the patch made to the given entries: the session of the patch is
    * removed (or, if other patches share it, the patch is taken off it), and when the patch caused
    * the change, an upgrade gets its previous version back, an installed entry is un-installed
    * through {@link #performInstallationRollback} and a de-installed one re-installed through
    * {@link #performDeinstallationRollback}.
    *
    * @param registryInfos the entries the patch changed
    * @return the entries whose upgrade or install by the patch was undone, with the version the
    *         patch had given them
    * @throws GdrException an install or de-install cannot be undone
    */
   public List<RolledBackRegistryInfo> rollbackPatchRegistryInfo(List<T> registryInfos)
      throws GdrException
   {
      List<RolledBackRegistryInfo> rolledBack = new ArrayList<RolledBackRegistryInfo>();
      String patchUpi = getPatch().getPatchUpi();
      for (T registryInfo : registryInfos)
      {
         List<SessionInfo> sessions = registryInfo.getSortedSessions();
         SessionInfo session = getRegistryHelper().getSessionInfoForPatch(sessions, patchUpi, true);
         // No session lists this patch, so the patch never changed this entry.
         if (session == null)
         {
            continue;
         }
         // This is read before the patch id is taken off the session, because that step can clear
         // the originating patch.
         boolean originating = patchUpi.equals(session.getOriginatingPatchId());
         // The session's version is the one the patch gave the entry. The entry's current version
         // is used when the session records none.
         String patchedVersion = session.getVersion() != null ? session.getVersion() : registryInfo.getVersion();

         Set<String> otherPatchIds = session.getPatchIdsSet();
         otherPatchIds.remove(patchUpi);
         // If no other patch lists the session, the whole session goes. Otherwise only this patch
         // is taken off it, and the session stays for the others.
         if (otherPatchIds.isEmpty())
         {
            sessions.remove(session);
            // The sorted list is written back with setSessions so the removal reaches the entry.
            registryInfo.setSessions(sessions);
         }
         else
         {
            session.removePatchId(patchUpi);
            if (originating)
            {
               // Clearing the originating patch means no later rollback treats this change as
               // caused by a patch the session still lists.
               session.setOriginatingPatchId(null);
            }
         }

         // Sessions that only listed the patch hold no change to undo.
         if (!originating)
         {
            continue;
         }
         SessionAction action = session.getAction();
         if (action == SessionAction.upgrade)
         {
            String previousVersion = session.getPreviousVersion();
            // A blank previous version, or one equal to the current version, leaves the version
            // unchanged, but the entry is still reported as rolled back.
            if (!StringUtil.isNullOrEmpty(previousVersion, true) && !previousVersion.equals(registryInfo.getVersion()))
            {
               registryInfo.setVersion(previousVersion);
               if (previousVersion.equals(registryInfo.getOriginalVersion()))
               {
                  registryInfo.setStatus(Status.installed);
                  registryInfo.setOriginalVersion(null);
               }
            }
            rolledBack.add(new RolledBackRegistryInfo(registryInfo, patchedVersion));
         }
         else if (action == SessionAction.install)
         {
            performInstallationRollback(registryInfo);
            // The status is reset only after the subclass has undone the install. If that throws,
            // the status stays as it was.
            registryInfo.setStatus(Status.notinstalled);
            rolledBack.add(new RolledBackRegistryInfo(registryInfo, patchedVersion));
         }
         else if (action == SessionAction.deinstall)
         {
            performDeinstallationRollback(registryInfo);
            // Undone de-installs are not added to the returned list; only upgrades and installs
            // are.
            registryInfo.setStatus(Status.installed);
         }
      }
      return rolledBack;
   }

   /**
    * Compares an entry with the version a patch brings; entries carry no patch level unless the
    * subclass says otherwise.
    *
    * @return a negative number, 0 or a positive number as the entry is older than, the same as or
    *         newer than the patch's version
    */
   protected int compareVersions(T registryInfo, String versionB, String patchLevelB)
   {
      // The entry's patch level is passed as null, which counts as "0". Subclasses that record
      // patch levels override this.
      return compareVersions(registryInfo.getVersion(), null, versionB, patchLevelB);
   }

   /**
    * Compares two versions, then their patch levels (a missing patch level counts as 0).
    *
    * @return a negative number, 0 or a positive number as A is older than, the same as or newer
    *         than B
    */
   protected int compareVersions(String versionA, String patchLevelA, String versionB, String patchLevelB)
   {
      // Patch levels only break ties between equal versions. For example, 12.2.1 at level 3
      // against 12.2.1 with no level compares 3 with 0 and gives a positive result.
      int result = new Version(versionA).compareTo(new Version(versionB));
      if (result == 0)
      {
         result = new Version(StringUtil.isNullOrEmpty(patchLevelA, true) ? "0" : patchLevelA)
            .compareTo(new Version(StringUtil.isNullOrEmpty(patchLevelB, true) ? "0" : patchLevelB));
      }
      return result;
   }

   /**
    * A registry entry whose change by a patch was undone.
    */
   public class RolledBackRegistryInfo
   {
      private final T _registryInfo;
      private final String _previousPatchVersion;

      RolledBackRegistryInfo(T registryInfo, String previousPatchVersion)
      {
         _registryInfo = registryInfo;
         _previousPatchVersion = previousPatchVersion;
      }

      /**
       * @return the entry
       */
      public T getRegistryInfo()
      {
         return _registryInfo;
      }

      /**
       * @return the version the patch had given the entry
       */
      public String getPreviousPatchVersion()
      {
         return _previousPatchVersion;
      }
   }
}
