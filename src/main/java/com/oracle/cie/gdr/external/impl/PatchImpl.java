package com.oracle.cie.gdr.external.impl;

import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.external.Patch;

/**
 * A patch of a meta-data home, wrapping its data access object.
 */
public class PatchImpl implements Patch
{
   private final com.oracle.cie.gdr.dao.pch.Patch _patch;

   /**
    * @param patch the patch data access object
    * @param metaDataHome the meta-data home the patch belongs to (the members here need only the
    *           patch)
    * @param mode the mode the meta-data is read for (the members here need only the patch)
    */
   PatchImpl(com.oracle.cie.gdr.dao.pch.Patch patch, MetaDataHome metaDataHome, Mode mode)
   {
      // Only the patch is kept; both ids are read from it on every call.
      _patch = patch;
   }

   @Override
   public String getPatchId()
   {
      return _patch.getPatchId();
   }

   @Override
   public String getUniquePatchId()
   {
      // The patch wrapper cache keys on the patch id alone, not on this id.
      return _patch.getUniquePatchId();
   }
}
