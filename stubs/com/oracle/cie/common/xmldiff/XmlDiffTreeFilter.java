/*
 * Stand-in for the outside com.oracle.cie.common.xmldiff.XmlDiffTreeFilter (not served by any
 * registry): only the members GDR calls.
 */
package com.oracle.cie.common.xmldiff;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules that say which differences between two XML trees are ignored.
 */
public class XmlDiffTreeFilter
{
   private final List<XmlDiffRule> _excludes = new ArrayList<XmlDiffRule>();
   private final List<XmlDiffRule> _attributeExcludes = new ArrayList<XmlDiffRule>();

   public XmlDiffTreeFilter()
   {
   }

   /**
    * Ignores the differences of the elements the rule matches.
    */
   public void addExclude(XmlDiffRule rule)
   {
      _excludes.add(rule);
   }

   /**
    * Ignores the differences of the attributes the rule names on the elements it matches.
    */
   public void addAttributeExclude(XmlDiffRule rule)
   {
      _attributeExcludes.add(rule);
   }
}
