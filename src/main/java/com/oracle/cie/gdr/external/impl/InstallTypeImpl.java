package com.oracle.cie.gdr.external.impl;

import com.oracle.cie.gdr.external.InstallType;

/**
 * An install type of a distribution, wrapping its data access object.
 */
public class InstallTypeImpl implements InstallType
{
   private final com.oracle.cie.gdr.dao.dbd.InstallType _installType;

   /**
    * @param installType the install type data access object
    */
   public InstallTypeImpl(com.oracle.cie.gdr.dao.dbd.InstallType installType)
   {
      _installType = installType;
   }

   @Override
   public String getName()
   {
      // The name is read from the data access object on every call.
      return _installType.getName();
   }
}
