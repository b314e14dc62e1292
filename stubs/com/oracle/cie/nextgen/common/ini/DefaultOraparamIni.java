/*
 * Stand-in for the outside com.oracle.cie.nextgen.common.ini.DefaultOraparamIni (not served by any
 * registry): reads entries of the installer's oraparam.ini, the file named by the system property
 * ORAPARAM_INI ("key=value" lines; [section] headers and ';' or '#' comments are skipped).
 */
package com.oracle.cie.nextgen.common.ini;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class DefaultOraparamIni
{
   // the system property naming the oraparam.ini file
   private static final String ORAPARAM_INI_PROPERTY = "ORAPARAM_INI";

   private DefaultOraparamIni()
   {
   }

   /**
    * @return the value of the entry, or {@code defaultValue} if there is no oraparam.ini or it
    *         has no such entry
    */
   public static String getOraparamProfileString(String key, String defaultValue)
   {
      String ini = System.getProperty(ORAPARAM_INI_PROPERTY);
      if (ini == null)
         return defaultValue;
      Path file = Paths.get(ini);
      if (!Files.isRegularFile(file))
         return defaultValue;
      try
      {
         for (String line : Files.readAllLines(file, StandardCharsets.UTF_8))
         {
            String entry = line.trim();
            int equals = entry.indexOf('=');
            if (entry.startsWith("[") || entry.startsWith(";") || entry.startsWith("#") || equals < 0)
               continue;
            if (entry.substring(0, equals).trim().equalsIgnoreCase(key))
               return entry.substring(equals + 1).trim();
         }
      }
      catch (IOException e)
      {
         return defaultValue;
      }
      return defaultValue;
   }
}
