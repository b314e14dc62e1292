/*
 * Stand-in for the outside com.oracle.cie.dependency.mgmt.impl.LegalInformationImpl (not served by
 * any registry): only the members GDR calls.
 */
package com.oracle.cie.dependency.mgmt.impl;

import com.oracle.cie.dependency.mgmt.LegalInformation;
import com.oracle.cie.dependency.mgmt.xml.mvn.Model;
import com.oracle.cie.dependency.mgmt.xml.mvn.Organization;

/**
 * The legal information of a POM.
 */
public class LegalInformationImpl implements LegalInformation
{
   private String _description;
   private String _url;
   private String _inceptionYear;
   private Organization _organization;
   private Model.Licenses _licenses;

   @Override
   public String getDescription()
   {
      return _description;
   }

   @Override
   public void setDescription(String description)
   {
      _description = description;
   }

   @Override
   public String getUrl()
   {
      return _url;
   }

   @Override
   public void setUrl(String url)
   {
      _url = url;
   }

   @Override
   public String getInceptionYear()
   {
      return _inceptionYear;
   }

   @Override
   public void setInceptionYear(String inceptionYear)
   {
      _inceptionYear = inceptionYear;
   }

   @Override
   public Organization getOrganization()
   {
      return _organization;
   }

   @Override
   public void setOrganization(Organization organization)
   {
      _organization = organization;
   }

   @Override
   public Model.Licenses getLicenses()
   {
      return _licenses;
   }

   @Override
   public void setLicenses(Model.Licenses licenses)
   {
      _licenses = licenses;
   }
}
