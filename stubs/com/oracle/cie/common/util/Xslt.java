/*
 * Stand-in for the outside com.oracle.cie.common.util.Xslt (not served by any registry):
 * only the members GDR calls.
 */
package com.oracle.cie.common.util;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;

public class Xslt
{
   /**
    * Transforms {@code xml} with the stylesheet {@code xsl} into {@code result}.
    */
   public static void xsltTransform(Source xml, Source xsl, Result result) throws TransformerException
   {
      TransformerFactory.newInstance().newTransformer(xsl).transform(xml, result);
   }
}
