package com.oracle.cie.gdr.dao.pad;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

/**
 * A component of a patch analysis definition: its patched version, the base version the patch
 * applies to, and how its changed files are applied.
 */
public class PatchAnalysisComponent extends AbstractDataHandlerWrapper
{
   /**
    * @param dataHandler the component element
    */
   public PatchAnalysisComponent(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @return the component name
    */
   public String getName()
   {
      return getStringAttribute("name");
   }

   /**
    * @return the patched version of the component
    */
   public String getVersion()
   {
      return getStringAttribute("version");
   }

   /**
    * @return the version the patch applies to
    */
   public String getBaseVersion()
   {
      return getStringAttribute("base-version");
   }

   /**
    * @return the strategy name the changed files are applied with, or null for injection
    */
   public String getStrategy()
   {
      // Absence is meaningful: a null strategy means the files are injected.
      return getStringAttribute("strategy");
   }

   /**
    * @return whether the component is required by the patch, or null if not said
    */
   public Boolean getRequired()
   {
      String required = getStringAttribute("required");
      // Boolean.valueOf gives true only for "true" in any case and does not trim, so " true" or
      // "yes" read as false. A missing value stays null so the caller can choose the default.
      return required != null ? Boolean.valueOf(required) : null;
   }
}
