/*
 * Stand-in for the outside com.oracle.cie.common.xml.stringsubs.StringsubsDefinition (not served by
 * any registry): the bound stringsubs definition that IDataHandler.getObject() returns.
 */
package com.oracle.cie.common.xml.stringsubs;

import org.w3c.dom.Element;

/**
 * A string substitution definition, read from its element.
 */
public class StringsubsDefinition
{
   private final Element _element;

   /**
    * @param element the stringsubs definition element
    */
   public StringsubsDefinition(Element element)
   {
      _element = element;
   }

   /**
    * @return the stringsubs definition element
    */
   public Element getElement()
   {
      return _element;
   }
}
