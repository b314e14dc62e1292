/*
 * Stand-in for the outside com.oracle.cie.dependency.mgmt.xml.mvn.License (not served by any
 * registry): only the members GDR calls.
 */
package com.oracle.cie.dependency.mgmt.xml.mvn;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A {@code license} of a POM.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "License")
public class License
{
   private String name;
   private String url;
   private String distribution;
   private String comments;

   public License()
   {
   }

   public License(String name, String url, String distribution, String comments)
   {
      this.name = name;
      this.url = url;
      this.distribution = distribution;
      this.comments = comments;
   }

   public String getName()
   {
      return name;
   }

   public String getUrl()
   {
      return url;
   }

   public String getDistribution()
   {
      return distribution;
   }

   public String getComments()
   {
      return comments;
   }
}
