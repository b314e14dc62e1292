package com.oracle.cie.gdr.dao.pom;

import com.oracle.cie.common.dao.IDataHandler;

import java.util.List;
import java.util.Objects;

/**
 * A POM of a component pom group, for files of the component (by location or by the id of their
 * file entries) or for a library of the component. Two definitions are equal when they name the
 * same artifact for the same files.
 */
public class PomComponentDefinition extends PomArtifact
{
   /**
    * @param dataHandler the element
    */
   public PomComponentDefinition(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @return the files of the artifact; with more than one, each has a classifier
    */
   public List<PomFile> getLocations()
   {
      // With more than one file, each must carry a classifier so the files can be told apart
      // within the artifact.
      return getComplexValueWrappedList("file", PomFile.class);
   }

   /**
    * @return the id of the component file entries the POMs are generated for, or null
    */
   public String getRefId()
   {
      // Null when the POM is defined by file locations instead of by file entry id.
      return getStringAttribute("ref-id");
   }

   /**
    * @return true (the default) if the component aggregate POM depends on this POM
    */
   public boolean getIncludeInAggregatePom()
   {
      String include = getStringAttribute("include-in-aggregate-pom");
      // Trimmed, and only "true" in any case counts as true. A missing value means true, while
      // "no" or "1" mean false.
      return include == null || Boolean.parseBoolean(include.trim());
   }

   @Override
   public boolean equals(Object o)
   {
      if (this == o)
      {
         return true;
      }
      if (!(o instanceof PomComponentDefinition))
      {
         return false;
      }
      PomComponentDefinition other = (PomComponentDefinition) o;
      // Type, files and the aggregate flag are not compared. Two definitions differing only in
      // those are equal.
      return Objects.equals(getGroup(), other.getGroup()) && Objects.equals(getArtifact(), other.getArtifact()) &&
             Objects.equals(getVersion(), other.getVersion()) && Objects.equals(getRefId(), other.getRefId());
   }

   @Override
   public int hashCode()
   {
      // Hashes the same four fields equals compares, so equal definitions share a hash. Null
      // fields are allowed.
      return Objects.hash(getGroup(), getArtifact(), getVersion(), getRefId());
   }
}
