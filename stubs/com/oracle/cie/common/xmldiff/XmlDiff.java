/*
 * Stand-in for the outside com.oracle.cie.common.xmldiff.XmlDiff (not served by any registry):
 * only the members GDR calls.
 */
package com.oracle.cie.common.xmldiff;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.common.xmldiff.XmlDiffTree.Change;
import com.oracle.cie.common.xmldiff.XmlDiffTree.ChangeType;
import com.oracle.cie.common.xmldiff.XmlDiffTree.Step;

/**
 * Compares two XML trees.
 */
public class XmlDiff
{
   private XmlDiff()
   {
   }

   /**
    * Computes the changes that turn the base tree into the patched one. Children are paired by
    * name and key (see {@link XmlDiffTree}), in order; the order of paired children is not
    * compared. Elements and attributes the filter excludes are not compared.
    *
    * @param base the handler of the base tree
    * @param patched the handler of the patched tree
    * @param filter the differences to ignore, or null
    * @return the changes, each computed against the base as the previous ones leave it
    * @throws XmlDiffException the roots have different names
    */
   public static XmlDiffTree diffAspects(IDataHandler base, IDataHandler patched, XmlDiffTreeFilter filter)
      throws XmlDiffException
   {
      Element baseRoot = XmlDiffApplicator.getElement(base);
      Element patchedRoot = XmlDiffApplicator.getElement(patched);
      if (!XmlDiffTree.localName(baseRoot).equals(XmlDiffTree.localName(patchedRoot)))
      {
         throw new XmlDiffException("Cannot compare a " + XmlDiffTree.localName(baseRoot) + " with a "
                                    + XmlDiffTree.localName(patchedRoot));
      }
      // The changes are applied to a copy of the base as they are found, so that every path is
      // computed in the tree the applicator will see.
      Document work = XmlDiffTree.newDocument();
      Element workRoot = (Element) work.importNode(baseRoot, true);
      work.appendChild(workRoot);
      List<Change> changes = new ArrayList<Change>();
      diffElement(workRoot, workRoot, patchedRoot, filter, changes);
      return new XmlDiffTree(changes);
   }

   private static void diffElement(Element root, Element work, Element patched, XmlDiffTreeFilter filter,
                                   List<Change> changes) throws XmlDiffException
   {
      for (Attr attribute : XmlDiffTree.attributes(patched))
      {
         String name = attribute.getName();
         if (!isAttributeExcluded(filter, patched, name)
             && !Objects.equals(attribute.getValue(), getAttribute(work, attribute)))
         {
            Change change = new Change(ChangeType.SET_ATTRIBUTE, Step.pathOf(work));
            change._name = name;
            change._namespace = attribute.getNamespaceURI();
            change._value = attribute.getValue();
            record(root, change, changes);
         }
      }
      for (Attr attribute : XmlDiffTree.attributes(work))
      {
         String name = attribute.getName();
         if (!isAttributeExcluded(filter, work, name) && getAttribute(patched, attribute) == null)
         {
            Change change = new Change(ChangeType.REMOVE_ATTRIBUTE, Step.pathOf(work));
            change._name = name;
            change._namespace = attribute.getNamespaceURI();
            record(root, change, changes);
         }
      }

      List<Element> workChildren = included(XmlDiffTree.children(work), filter);
      List<Element> patchedChildren = included(XmlDiffTree.children(patched), filter);
      if (XmlDiffTree.children(work).isEmpty() && XmlDiffTree.children(patched).isEmpty())
      {
         String text = patched.getTextContent().trim();
         if (!text.equals(work.getTextContent().trim()))
         {
            Change change = new Change(ChangeType.SET_TEXT, Step.pathOf(work));
            change._value = text;
            record(root, change, changes);
         }
         return;
      }

      // Pair the children with the same name and key, in order
      Map<Element, Element> counterparts = new IdentityHashMap<Element, Element>();
      List<Element> unpaired = new ArrayList<Element>(workChildren);
      for (Element patchedChild : patchedChildren)
      {
         Step identity = Step.identity(patchedChild);
         for (Element workChild : unpaired)
         {
            if (identity.matches(workChild))
            {
               counterparts.put(patchedChild, workChild);
               unpaired.remove(workChild);
               break;
            }
         }
      }
      for (Element patchedChild : patchedChildren)
      {
         Element workChild = counterparts.get(patchedChild);
         if (workChild != null)
         {
            diffElement(root, workChild, patchedChild, filter, changes);
         }
      }
      // Removals from the last, so that the positions of the earlier siblings stay valid
      Collections.reverse(unpaired);
      for (Element workChild : unpaired)
      {
         record(root, new Change(ChangeType.REMOVE, Step.pathOf(workChild)), changes);
      }
      // Additions in order, each after the counterpart of its previous sibling
      Element previous = null;
      for (Element patchedChild : patchedChildren)
      {
         Element workChild = counterparts.get(patchedChild);
         if (workChild == null)
         {
            Change change = new Change(ChangeType.ADD, Step.pathOf(work));
            Document content = XmlDiffTree.newDocument();
            change._content = (Element) content.importNode(patchedChild, true);
            content.appendChild(change._content);
            change._first = previous == null;
            change._after = previous == null ? null : Step.of(previous);
            workChild = XmlDiffApplicator.add(work, change);
            if (workChild != null)
            {
               changes.add(change);
            }
            else
            {
               workChild = XmlDiffApplicator.findEqual(work, change._content);
            }
         }
         previous = workChild;
      }
   }

   /**
    * Applies the change to the working copy and keeps it.
    */
   private static void record(Element root, Change change, List<Change> changes) throws XmlDiffException
   {
      if (XmlDiffApplicator.applyChange(root, change, null, false))
      {
         changes.add(change);
      }
   }

   private static List<Element> included(List<Element> elements, XmlDiffTreeFilter filter)
   {
      List<Element> included = new ArrayList<Element>();
      for (Element element : elements)
      {
         if (filter == null || !filter.isExcluded(element))
         {
            included.add(element);
         }
      }
      return included;
   }

   private static boolean isAttributeExcluded(XmlDiffTreeFilter filter, Element element, String name)
   {
      return filter != null && filter.isAttributeExcluded(element, name);
   }

   private static String getAttribute(Element element, Attr attribute)
   {
      Attr match = attribute.getNamespaceURI() != null
         ? element.getAttributeNodeNS(attribute.getNamespaceURI(), attribute.getLocalName())
         : element.getAttributeNode(attribute.getName());
      return match == null ? null : match.getValue();
   }
}
