/*
 * Stand-in for the outside com.oracle.cie.common.xmldiff.XmlDiffRule (not served by any registry):
 * only the members GDR calls.
 */
package com.oracle.cie.common.xmldiff;

import com.oracle.cie.common.xml.difftreefilter.XmlDiffRuleType;

/**
 * A rule of an {@link XmlDiffTreeFilter}: an element name, or a sample element whose name and
 * attributes are matched.
 */
public class XmlDiffRule
{
   private final String _elementName;
   private final XmlDiffRuleType _ruleType;

   /**
    * @param elementName the local name of the matched elements
    */
   public XmlDiffRule(String elementName)
   {
      _elementName = elementName;
      _ruleType = null;
   }

   /**
    * @param ruleType the sample element of the matched elements
    */
   public XmlDiffRule(XmlDiffRuleType ruleType)
   {
      _elementName = null;
      _ruleType = ruleType;
   }
}
