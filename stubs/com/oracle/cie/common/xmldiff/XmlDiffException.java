/*
 * Stand-in for the outside com.oracle.cie.common.xmldiff.XmlDiffException (not served by any
 * registry).
 */
package com.oracle.cie.common.xmldiff;

/**
 * Two XML trees cannot be compared, or a diff cannot be applied to a tree.
 */
public class XmlDiffException extends Exception
{
   private static final long serialVersionUID = 1L;

   public XmlDiffException(String message)
   {
      super(message);
   }
}
