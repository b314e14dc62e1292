/*
 * Stand-in for the outside oracle.glcm.opatch.common.api.Result (the OPatch host API, not served
 * by any registry): only the members GDR calls.
 */
package oracle.glcm.opatch.common.api;

import java.util.List;

/**
 * The outcome of checking one component of a patch against a home. The constants are declared
 * from the most to the least favourable outcome.
 */
public enum Result
{
   /** The component is installed and must be patched. */
   PROCESS_COMPONENT,
   /** The component is installed at the patched level or above: nothing to do. */
   PROCESSING_NOT_REQUIRED,
   /** An optional component is not installed: it is skipped. */
   IGNORE_NOT_FOUND,
   /** The component is installed in a version the patch does not apply to. */
   VERSION_MISMATCH,
   /** A required component is not installed. */
   ERR_NOT_FOUND,
   /** The metadata the patch brings is not consistent with the home. */
   METADATA_ERROR;

   /**
    * @param results the outcomes of checking a component against several installed versions
    * @return the most favourable of them (an element of the list), or null if it is empty
    */
   public static Result getHighLevelResult(List<Result> results)
   {
      Result highest = null;
      for (Result result : results)
      {
         if (result != null && (highest == null || result.ordinal() < highest.ordinal()))
         {
            highest = result;
         }
      }
      return highest;
   }

   public boolean isProcessComponent()
   {
      return this == PROCESS_COMPONENT;
   }

   public boolean isProcessingNotRequired()
   {
      return this == PROCESSING_NOT_REQUIRED;
   }

   public boolean isVersionMismatch()
   {
      return this == VERSION_MISMATCH;
   }

   public boolean isMetaDataError()
   {
      return this == METADATA_ERROR;
   }

   /**
    * @return true if the outcome stops the patch from being applied
    */
   boolean isFailure()
   {
      return this == ERR_NOT_FOUND || this == VERSION_MISMATCH || this == METADATA_ERROR;
   }
}
