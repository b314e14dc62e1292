/*
 * Stand-in for the outside oracle.glcm.opatch.common.api.PatchAutomation (the OPatch host API, not served
 * by any registry): GDR only names the type.
 */
package oracle.glcm.opatch.common.api;

/**
 * The automation steps of a patch.
 */
public interface PatchAutomation
{
}
