/*
 * Stand-in for the outside com.oracle.cie.common.xml.difftreefilter.XmlDiffRuleType (not served by
 * any registry): only the members GDR calls.
 */
package com.oracle.cie.common.xml.difftreefilter;

import org.w3c.dom.Element;

/**
 * The schema type of a diff rule: any sample element.
 */
public class XmlDiffRuleType
{
   private Element _any;

   /**
    * @param any the sample element
    */
   public void setAny(Element any)
   {
      _any = any;
   }

   /**
    * @return the sample element, or null
    */
   public Element getAny()
   {
      return _any;
   }
}
