/*
 * Stand-in for the outside com.oracle.cie.dependency.mgmt.Module (not served by any registry):
 * only the members GDR calls.
 */
package com.oracle.cie.dependency.mgmt;

import java.util.List;
import java.util.Properties;

/**
 * The content of a POM: coordinates, packaging type, properties, legal information and
 * dependencies.
 */
public interface Module extends GroupNameVersion
{
   void setName(String name);

   /**
    * @return the packaging type
    */
   String getType();

   /**
    * @return the properties, or null
    */
   Properties getProperties();

   void setProperties(Properties properties);

   /**
    * @return the dependencies: the list set (or an empty list), which callers may change
    */
   List<Dependency> getDependencies();

   void setDependencies(List<Dependency> dependencies);

   /**
    * @return the legal information, or null
    */
   LegalInformation getLegalInformation();

   void setLegalInformation(LegalInformation legalInformation);
}
