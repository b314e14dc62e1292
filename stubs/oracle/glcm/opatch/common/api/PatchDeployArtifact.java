/*
 * Stand-in for the outside oracle.glcm.opatch.common.api.PatchDeployArtifact (the OPatch host API, not served
 * by any registry): GDR only names the type.
 */
package oracle.glcm.opatch.common.api;

/**
 * An artifact a patch deploys.
 */
public interface PatchDeployArtifact
{
}
