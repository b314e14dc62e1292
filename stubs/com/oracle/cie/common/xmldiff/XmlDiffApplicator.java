/*
 * Stand-in for the outside com.oracle.cie.common.xmldiff.XmlDiffApplicator (not served by any
 * registry): only the members GDR calls.
 */
package com.oracle.cie.common.xmldiff;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.common.dao.tree.TreeDataHandler;
import com.oracle.cie.common.xmldiff.XmlDiffTree.Change;
import com.oracle.cie.common.xmldiff.XmlDiffTree.ChangeType;
import com.oracle.cie.common.xmldiff.XmlDiffTree.Step;

/**
 * Applies the changes of a diff tree, in order, to the element of a data handler.
 * <p>
 * Changes that touch an element or attribute the filter excludes are skipped. A change whose
 * target is missing fails the application, unless missing elements are tolerated, in which case
 * it is skipped. Adding a keyed element equal to one already there is skipped too, so that the
 * same addition made by two merged trees is done once.
 */
public class XmlDiffApplicator
{
   private static final Logger _log = Logger.getLogger(XmlDiffApplicator.class.getName());

   private final IDataHandler _dataHandler;
   private final XmlDiffTree _tree;
   private final XmlDiffTreeFilter _filter;
   private boolean _tolerateMissingElements;

   /**
    * @param dataHandler the handler whose element is changed
    * @param tree the changes
    * @param filter the differences to ignore, or null
    */
   public XmlDiffApplicator(IDataHandler dataHandler, XmlDiffTree tree, XmlDiffTreeFilter filter)
   {
      _dataHandler = dataHandler;
      _tree = tree;
      _filter = filter;
   }

   /**
    * @param tolerate true to skip the changes whose target is missing instead of failing
    */
   public void setTolerateMissingElements(boolean tolerate)
   {
      _tolerateMissingElements = tolerate;
   }

   /**
    * Applies the changes.
    *
    * @throws XmlDiffException a target is missing and that is not tolerated
    */
   public void apply() throws XmlDiffException
   {
      Element root = getElement(_dataHandler);
      for (Change change : _tree.getChanges())
      {
         applyChange(root, change, _filter, _tolerateMissingElements);
      }
   }

   /**
    * Applies all the changes of a tree; fails on the first one whose target is missing.
    */
   public static void applyDiff(IDataHandler dataHandler, XmlDiffTree tree) throws XmlDiffException
   {
      new XmlDiffApplicator(dataHandler, tree, null).apply();
   }

   /**
    * Fits a diff tree to another base: keeps only the changes that apply, in order, to a copy of
    * the handler's element and that the filter does not exclude. The handler is not changed.
    */
   public static void fixupDiff(IDataHandler dataHandler, XmlDiffTree tree, XmlDiffTreeFilter filter)
      throws XmlDiffException
   {
      Document copy = XmlDiffTree.newDocument();
      Element root = (Element) copy.importNode(getElement(dataHandler), true);
      copy.appendChild(root);
      List<Change> kept = new ArrayList<Change>();
      for (Change change : tree.getChanges())
      {
         if (applyChange(root, change, filter, true))
         {
            kept.add(change);
         }
      }
      tree.setChanges(kept);
   }

   static Element getElement(IDataHandler dataHandler) throws XmlDiffException
   {
      if (!(dataHandler instanceof TreeDataHandler))
      {
         throw new XmlDiffException("Not a tree data handler: " + dataHandler);
      }
      return ((TreeDataHandler) dataHandler).getElement();
   }

   /**
    * Applies one change to the tree under {@code root}.
    *
    * @return true if the change was made, false if it was skipped
    * @throws XmlDiffException the target is missing and {@code tolerate} is false
    */
   static boolean applyChange(Element root, Change change, XmlDiffTreeFilter filter, boolean tolerate)
      throws XmlDiffException
   {
      List<Element> resolved = Step.resolve(root, change._target);
      if (filter != null)
      {
         for (Element element : resolved)
         {
            if (filter.isExcluded(element))
            {
               return false;
            }
         }
         if ((change._content != null && filter.isExcluded(change._content))
             || (change._name != null && resolved.size() == change._target.size()
                 && filter.isAttributeExcluded(resolved.get(resolved.size() - 1), change._name)))
         {
            return false;
         }
      }
      if (resolved.size() < change._target.size())
      {
         String message = "The target of the xml diff change " + change._type.getXmlName() + " is missing at "
            + describe(change._target, resolved.size());
         if (!tolerate)
         {
            throw new XmlDiffException(message);
         }
         _log.fine(message);
         return false;
      }
      Element target = resolved.get(resolved.size() - 1);
      if (change._type == ChangeType.ADD)
      {
         return add(target, change) != null;
      }
      if (change._type == ChangeType.REMOVE)
      {
         if (target == root)
         {
            throw new XmlDiffException("The root element " + XmlDiffTree.localName(root) + " cannot be removed");
         }
         target.getParentNode().removeChild(target);
      }
      else if (change._type == ChangeType.SET_ATTRIBUTE)
      {
         target.setAttributeNS(change._namespace, change._name, change._value);
      }
      else if (change._type == ChangeType.REMOVE_ATTRIBUTE)
      {
         if (change._namespace != null)
         {
            target.removeAttributeNS(change._namespace, localPart(change._name));
         }
         else
         {
            target.removeAttribute(change._name);
         }
      }
      else
      {
         while (target.getFirstChild() != null)
         {
            target.removeChild(target.getFirstChild());
         }
         target.setTextContent(change._value);
      }
      return true;
   }

   /**
    * Inserts the element of an add change under {@code parent}: first, after the anchor sibling,
    * or last when the anchor is missing.
    *
    * @return the inserted element, or null if an equal keyed element is already there
    */
   static Element add(Element parent, Change change)
   {
      if (findEqual(parent, change._content) != null)
      {
         return null;
      }
      Element node = (Element) parent.getOwnerDocument().importNode(change._content, true);
      List<Element> children = XmlDiffTree.children(parent);
      Node before = null;
      if (change._first)
      {
         before = children.isEmpty() ? null : children.get(0);
      }
      else if (change._after != null)
      {
         Element anchor = change._after.find(parent);
         before = anchor == null ? null : anchor.getNextSibling();
      }
      parent.insertBefore(node, before);
      return node;
   }

   /**
    * @return the child of {@code parent} equal to {@code element} if that is keyed, else null
    */
   static Element findEqual(Element parent, Element element)
   {
      Step identity = Step.identity(element);
      if (identity.isKeyed())
      {
         for (Element child : XmlDiffTree.children(parent))
         {
            if (identity.matches(child) && child.isEqualNode(element))
            {
               return child;
            }
         }
      }
      return null;
   }

   private static String localPart(String qualifiedName)
   {
      return qualifiedName.substring(qualifiedName.indexOf(':') + 1);
   }

   private static String describe(List<Step> path, int resolved)
   {
      StringBuilder text = new StringBuilder();
      for (int i = 0; i <= resolved && i < path.size(); i++)
      {
         Step step = path.get(i);
         text.append('/').append(step._name);
         if (step._key != null)
         {
            text.append("[").append(step._keyAttribute != null ? "@" + step._keyAttribute : "text()").append("='")
               .append(step._key).append("']");
         }
         if (step._index != 1)
         {
            text.append('[').append(step._index).append(']');
         }
      }
      return text.toString();
   }
}
