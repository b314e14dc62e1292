package com.oracle.cie.gdr.dao.inv;

import com.oracle.cie.common.dao.IDataHandler;

/**
 * An installed component in an inventory dump or comparison, with its installed patches and the
 * bugs they fix.
 */
public class ComponentReference extends InventoryReference
{
   /**
    * @param dataHandler the component's element
    */
   public ComponentReference(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @param name the component name
    * @param version the component version
    * @param patchGroup the installed patches, or null if there are none
    */
   public ComponentReference(String name, String version, PatchGroupReference patchGroup)
   {
      this(name, version, patchGroup, null);
   }

   /**
    * @param name the component name
    * @param version the component version
    * @param patchGroup the installed patches, or null if there are none
    * @param bugInfo the bugs fixed, or null if none are listed
    */
   public ComponentReference(String name, String version, PatchGroupReference patchGroup, BugInfo bugInfo)
   {
      // Creates the component element and sets name and version before the optional children.
      super("component", name, version);
      setSingleOccuranceComplexValueWrapped("patches", patchGroup);
      setSingleOccuranceComplexValueWrapped("bug-info", bugInfo);
   }

   /**
    * @return the installed patches; an empty group, added to this element, if there are none (a dump
    *         leaves the element out), so that a comparison can add to it
    */
   public PatchGroupReference getPatchGroup()
   {
      // create is true, so a read adds an empty patches child when none exists. Callers therefore
      // never get null, but the element changes.
      return getSingleOccuranceComplexValueWrapped("patches", PatchGroupReference.class, true);
   }
}
