/*
 * Tests the shared NextGenPropertiesManager instance, which keeps variables for a home in the file
 * named below. The first test adds, reads, rejects and deletes variables, and checks the file
 * directly. The second test covers replacing JAVA_HOME, with and without forcing. That test uses
 * getVariable and updateJavaHome without a home argument, and they still see the JAVA_HOME just
 * added for oh2.
 */
package com.oracle.cie.gdr.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.oracle.cie.nextgen.common.utils.JavaHomeException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.io.InputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The variables of &lt;home&gt;/oui/.globalEnv.properties.
 */
public class NextGenPropertiesManagerTest
{
   @TempDir
   Path _dir;

   @Test
   public void addReadAndDeleteVariables() throws Exception
   {
      // The oh directory is never created by the test, so addVariable must create the oui
      // directory and the file.
      String home = _dir.resolve("oh").toString();
      Path file = _dir.resolve("oh/oui/.globalEnv.properties");
      NextGenPropertiesManager manager = NextGenPropertiesManager.getInstance();

      manager.addVariable("MW_HOME", "/u01/mw", home);
      manager.addVariable("GREEK", "/opt/Ωmega", home);
      assertEquals("/u01/mw", manager.getVariable("MW_HOME", home));
      Properties stored = new Properties();
      try (InputStream in = Files.newInputStream(file))
      {
         stored.load(in);
      }
      assertEquals("/u01/mw", stored.getProperty("MW_HOME"));
      assertEquals("/opt/Ωmega", stored.getProperty("GREEK"));

      // Values containing "=" or a line break are refused with this exception.
      assertThrows(NextGenPropertiesManager.UnsupportedCharacterException.class,
                   () -> manager.addVariable("BAD", "a=b", home));
      assertThrows(NextGenPropertiesManager.UnsupportedCharacterException.class,
                   () -> manager.addVariable("BAD", "a\nb", home));
      // Neither refused call stored BAD, and a missing variable reads as "", not null.
      assertEquals("", manager.getVariable("BAD", home));

      manager.deleteVariable("MW_HOME", home);
      manager.deleteVariable("GREEK", home);
      assertEquals("", manager.getVariable("MW_HOME", home));
      // Deleting the last variable removes the file itself.
      assertFalse(Files.exists(file));
   }

   @Test
   public void javaHomeIsReplacedByAnInvalidOneOnlyWhenForced() throws Exception
   {
      // A separate home keeps this test apart from the file that the first test deletes.
      String home = _dir.resolve("oh2").toString();
      NextGenPropertiesManager manager = NextGenPropertiesManager.getInstance();
      manager.addVariable("JAVA_HOME", "/u01/jdk", home);

      String notJava = _dir.resolve("nojava").toString();
      // Without forcing, a directory with no Java in it is refused and the old JAVA_HOME is kept.
      assertThrows(JavaHomeException.class, () -> manager.updateJavaHome("JAVA_HOME", notJava, false));
      assertEquals("/u01/jdk", manager.getVariable("JAVA_HOME"));
      // When forced, the new value is stored and returned even though it is not a Java home.
      assertEquals(notJava, manager.updateJavaHome("JAVA_HOME", notJava, true));
      assertEquals(notJava, manager.getVariable("JAVA_HOME"));
   }
}
