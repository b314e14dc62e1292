/*
 * Stand-in for the outside oracle.glcm.opatch.common.api.alias.action.MaintenanceAliasActionHolder
 * (the OPatch host API, not served by any registry): GDR only names the type.
 */
package oracle.glcm.opatch.common.api.alias.action;

/**
 * The maintenance alias actions of a patch.
 */
public interface MaintenanceAliasActionHolder
{
}
