/*
 * Stand-in for the outside oracle.glcm.opatch.common.api.PatchChecksum (the OPatch host API, not served
 * by any registry): GDR only names the type.
 */
package oracle.glcm.opatch.common.api;

/**
 * A checksum of a patch file.
 */
public interface PatchChecksum
{
}
