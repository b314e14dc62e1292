/*
 * Stand-in for the outside com.oracle.cie.nextgen.common.utils.JavaHomeHelper (not served by any registry):
 * only the members GDR calls, read from the Java home's bin directory and its release file.
 */
package com.oracle.cie.nextgen.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class JavaHomeHelper
{
   /**
    * @return the JAVA_VERSION of the home's release file, or null when it has none
    */
   public static String getVersionOfJavaHome(String javaHome)
   {
      Path release = Paths.get(javaHome, "release");
      if (!Files.isRegularFile(release))
         return null;
      Properties props = new Properties();
      try (InputStream in = Files.newInputStream(release))
      {
         props.load(in);
      }
      catch (IOException e)
      {
         return null;
      }
      String version = props.getProperty("JAVA_VERSION");
      return version == null ? null : version.replace("\"", "").trim();
   }

   /**
    * Checks that the new value of a JAVA_HOME property names a Java home.
    *
    * @return the value to store
    * @throws JavaHomeException if the new value is not a Java home
    */
   public static String getValidJavaHomeUpdateCandidate(String key, String oldValue, String newValue, String oraHome)
      throws JavaHomeException
   {
      if (newValue == null || !(Files.isRegularFile(Paths.get(newValue, "bin", "java"))
                                || Files.isRegularFile(Paths.get(newValue, "bin", "java.exe"))))
         throw new JavaHomeException("The value " + newValue + " of " + key + " is not a Java home.");
      return newValue;
   }
}
