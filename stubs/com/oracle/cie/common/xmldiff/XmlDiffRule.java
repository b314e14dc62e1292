/*
 * Stand-in for the outside com.oracle.cie.common.xmldiff.XmlDiffRule (not served by any registry):
 * only the members GDR calls.
 */
package com.oracle.cie.common.xmldiff;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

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

   /**
    * @return true if the element has the rule's name and the non-empty attribute values of the
    *         rule's sample element
    */
   boolean matches(Element element)
   {
      String localName = element.getLocalName() != null ? element.getLocalName() : element.getNodeName();
      if (_elementName != null)
      {
         return _elementName.equals(localName);
      }
      Element sample = _ruleType == null ? null : _ruleType.getAny();
      if (sample == null)
      {
         return false;
      }
      String sampleName = sample.getLocalName() != null ? sample.getLocalName() : sample.getNodeName();
      if (!sampleName.equals(localName))
      {
         return false;
      }
      NamedNodeMap attributes = sample.getAttributes();
      for (int i = 0; i < attributes.getLength(); i++)
      {
         Node attribute = attributes.item(i);
         if (!attribute.getNodeValue().isEmpty()
             && !attribute.getNodeValue().equals(element.getAttribute(attribute.getNodeName())))
         {
            return false;
         }
      }
      return true;
   }

   /**
    * @return true if the rule names the attribute: its sample element has it, or the rule has no
    *         sample (all attributes)
    */
   boolean names(String attributeName)
   {
      Element sample = _ruleType == null ? null : _ruleType.getAny();
      return sample == null || sample.hasAttribute(attributeName);
   }
}
