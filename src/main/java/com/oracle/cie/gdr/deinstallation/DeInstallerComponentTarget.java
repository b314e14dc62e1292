package com.oracle.cie.gdr.deinstallation;

import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.FileTarget;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.FileMap;
import com.oracle.cie.gdr.dao.dbd.Mapping;
import com.oracle.cie.gdr.dao.dei.DeInstallInfo;
import com.oracle.cie.gdr.dao.dei.DeInstallRefCount;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.services.ServiceHolder;
import com.oracle.cie.gdr.utils.GdrException;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A file map of an installed component as it is removed from a home: its file targets are the
 * files in the directory the file map's symbol maps to, and the files it shares with other
 * components have reference counts in the home's removal information, which its removal
 * decrements.
 */
public class DeInstallerComponentTarget extends ComponentTarget
{
   /**
    * Null when the home has no removal information; getAffectedRefCounts then reports nothing.
    */
   private final DeInstallInfo _deInstallInfo;
   private final Path _homePath;
   /**
    * Null until the first call of getFileTargets, then kept for the life of this target.
    */
   private List<FileTarget> _fileTargets;
   private Map<DeInstallRefCount, Integer> _affectedRefCounts;

   /**
    * @param component the installed component
    * @param fileMap the file map
    * @param serviceHolder the services
    * @param location the directory the file map's symbol maps to, or null
    * @param deInstallInfo the removal information of the home, may be null
    * @param homePath the Oracle home directory
    */
   public DeInstallerComponentTarget(Component component, FileMap fileMap, ServiceHolder serviceHolder,
                                     Mapping location, DeInstallInfo deInstallInfo, Path homePath)
   {
      super(component, fileMap, serviceHolder, location);
      _deInstallInfo = deInstallInfo;
      _homePath = homePath;
   }

   @Override
   public synchronized List<FileTarget> getFileTargets() throws GdrException
   {
      // Computed once under the lock so concurrent callers share one list; later changes to the
      // home are not seen.
      if (_fileTargets == null)
      {
         _fileTargets = ComponentHelper.getInstance().getFilesForInstallation(this);
      }
      return _fileTargets;
   }

   /**
    * The reference counts of the files of this target that other components installed too: the
    * removal of the target takes one from each.
    *
    * @return each affected reference count, with what the removal takes from it; empty if none
    * @throws GdrException the file targets cannot be computed
    */
   public synchronized Map<DeInstallRefCount, Integer> getAffectedRefCounts() throws GdrException
   {
      if (_affectedRefCounts == null)
      {
         // The map is cached even when it stays empty, so the lookup below runs only once.
         _affectedRefCounts = new HashMap<DeInstallRefCount, Integer>();
         if (_deInstallInfo != null)
         {
            Map<String, DeInstallRefCount> refCounts = new HashMap<String, DeInstallRefCount>();
            for (DeInstallRefCount refCount : _deInstallInfo.getRefCounts())
            {
               // Paths are the keys; if two reference counts have the same path, the later one
               // wins.
               refCounts.put(refCount.getPath(), refCount);
            }
            for (FileTarget fileTarget : getFileTargets())
            {
               // A match needs the reference count's path in the same string form as the resolved
               // destination, e.g. home /u01/oh and dest lib/a.jar give "/u01/oh/lib/a.jar".
               DeInstallRefCount refCount = refCounts.get(_homePath.resolve(fileTarget.getDest()).toString());
               if (refCount != null)
               {
                  // Always 1: a file listed twice among the targets still takes only one from its
                  // count, since put overwrites.
                  _affectedRefCounts.put(refCount, 1);
               }
            }
         }
      }
      return _affectedRefCounts;
   }
}
