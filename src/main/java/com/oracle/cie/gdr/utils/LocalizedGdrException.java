package com.oracle.cie.gdr.utils;

import com.oracle.cie.gdr.common.NLS;

/**
 * A {@link GdrException} whose message is a published message, looked up by its id.
 */
public class LocalizedGdrException extends GdrException
{
   private static final long serialVersionUID = 1L;

   /**
    * @param messageId the id of a message without placeholders
    */
   public LocalizedGdrException(String messageId)
   {
      // Only for ids whose message has no placeholders, since no arguments are passed.
      super(NLS.getPublishedMessage(messageId));
   }

   /**
    * @param messageId the id of the message
    * @param cause the underlying failure, may be null
    * @param args the values of the message's placeholders
    */
   public LocalizedGdrException(String messageId, Throwable cause, Object... args)
   {
      // The message is looked up once, here, with args filling its placeholders in order.
      super(NLS.getPublishedMessage(messageId, args), cause);
   }
}
