package com.oracle.cie.gdr.dao.pch;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.DataHandlerHelper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.helpers.PatchHelper;
import com.oracle.cie.gdr.selection.Status;

import java.util.Calendar;
import java.util.List;

/**
 * A patch definition (inventory/patches): the patch id and the components it changes. Its status
 * and install date in a home come from the registry and are not written to the definition.
 * Patches are equal when their patch ids are.
 */
public class Patch extends AbstractDataHandlerWrapper
{
   /**
    * Status and install date live only in these fields, not in the definition. A Patch rebuilt
    * from its data handler starts again as notinstalled with no date.
    */
   private Status _status = Status.notinstalled;
   private Calendar _installDate;

   /**
    * @param dataHandler the definition's root element
    */
   public Patch(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * Creates an empty definition.
    *
    * @param classLoader the class loader of the data objects, may be null
    */
   public Patch(ClassLoader classLoader)
   {
      this(PatchHelper.getInstance(classLoader).create(PatchHelper.PATCH));
   }

   /**
    * Creates a definition with only a patch id.
    *
    * @param patchId the patch id
    * @param classLoader the class loader of the data objects, may be null
    */
   public Patch(String patchId, ClassLoader classLoader)
   {
      // The empty root must exist before the id attribute can be set on it.
      this(classLoader);
      setPatchId(patchId);
   }

   /**
    * @return the patch id
    */
   public String getPatchId()
   {
      return getStringAttribute("patch-id");
   }

   /**
    * @param patchId the patch id
    */
   public void setPatchId(String patchId)
   {
      setAttribute("patch-id", patchId);
   }

   /**
    * @return the unique patch id, telling apart the builds of one patch id
    */
   public String getUniquePatchId()
   {
      return getStringAttribute("unique-patch-id");
   }

   /**
    * @param uniquePatchId the unique patch id
    */
   public void setUniquePatchId(String uniquePatchId)
   {
      setAttribute("unique-patch-id", uniquePatchId);
   }

   /**
    * @return the description, or null
    */
   public String getDescription()
   {
      return getStringAttribute("description");
   }

   /**
    * @param description the description
    */
   public void setDescription(String description)
   {
      setAttribute("description", description);
   }

   /**
    * @param installerVersion the version of the installer that recorded the patch
    */
   public void setInstallerVersion(String installerVersion)
   {
      setAttribute("installer-version", installerVersion);
   }

   /**
    * @param location where the patching tool keeps the patch, relative to the inventory
    */
   public void setLocation(String location)
   {
      setAttribute("location", location);
   }

   /**
    * @param rollbackable whether the patch can be rolled back
    */
   public void setRollbackable(boolean rollbackable)
   {
      // Passed as a boolean; no string conversion is done here.
      setAttribute("rollbackable", rollbackable);
   }

   /**
    * @return a new list of references to the components the patch changes
    */
   public List<ComponentReference> getComponents()
   {
      // Components sit under a single "components" element. Reading does not create that element.
      return DataHandlerHelper.getWrapperList(getSingleOccuranceComplexValue("components"), "component", ComponentReference.class);
   }

   /**
    * @param components references to the components the patch changes
    */
   public void setComponents(List<ComponentReference> components)
   {
      // Passing true creates the "components" element when it is missing, so the first write works
      // on a bare definition.
      DataHandlerHelper.setWrapperList(getSingleOccuranceComplexValue("components", true), "component", components);
   }

   /**
    * @return the bugs the patch fixes, or null
    */
   public BugList getBugList()
   {
      return getSingleOccuranceComplexValueWrapped("buglist", BugList.class);
   }

   /**
    * @param bugList the bugs the patch fixes, null removes them
    */
   public void setBugList(BugList bugList)
   {
      setSingleOccuranceComplexValueWrapped("buglist", bugList);
   }

   /**
    * @return the patches this patch requires, or null
    */
   public PatchDependencies getPatchDependencies()
   {
      return getSingleOccuranceComplexValueWrapped("patch-dependencies", PatchDependencies.class);
   }

   /**
    * @param patchDependencies the patches this patch requires, null removes them
    */
   public void setPatchDependencies(PatchDependencies patchDependencies)
   {
      setSingleOccuranceComplexValueWrapped("patch-dependencies", patchDependencies);
   }

   /**
    * @return a new list of the languages of the patch
    */
   public List<Locale> getLocales()
   {
      // Same layout as components: "locale" elements under one "locales" element, not created on
      // read.
      return DataHandlerHelper.getWrapperList(getSingleOccuranceComplexValue("locales"), "locale", Locale.class);
   }

   /**
    * @param locales the languages of the patch
    */
   public void setLocales(List<Locale> locales)
   {
      // Creates the "locales" element when it is missing.
      DataHandlerHelper.setWrapperList(getSingleOccuranceComplexValue("locales", true), "locale", locales);
   }

   /**
    * @return the installation status in the home
    */
   public Status getStatus()
   {
      return _status;
   }

   /**
    * @param status the installation status in the home
    */
   public void setStatus(Status status)
   {
      _status = status;
   }

   /**
    * @return the date the patch was installed in the home, or null
    */
   public Calendar getInstallDate()
   {
      return _installDate;
   }

   /**
    * @param installDate the date the patch was installed in the home
    */
   public void setInstallDate(Calendar installDate)
   {
      _installDate = installDate;
   }

   /**
    * Equality uses only the patch id. Unique id, components, status and date are ignored, so two
    * builds of one patch id are equal and a hash set keeps only one of them.
    */
   @Override
   public boolean equals(Object o)
   {
      if (this == o)
      {
         return true;
      }
      if (!(o instanceof Patch))
      {
         return false;
      }
      String patchId = getPatchId();
      String thatPatchId = ((Patch) o).getPatchId();
      // Two patches without a patch id are equal to each other.
      return patchId != null ? patchId.equals(thatPatchId) : thatPatchId == null;
   }

   @Override
   public int hashCode()
   {
      String patchId = getPatchId();
      // Hashes the same field equals compares, with 0 for a null id. The id is mutable, so
      // changing it while the patch is in a hash set makes it unfindable there.
      return patchId != null ? patchId.hashCode() : 0;
   }
}
