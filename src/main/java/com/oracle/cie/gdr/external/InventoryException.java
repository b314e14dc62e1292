package com.oracle.cie.gdr.external;

import com.oracle.cie.gdr.utils.GdrException;

/**
 * The exception raised by the inventory API when the inventory of an Oracle home cannot be read.
 * It is a {@link GdrException}, so that code declaring GDR failures may let it through.
 */
public class InventoryException extends GdrException
{
   private static final long serialVersionUID = 1L;

   /**
    * An inventory failure with no description.
    */
   public InventoryException()
   {
      // The cast picks the String constructor; a bare null would be ambiguous between the String
      // and Throwable ones.
      super((String) null);
   }

   /**
    * @param message the description of the failure
    */
   public InventoryException(String message)
   {
      super(message);
   }

   /**
    * @param cause the underlying failure
    */
   public InventoryException(Throwable cause)
   {
      super(cause);
   }
}
