/*
 * Stand-in for the outside com.oracle.cie.dependency.dao.DependencyRef (not served by any registry):
 * only the members GDR calls.
 */
package com.oracle.cie.dependency.dao;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

import java.util.List;

/**
 * One needed item ({@code dependency} element): its name, and either an exact version
 * ({@code version} attribute) or {@code version-range} children.
 */
public class DependencyRef extends AbstractDataHandlerWrapper
{
   public DependencyRef(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   public String getName()
   {
      return getStringAttribute("name");
   }

   /**
    * @return the exact version needed, or null
    */
   public String getVersion()
   {
      return getStringAttribute("version");
   }

   /**
    * @return true (the default) if the POMs of the feature set depend on the POMs of this dependency
    */
   public boolean hasPomGen()
   {
      String pomGen = getStringAttribute("pom-gen");
      return pomGen == null || Boolean.parseBoolean(pomGen.trim());
   }

   public List<VersionRange> getVersionRanges()
   {
      return getComplexValueWrappedList("version-range", VersionRange.class);
   }
}
