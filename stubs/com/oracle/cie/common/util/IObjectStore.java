/*
 * Stand-in for the outside com.oracle.cie.common.util.IObjectStore (not served by any registry):
 * only the members GDR calls.
 */
package com.oracle.cie.common.util;

import java.util.Map;

/**
 * String values by key, falling back to a backing store for keys it does not hold.
 */
public interface IObjectStore
{
   /**
    * Stores the value of the key.
    */
   void store(String key, String value);

   /**
    * Stores every key of the map with its value.
    */
   void storeAll(Map<String, String> values);

   /**
    * @return the value of the key, from this store or else from its backing store
    * @throws ObjectStoreValueNotFoundException if neither holds the key
    */
   String getValue(String key) throws ObjectStoreValueNotFoundException;

   /**
    * @return the text with every {@code %KEY%} replaced by the key's value
    * @throws ObjectStoreValueNotFoundException if a key has no value
    */
   String substitute(String text) throws ObjectStoreValueNotFoundException;

   /**
    * Sets the store to look in for keys this one does not hold (null for none).
    */
   void setBackingStore(IObjectStore backingStore);
}
