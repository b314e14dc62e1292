/*
 * Stand-in for the outside oracle.glcm.opatch.common.api.install.HomeOperationsException (the
 * OPatch host API, not served by any registry).
 */
package oracle.glcm.opatch.common.api.install;

/**
 * A home operation failed.
 */
public class HomeOperationsException extends Exception
{
   private static final long serialVersionUID = 1L;

   public HomeOperationsException(String message)
   {
      super(message);
   }

   public HomeOperationsException(String message, Throwable cause)
   {
      super(message, cause);
   }
}
