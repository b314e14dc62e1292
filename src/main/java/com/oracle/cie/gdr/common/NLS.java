package com.oracle.cie.gdr.common;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up GDR's translatable texts. Published messages are numbered: their text is kept under
 * the message id in {@link GdrMessages} and is shown with the id, as {@code GDR-<id>: <text>}.
 */
public class NLS
{
   /** The prefix of the ids of published messages as shown to users. */
   public static final String MESSAGE_PREFIX = "GDR-";

   /**
    * The base name is the class name, so ResourceBundle loads GdrMessages, or a locale-named
    * subclass, as a class.
    */
   private static final String BUNDLE = GdrMessages.class.getName();

   private NLS()
   {
   }

   /**
    * @param id the message id, e.g. "26001"
    * @param args the values of the message's {0}, {1}, ... placeholders
    * @return the formatted message with its id; the id and the values when the message is unknown
    */
   public static String getPublishedMessage(String id, Object... args)
   {
      String text = lookup(id);
      if (text == null)
      {
         // Unknown id: the arguments are still shown, space-separated after the id and with no
         // colon, e.g. "GDR-70004 a b".
         StringBuilder message = new StringBuilder(MESSAGE_PREFIX).append(id);
         if (args != null)
         {
            for (Object arg : args)
            {
               message.append(' ').append(arg);
            }
         }
         return message.toString();
      }
      // e.g. ("70001") gives "GDR-70001: No Oracle home was given to the patch handler." A null
      // array is replaced by an empty one.
      return MESSAGE_PREFIX + id + ": " + MessageFormat.format(text, args == null ? new Object[0] : args);
   }

   /**
    * @param key the key of a text
    * @return the text, or the key itself when it is unknown
    */
   public static String getString(String key)
   {
      String text = lookup(key);
      return text != null ? text : key;
   }

   private static String lookup(String key)
   {
      try
      {
         // Uses the default locale. ResourceBundle caches the bundle between calls. An unknown
         // key, or no bundle, throws MissingResourceException, which becomes null here.
         return ResourceBundle.getBundle(BUNDLE).getString(key);
      }
      catch (MissingResourceException e)
      {
         return null;
      }
   }
}
