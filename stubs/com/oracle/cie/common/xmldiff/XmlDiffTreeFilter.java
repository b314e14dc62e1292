/*
 * Stand-in for the outside com.oracle.cie.common.xmldiff.XmlDiffTreeFilter (not served by any
 * registry): only the members GDR calls.
 */
package com.oracle.cie.common.xmldiff;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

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

   /**
    * @return true if an exclude rule matches the element
    */
   boolean isExcluded(Element element)
   {
      for (XmlDiffRule rule : _excludes)
      {
         if (rule.matches(element))
         {
            return true;
         }
      }
      return false;
   }

   /**
    * @return true if an attribute exclude rule matching the element names the attribute
    */
   boolean isAttributeExcluded(Element element, String attributeName)
   {
      for (XmlDiffRule rule : _attributeExcludes)
      {
         if (rule.matches(element) && rule.names(attributeName))
         {
            return true;
         }
      }
      return false;
   }
}
