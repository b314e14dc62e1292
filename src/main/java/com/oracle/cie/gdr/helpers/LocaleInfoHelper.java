package com.oracle.cie.gdr.helpers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Checks the locale names component file maps target.
 */
public class LocaleInfoHelper
{
   private static final LocaleInfoHelper _instance = new LocaleInfoHelper();

   private final Set<String> _languages = new HashSet<String>(Arrays.asList(Locale.getISOLanguages()));
   private final Set<String> _countries = new HashSet<String>(Arrays.asList(Locale.getISOCountries()));

   private LocaleInfoHelper()
   {
   }

   /**
    * @return the singleton instance
    */
   public static LocaleInfoHelper getInstance()
   {
      return _instance;
   }

   /**
    * @param locale a locale name: an ISO 639 language, optionally followed by "_" or "-" and an
    *        ISO 3166 country (for example "fr", "pt_BR")
    * @return true if the name is such a locale
    */
   public boolean isSupportedLocale(String locale)
   {
      if (locale == null)
         return false;
      String[] parts = locale.trim().split("[_-]", -1);
      if (parts.length > 2 || !_languages.contains(parts[0].toLowerCase(Locale.ENGLISH)))
         return false;
      return parts.length == 1 || _countries.contains(parts[1].toUpperCase(Locale.ENGLISH));
   }
}
