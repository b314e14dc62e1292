package com.oracle.cie.gdr.dao.pch;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.PatchHelper;

/**
 * A language of a patch definition: a language code and an optional country code.
 */
public class Locale extends AbstractDataHandlerWrapper
{
   /**
    * @param dataHandler the locale's element
    */
   public Locale(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @param locale the language and country to record
    * @param classLoader the class loader of the data objects, may be null
    */
   public Locale(java.util.Locale locale, ClassLoader classLoader)
   {
      // The class loader is handed to the helper and may be null.
      this(PatchHelper.getInstance(classLoader).create("locale"));
      // java.util.Locale reports an absent code as an empty string. It is passed as null instead,
      // the form the getters document for an absent code. For example, a locale with language "fr"
      // and no country records no country.
      setAttribute("language", locale.getLanguage().isEmpty() ? null : locale.getLanguage());
      setAttribute("country", locale.getCountry().isEmpty() ? null : locale.getCountry());
   }

   /**
    * @return the language code, or null
    */
   public String getLanguage()
   {
      return getStringAttribute("language");
   }

   /**
    * @return the country code, or null
    */
   public String getCountry()
   {
      return getStringAttribute("country");
   }
}
