package com.oracle.cie.gdr.deinstallation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.HomeTest;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.dei.DeInstallInfo;
import com.oracle.cie.gdr.dao.dei.DeInstallRefCount;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.rgy.Registry;
import com.oracle.cie.gdr.dao.rgy.SessionAction;
import com.oracle.cie.gdr.helpers.DeInstallInfoHelper;
import com.oracle.cie.gdr.installation.ReferenceCounter;
import com.oracle.cie.gdr.orchestration.InstallActionHelper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The de-installer of a patch's component archives, run as ComponentMetaDataPatchHandler runs it,
 * on a copy of the sample home (src/test/resources/homes/oh).
 */
public class PatchComponentArchiveDeInstallerTest
{
   @TempDir
   Path _dir;

   /**
    * oracle.comp.a is used by two installs (reference count 2), and its lib/a.jar was installed by
    * another component too (a count of 2 in the removal information): the first removal keeps all its
    * files, the second removes them and its extra files, but keeps lib/a.jar for the other component.
    */
   @Test
   public void keepsWhatAnotherInstallStillUses() throws Exception
   {
      Path oh = HomeTest.copySampleHome(_dir.resolve("oh"));
      Path jar = oh.resolve("lib/a.jar");
      Path properties = oh.resolve("lib/conf/a.properties");
      Path generated = oh.resolve("lib/generated-a.properties");
      // The files must exist for the assertions to tell which ones the removal deletes.
      for (Path file : List.of(jar, properties, generated))
      {
         Files.createDirectories(file.getParent());
         Files.writeString(file, "a");
      }
      Path deInstallInfo = oh.resolve("inventory/deinstall/deinstall-info.xml");
      // The count entry names the jar by its absolute path, and fileCount compares that exact
      // string, so both must be written the same way.
      Files.writeString(deInstallInfo, Files.readString(deInstallInfo)
         .replace("</deinstall-info>", "<ref-count path=\"" + jar + "\" count=\"2\"/></deinstall-info>"));
      ReferenceCounter counter =
         ReferenceCounter.getReferenceCounter(oh, ReferenceCounter.RefType.components, "oracle.comp.a", "1.0.0.0");
      // Two installs use the component, so the first removal may only lower this count.
      counter.setRefCount(2);
      ReferenceCounter.releaseReferenceCounter(counter);

      // the first removal only counts one use less
      deInstall(oh, "oracle.comp.a");
      assertEquals(1, count(oh));
      for (Path file : List.of(jar, properties, generated))
         assertTrue(Files.exists(file), file.toString());
      assertTrue(Files.readString(deInstallInfo).contains("oracle.comp.a"));
      // File counts are left alone until the component's last use is removed.
      assertEquals(2, fileCount(oh, jar.toString()));

      // the last one removes the component's files but the shared jar, whose count drops below 2
      deInstall(oh, "oracle.comp.a");
      assertEquals(0, count(oh));
      assertFalse(Files.exists(properties));
      assertFalse(Files.exists(generated));
      assertTrue(Files.exists(jar));
      assertFalse(Files.readString(deInstallInfo).contains("oracle.comp.a"));
      // A count of 0 means the jar's entry is gone, although the file itself stays.
      assertEquals(0, fileCount(oh, jar.toString()));
      // The sample home's other entry keeps its count of 2, since only the removed component's
      // entries are dropped.
      assertEquals(2, fileCount(oh, "/lib/shared.jar"));
   }

   /** A component of a feature set that two installed distributions share is removed once. */
   @Test
   public void removesAComponentOfAFeatureSetTwoDistributionsShare() throws Exception
   {
      Path oh = HomeTest.copySampleHome(_dir.resolve("oh"));
      Path distTwo = oh.resolve("inventory/distributions/DistTwo_2.0.0.0.xml");
      // Adds fs.one to DistTwo's main group, with a lib mapping to LIB_DIR, so both installed
      // distributions hold the feature set.
      Files.writeString(distTwo, Files.readString(distTwo).replace("<feature-set-group name=\"main\">",
         "<feature-set-group name=\"main\"><feature name=\"fs.one\" version=\"1.0.0.0\"/>")
         .replace("</root-mapping>", "</root-mapping><mapping directory=\"lib\"><symbol>LIB_DIR</symbol></mapping>"));
      Path properties = Files.createDirectories(oh.resolve("lib/conf")).resolve("a.properties");
      Files.writeString(properties, "a");

      deInstall(oh, "oracle.comp.a");
      // Even shared by two distributions, the feature set lets one removal bring the component's
      // count from 1 to 0.
      assertEquals(0, count(oh));
      assertFalse(Files.exists(properties));
   }

   /** @return the count of a file in the removal information of the home, 0 if it has none */
   private static int fileCount(Path oh, String path) throws Exception
   {
      DeInstallInfo info = DeInstallInfoHelper.getInstance().getDeInstallInfoFromHome(oh);
      for (DeInstallRefCount refCount : info.getRefCounts())
      {
         if (refCount.getPath().equals(path))
            return refCount.getCount();
      }
      return 0;
   }

   private static int count(Path oh)
   {
      return ReferenceCounter.getReferenceCount(oh, ReferenceCounter.RefType.components, "oracle.comp.a", "1.0.0.0",
                                                null);
   }

   /**
    * Removes a component from the home as ComponentMetaDataPatchHandler does, in the patch engine's
    * registry lock (which is released without saving: the patch engine records the removal itself).
    */
   private static void deInstall(Path oh, String component) throws Exception
   {
      Home home = Home.getHome(oh);
      // The lock is released in the finally block even when a removal fails, so the second
      // deInstall of a test can lock the registry again.
      Registry registry = home.lockRegistry();
      try
      {
         Set<Reference> references = new HashSet<Reference>();
         references.add(new Reference(component, "1.0.0.0"));
         DeInstaller deInstaller =
            new PatchComponentArchiveDeInstaller(new DeInstallationSession(oh.toFile()), references, registry, "40000002",
                                                 home.getRegistryHelper().getRegistrySession(registry, SessionAction.upgrade));
         Map<FeatureSet, Collection<Component>> components = deInstaller.getComponentsMap();
         deInstaller.startDeInstall();
         for (FeatureSet feature : deInstaller.getSelectedFeatures())
         {
            for (Component c : components.get(feature))
            {
               // Every component is completed, but its files are removed only when
               // startComponentDeInstall returns true.
               if (deInstaller.startComponentDeInstall(c))
                  InstallActionHelper.deInstallComponent(c, deInstaller, oh, true);
               deInstaller.completeComponentDeInstall(c);
            }
         }
         // Called once, after every component of every selected feature set.
         deInstaller.completeDeInstall();
      }
      finally
      {
         home.releaseRegistryLock();
      }
   }
}
