/*
 * Stand-in for the outside oracle.glcm.opatch.common.api.PatchNotFoundException
 * (the OPatch host API, not served by any registry).
 */
package oracle.glcm.opatch.common.api;

/**
 * No patch is found at a location.
 */
public class PatchNotFoundException extends Exception
{
   private static final long serialVersionUID = 1L;

   public PatchNotFoundException(String message)
   {
      super(message);
   }
}
