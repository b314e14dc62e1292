package com.oracle.cie.gdr.dao.rgy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.cie.gdr.dao.cmn.QuickReference;
import com.oracle.cie.gdr.helpers.RegistryHelper;
import com.oracle.cie.gdr.selection.Status;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules of the data layer the registry rests on, through the registry's own classes.
 */
public class DistributionInfoTest
{
   @TempDir
   Path _dir;

   @Test
   public void listsAreCopiesOfLiveWrappers()
   {
      DistributionInfo dist = new DistributionInfo(null, "Dist", "1.0");
      dist.addFeature(new FeatureInfo(null, "fs.a", "1.0"));
      dist.addFeature(new FeatureInfo(null, "fs.b", "1.0"));

      List<FeatureInfo> features = dist.getFeatures();
      features.remove(0);
      assertEquals(2, dist.getFeatures().size());

      features.get(0).setStatus(Status.installed);
      assertTrue(dist.getFeatures().get(1).getStatus().isInstalled());
   }

   @Test
   public void addingMovesADetachedNodeAndCopiesAnAttachedOne()
   {
      DistributionInfo first = new DistributionInfo(null, "First", "1.0");
      FeatureInfo detached = new FeatureInfo(null, "fs.a", "1.0");
      first.addFeature(detached);
      detached.setStatus(Status.installed);
      assertTrue(first.getFeatures().get(0).getStatus().isInstalled());

      DistributionInfo second = new DistributionInfo(null, "Second", "1.0");
      FeatureInfo attached = first.getFeatures().get(0);
      second.addFeature(attached);
      attached.setStatus(Status.notinstalled);
      assertEquals(1, first.getFeatures().size());
      assertTrue(second.getFeatures().get(0).getStatus().isInstalled());
   }

   @Test
   public void saveAndReloadKeepContent() throws Exception
   {
      RegistryHelper helper = RegistryHelper.getInstance();
      Registry registry = helper.getRegistry(Paths.get("src/test/resources/homes/oh/inventory/registry.xml"));
      DistributionInfo dist = registry.getDistributions().get(0);
      Calendar date = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
      date.setTimeInMillis(1700000000000L);
      dist.setInstallDate(date);
      dist.setProductFamiliesStrings(List.of("fmw", "soa"));
      Path file = _dir.resolve("inventory/registry.xml");
      helper.save(registry, file);

      DistributionInfo reloaded = helper.getRegistry(file).getDistributions().get(0);
      assertEquals("DistOne", reloaded.getName());
      assertEquals(date.getTimeInMillis(), reloaded.getInstallDate().getTimeInMillis());
      assertEquals(List.of("fmw", "soa"), List.of(reloaded.getProductFamilies().get(0).getName(),
                                                  reloaded.getProductFamilies().get(1).getName()));
      assertEquals(2, reloaded.getFeatures().get(0).getComponents().size());
   }

   @Test
   public void referencesAreEqualByNameAndVersion()
   {
      assertEquals(new QuickReference("Dist", "1.0"), new DistributionInfo(null, "Dist", "1.0"));
      assertEquals(new DistributionInfo(null, "Dist", "1.0"), new QuickReference("Dist", "1.0"));
      assertNotEquals(new QuickReference("Dist", "2.0"), new DistributionInfo(null, "Dist", "1.0"));
   }
}
