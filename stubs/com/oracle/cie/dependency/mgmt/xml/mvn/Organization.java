/*
 * Stand-in for the outside com.oracle.cie.dependency.mgmt.xml.mvn.Organization (not served by any
 * registry): only the members GDR calls.
 */
package com.oracle.cie.dependency.mgmt.xml.mvn;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The {@code organization} of a POM.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Organization")
public class Organization
{
   private String name;
   private String url;

   public Organization()
   {
   }

   public Organization(String name, String url)
   {
      this.name = name;
      this.url = url;
   }

   public String getName()
   {
      return name;
   }

   public String getUrl()
   {
      return url;
   }
}
