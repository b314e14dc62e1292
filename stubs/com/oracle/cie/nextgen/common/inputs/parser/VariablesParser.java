/*
 * Stand-in for the outside com.oracle.cie.nextgen.common.inputs.parser.VariablesParser (not served by
 * any registry): only the members GDR calls.
 */
package com.oracle.cie.nextgen.common.inputs.parser;

import com.oracle.cie.nextgen.common.inputs.dao.variables.VariableDao;
import com.oracle.cie.nextgen.common.inputs.impl.InputHandlerException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads and writes product variables files:
 * {@code <product-variables name=".." version=".." resource-bundle=".."><variable name=".." help-id=".."/>...</product-variables>}.
 */
public class VariablesParser
{
   private static final VariablesParser _instance = new VariablesParser();

   public static VariablesParser getInstance()
   {
      return _instance;
   }

   /**
    * @return the file's variables, under the name of the product the file belongs to
    */
   public Map<String, List<VariableDao>> getVariableDaos(Path file) throws InputHandlerException, IOException
   {
      Document document;
      try (InputStream in = Files.newInputStream(file))
      {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         factory.setNamespaceAware(true);
         document = factory.newDocumentBuilder().parse(in);
      }
      catch (ParserConfigurationException | SAXException e)
      {
         throw new InputHandlerException("Cannot read the variables file " + file, e);
      }
      Element root = document.getDocumentElement();
      List<VariableDao> variables = new ArrayList<VariableDao>();
      NodeList elements = root.getElementsByTagNameNS("*", "variable");
      for (int i = 0; i < elements.getLength(); i++)
      {
         Element element = (Element) elements.item(i);
         variables.add(new VariableDao(element.getAttribute("name"),
                                       element.hasAttribute("help-id") ? element.getAttribute("help-id") : null));
      }
      Map<String, List<VariableDao>> result = new LinkedHashMap<String, List<VariableDao>>();
      result.put(root.getAttribute("name"), variables);
      return result;
   }

   /**
    * Writes the variables of a product to {@code file}, making its missing parent directories.
    *
    * @param resourceBundle base name of the bundle that holds the variables' help texts
    */
   public void writeProductVariablesFile(List<VariableDao> variables, Path file, String name, String version,
                                         String resourceBundle)
      throws InputHandlerException, IOException
   {
      try
      {
         Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
         Element root = document.createElement("product-variables");
         root.setAttribute("name", name);
         root.setAttribute("version", version);
         root.setAttribute("resource-bundle", resourceBundle);
         document.appendChild(root);
         for (VariableDao variable : variables)
         {
            Element element = document.createElement("variable");
            element.setAttribute("name", variable.getName());
            if (variable.getHelpId() != null)
               element.setAttribute("help-id", variable.getHelpId());
            root.appendChild(element);
         }
         if (file.getParent() != null)
            Files.createDirectories(file.getParent());
         Transformer transformer = TransformerFactory.newInstance().newTransformer();
         transformer.setOutputProperty(OutputKeys.INDENT, "yes");
         try (OutputStream out = Files.newOutputStream(file))
         {
            transformer.transform(new DOMSource(document), new StreamResult(out));
         }
      }
      catch (ParserConfigurationException | TransformerException e)
      {
         throw new InputHandlerException("Cannot write the variables file " + file, e);
      }
   }
}
