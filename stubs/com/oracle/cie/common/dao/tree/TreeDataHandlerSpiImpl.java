/*
 * Stand-in for the outside com.oracle.cie.common.dao.tree.TreeDataHandlerSpiImpl (not served by
 * any registry): the DOM provider that reads, creates and writes data documents for GDR.
 */
package com.oracle.cie.common.dao.tree;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.dao.IDataHandler;

/**
 * Creates {@link TreeDataHandler}s by parsing documents or making new elements, and writes them.
 * The root element is checked by local name only, so documents load with or without xmlns.
 */
public class TreeDataHandlerSpiImpl
{
   public TreeDataHandlerSpiImpl()
   {
   }

   /**
    * Parses a document.
    *
    * @return a handler on the document element, which must be named {@code rootElement}
    */
   public IDataHandler create(String namespace, String rootElement, InputStream in) throws DataHandlerException
   {
      return create(namespace, rootElement, in, null);
   }

   /**
    * Parses a document whose data objects are resolved with {@code classLoader}.
    *
    * @return a handler on the document element, which must be named {@code rootElement}
    */
   public IDataHandler create(String namespace, String rootElement, InputStream in, ClassLoader classLoader)
      throws DataHandlerException
   {
      return parse(new InputSource(in), rootElement, classLoader);
   }

   /**
    * Parses a document given as text, whose data objects are resolved with {@code classLoader}.
    *
    * @return a handler on the document element, which must be named {@code rootElement}
    */
   public IDataHandler create(String namespace, String rootElement, Reader in, ClassLoader classLoader)
      throws DataHandlerException
   {
      return parse(new InputSource(in), rootElement, classLoader);
   }

   /**
    * @return a handler on a new element {namespace}elementName, the root of a new document
    */
   public IDataHandler createElement(String namespace, String elementName, ClassLoader classLoader)
   {
      Document document = newDocument();
      document.appendChild(document.createElementNS(namespace, elementName));
      return new TreeDataHandler(document.getDocumentElement(), classLoader);
   }

   /**
    * Writes the handler's element as the root of an indented UTF-8 document.
    */
   public void write(IDataHandler handler, OutputStream out) throws DataHandlerException
   {
      Element element = ((TreeDataHandler) handler).getElement();
      Document document = element.getOwnerDocument();
      if (document.getDocumentElement() != element)
      {
         document = newDocument();
         document.appendChild(document.importNode(element, true));
      }
      try
      {
         // The declaration is written here so that the root element starts on a line of its own
         out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n".getBytes(StandardCharsets.UTF_8));
         Transformer transformer = TransformerFactory.newInstance().newTransformer();
         transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
         transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
         transformer.setOutputProperty(OutputKeys.INDENT, "yes");
         transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
         transformer.transform(new DOMSource(document), new StreamResult(out));
      }
      catch (IOException | TransformerException e)
      {
         throw new DataHandlerException("Failed to write the " + element.getLocalName() + " document", e);
      }
   }

   private IDataHandler parse(InputSource source, String rootElement, ClassLoader classLoader)
      throws DataHandlerException
   {
      Document document;
      try
      {
         document = newDocumentBuilder().parse(source);
      }
      catch (SAXException | IOException e)
      {
         throw new DataHandlerException("Failed to parse the " + rootElement + " document", e);
      }
      Element root = document.getDocumentElement();
      String localName = root.getLocalName() != null ? root.getLocalName() : root.getNodeName();
      if (rootElement != null && !rootElement.equals(localName))
      {
         throw new DataHandlerException("Expected the root element " + rootElement + " but found " + localName);
      }
      removeIndentation(root);
      return new TreeDataHandler(root, classLoader);
   }

   /**
    * @return a new empty document
    */
   static Document newDocument()
   {
      try
      {
         return newDocumentBuilder().newDocument();
      }
      catch (DataHandlerException e)
      {
         throw new IllegalStateException(e.getMessage(), e.getCause());
      }
   }

   private static DocumentBuilder newDocumentBuilder() throws DataHandlerException
   {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      try
      {
         return factory.newDocumentBuilder();
      }
      catch (ParserConfigurationException e)
      {
         throw new DataHandlerException("Failed to configure the XML parser", e);
      }
   }

   /**
    * Drops the whitespace-only text between child elements, so that the written document is
    * indented afresh; the text of leaf elements is kept.
    */
   private static void removeIndentation(Element element)
   {
      boolean hasElements = false;
      for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
      {
         if (child.getNodeType() == Node.ELEMENT_NODE)
         {
            hasElements = true;
            removeIndentation((Element) child);
         }
      }
      if (hasElements)
      {
         Node child = element.getFirstChild();
         while (child != null)
         {
            Node next = child.getNextSibling();
            if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty())
            {
               element.removeChild(child);
            }
            child = next;
         }
      }
   }
}
