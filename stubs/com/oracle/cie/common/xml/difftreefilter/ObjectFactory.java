/*
 * Stand-in for the outside com.oracle.cie.common.xml.difftreefilter.ObjectFactory (not served by
 * any registry): only the members GDR calls.
 */
package com.oracle.cie.common.xml.difftreefilter;

/**
 * Creates the objects of the diff-tree-filter schema.
 */
public class ObjectFactory
{
   public ObjectFactory()
   {
   }

   public XmlDiffRuleType createXmlDiffRuleType()
   {
      return new XmlDiffRuleType();
   }
}
