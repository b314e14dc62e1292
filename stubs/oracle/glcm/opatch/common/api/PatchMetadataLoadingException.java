/*
 * Stand-in for the outside oracle.glcm.opatch.common.api.PatchMetadataLoadingException
 * (the OPatch host API, not served by any registry).
 */
package oracle.glcm.opatch.common.api;

/**
 * The metadata of a patch cannot be read.
 */
public class PatchMetadataLoadingException extends Exception
{
   private static final long serialVersionUID = 1L;

   public PatchMetadataLoadingException(String message, Throwable cause)
   {
      super(message, cause);
   }
}
