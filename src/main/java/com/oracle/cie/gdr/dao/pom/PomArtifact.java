package com.oracle.cie.gdr.dao.pom;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

/**
 * A Maven artifact (group, artifact, version) a POM definition refers to.
 */
public class PomArtifact extends AbstractDataHandlerWrapper
{
   /**
    * @param dataHandler the element
    */
   public PomArtifact(IDataHandler dataHandler)
   {
      super(dataHandler);
   }
}
