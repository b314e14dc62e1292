/*
 * Stand-in for the outside com.oracle.cie.dependency.mgmt.LegalInformation (not served by any
 * registry): only the members GDR calls.
 */
package com.oracle.cie.dependency.mgmt;

import com.oracle.cie.dependency.mgmt.xml.mvn.Model;
import com.oracle.cie.dependency.mgmt.xml.mvn.Organization;

/**
 * The legal information of a POM; every part may be null.
 */
public interface LegalInformation
{
   String getDescription();

   void setDescription(String description);

   String getUrl();

   void setUrl(String url);

   String getInceptionYear();

   void setInceptionYear(String inceptionYear);

   Organization getOrganization();

   void setOrganization(Organization organization);

   Model.Licenses getLicenses();

   void setLicenses(Model.Licenses licenses);
}
