/*
 * Stand-in for the DOM-backed data handler of the outside com.oracle.cie.common.dao.tree package
 * (not served by any registry): the IDataHandler implementation the stand-in provider returns.
 */
package com.oracle.cie.common.dao.tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.common.xml.stringsubs.StringsubsDefinition;

/**
 * An {@link IDataHandler} over one DOM element.
 * <p>
 * Children are found by local name only. A child element inserted into this one is kept when it
 * already is a child, moved when it is detached (no parent, or the root of its own document), and
 * copied when it belongs to another parent; in all cases it is renamed to the requested local
 * name in this element's namespace.
 */
public class TreeDataHandler implements IDataHandler
{
   private final Element _element;
   private final ClassLoader _classLoader;

   /**
    * @param element the backing element
    * @param classLoader the class loader of the document, may be null
    */
   public TreeDataHandler(Element element, ClassLoader classLoader)
   {
      _element = element;
      _classLoader = classLoader;
   }

   /**
    * @return the backing element
    */
   public Element getElement()
   {
      return _element;
   }

   @Override
   public Object getSimpleValue(String name)
   {
      List<Element> children = getChildElements(name);
      if (children.isEmpty())
      {
         return null;
      }
      String[] values = new String[children.size()];
      for (int i = 0; i < values.length; i++)
      {
         values[i] = children.get(i).getTextContent();
      }
      return values;
   }

   @Override
   public void setSimpleValue(String name, Object value)
   {
      List<Object> values = new ArrayList<Object>();
      if (value instanceof Object[])
      {
         for (Object item : (Object[]) value)
         {
            values.add(item);
         }
      }
      else if (value instanceof Collection)
      {
         values.addAll((Collection<?>) value);
      }
      else if (value != null)
      {
         values.add(value);
      }
      List<Element> nodes = new ArrayList<Element>();
      for (Object item : values)
      {
         if (item != null)
         {
            Element child = newChildElement(name);
            child.setTextContent(String.valueOf(item));
            nodes.add(child);
         }
      }
      replaceChildElements(name, nodes);
   }

   @Override
   public IDataHandler copy()
   {
      Document document = TreeDataHandlerSpiImpl.newDocument();
      document.appendChild(document.importNode(_element, true));
      return new TreeDataHandler(document.getDocumentElement(), _classLoader);
   }

   @Override
   public void addComplexValue(String name, IDataHandler child)
   {
      Element node = takeElement(name, child);
      List<Element> existing = getChildElements(name);
      Node anchor = existing.isEmpty() ? null : existing.get(existing.size() - 1).getNextSibling();
      _element.insertBefore(node, anchor);
   }

   @Override
   public Object getObject()
   {
      return new StringsubsDefinition(_element);
   }

   @Override
   public String getAttribute(String name)
   {
      return _element.hasAttribute(name) ? _element.getAttribute(name) : null;
   }

   @Override
   public void setAttribute(String name, String value)
   {
      if (value == null)
      {
         _element.removeAttribute(name);
      }
      else
      {
         _element.setAttributeNS(null, name, value);
      }
   }

   @Override
   public List<IDataHandler> getComplexValues(String name)
   {
      List<IDataHandler> handlers = new ArrayList<IDataHandler>();
      for (Element child : getChildElements(name))
      {
         handlers.add(new TreeDataHandler(child, _classLoader));
      }
      return handlers;
   }

   @Override
   public void setComplexValues(String name, List<IDataHandler> children)
   {
      List<Element> nodes = new ArrayList<Element>();
      if (children != null)
      {
         for (IDataHandler child : children)
         {
            nodes.add(takeElement(name, child));
         }
      }
      replaceChildElements(name, nodes);
   }

   @Override
   public IDataHandler getComplexValue(String name, boolean create)
   {
      List<Element> children = getChildElements(name);
      Element child = children.isEmpty() ? null : children.get(0);
      if (child == null && create)
      {
         child = newChildElement(name);
         _element.appendChild(child);
      }
      return child == null ? null : new TreeDataHandler(child, _classLoader);
   }

   @Override
   public ClassLoader getClassLoader()
   {
      return _classLoader;
   }

   /**
    * @return the direct child elements with the given local name, in document order
    */
   private List<Element> getChildElements(String name)
   {
      List<Element> children = new ArrayList<Element>();
      for (Node child = _element.getFirstChild(); child != null; child = child.getNextSibling())
      {
         if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(getLocalName(child)))
         {
            children.add((Element) child);
         }
      }
      return children;
   }

   /**
    * Replaces the child elements named {@code name} by {@code nodes}, at the place of the old ones
    * (at the end if there were none).
    */
   private void replaceChildElements(String name, List<Element> nodes)
   {
      List<Element> existing = getChildElements(name);
      Node anchor = existing.isEmpty() ? null : existing.get(existing.size() - 1).getNextSibling();
      while (anchor != null && nodes.contains(anchor))
      {
         anchor = anchor.getNextSibling();
      }
      for (Element old : existing)
      {
         _element.removeChild(old);
      }
      for (Element node : nodes)
      {
         _element.insertBefore(node, anchor);
      }
   }

   /**
    * Applies the ownership rule to the child's element and names it {@code name} in this element's
    * namespace.
    */
   private Element takeElement(String name, IDataHandler child)
   {
      Element element = ((TreeDataHandler) child).getElement();
      Document document = _element.getOwnerDocument();
      Node parent = element.getParentNode();
      Element node;
      if (parent == _element)
      {
         node = element;
      }
      else if (parent == null || parent.getNodeType() == Node.DOCUMENT_NODE)
      {
         node = (Element) document.adoptNode(element);
      }
      else
      {
         node = (Element) document.importNode(element, true);
      }
      String oldNamespace = node.getNamespaceURI();
      if (!name.equals(getLocalName(node)) || !Objects.equals(oldNamespace, _element.getNamespaceURI()))
      {
         node = (Element) document.renameNode(node, _element.getNamespaceURI(), qualify(name));
         if (!Objects.equals(oldNamespace, _element.getNamespaceURI()))
         {
            renameDescendants(node, oldNamespace);
         }
      }
      return node;
   }

   /**
    * Moves the descendants that are in {@code oldNamespace} into this element's namespace.
    */
   private void renameDescendants(Element parent, String oldNamespace)
   {
      Document document = _element.getOwnerDocument();
      for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
      {
         if (child.getNodeType() == Node.ELEMENT_NODE)
         {
            Node renamed = child;
            if (Objects.equals(oldNamespace, child.getNamespaceURI()))
            {
               renamed = document.renameNode(child, _element.getNamespaceURI(), qualify(getLocalName(child)));
            }
            renameDescendants((Element) renamed, oldNamespace);
            child = renamed;
         }
      }
   }

   /**
    * @return a new, unattached element named {@code name} in this element's namespace
    */
   private Element newChildElement(String name)
   {
      return _element.getOwnerDocument().createElementNS(_element.getNamespaceURI(), qualify(name));
   }

   private String qualify(String name)
   {
      String prefix = _element.getPrefix();
      return prefix == null || prefix.isEmpty() ? name : prefix + ":" + name;
   }

   private static String getLocalName(Node node)
   {
      return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
   }
}
