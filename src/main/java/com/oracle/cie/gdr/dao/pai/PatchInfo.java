package com.oracle.cie.gdr.dao.pai;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.helpers.PatchAttachmentInfoHelper;

/**
 * A patch attached to a ship home: its id and the components it patches.
 */
public class PatchInfo extends AbstractDataHandlerWrapper
{
   /**
    * @param dataHandler the patch-info element
    */
   public PatchInfo(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * Creates a patch info without id or component.
    */
   public PatchInfo()
   {
      // Created as "patch-info", the name PatchAttachmentInfo lists attached patches under.
      this(PatchAttachmentInfoHelper.getInstance().create("patch-info"));
   }

   /**
    * @param id the patch id
    */
   public void setId(String id)
   {
      setAttribute("id", id);
   }

   /**
    * @param component the name and version of a component the patch applies to
    */
   public void addComponent(Reference component)
   {
      // Each call adds one more component child. Nothing checks for an existing entry with the
      // same name and version.
      getDataHandler().addComplexValue("component", component.getDataHandler());
   }
}
