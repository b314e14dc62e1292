package com.oracle.cie.gdr.orchestration;

/**
 * The outcome of an install action: success, or a failure with its message and cause.
 */
public class InstallActionResult
{
   private final boolean _success;
   private final String _message;
   private final Exception _exception;

   /**
    * Results are built only within this package. The message is null on success, and the cause may
    * be null even for a failure.
    */
   InstallActionResult(boolean success, String message, Exception exception)
   {
      _success = success;
      _message = message;
      _exception = exception;
   }

   /**
    * @return true if the action succeeded
    */
   public boolean isSuccess()
   {
      return _success;
   }

   /**
    * @return the description of the failure, null on success
    */
   public String getMessage()
   {
      return _message;
   }

   /**
    * @return the cause of the failure, may be null
    */
   public Exception getException()
   {
      return _exception;
   }
}
