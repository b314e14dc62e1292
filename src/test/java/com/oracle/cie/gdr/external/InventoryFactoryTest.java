/*
 * Copies the test homes into a temporary directory and opens inventories through InventoryFactory,
 * first of home ohB and then of ohA. The names and versions of all distributions, feature sets and
 * components, with the patch ids and unique patch ids of ohB's patches, are gathered into one
 * sorted set and compared whole. The patches of a single component and the homes federated with
 * ohA are checked after that.
 */
package com.oracle.cie.gdr.external;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.oracle.cie.gdr.tools.InventoryTestHomes;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What is installed in a home, asked through InventoryFactory.getOracleHomeInventory.
 */
public class InventoryFactoryTest
{
   @TempDir
   Path _dir;

   @Test
   public void answersWhatIsInstalledAndTheFederatedHome() throws Exception
   {
      Path homes = InventoryTestHomes.copy(_dir);
      OracleHomeInventory inventory = InventoryFactory.getOracleHomeInventory(homes.resolve("ohB").toFile());
      // A TreeSet sorts and drops duplicates, so the comparison holds whatever order the inventory
      // returns things in, and patches sit beside the rest as "patchId uniquePatchId" strings.
      Set<String> names = new TreeSet<String>();
      for (Distribution dist : inventory.getInstalledDistributions())
         names.add(dist.getName() + " " + dist.getVersion());
      for (FeatureSet fs : inventory.getInstalledFeatureSets())
         names.add(fs.getName() + " " + fs.getVersion());
      for (Component comp : inventory.getInstalledComponents())
         names.add(comp.getName() + " " + comp.getVersion());
      for (Patch patch : inventory.getInstalledPatches())
         names.add(patch.getPatchId() + " " + patch.getUniquePatchId());
      assertEquals(new TreeSet<String>(List.of("DistOne 1.0.0.0", "DistThree 3.0.0.0", "fs.one 1.0.0.0", "fs.more 1.0.0.0",
                                               "fs.three 3.0.0.0", "oracle.comp.a 1.0.0.0", "oracle.comp.b 1.0.0.0",
                                               "oracle.comp.d 1.0.0.0", "oracle.comp.e 1.0.0.0", "12345 90001",
                                               "67890 90002")), names);
      List<String> patches = new ArrayList<String>();
      // Two patches are installed, but only 67890 is reported for oracle.comp.b.
      for (Patch patch : inventory.getInstalledPatches(inventory.getInstalledComponent("oracle.comp.b", "1.0.0.0")))
         patches.add(patch.getPatchId());
      assertEquals(List.of("67890"), patches);

      List<Path> federated = new ArrayList<Path>();
      // Home ohF is expected as the only home federated with ohA.
      for (OracleHomeInventory home : InventoryFactory.getOracleHomeInventory(homes.resolve("ohA").toFile())
               .getFederatedOracleHomeInventories(FederatedRelationship.ALL, false))
         federated.add(home.getHomeDir().toPath());
      assertEquals(List.of(homes.resolve("ohF")), federated);
   }
}
