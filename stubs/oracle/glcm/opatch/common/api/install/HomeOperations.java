/*
 * Stand-in for the outside oracle.glcm.opatch.common.api.install.HomeOperations (the OPatch host
 * API, not served by any registry): GDR implements it but calls none of its members through it.
 */
package oracle.glcm.opatch.common.api.install;

/**
 * The operations the patching tool asks of the installer of a home.
 */
public interface HomeOperations
{
}
