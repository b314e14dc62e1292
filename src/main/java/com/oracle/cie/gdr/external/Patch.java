package com.oracle.cie.gdr.external;

/**
 * A patch applied to an Oracle home.
 */
public interface Patch
{
   /**
    * @return the patch id
    */
   String getPatchId();

   /**
    * @return the unique patch id, telling apart the builds of one patch id
    */
   String getUniquePatchId();
}
