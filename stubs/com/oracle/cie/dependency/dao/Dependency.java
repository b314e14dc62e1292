/*
 * Stand-in for the outside com.oracle.cie.dependency.dao.Dependency (not served by any registry):
 * only the members GDR calls.
 */
package com.oracle.cie.dependency.dao;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

import java.util.List;

/**
 * The dependencies element of an item: one {@code dependency} child per item it needs.
 */
public class Dependency extends AbstractDataHandlerWrapper
{
   public Dependency(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @return the needed items
    */
   /**
    * @return true (the default) if the POMs of the feature set depend on the POMs of its
    *         dependencies
    */
   public boolean hasPomGen()
   {
      String pomGen = getStringAttribute("pom-gen");
      return pomGen == null || Boolean.parseBoolean(pomGen.trim());
   }

   public List<DependencyRef> getDependencyRefs()
   {
      return getComplexValueWrappedList("dependency", DependencyRef.class);
   }
}
