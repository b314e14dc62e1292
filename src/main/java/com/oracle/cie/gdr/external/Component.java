package com.oracle.cie.gdr.external;

import java.util.Collection;

/**
 * A component of a feature set.
 */
public interface Component
{
   /**
    * @return the component name
    */
   String getName();

   /**
    * @return the component version
    */
   String getVersion();

   /**
    * @return the bugs fixed in the component, or null if none are known
    */
   BugInfo getBugInfo();

   /**
    * @return the patches installed for the component
    * @throws InventoryException the patches cannot be read
    */
   Collection<Patch> getPatches() throws InventoryException;
}
