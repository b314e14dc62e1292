package com.oracle.cie.gdr.dao.rgy;

import com.oracle.cie.common.dao.DataHandlerHelper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.dao.pch.Patch;
import com.oracle.cie.gdr.helpers.RegistryHelper;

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
    * @param classLoader the class loader of the registry, may be null
    * @param name the component name
    * @param version the component version
    */
   public ComponentInfo(ClassLoader classLoader, String name, String version)
   {
      // Builds a new "component" element through the registry helper of the given class loader.
      // Nothing here adds it to a feature entry; that is done with FeatureInfo.addComponent.
      this(RegistryHelper.getInstance(classLoader).create("component"));
      setName(name);
      setVersion(version);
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
      // The entry uses this component's class loader, so it is created by the same registry helper
      // as the component.
      PatchInfo patchInfo = new PatchInfo(getObjectClassLoader(), patch.getPatchId());
      patchInfo.setStatus(patch.getStatus());
      patchInfo.setInstallDate(patch.getInstallDate());
      // The "patches" container is created with the first patch. No entry with the same patch id
      // is looked for, so adding a patch twice records it twice.
      getSingleOccuranceComplexValue("patches", true).addComplexValue("patch", patchInfo.getDataHandler());
   }

   /**
    * Removes the entries of the given patches, matched by patch id.
    *
    * @param patches the patches to remove
    */
   public void removePatches(List<Patch> patches)
   {
      // Not created if missing: a component with no patches is left unchanged.
      IDataHandler container = getSingleOccuranceComplexValue("patches");
      if (container != null && patches != null && !patches.isEmpty())
      {
         // Ids are collected once, so each recorded entry costs one set lookup.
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
         // When no entry is left, the whole "patches" container is dropped rather than kept empty.
         // This also happens if the container held no entries to begin with.
         if (kept.isEmpty())
         {
            setSingleOccuranceComplexValueWrapped("patches", null);
         }
         else if (kept.size() < current.size())
         {
            DataHandlerHelper.setWrapperList(container, "patch", kept);
         }
      }
   }

   /**
    * @param classLoader the class loader of the registry, may be null
    * @param name the component name
    * @param version the component version
    * @param patchLevel the patch level, may be null
    */
   public ComponentInfo(ClassLoader classLoader, String name, String version, String patchLevel)
   {
      this(classLoader, name, version);
      setPatchLevel(patchLevel);
   }

   /**
    * @param patchLevel the patch level, null removes it
    */
   public void setPatchLevel(String patchLevel)
   {
      setAttribute("patch-level", patchLevel);
   }

   /**
    * @param singleton true if the component is a singleton
    */
   public void setSingleton(boolean singleton)
   {
      setAttribute("singleton", singleton);
   }

   /**
    * @param targets the component's target entries
    */
   public void setTargets(List<TargetInfo> targets)
   {
      // Creates the "targets" container even when the list is empty.
      DataHandlerHelper.setWrapperList(getSingleOccuranceComplexValue("targets", true), "target", targets);
   }

   /**
    * @param target the entry of a target of the component
    */
   public void addTarget(TargetInfo target)
   {
      // Appends the target without checking for an entry with the same qualifier.
      getSingleOccuranceComplexValue("targets", true).addComplexValue("target", target.getDataHandler());
   }

   /**
    * @param patchInfo the entry of a patch applied to the component
    */
   public void addPatch(PatchInfo patchInfo)
   {
      getSingleOccuranceComplexValue("patches", true).addComplexValue("patch", patchInfo.getDataHandler());
   }

   /**
    * @param patches the patch entries of the component, replacing the recorded ones
    */
   public void setPatches(List<PatchInfo> patches)
   {
      DataHandlerHelper.setWrapperList(getSingleOccuranceComplexValue("patches", true), "patch", patches);
   }
}
