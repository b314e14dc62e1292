package com.oracle.cie.gdr.locale;

/**
 * A locale a component file map may target, such as "fr" or "pt_BR".
 */
public class LocaleInfoHolder
{
   private final String _name;

   /**
    * @param name the locale name, language with an optional "_" and country
    */
   public LocaleInfoHolder(String name)
   {
      _name = name;
   }

   /**
    * @param locale a locale name, "-" or "_" separated
    * @return true if the name denotes this locale, ignoring case
    */
   public boolean matches(String locale)
   {
      return locale != null && _name.replace('-', '_').equalsIgnoreCase(locale.replace('-', '_'));
   }
}
