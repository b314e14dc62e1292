/*
 * Stand-in for the outside oracle.glcm.opatch.common.api.PatchSubType (the OPatch host API, not
 * served by any registry): only the members GDR calls.
 */
package oracle.glcm.opatch.common.api;

/**
 * The sub kind of a patch; a patch without one is a bug-fix (update) patch.
 */
public enum PatchSubType
{
   /** A patch that upgrades the metadata of a home (components, feature sets, distributions). */
   UPGRADE
}
