package com.oracle.cie.gdr.dao.cmn;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

import java.util.List;

/**
 * The {@code manifest} of a library: main attributes added to the manifest of the generated
 * library.
 */
public class Manifest extends AbstractDataHandlerWrapper
{
   public Manifest(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @return the attributes, in document order
    */
   public List<ManifestAttribute> getAttributes()
   {
      // Each attribute element is wrapped as a ManifestAttribute in document order; with no
      // attribute elements the list is empty.
      return getComplexValueWrappedList("attribute", ManifestAttribute.class);
   }
}
