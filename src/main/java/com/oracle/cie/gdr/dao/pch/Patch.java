package com.oracle.cie.gdr.dao.pch;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.DataHandlerHelper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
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
    * @return the patch id
    */
   public String getPatchId()
   {
      return getStringAttribute("patch-id");
   }

   /**
    * @return a new list of references to the components the patch changes
    */
   public List<ComponentReference> getComponents()
   {
      return DataHandlerHelper.getWrapperList(getSingleOccuranceComplexValue("components"), "component", ComponentReference.class);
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
      return patchId != null ? patchId.equals(thatPatchId) : thatPatchId == null;
   }

   @Override
   public int hashCode()
   {
      String patchId = getPatchId();
      return patchId != null ? patchId.hashCode() : 0;
   }
}
