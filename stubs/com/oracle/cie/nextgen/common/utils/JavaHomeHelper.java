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
    * @return true if the directory holds a Java compiler (bin/javac)
    */
   public static boolean isJdkHome(String javaHome)
   {
      return javaHome != null && hasExecutable(Paths.get(javaHome), "javac");
   }

   /**
    * @return true if the directory holds a Java runtime (bin/java) but no compiler
    */
   public static boolean isJreHome(String javaHome)
   {
      return javaHome != null && hasExecutable(Paths.get(javaHome), "java") && !isJdkHome(javaHome);
   }

   /**
    * @return true if the Java home lies under the temporary directory, where an installer extracts
    *         the runtime it runs on
    */
   public static boolean isExtractedJavaHome(String javaHome)
   {
      String tmp = System.getProperty("java.io.tmpdir");
      if (javaHome == null || tmp == null)
         return false;
      try
      {
         return Paths.get(javaHome).toRealPath().startsWith(Paths.get(tmp).toRealPath());
      }
      catch (IOException e)
      {
         return Paths.get(javaHome).toAbsolutePath().startsWith(Paths.get(tmp).toAbsolutePath());
      }
   }

   /**
    * @return the JDK a runtime belongs to: the home itself when it is a JDK, its parent when the
    *         runtime is the jre directory of a JDK; null otherwise
    */
   public static String getJdkHomeFromJreHome(String jreHome)
   {
      if (jreHome == null)
         return null;
      if (isJdkHome(jreHome))
         return jreHome;
      Path parent = Paths.get(jreHome).toAbsolutePath().getParent();
      return parent != null && isJdkHome(parent.toString()) ? parent.toString() : null;
   }

   private static boolean hasExecutable(Path javaHome, String name)
   {
      return Files.isRegularFile(javaHome.resolve("bin").resolve(name))
         || Files.isRegularFile(javaHome.resolve("bin").resolve(name + ".exe"));
   }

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
