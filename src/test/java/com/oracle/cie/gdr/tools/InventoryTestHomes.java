package com.oracle.cie.gdr.tools;

import com.oracle.cie.gdr.nio.NioCopy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The inventory tools' sample homes (src/test/resources/homes): ohA and ohB differ by a distribution, a
 * feature set, a component and a patch; ohF is ohA's federated home. Their registries place them under
 * /u01.
 */
public final class InventoryTestHomes
{
   private InventoryTestHomes()
   {
   }

   /**
    * Copies ohA, ohB and ohF to the directory and moves their registries from /u01 to it.
    *
    * @param target the directory to copy the homes to
    * @return the directory
    */
   public static Path copy(Path target) throws IOException
   {
      for (String name : new String[] { "ohA", "ohB", "ohF" })
      {
         NioCopy.copy(Paths.get("src/test/resources/homes", name), target.resolve(name));
         Path registry = target.resolve(name).resolve("inventory/registry.xml");
         // The trailing slash limits the replacement to paths beneath /u01. The absolute target
         // keeps the registry paths absolute.
         Files.writeString(registry, Files.readString(registry).replace("/u01/", target.toAbsolutePath() + "/"));
      }
      return target;
   }
}
