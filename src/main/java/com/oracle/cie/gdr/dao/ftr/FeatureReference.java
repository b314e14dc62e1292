package com.oracle.cie.gdr.dao.ftr;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.dao.cmn.Reference;

/**
 * A reference by name and version to another feature set, such as one a feature set is
 * compatible with.
 */
public class FeatureReference extends Reference
{
   /**
    * Name and version are read through Reference; this class adds no attributes of its own.
    */
   public FeatureReference(IDataHandler dataHandler)
   {
      super(dataHandler);
   }
}
