package com.oracle.cie.gdr.dao.pai;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.PatchAttachmentInfoHelper;

import java.util.List;

/**
 * The patches attached to a ship home (copied into it to be applied after the installation), as
 * recorded in its patch-attachment-info.xml.
 */
public class PatchAttachmentInfo extends AbstractDataHandlerWrapper
{
   /**
    * @param dataHandler the patch-attachment-info element
    */
   public PatchAttachmentInfo(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * Creates an empty patch attachment info.
    */
   public PatchAttachmentInfo()
   {
      // The root element name comes from the helper, matching what parsing expects.
      this(PatchAttachmentInfoHelper.getInstance().create(PatchAttachmentInfoHelper.PATCH_ATTACHMENT_INFO));
   }

   /**
    * @return the attached patches
    */
   public List<PatchInfo> getPatchInfos()
   {
      return getComplexValueWrappedList("patch-info", PatchInfo.class);
   }

   /**
    * @param patchInfos the attached patches
    */
   public void setPatchInfos(List<PatchInfo> patchInfos)
   {
      // Written under "patch-info", the same name getPatchInfos reads and PatchInfo() creates.
      setComplexValueWrappedList("patch-info", patchInfos);
   }

   /**
    * @return the id of the patch of the distribution itself, empty if there is none
    */
   public String getDistributionPatchId()
   {
      String id = getStringAttribute("distribution-patch-id");
      // Callers get "" rather than null, so they can compare without a null check. A missing
      // attribute and an empty one read the same.
      return id != null ? id : "";
   }
}
