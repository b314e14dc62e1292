package com.oracle.cie.gdr.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.cie.common.util.ObjectStoreManager;
import com.oracle.cie.gdr.ComponentLoader;
import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.FeatureLoader;
import com.oracle.cie.gdr.FileTarget;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.dbd.FeatureSetReference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.services.ServiceHolder;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Packaging a ship home whose component file maps are not expanded yet: the files of each target are
 * found by expanding the file map's directory entries over the staged source files.
 */
public class ComponentHelperTest
{
   @TempDir
   Path _dir;

   /**
    * Expanding a file map points the object store of repository entries at the component's
    * variables; the store is the JVM's.
    */
   @AfterEach
   public void clearRepositoryEntryStore()
   {
      // Reset after each test so one test's component variables cannot reach another.
      ObjectStoreManager.getObjectStore(ComponentHelper.REPO_ARTIFACT_NAMESPACE).setBackingStore(null);
   }

   @Test
   public void expandsSelectedStagedFilesAndRefusesADestinationOutsideTheTarget() throws Exception
   {
      Path src = _dir.resolve("src");
      // Besides the expected files, skip.jar is excluded by name, notes.txt and d.txt match no
      // include, .ade_path is excluded globally, and run.sh is mapped by a file entry.
      for (String file : List.of("lib/a.jar", "lib/skip.jar", "lib/notes.txt", "lib/sub/c.jar", "lib/sub/d.txt",
                                 "doc/readme.txt", "doc/.ade_path", "bin/run.sh"))
      {
         Files.createDirectories(src.resolve(file).getParent());
         Files.write(src.resolve(file), file.getBytes());
      }
      Path stage = _dir.resolve("Disk1/stage");
      component(stage, "comp.good", "<directory source=\"" + src.resolve("lib") + "\" dest=\"lib/ext\""
                                   + " recursive=\"true\"><include wildcard=\"*.jar\"/><exclude wildcard=\"skip*\"/>"
                                   + "</directory>"
                                   + "<directory source=\"" + src.resolve("doc") + "\" dest=\"doc\"/>"
                                   + "<file source=\"" + src.resolve("bin/run.sh") + "\" dest=\"bin/run.sh\"/>");
      // Its destination climbs out through "..", which must be refused.
      component(stage, "comp.up", "<directory source=\"" + src.resolve("doc") + "\" dest=\"doc/../../outside\"/>");
      // Its destination names the target itself through ".", which must be refused too.
      component(stage, "comp.here", "<file source=\"" + src.resolve("bin/run.sh") + "\" dest=\"./run.sh\"/>");

      // the included files of the directory and its sub-directories, less the excluded and the globally
      // excluded ones, under the directories the destinations name
      List<String> dests = new ArrayList<String>();
      for (FileTarget file : getFileTargets(stage, "comp.good"))
         dests.add(file.getDest() + (file.isDirectory() ? "/" : ""));
      Collections.sort(dests);
      // The parent directories of each destination are targets too: bin/, doc/, lib/, lib/ext/ and
      // lib/ext/sub/.
      assertEquals(List.of("bin/", "bin/run.sh", "doc/", "doc/readme.txt", "lib/", "lib/ext/", "lib/ext/a.jar",
                           "lib/ext/sub/", "lib/ext/sub/c.jar"), dests);

      // a destination may not leave its directory or name it again
      for (String[] refused : new String[][] {{"comp.up", ".."}, {"comp.here", "."}})
      {
         GdrException ex = assertThrows(GdrException.class, () -> getFileTargets(stage, refused[0]));
         assertTrue(ex.getMessage().startsWith("Encountered invalid value of \"" + refused[1]
                                               + "\" in destination string of: "), ex.getMessage());
      }
   }

   /**
    * Loads a component of the ship home for packaging, as DistributionPackager does, and lists the
    * files of its targets.
    */
   private static List<FileTarget> getFileTargets(Path stage, String name) throws Exception
   {
      MetaDataHome metaDataHome = new MetaDataHome(stage, true);
      Set<FeatureSet> featureSets =
         new FeatureLoader(metaDataHome, Set.of(new FeatureSetReference("fs." + name, "1.0.0.0"))).getFeatureSets();
      ComponentLoader loader = new ComponentLoader(metaDataHome, new ServiceHolder(), Mode.PACKAGE_SHIPHOME,
                                                   featureSets, null);
      List<FileTarget> files = new ArrayList<FileTarget>();
      for (ComponentTarget target : loader.getComponent(name, "1.0.0.0").getComponentTargets())
         files.addAll(target.getFileTargets());
      return files;
   }

   /**
    * Writes a component of a ship home with an unexpanded file map, and a feature set holding it.
    */
   private static void component(Path stage, String name, String fileMap) throws IOException
   {
      // The loader reads this layout: Components/<name>/<version>/compDef.xml.
      Path dir = Files.createDirectories(stage.resolve("Components/" + name + "/1.0.0.0"));
      Files.write(dir.resolve("compDef.xml"),
                  ("<component-def xmlns=\"http://xmlns.oracle.com/cie/gdr/cpd\" name=\"" + name
                   + "\" version=\"1.0.0.0\"><file-map symbol=\"ORACLE_HOME\">" + fileMap
                   + "</file-map></component-def>").getBytes());
      Files.createDirectories(stage.resolve("featuresets"));
      Files.write(stage.resolve("featuresets/fs." + name + "_1.0.0.0.xml"),
                  ("<feature-set-def xmlns=\"http://xmlns.oracle.com/cie/gdr/ftr\" name=\"fs." + name
                   + "\" version=\"1.0.0.0\"><components><component name=\"" + name
                   + "\" version=\"1.0.0.0\"/></components></feature-set-def>").getBytes());
   }
}
