package com.oracle.cie.gdr.dao.pad;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

import java.util.List;

/**
 * A patch analysis definition (PAD) file: the components whose archives are compared to compute the
 * files of a patch, and the text that does not count as a difference.
 */
public class PatchAnalysisDefinition extends AbstractDataHandlerWrapper
{
   /** The namespace of PAD files. */
   public static final String NAMESPACE = "http://xmlns.oracle.com/cie/gdr/pad";

   /** The root element of PAD files. */
   public static final String PATCH_ANALYSIS_DEFINITION = "patch-analysis-definition";

   /**
    * @param dataHandler the patch-analysis-definition element
    */
   public PatchAnalysisDefinition(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @return the id the delta files are tagged with, or null
    */
   public String getUid()
   {
      // May be null; callers that tag delta files must handle that.
      return getStringAttribute("uid");
   }

   /**
    * @return the components to compare
    */
   public List<PatchAnalysisComponent> getComponents()
   {
      // Each component carries both its patched version and its base version; both are needed to
      // compare the two archives.
      return getComplexValueWrappedList("component", PatchAnalysisComponent.class);
   }

   /**
    * @return the text that does not count as a difference, or null
    */
   public TextFileDiffFilter getTextFileDiffFilter()
   {
      // Null when the file has no filter, so callers must check before asking for file types.
      return getSingleOccuranceComplexValueWrapped("text-file-diff-filter", TextFileDiffFilter.class);
   }
}
