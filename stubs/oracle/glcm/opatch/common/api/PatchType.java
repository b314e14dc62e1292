/*
 * Stand-in for the outside oracle.glcm.opatch.common.api.PatchType (the OPatch host API, not
 * served by any registry): only the members GDR calls.
 */
package oracle.glcm.opatch.common.api;

/**
 * The kind of a patch.
 */
public enum PatchType
{
   /** A single patch, not a bundle of sub patches. */
   SINGLETON_PATCH
}
