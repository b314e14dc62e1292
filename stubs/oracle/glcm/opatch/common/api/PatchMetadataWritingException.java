/*
 * Stand-in for the outside oracle.glcm.opatch.common.api.PatchMetadataWritingException
 * (the OPatch host API, not served by any registry).
 */
package oracle.glcm.opatch.common.api;

/**
 * The metadata of a patch cannot be written.
 */
public class PatchMetadataWritingException extends Exception
{
   private static final long serialVersionUID = 1L;
}
