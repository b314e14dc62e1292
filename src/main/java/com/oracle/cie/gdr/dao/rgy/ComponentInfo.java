package com.oracle.cie.gdr.dao.rgy;

import com.oracle.cie.common.dao.DataHandlerHelper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.dao.pch.Patch;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The registry entry of a component of an installed feature set: its targets and patches.
 */
public class ComponentInfo extends BaseInfoReference
{
   /**
    * @param dataHandler the entry's element
    */
   public ComponentInfo(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @return the patch level, or null
    */
   public String getPatchLevel()
   {
      return getStringAttribute("patch-level");
   }

   /**
    * @return true if the component is a singleton
    */
   public boolean isSingleton()
   {
      return getBooleanAttribute("singleton");
   }

   /**
    * @return a new list of the component's target entries
    */
   public List<TargetInfo> getTargets()
   {
      return DataHandlerHelper.getWrapperList(getSingleOccuranceComplexValue("targets"), "target", TargetInfo.class);
   }

   /**
    * @return a new list of the patch entries of the component
    */
   public List<PatchInfo> getPatches()
   {
      return DataHandlerHelper.getWrapperList(getSingleOccuranceComplexValue("patches"), "patch", PatchInfo.class);
   }

   /**
    * Records a patch applied to the component, with the patch's status and install date.
    *
    * @param patch the patch
    */
   public void addPatch(Patch patch)
   {
      PatchInfo patchInfo = new PatchInfo(getObjectClassLoader(), patch.getPatchId());
      patchInfo.setStatus(patch.getStatus());
      patchInfo.setInstallDate(patch.getInstallDate());
      getSingleOccuranceComplexValue("patches", true).addComplexValue("patch", patchInfo.getDataHandler());
   }

   /**
    * Removes the entries of the given patches, matched by patch id.
    *
    * @param patches the patches to remove
    */
   public void removePatches(List<Patch> patches)
   {
      IDataHandler container = getSingleOccuranceComplexValue("patches");
      if (container != null && patches != null && !patches.isEmpty())
      {
         Set<String> patchIds = new HashSet<String>();
         for (Patch patch : patches)
         {
            patchIds.add(patch.getPatchId());
         }
         List<PatchInfo> current = DataHandlerHelper.getWrapperList(container, "patch", PatchInfo.class);
         List<PatchInfo> kept = new ArrayList<PatchInfo>();
         for (PatchInfo patchInfo : current)
         {
            if (!patchIds.contains(patchInfo.getPatchId()))
            {
               kept.add(patchInfo);
            }
         }
         if (kept.size() < current.size())
         {
            DataHandlerHelper.setWrapperList(container, "patch", kept);
         }
      }
   }
}
