package com.oracle.cie.gdr.helpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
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
      // A limit of -1 keeps trailing empty parts, so "fr_" yields an empty country and is
      // rejected, and "pt_BR_x" yields three parts and is rejected.
      String[] parts = locale.trim().split("[_-]", -1);
      // Case is mapped in the English locale so that the result does not depend on the default
      // locale's case rules.
      if (parts.length > 2 || !_languages.contains(parts[0].toLowerCase(Locale.ENGLISH)))
         return false;
      return parts.length == 1 || _countries.contains(parts[1].toUpperCase(Locale.ENGLISH));
   }

   /**
    * The ids of the supported languages: the ISO 639 languages, numbered from 1 in alphabetical
    * order.
    *
    * @return the ids
    */
   public Collection<Integer> getSupportedLanguagesIds()
   {
      List<Integer> ids = new ArrayList<Integer>();
      // The ids are only the count of ISO languages, 1 to n. They match the numbering in
      // getLocaleIds, which sorts the names.
      for (int id = 1; id <= _languages.size(); id++)
         ids.add(id);
      return ids;
   }

   /**
    * @param locales locale names separated by commas, such as "fr, pt_BR, en"
    * @return the locales, in the given order without repeats
    */
   public Set<Locale> getLocaleSetFromStr(String locales)
   {
      Set<Locale> result = new LinkedHashSet<Locale>();
      if (locales != null)
      {
         for (String name : locales.split(","))
         {
            // A limit of 2 keeps everything after the first separator as the country, so "pt_BR_x"
            // gives the country "BR_x".
            String[] parts = name.trim().split("[_-]", 2);
            // Empty entries, as from ",," or a trailing comma, are skipped.
            if (!parts[0].isEmpty())
               result.add(parts.length == 1 ? new Locale(parts[0]) : new Locale(parts[0], parts[1]));
         }
      }
      return result;
   }

   /**
    * Numbers locales by their language, as {@link #getSupportedLanguagesIds()} does.
    *
    * @param locales locale names (see {@link #isSupportedLocale(String)})
    * @return the id of the language of each supported locale, with the locale name
    */
   public Map<Integer, String> getLocaleIds(Set<String> locales)
   {
      // A HashSet has no order, so the names are copied and sorted to give the alphabetical
      // numbering.
      List<String> languages = new ArrayList<String>(_languages);
      Collections.sort(languages);
      Map<Integer, String> ids = new LinkedHashMap<Integer, String>();
      for (String locale : locales)
      {
         if (isSupportedLocale(locale))
         {
            String language = locale.trim().split("[_-]", 2)[0].toLowerCase(Locale.ENGLISH);
            // The language is known to be in the list, so the id is never 0. Locales of the same
            // language share an id, and the later one replaces the earlier, so "pt" and "pt_BR"
            // keep only "pt_BR".
            ids.put(languages.indexOf(language) + 1, locale);
         }
      }
      return ids;
   }
}
