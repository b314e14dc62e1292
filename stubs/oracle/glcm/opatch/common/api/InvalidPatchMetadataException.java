/*
 * Stand-in for the outside oracle.glcm.opatch.common.api.InvalidPatchMetadataException
 * (the OPatch host API, not served by any registry).
 */
package oracle.glcm.opatch.common.api;

/**
 * The metadata of a patch is not valid.
 */
public class InvalidPatchMetadataException extends Exception
{
   private static final long serialVersionUID = 1L;

   public InvalidPatchMetadataException(String message)
   {
      super(message);
   }
}
