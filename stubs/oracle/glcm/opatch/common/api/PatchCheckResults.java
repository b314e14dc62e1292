/*
 * Stand-in for the outside oracle.glcm.opatch.common.api.PatchCheckResults (the OPatch host API,
 * not served by any registry): only the members GDR calls.
 */
package oracle.glcm.opatch.common.api;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The outcomes of checking the components of a patch against a home, one per component in the
 * order they were set.
 */
public class PatchCheckResults
{
   private final Patch _patch;
   private final Map<PatchInventory.Component, ComponentCheckResult> _results =
      new LinkedHashMap<PatchInventory.Component, ComponentCheckResult>();

   /**
    * @param patch the checked patch
    */
   public PatchCheckResults(Patch patch)
   {
      _patch = patch;
   }

   public Patch getPatch()
   {
      return _patch;
   }

   /**
    * Records (or replaces) the outcome for a component.
    */
   public void setResult(PatchInventory.Component component, Result result, String details)
   {
      ComponentCheckResult checkResult = new ComponentCheckResult(component);
      checkResult.setResult(result);
      checkResult.setDetails(details);
      _results.put(component, checkResult);
   }

   /**
    * @return the outcomes equal to {@code result}
    */
   public Set<ComponentCheckResult> getComponentCheckResults(Result result)
   {
      Set<ComponentCheckResult> matching = new LinkedHashSet<ComponentCheckResult>();
      for (ComponentCheckResult checkResult : _results.values())
      {
         if (checkResult.getResult() == result)
         {
            matching.add(checkResult);
         }
      }
      return matching;
   }

   /**
    * @return the outcomes that stop the patch: a required component not found, a version mismatch
    *         or a metadata error
    */
   public Set<ComponentCheckResult> getFailureResults()
   {
      Set<ComponentCheckResult> failures = new LinkedHashSet<ComponentCheckResult>();
      for (ComponentCheckResult checkResult : _results.values())
      {
         if (checkResult.getResult() != null && checkResult.getResult().isFailure())
         {
            failures.add(checkResult);
         }
      }
      return failures;
   }
}
