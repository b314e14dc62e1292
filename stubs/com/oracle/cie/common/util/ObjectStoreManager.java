/*
 * Stand-in for the outside com.oracle.cie.common.util.ObjectStoreManager (not served by any registry):
 * only the members GDR calls.
 */
package com.oracle.cie.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The process's object stores, one per name.
 */
public class ObjectStoreManager
{
   private static final Map<String, IObjectStore> _stores = new ConcurrentHashMap<String, IObjectStore>();

   /**
    * @return the store of the name, made empty on first use
    */
   public static IObjectStore getObjectStore(String name)
   {
      return _stores.computeIfAbsent(name, n -> new MapObjectStore());
   }

   /**
    * A store over a map.
    */
   private static class MapObjectStore implements IObjectStore
   {
      private static final Pattern VARIABLE = Pattern.compile("%([^%\\s]+)%");

      private final Map<String, String> _values = new HashMap<String, String>();
      private IObjectStore _backingStore;

      public synchronized void store(String key, String value)
      {
         _values.put(key, value);
      }

      public synchronized void storeAll(Map<String, String> values)
      {
         _values.putAll(values);
      }

      public synchronized String getValue(String key) throws ObjectStoreValueNotFoundException
      {
         if (_values.containsKey(key))
            return _values.get(key);
         if (_backingStore != null)
            return _backingStore.getValue(key);
         throw new ObjectStoreValueNotFoundException("No value for " + key);
      }

      public String substitute(String text) throws ObjectStoreValueNotFoundException
      {
         Matcher matcher = VARIABLE.matcher(text);
         StringBuilder result = new StringBuilder();
         while (matcher.find())
            matcher.appendReplacement(result, Matcher.quoteReplacement(getValue(matcher.group(1))));
         matcher.appendTail(result);
         return result.toString();
      }

      public synchronized void setBackingStore(IObjectStore backingStore)
      {
         _backingStore = backingStore;
      }
   }
}
