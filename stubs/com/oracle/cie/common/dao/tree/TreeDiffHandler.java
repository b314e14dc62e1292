/*
 * Stand-in for the outside com.oracle.cie.common.dao.tree.TreeDiffHandler (not served by any
 * registry): only the members GDR calls.
 */
package com.oracle.cie.common.dao.tree;

import com.oracle.cie.common.util.DiffReport;
import com.oracle.cie.common.util.JarDiff;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Compares XML entries as trees: formatting, comments and the whitespace around elements do not count.
 */
public class TreeDiffHandler implements JarDiff.DiffHandler
{
   private final Set<String> _extensions;
   private DiffReport _report;

   /**
    * @param extensions the extensions (without dot) of the XML entries
    */
   public TreeDiffHandler(String[] extensions, DiffReport report)
   {
      _extensions = new HashSet<String>(Arrays.asList(extensions));
      _report = report;
   }

   public boolean isHandled(File jar, String entry)
   {
      int dot = entry.lastIndexOf('.');
      return dot >= 0 && _extensions.contains(entry.substring(dot + 1).toLowerCase(Locale.ENGLISH));
   }

   /**
    * @return true if the documents differ once normalised; a file that is not well-formed XML makes
    *         this throw, so that the caller falls back to a byte comparison
    */
   public boolean diff(String entry, File base, File patch) throws Exception
   {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.setIgnoringComments(true);
      factory.setIgnoringElementContentWhitespace(true);
      factory.setCoalescing(true);
      DocumentBuilder builder = factory.newDocumentBuilder();
      Document a = builder.parse(base);
      Document b = builder.parse(patch);
      strip(a);
      strip(b);
      a.normalizeDocument();
      b.normalizeDocument();
      return !a.isEqualNode(b);
   }

   public void setDiffReport(DiffReport report)
   {
      _report = report;
   }

   /** Removes the whitespace-only text between elements. */
   private static void strip(Node node)
   {
      Node child = node.getFirstChild();
      while (child != null)
      {
         Node next = child.getNextSibling();
         if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty())
            node.removeChild(child);
         else
            strip(child);
         child = next;
      }
   }
}
