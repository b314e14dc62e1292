/*
 * Stand-in for the outside oracle.glcm.opatch.common.api.SessionMode (the OPatch host API, not served
 * by any registry): GDR only names the type.
 */
package oracle.glcm.opatch.common.api;

/**
 * The mode of a patching session.
 */
public interface SessionMode
{
}
