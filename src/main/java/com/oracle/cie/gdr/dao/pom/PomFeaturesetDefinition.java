package com.oracle.cie.gdr.dao.pom;

import com.oracle.cie.common.dao.IDataHandler;

import java.util.List;

/**
 * A POM that a feature set defines: either the POM of a feature set library (with a library
 * reference), or an aggregate POM depending on other POMs and on the POMs of component pom
 * groups.
 */
public class PomFeaturesetDefinition extends PomArtifact
{
   /**
    * @param dataHandler the element
    */
   public PomFeaturesetDefinition(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @return the symbol of the product home the POM is generated in
    */
   public String getSymbol()
   {
      // The symbol names the product home the POM is generated in.
      return getStringAttribute("symbol");
   }

   /**
    * @return the POMs the aggregate POM depends on
    */
   public List<PomArtifact> getPomRefs()
   {
      // Wrapped as plain PomArtifact, so a reference without a type reads as "jar".
      return getComplexValueWrappedList("pom-ref", PomArtifact.class);
   }

   /**
    * @return the component pom groups whose POMs the aggregate POM depends on
    */
   public List<PomGroupRef> getPomGroupRefs()
   {
      // Each reference names a group by name and version, plus an optional dependency version.
      return getComplexValueWrappedList("pom-group-ref", PomGroupRef.class);
   }
}
