/*
 * Stand-in for the outside com.oracle.cie.common.util.Chmod (not served by any registry):
 * sets octal POSIX permissions; does nothing on a file system without POSIX permissions.
 */
package com.oracle.cie.common.util;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Stream;

public class Chmod
{
   public static void chmod(String path, String mode, boolean recursive) throws IOException
   {
      if (!FileSystems.getDefault().supportedFileAttributeViews().contains("posix"))
         return;
      int bits = Integer.parseInt(mode, 8);
      PosixFilePermission[] all = PosixFilePermission.values(); // OWNER_READ .. OTHERS_EXECUTE
      Set<PosixFilePermission> perms = EnumSet.noneOf(PosixFilePermission.class);
      for (int i = 0; i < all.length; i++)
      {
         if ((bits & (1 << (all.length - 1 - i))) != 0)
            perms.add(all[i]);
      }
      Path root = Paths.get(path);
      if (recursive)
      {
         try (Stream<Path> paths = Files.walk(root))
         {
            for (Path p : (Iterable<Path>) paths::iterator)
               Files.setPosixFilePermissions(p, perms);
         }
      }
      else
      {
         Files.setPosixFilePermissions(root, perms);
      }
   }
}
