/*
 * Stand-in for the outside com.oracle.cie.dependency.mgmt.xml.mvn.Model (not served by any
 * registry): only the members GDR calls.
 */
package com.oracle.cie.dependency.mgmt.xml.mvn;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The {@code project} of a POM, bound by JAXB (see {@link ObjectFactory}); the other elements of
 * the POM are skipped.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Model")
public class Model
{
   private Organization organization;
   private Licenses licenses;

   /**
    * @return the organization, or null
    */
   public Organization getOrganization()
   {
      return organization;
   }

   /**
    * @return the licenses, or null
    */
   public Licenses getLicenses()
   {
      return licenses;
   }

   /**
    * The {@code licenses} of a POM.
    */
   @XmlAccessorType(XmlAccessType.FIELD)
   @XmlType(name = "")
   public static class Licenses
   {
      private List<License> license;

      /**
       * @return the licenses, never null
       */
      public List<License> getLicense()
      {
         if (license == null)
            license = new ArrayList<License>();
         return license;
      }
   }
}
