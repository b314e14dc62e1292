/*
 * Stand-in for the outside oracle.glcm.opatch.common.api.PatchActions (the OPatch host API, not served
 * by any registry): GDR only names the type.
 */
package oracle.glcm.opatch.common.api;

/**
 * The actions a patch performs.
 */
public interface PatchActions
{
}
