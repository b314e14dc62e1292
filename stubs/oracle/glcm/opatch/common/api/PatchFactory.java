/*
 * Stand-in for the outside oracle.glcm.opatch.common.api.PatchFactory (the OPatch host API, not
 * served by any registry): only the members GDR calls.
 */
package oracle.glcm.opatch.common.api;

/**
 * Creates patches and their check results.
 */
public interface PatchFactory
{
   /**
    * @param patchLocation the directory of an extracted patch
    * @return the patch described by the metadata in that directory
    */
   Patch createPatch(String patchLocation)
      throws PatchNotFoundException, PatchMetadataLoadingException, InvalidPatchMetadataException;

   /**
    * @return new, empty check results for the patch
    */
   PatchCheckResults getPatchCheckResults(Patch patch);

   /**
    * @return a new check result for the component, without an outcome
    */
   ComponentCheckResult createComponentCheckResult(PatchInventory.Component component);
}
