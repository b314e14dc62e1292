package com.oracle.cie.gdr.dao.nfo;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.helpers.InstallerInfoHelper;

import java.util.List;

/**
 * A feature set a ship home's distributions need from other distributions, with the distributions
 * that provide it.
 */
public class ExternalFeatureReference extends Reference
{
   /**
    * The getter and setter share this child name, so they read and write the same children.
    */
   private static final String DISTRIBUTION = "distribution";

   /**
    * @param dataHandler the element
    */
   public ExternalFeatureReference(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @param name the feature set name
    * @param version the feature set version
    */
   public ExternalFeatureReference(String name, String version)
   {
      this(InstallerInfoHelper.getInstance().create("feature"));
      setName(name);
      setVersion(version);
   }

   /**
    * @return a new list of the distributions providing the feature set, empty if none is recorded
    */
   public List<Reference> getDistributions()
   {
      // Each provider is wrapped as a plain Reference carrying only a name and a version.
      return getComplexValueWrappedList(DISTRIBUTION, Reference.class);
   }

   /**
    * @param distributions the distributions providing the feature set
    */
   public void setDistributions(List<Reference> distributions)
   {
      setComplexValueWrappedList(DISTRIBUTION, distributions);
   }
}
