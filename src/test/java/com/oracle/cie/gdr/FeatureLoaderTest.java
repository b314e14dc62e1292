package com.oracle.cie.gdr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.dbd.FeatureSetReference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.helpers.DistributionHelper;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The feature sets of a distribution, loaded through FeatureLoader as DistributionLoader does, from a
 * meta-data directory the test writes.
 */
public class FeatureLoaderTest
{
   @TempDir
   Path _dir;

   @Test
   public void loadsTheFeatureSetsDependedOnAndRefusesMissingOnesAndConflicts() throws Exception
   {
      featureSet("top", "1.0.0.0", "mid", "ext");
      featureSet("mid", "1.0.0.0", "base");
      featureSet("base", "1.0.0.0");
      // Two versions of base exist so that Clash can ask for both of them.
      featureSet("base", "2.0.0.0");
      // broken depends on gone, which has no file, so loading Broken must fail.
      featureSet("broken", "1.0.0.0", "gone");
      distribution("Dist", "<feature name=\"top\" version=\"1.0.0.0\"/>"
                           + "<feature name=\"ext\" version=\"1.0.0.0\" external=\"true\"/>");
      distribution("Broken", "<feature name=\"broken\" version=\"1.0.0.0\"/>");
      distribution("Clash", "<feature name=\"base\" version=\"1.0.0.0\"/><feature name=\"base\" version=\"2.0.0.0\"/>");

      // the feature sets top depends on are loaded, each before the feature sets that need it; the
      // external one is not read
      FeatureLoader loader = load("Dist");
      List<String> names = new ArrayList<String>();
      for (FeatureSet featureSet : loader.getFeatureSets())
         names.add(featureSet.getName() + " " + featureSet.getVersion());
      // Each feature set follows the ones it needs: base, then mid, then top.
      assertEquals(List.of("base 1.0.0.0", "mid 1.0.0.0", "top 1.0.0.0"), names);
      assertEquals(List.of("ext"), loader.getExternalFeatures().stream().map(FeatureSetReference::getName).toList());

      // a feature set depended on that the meta-data does not hold
      FileNotFoundException missing = assertThrows(FileNotFoundException.class, () -> load("Broken"));
      // Only the start of the message is checked; the rest may carry more detail.
      assertTrue(missing.getMessage().startsWith("The feature set gone 1.0.0.0 does not exist"), missing.getMessage());

      // two versions of the same single-version feature set
      GdrException conflict = assertThrows(GdrException.class, () -> load("Clash"));
      assertTrue(conflict.getMessage().startsWith("Encountered unexpected dependency error when selecting the"),
                 conflict.getMessage());
   }

   /**
    * Loads the feature sets of a distribution as DistributionLoader does.
    */
   private FeatureLoader load(String distribution) throws Exception
   {
      // The temporary directory itself is the meta-data directory, holding featuresets and
      // distributions.
      MetaDataHome metaDataHome = new MetaDataHome(_dir);
      DistributionHelper helper = DistributionHelper.getInstance();
      Distribution dist = helper.getDistribution(metaDataHome, distribution, "1.0.0.0");
      return new FeatureLoader(metaDataHome, helper.getFeatureSetReferences(dist));
   }

   /**
    * Writes featuresets/name_version.xml, depending on version 1.0.0.0 of each named feature set.
    */
   private void featureSet(String name, String version, String... dependencies) throws IOException
   {
      StringBuilder xml = new StringBuilder("<feature-set-def xmlns=\"http://xmlns.oracle.com/cie/gdr/ftr\" name=\""
                                            + name + "\" version=\"" + version + "\"><dependencies>");
      for (String dependency : dependencies)
         xml.append("<dependency name=\"" + dependency + "\" version=\"1.0.0.0\"/>");
      xml.append("</dependencies></feature-set-def>");
      Files.createDirectories(_dir.resolve("featuresets"));
      // Named name_version.xml, for example featuresets/base_2.0.0.0.xml. getBytes uses the
      // default charset, and the content here is plain ASCII.
      Files.write(_dir.resolve("featuresets/" + name + "_" + version + ".xml"), xml.toString().getBytes());
   }

   /**
    * Writes distributions/name_1.0.0.0.xml with one feature set group.
    */
   private void distribution(String name, String features) throws IOException
   {
      Files.createDirectories(_dir.resolve("distributions"));
      Files.write(_dir.resolve("distributions/" + name + "_1.0.0.0.xml"),
                  ("<distribution xmlns=\"http://xmlns.oracle.com/cie/gdr/dbd\" name=\"" + name
                   + "\" version=\"1.0.0.0\"><feature-set-group name=\"main\">" + features
                   + "</feature-set-group></distribution>").getBytes());
   }
}
