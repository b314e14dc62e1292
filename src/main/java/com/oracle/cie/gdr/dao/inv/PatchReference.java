package com.oracle.cie.gdr.dao.inv;

import java.util.Objects;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.InventoryHelper;

/**
 * An installed patch in an inventory dump or comparison: equal by patch id, whichever Oracle home
 * it was found in.
 */
public class PatchReference extends AbstractDataHandlerWrapper
{
   /**
    * @param dataHandler the patch's element
    */
   public PatchReference(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @param patchId the patch id
    * @param uniquePatchId the unique patch id
    */
   public PatchReference(String patchId, String uniquePatchId)
   {
      this(InventoryHelper.getInstance().create("patch"));
      setAttribute("patch-id", patchId);
      setAttribute("unique-patch-id", uniquePatchId);
   }

   /**
    * @return the patch id
    */
   public String getPatchId()
   {
      return getStringAttribute("patch-id");
   }

   /**
    * @return the unique patch id
    */
   public String getUniquePatchId()
   {
      return getStringAttribute("unique-patch-id");
   }

   /**
    * @return where a comparison found this patch: oh1, oh2 or both; null if no comparison marked it
    */
   public String getOracleHomeDiff()
   {
      return getStringAttribute("oracle-home-diff");
   }

   /**
    * @param oracleHomeDiff where a comparison found this patch: oh1, oh2 or both
    */
   public void setOracleHomeDiff(String oracleHomeDiff)
   {
      setAttribute("oracle-home-diff", oracleHomeDiff);
   }

   /**
    * Equality uses only patch-id, so the same patch from either home matches even when
    * unique-patch-id or the diff mark differ. Two patches without a patch-id are equal.
    */
   @Override
   public boolean equals(Object obj)
   {
      if (this == obj)
      {
         return true;
      }
      if (!(obj instanceof PatchReference))
      {
         return false;
      }
      return Objects.equals(getPatchId(), ((PatchReference) obj).getPatchId());
   }

   /**
    * Kept in step with equals: it hashes patch-id alone, giving 0 when patch-id is null.
    */
   @Override
   public int hashCode()
   {
      return Objects.hashCode(getPatchId());
   }
}
