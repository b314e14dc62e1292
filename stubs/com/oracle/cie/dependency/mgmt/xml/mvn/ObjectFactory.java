/*
 * Stand-in for the outside com.oracle.cie.dependency.mgmt.xml.mvn.ObjectFactory (not served by any
 * registry): the JAXB registry of the package.
 */
package com.oracle.cie.dependency.mgmt.xml.mvn;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Binds the POM root element {@code project} to {@link Model}.
 */
@XmlRegistry
public class ObjectFactory
{
   private static final QName PROJECT = new QName("http://maven.apache.org/POM/4.0.0", "project");

   @XmlElementDecl(namespace = "http://maven.apache.org/POM/4.0.0", name = "project")
   public JAXBElement<Model> createProject(Model value)
   {
      return new JAXBElement<Model>(PROJECT, Model.class, null, value);
   }
}
