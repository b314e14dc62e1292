/*
 * Stand-in for the outside com.oracle.cie.dependency.mgmt.DependencyFileHandler (not served by any
 * registry): reads and writes Maven 4.0.0 POMs with the JDK's DOM.
 */
package com.oracle.cie.dependency.mgmt;

import com.oracle.cie.dependency.mgmt.impl.DependencyImpl;
import com.oracle.cie.dependency.mgmt.impl.LegalInformationImpl;
import com.oracle.cie.dependency.mgmt.impl.ModuleImpl;
import com.oracle.cie.dependency.mgmt.xml.mvn.License;
import com.oracle.cie.dependency.mgmt.xml.mvn.Model;
import com.oracle.cie.dependency.mgmt.xml.mvn.Organization;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import javax.xml.XMLConstants;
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
import org.xml.sax.SAXException;

/**
 * Reads and writes the POM of a {@link Module}: coordinates, packaging (the module type),
 * description, url, inception year, organization, licenses, properties and dependencies (with
 * their version ranges and types). Made by {@link DependencyManagementFactory}.
 */
public class DependencyFileHandler
{
   /** The POM namespace. */
   public static final String POM_NAMESPACE = "http://maven.apache.org/POM/4.0.0";

   private static final String SCHEMA_LOCATION = POM_NAMESPACE + " http://maven.apache.org/xsd/maven-4.0.0.xsd";

   DependencyFileHandler()
   {
   }

   /**
    * @throws DependencyManagementException if the stream is not a POM
    */
   public Module readDependenciesFile(InputStream in) throws DependencyManagementException, IOException
   {
      Element project;
      try
      {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         factory.setNamespaceAware(true);
         factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
         project = factory.newDocumentBuilder().parse(in).getDocumentElement();
      }
      catch (ParserConfigurationException | SAXException e)
      {
         throw new DependencyManagementException(e);
      }
      if (!"project".equals(project.getLocalName()))
         throw new DependencyManagementException("Not a POM: the root element is " + project.getLocalName());
      String packaging = getText(project, "packaging");
      Module module = new ModuleImpl(getText(project, "groupId"), getText(project, "artifactId"),
                                     getText(project, "version"), packaging != null ? packaging : "jar");

      LegalInformation legal = new LegalInformationImpl();
      legal.setDescription(getText(project, "description"));
      legal.setUrl(getText(project, "url"));
      legal.setInceptionYear(getText(project, "inceptionYear"));
      Element organization = getChild(project, "organization");
      if (organization != null)
         legal.setOrganization(new Organization(getText(organization, "name"), getText(organization, "url")));
      Element licenses = getChild(project, "licenses");
      if (licenses != null)
      {
         Model.Licenses list = new Model.Licenses();
         for (Element license : getChildren(licenses, "license"))
            list.getLicense().add(new License(getText(license, "name"), getText(license, "url"),
                                              getText(license, "distribution"), getText(license, "comments")));
         legal.setLicenses(list);
      }
      module.setLegalInformation(legal);

      Element properties = getChild(project, "properties");
      if (properties != null)
      {
         Properties values = new Properties();
         for (Element property : getChildren(properties, null))
            values.setProperty(property.getLocalName(), property.getTextContent().trim());
         module.setProperties(values);
      }

      Element dependencies = getChild(project, "dependencies");
      if (dependencies != null)
      {
         List<Dependency> list = new ArrayList<Dependency>();
         for (Element dependency : getChildren(dependencies, "dependency"))
         {
            String type = getText(dependency, "type");
            list.add(new DependencyImpl(getText(dependency, "groupId"), getText(dependency, "artifactId"),
                                        getText(dependency, "version"), type != null ? type : "jar"));
         }
         module.setDependencies(list);
      }
      return module;
   }

   /**
    * Writes the POM of the module, indented, in UTF-8.
    */
   public void writeDependenciesFile(Module module, OutputStream out) throws DependencyManagementException, IOException
   {
      Document document;
      try
      {
         document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      }
      catch (ParserConfigurationException e)
      {
         throw new DependencyManagementException(e);
      }
      Element project = document.createElementNS(POM_NAMESPACE, "project");
      project.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:xsi",
                             XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI);
      project.setAttributeNS(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "xsi:schemaLocation", SCHEMA_LOCATION);
      document.appendChild(project);

      addText(project, "modelVersion", "4.0.0");
      addText(project, "groupId", module.getGroup());
      addText(project, "artifactId", module.getName());
      addText(project, "version", module.getVersionString());
      addText(project, "packaging", module.getType());

      LegalInformation legal = module.getLegalInformation();
      if (legal != null)
      {
         addText(project, "description", legal.getDescription());
         addText(project, "url", legal.getUrl());
         addText(project, "inceptionYear", legal.getInceptionYear());
         Organization organization = legal.getOrganization();
         if (organization != null)
         {
            Element element = addElement(project, "organization");
            addText(element, "name", organization.getName());
            addText(element, "url", organization.getUrl());
         }
         if (legal.getLicenses() != null && !legal.getLicenses().getLicense().isEmpty())
         {
            Element element = addElement(project, "licenses");
            for (License license : legal.getLicenses().getLicense())
            {
               Element licenseElement = addElement(element, "license");
               addText(licenseElement, "name", license.getName());
               addText(licenseElement, "url", license.getUrl());
               addText(licenseElement, "distribution", license.getDistribution());
               addText(licenseElement, "comments", license.getComments());
            }
         }
      }

      Properties properties = module.getProperties();
      if (properties != null && !properties.isEmpty())
      {
         Element element = addElement(project, "properties");
         for (String name : new TreeSet<String>(properties.stringPropertyNames()))
            addText(element, name, properties.getProperty(name));
      }

      List<Dependency> dependencies = module.getDependencies();
      if (dependencies != null && !dependencies.isEmpty())
      {
         Element element = addElement(project, "dependencies");
         for (Dependency dependency : dependencies)
         {
            Element dependencyElement = addElement(element, "dependency");
            addText(dependencyElement, "groupId", dependency.getGroup());
            addText(dependencyElement, "artifactId", dependency.getName());
            addText(dependencyElement, "version", dependency.getVersionString());
            addText(dependencyElement, "type", dependency.getType());
         }
      }

      try
      {
         Transformer transformer = TransformerFactory.newInstance().newTransformer();
         transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
         transformer.setOutputProperty(OutputKeys.INDENT, "yes");
         transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
         transformer.transform(new DOMSource(document), new StreamResult(out));
      }
      catch (TransformerException e)
      {
         throw new DependencyManagementException(e);
      }
   }

   private static Element addElement(Element parent, String name)
   {
      Element element = parent.getOwnerDocument().createElementNS(POM_NAMESPACE, name);
      parent.appendChild(element);
      return element;
   }

   /**
    * Adds a text element unless the text is null.
    */
   private static void addText(Element parent, String name, String text)
   {
      if (text != null)
         addElement(parent, name).setTextContent(text);
   }

   private static Element getChild(Element parent, String name)
   {
      List<Element> children = getChildren(parent, name);
      return children.isEmpty() ? null : children.get(0);
   }

   /**
    * @param name the local name of the children, or null for all element children
    */
   private static List<Element> getChildren(Element parent, String name)
   {
      List<Element> children = new ArrayList<Element>();
      for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
         if (child.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(child.getLocalName())))
            children.add((Element) child);
      return children;
   }

   /**
    * @return the trimmed text of the first child of that name, or null
    */
   private static String getText(Element parent, String name)
   {
      Element child = getChild(parent, name);
      return child != null ? child.getTextContent().trim() : null;
   }
}
