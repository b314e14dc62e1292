/*
 * Stand-in for the outside com.oracle.cie.common.util.ObjectStoreValueNotFoundException (not served by
 * any registry): only the members GDR calls.
 */
package com.oracle.cie.common.util;

/**
 * An object store holds no value for a key.
 */
public class ObjectStoreValueNotFoundException extends RuntimeException
{
   private static final long serialVersionUID = 1L;

   public ObjectStoreValueNotFoundException(String message)
   {
      super(message);
   }
}
