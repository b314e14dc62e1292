/*
 * Stand-in for the outside oracle.glcm.opatch.common.api.SystemPatchBundle (the OPatch host API, not served
 * by any registry): GDR only names the type.
 */
package oracle.glcm.opatch.common.api;

/**
 * The system patch bundle a patch belongs to.
 */
public interface SystemPatchBundle
{
}
