/*
 * Runs PatchScriptHandler.main on a temporary home with the arguments home, patch id, patched file
 * and target file, then checks the four scripts it writes under inventory/patch-scripts/<id>. The
 * .sh scripts are then run with sh. Apply must put the patched bytes in place and keep the
 * original under bak, and remove must restore it. The static SCRIPT_SLEEP_SECONDS is set to 0
 * before main writes the scripts and is put back at the end.
 */
package com.oracle.cie.gdr.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The patch scripts written by the command line, run on a home.
 */
public class PatchScriptHandlerTest
{
   @TempDir
   Path _home;

   @Test
   public void applyScriptReplacesTargetAndRemoveScriptRestoresIt() throws Exception
   {
      // the scripts sleep before they start (oracle.installer.patch_script_sleep_seconds, read once)
      String sleep = PatchScriptHandler.SCRIPT_SLEEP_SECONDS;
      PatchScriptHandler.SCRIPT_SLEEP_SECONDS = "0";
      // The inventory directory is created beforehand, and the scripts are expected beneath it.
      Files.createDirectories(_home.resolve("inventory"));
      Path target = _home.resolve("lib/a.jar");
      Files.createDirectories(target.getParent());
      Files.write(target, "old".getBytes(StandardCharsets.UTF_8));
      // The patched copy is the target's relative path plus the patch id, the same string passed
      // as the third argument.
      Files.write(_home.resolve("lib/a.jar.123"), "new".getBytes(StandardCharsets.UTF_8));

      PatchScriptHandler.main(new String[] {_home.toString(), "123", "lib/a.jar.123", "lib/a.jar"});

      Path scripts = _home.resolve("inventory/patch-scripts/123");
      for (String name : new String[] {"apply-patch.sh", "remove-patch.sh", "apply-patch.cmd", "remove-patch.cmd"})
         assertTrue(Files.isRegularFile(scripts.resolve(name)), name);
      // cmd.exe expands %ERRORLEVEL% inside a ( ) block when it reads the block, before the COPY in it runs
      String cmd = read(scripts.resolve("apply-patch.cmd")) + read(scripts.resolve("remove-patch.cmd"));
      assertFalse(cmd.contains("  SET RETURN_CODE=%ERRORLEVEL%"), cmd);

      run(scripts.resolve("apply-patch.sh"));
      assertEquals("new", read(target));
      // The backup sits under bak followed by the target's path relative to the home, inside the
      // scripts directory.
      assertEquals("old", read(scripts.resolve("bak/lib/a.jar")));

      run(scripts.resolve("remove-patch.sh"));
      assertEquals("old", read(target));
      PatchScriptHandler.SCRIPT_SLEEP_SECONDS = sleep;
   }

   private static String read(Path path) throws IOException
   {
      return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
   }

   private void run(Path script) throws Exception
   {
      ProcessBuilder pb = new ProcessBuilder("sh", script.toString());
      // ORACLE_HOME is removed from the child environment, so a value inherited from the test's
      // environment cannot reach the script.
      pb.environment().remove("ORACLE_HOME");
      // Output and errors both go to a .log file beside the script, whose text becomes the
      // assertion message when the exit code is not 0.
      pb.redirectErrorStream(true).redirectOutput(new File(script + ".log"));
      assertEquals(0, pb.start().waitFor(), read(script.resolveSibling(script.getFileName() + ".log")));
   }
}
