/*
 * Stand-in for the outside com.oracle.cie.dependency.mgmt.xml.mvn package (not served by any
 * registry): the JAXB binding of the parts of a Maven 4.0.0 POM that GDR reads.
 */
@XmlSchema(namespace = "http://maven.apache.org/POM/4.0.0", elementFormDefault = XmlNsForm.QUALIFIED)
package com.oracle.cie.dependency.mgmt.xml.mvn;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
