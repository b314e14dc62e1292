package com.oracle.cie.gdr.dao.inv;

import com.oracle.cie.common.dao.IDataHandler;

/**
 * An installed feature set in an inventory dump or comparison, with its installed components.
 */
public class FeatureSetReference extends InventoryReference
{
   /**
    * @param dataHandler the feature set's element
    */
   public FeatureSetReference(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @param name the feature set name
    * @param version the feature set version
    * @param componentGroup the installed components, or null if there are none
    * @param type the feature set type, may be null
    * @param subType the feature set subtype, may be null
    */
   public FeatureSetReference(String name, String version, ComponentGroupReference componentGroup, String type,
                              String subType)
   {
      super("feature-set", name, version);
      // Type and subtype are passed on even when null; the getters return null when no attribute
      // is present.
      setAttribute("type", type);
      setAttribute("sub-type", subType);
      setSingleOccuranceComplexValueWrapped("components", componentGroup);
   }

   /**
    * @return the feature set type, or null
    */
   public String getType()
   {
      return getStringAttribute("type");
   }

   /**
    * @return the feature set subtype, or null
    */
   public String getSubType()
   {
      return getStringAttribute("sub-type");
   }

   /**
    * @return the installed components; an empty group, added to this element, if there are none (a dump
    *         leaves the element out), so that a comparison can add to it
    */
   public ComponentGroupReference getComponentGroup()
   {
      // create is true, so a read adds an empty components child when none exists. Callers never
      // get null, but the element changes.
      return getSingleOccuranceComplexValueWrapped("components", ComponentGroupReference.class, true);
   }
}
