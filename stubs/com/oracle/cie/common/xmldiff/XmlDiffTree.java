/*
 * Stand-in for the outside com.oracle.cie.common.xmldiff.XmlDiffTree (not served by any registry):
 * only the members GDR calls, with a file format of its own.
 */
package com.oracle.cie.common.xmldiff;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * The differences between two XML trees, as an ordered list of changes that turn the first tree
 * into the second: add an element, remove an element, set or remove an attribute, set the text of
 * a leaf element. Each change names its target by a path of steps from the root.
 * <p>
 * A step names an element by its local name and its key: the first of the attributes
 * {@link #KEY_ATTRIBUTES} it has; for a leaf element without attributes, its text; otherwise
 * nothing. Among the siblings with the same name and key, the step also gives the position
 * (1-based). Changes are applied in order, each path being resolved in the tree as the previous
 * changes left it.
 * <p>
 * Saved form:
 * <pre>
 * &lt;xml-diff&gt;
 *   &lt;add first="true|false"&gt;&lt;target&gt;steps&lt;/target&gt;&lt;after&gt;step&lt;/after&gt;&lt;content&gt;element&lt;/content&gt;&lt;/add&gt;
 *   &lt;remove&gt;&lt;target&gt;steps&lt;/target&gt;&lt;/remove&gt;
 *   &lt;set-attribute name="n" namespace="ns" value="v"&gt;&lt;target&gt;steps&lt;/target&gt;&lt;/set-attribute&gt;
 *   &lt;remove-attribute name="n" namespace="ns"&gt;&lt;target&gt;steps&lt;/target&gt;&lt;/remove-attribute&gt;
 *   &lt;set-text&gt;&lt;target&gt;steps&lt;/target&gt;&lt;text&gt;value&lt;/text&gt;&lt;/set-text&gt;
 * &lt;/xml-diff&gt;
 * </pre>
 * with {@code <step name="library" key-attribute="name" key="foo.jar" index="2"/>} (a text key
 * has {@code key} without {@code key-attribute}; {@code index} is omitted when 1).
 */
public class XmlDiffTree
{
   /** The attributes that identify an element among its siblings, in order of preference. */
   static final String[] KEY_ATTRIBUTES = {"name", "id", "dest", "source", "symbol", "path", "qualifier"};

   private static final String ROOT = "xml-diff";
   private static final String TARGET = "target";
   private static final String AFTER = "after";
   private static final String CONTENT = "content";
   private static final String TEXT = "text";
   private static final String STEP = "step";

   private List<Change> _changes;

   XmlDiffTree(List<Change> changes)
   {
      _changes = new ArrayList<Change>(changes);
   }

   /**
    * Reads a saved diff tree.
    *
    * @param in the saved form
    * @param classLoader the class loader of the data objects the tree applies to (unused here)
    * @throws IOException the stream cannot be read or is not a saved diff tree
    */
   public static XmlDiffTree load(InputStream in, ClassLoader classLoader) throws IOException
   {
      Document document;
      try
      {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         factory.setNamespaceAware(true);
         document = factory.newDocumentBuilder().parse(in);
      }
      catch (SAXException | ParserConfigurationException e)
      {
         throw new IOException("Not a valid xml diff document", e);
      }
      Element root = document.getDocumentElement();
      if (!ROOT.equals(localName(root)))
      {
         throw new IOException("Expected the root element " + ROOT + " but found " + localName(root));
      }
      List<Change> changes = new ArrayList<Change>();
      for (Element changeElement : children(root))
      {
         ChangeType type = ChangeType.fromXmlName(localName(changeElement));
         if (type == null)
         {
            throw new IOException("Unknown xml diff change " + localName(changeElement));
         }
         Change change = new Change(type, readSteps(child(changeElement, TARGET)));
         change._name = attribute(changeElement, "name");
         change._namespace = attribute(changeElement, "namespace");
         change._value = attribute(changeElement, "value");
         change._first = Boolean.parseBoolean(changeElement.getAttribute("first"));
         Element after = child(changeElement, AFTER);
         if (after != null && !readSteps(after).isEmpty())
         {
            change._after = readSteps(after).get(0);
         }
         Element text = child(changeElement, TEXT);
         if (text != null)
         {
            change._value = text.getTextContent();
         }
         Element content = child(changeElement, CONTENT);
         if (content != null && !children(content).isEmpty())
         {
            change._content = children(content).get(0);
            removeIndentation(change._content);
         }
         if (change._target.isEmpty() || (type == ChangeType.ADD && change._content == null)
             || ((type == ChangeType.SET_ATTRIBUTE || type == ChangeType.REMOVE_ATTRIBUTE) && change._name == null))
         {
            throw new IOException("Incomplete xml diff change " + localName(changeElement));
         }
         changes.add(change);
      }
      return new XmlDiffTree(changes);
   }

   /**
    * @param trees diff trees to apply one after the other
    * @return one tree with the changes of all, in the given order
    */
   public static XmlDiffTree merge(XmlDiffTree... trees)
   {
      List<Change> changes = new ArrayList<Change>();
      for (XmlDiffTree tree : trees)
      {
         if (tree != null)
         {
            changes.addAll(tree._changes);
         }
      }
      return new XmlDiffTree(changes);
   }

   /**
    * @return true if the tree holds at least one change
    */
   public boolean hasChange()
   {
      return !_changes.isEmpty();
   }

   /**
    * Writes the tree, creating the parent directories.
    */
   public void save(File file) throws IOException
   {
      if (file.getAbsoluteFile().getParentFile() != null)
      {
         Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
      }
      try (OutputStream out = Files.newOutputStream(file.toPath()))
      {
         write(new StreamResult(out));
      }
   }

   /**
    * @return the saved form
    */
   @Override
   public String toString()
   {
      StringWriter writer = new StringWriter();
      try
      {
         write(new StreamResult(writer));
      }
      catch (IOException e)
      {
         return super.toString();
      }
      return writer.toString();
   }

   List<Change> getChanges()
   {
      return Collections.unmodifiableList(_changes);
   }

   void setChanges(List<Change> changes)
   {
      _changes = new ArrayList<Change>(changes);
   }

   private void write(Result result) throws IOException
   {
      Document document = newDocument();
      Element root = document.createElement(ROOT);
      document.appendChild(root);
      for (Change change : _changes)
      {
         Element changeElement = document.createElement(change._type.getXmlName());
         root.appendChild(changeElement);
         setAttribute(changeElement, "name", change._name);
         setAttribute(changeElement, "namespace", change._namespace);
         if (change._type == ChangeType.ADD)
         {
            changeElement.setAttribute("first", String.valueOf(change._first));
         }
         if (change._type == ChangeType.SET_ATTRIBUTE)
         {
            setAttribute(changeElement, "value", change._value);
         }
         writeSteps(changeElement, TARGET, change._target);
         if (change._after != null)
         {
            writeSteps(changeElement, AFTER, Collections.singletonList(change._after));
         }
         if (change._type == ChangeType.SET_TEXT)
         {
            Element text = document.createElement(TEXT);
            text.setTextContent(change._value);
            changeElement.appendChild(text);
         }
         if (change._content != null)
         {
            Element content = document.createElement(CONTENT);
            content.appendChild(document.importNode(change._content, true));
            changeElement.appendChild(content);
         }
      }
      try
      {
         Transformer transformer = TransformerFactory.newInstance().newTransformer();
         transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
         transformer.setOutputProperty(OutputKeys.INDENT, "yes");
         transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
         transformer.transform(new DOMSource(document), result);
      }
      catch (TransformerException e)
      {
         throw new IOException("Failed to write the xml diff", e);
      }
   }

   private static void writeSteps(Element parent, String name, List<Step> steps)
   {
      Element container = parent.getOwnerDocument().createElement(name);
      parent.appendChild(container);
      for (Step step : steps)
      {
         Element stepElement = parent.getOwnerDocument().createElement(STEP);
         stepElement.setAttribute("name", step._name);
         setAttribute(stepElement, "key-attribute", step._keyAttribute);
         setAttribute(stepElement, "key", step._key);
         if (step._index != 1)
         {
            stepElement.setAttribute("index", String.valueOf(step._index));
         }
         container.appendChild(stepElement);
      }
   }

   private static List<Step> readSteps(Element container) throws IOException
   {
      List<Step> steps = new ArrayList<Step>();
      if (container != null)
      {
         for (Element stepElement : children(container))
         {
            String name = attribute(stepElement, "name");
            if (!STEP.equals(localName(stepElement)) || name == null)
            {
               throw new IOException("Invalid xml diff step " + localName(stepElement));
            }
            String index = attribute(stepElement, "index");
            try
            {
               steps.add(new Step(name, attribute(stepElement, "key-attribute"), attribute(stepElement, "key"),
                                  index == null ? 1 : Integer.parseInt(index.trim())));
            }
            catch (NumberFormatException e)
            {
               throw new IOException("Invalid xml diff step index " + index, e);
            }
         }
      }
      return steps;
   }

   private static void setAttribute(Element element, String name, String value)
   {
      if (value != null)
      {
         element.setAttribute(name, value);
      }
   }

   private static String attribute(Element element, String name)
   {
      return element.hasAttribute(name) ? element.getAttribute(name) : null;
   }

   private static Element child(Element parent, String name)
   {
      for (Element child : children(parent))
      {
         if (name.equals(localName(child)))
         {
            return child;
         }
      }
      return null;
   }

   /**
    * Removes the whitespace-only text nodes of the elements that have element children.
    */
   private static void removeIndentation(Element element)
   {
      if (!children(element).isEmpty())
      {
         Node child = element.getFirstChild();
         while (child != null)
         {
            Node next = child.getNextSibling();
            if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty())
            {
               element.removeChild(child);
            }
            else if (child.getNodeType() == Node.ELEMENT_NODE)
            {
               removeIndentation((Element) child);
            }
            child = next;
         }
      }
   }

   static Document newDocument()
   {
      try
      {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         factory.setNamespaceAware(true);
         return factory.newDocumentBuilder().newDocument();
      }
      catch (ParserConfigurationException e)
      {
         throw new IllegalStateException(e);
      }
   }

   /**
    * @return the child elements, in document order
    */
   static List<Element> children(Element parent)
   {
      List<Element> children = new ArrayList<Element>();
      for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
      {
         if (child.getNodeType() == Node.ELEMENT_NODE)
         {
            children.add((Element) child);
         }
      }
      return children;
   }

   static String localName(Node node)
   {
      return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
   }

   /**
    * @return the attributes of the element other than namespace declarations
    */
   static List<Attr> attributes(Element element)
   {
      List<Attr> attributes = new ArrayList<Attr>();
      NamedNodeMap map = element.getAttributes();
      for (int i = 0; i < map.getLength(); i++)
      {
         Attr attribute = (Attr) map.item(i);
         if (!"http://www.w3.org/2000/xmlns/".equals(attribute.getNamespaceURI())
             && !"xmlns".equals(attribute.getName()) && !attribute.getName().startsWith("xmlns:"))
         {
            attributes.add(attribute);
         }
      }
      return attributes;
   }

   /**
    * The kinds of change.
    */
   enum ChangeType
   {
      ADD("add"), REMOVE("remove"), SET_ATTRIBUTE("set-attribute"), REMOVE_ATTRIBUTE("remove-attribute"),
      SET_TEXT("set-text");

      private final String _xmlName;

      ChangeType(String xmlName)
      {
         _xmlName = xmlName;
      }

      String getXmlName()
      {
         return _xmlName;
      }

      static ChangeType fromXmlName(String xmlName)
      {
         for (ChangeType type : values())
         {
            if (type._xmlName.equals(xmlName))
            {
               return type;
            }
         }
         return null;
      }
   }

   /**
    * One change: its kind, the path of its target element (the parent, for an add) and its data.
    */
   static class Change
   {
      final ChangeType _type;
      final List<Step> _target;
      /** The attribute name, for attribute changes. */
      String _name;
      /** The attribute namespace, for attribute changes; null for none. */
      String _namespace;
      /** The attribute value or the text. */
      String _value;
      /** The added element. */
      Element _content;
      /** The sibling the added element follows, or null. */
      Step _after;
      /** True if the added element goes before all the other children. */
      boolean _first;

      Change(ChangeType type, List<Step> target)
      {
         _type = type;
         _target = target;
      }
   }

   /**
    * One step of a path: an element among its siblings.
    */
   static class Step
   {
      final String _name;
      /** The key attribute, or null for a text key or none. */
      final String _keyAttribute;
      /** The key value, or null for none. */
      final String _key;
      /** The position among the siblings with the same name and key, from 1. */
      final int _index;

      Step(String name, String keyAttribute, String key, int index)
      {
         _name = name;
         _keyAttribute = keyAttribute;
         _key = key;
         _index = index;
      }

      /**
       * @return the step naming the element in its current place
       */
      static Step of(Element element)
      {
         Step identity = identity(element);
         int index = 1;
         for (Node sibling = element.getPreviousSibling(); sibling != null; sibling = sibling.getPreviousSibling())
         {
            if (sibling.getNodeType() == Node.ELEMENT_NODE && identity.matches((Element) sibling))
            {
               index++;
            }
         }
         return new Step(identity._name, identity._keyAttribute, identity._key, index);
      }

      /**
       * @return the steps from the root of the element's document (or detached tree) to it
       */
      static List<Step> pathOf(Element element)
      {
         List<Step> path = new ArrayList<Step>();
         for (Node node = element; node != null && node.getNodeType() == Node.ELEMENT_NODE; node = node.getParentNode())
         {
            path.add(0, of((Element) node));
         }
         return path;
      }

      /**
       * @return the name and key of the element, with index 1
       */
      static Step identity(Element element)
      {
         for (String keyAttribute : KEY_ATTRIBUTES)
         {
            if (element.hasAttribute(keyAttribute))
            {
               return new Step(localName(element), keyAttribute, element.getAttribute(keyAttribute), 1);
            }
         }
         if (attributes(element).isEmpty() && children(element).isEmpty())
         {
            return new Step(localName(element), null, element.getTextContent().trim(), 1);
         }
         return new Step(localName(element), null, null, 1);
      }

      /**
       * @return true if the element has this step's name and key
       */
      boolean matches(Element element)
      {
         Step identity = identity(element);
         return _name.equals(identity._name) && Objects.equals(_keyAttribute, identity._keyAttribute)
            && Objects.equals(_key, identity._key);
      }

      /**
       * @return true if elements are told apart by a key rather than by position only
       */
      boolean isKeyed()
      {
         return _key != null;
      }

      /**
       * @return the child of {@code parent} this step names, or null
       */
      Element find(Element parent)
      {
         int count = 0;
         for (Element child : children(parent))
         {
            if (matches(child) && ++count == _index)
            {
               return child;
            }
         }
         return null;
      }

      /**
       * @return the elements of the path from {@code root}, as far as they resolve (the first is
       *         the root itself when its name matches)
       */
      static List<Element> resolve(Element root, List<Step> path)
      {
         List<Element> resolved = new ArrayList<Element>();
         Element current = null;
         for (Step step : path)
         {
            current = current == null ? (step._name.equals(localName(root)) ? root : null) : step.find(current);
            if (current == null)
            {
               break;
            }
            resolved.add(current);
         }
         return resolved;
      }
   }
}
