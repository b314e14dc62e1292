/*
 * Tests JDKQueryUtils.getInstance using a small InstallerWrapper. The wrapper offers a home, one
 * selected feature set holding the given components, and a distribution mapping JAVA_DIR to java
 * under ORACLE_HOME. The first test expects the real path of oh/java/jdk. The second test, with no
 * Java component, expects the running JVM's java.home.
 */
package com.oracle.cie.gdr.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.helpers.DistributionHelper;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.installation.InstallerWrapper;
import com.oracle.cie.gdr.libraries.LibraryTargetHolder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * JDKQueryUtils answers the Java home of the JDK component the installer selected (before a
 * JRE), else the JVM it runs on.
 */
public class JDKQueryUtilsTest
{
   @TempDir
   Path _dir;

   @Test
   public void answersTheSelectedJdkComponentBeforeAJre() throws Exception
   {
      // This creates both oh/java/jdk and the jre inside it, so toRealPath below can resolve the
      // jdk directory.
      Files.createDirectories(_dir.resolve("oh/java/jdk/jre"));
      // The JRE component comes before oracle.jdk in this order, yet the JDK is answered, so
      // position does not decide the result.
      Installer installer = new Installer(_dir.resolve("oh"),
                                          component("oracle.comp.a", null), component("oracle.jre.x", "jre"),
                                          component("oracle.jdk", null));

      JDKQueryUtils jdk = JDKQueryUtils.getInstance(installer, null);

      // toRealPath resolves links in the temporary path, so the comparison is against the real
      // form of the directory.
      assertEquals(_dir.resolve("oh/java/jdk").toRealPath().toString(), jdk.getJavaLoc());
      // The JAVA_HOME property gives the same location as getJavaLoc.
      assertEquals(jdk.getJavaLoc(), jdk.getProperty(JDKQueryUtils.JAVA_HOME));
   }

   @Test
   public void answersTheRunningJvmWithoutAJavaComponent() throws Exception
   {
      // The home exists but has no java directory and no Java component.
      Installer installer = new Installer(Files.createDirectories(_dir.resolve("oh")), component("oracle.comp.a", null));

      assertEquals(System.getProperty("java.home"), JDKQueryUtils.getInstance(installer, null).getJavaLoc());
   }

   /** A component installing its packaged files under JAVA_DIR, of the type given or named after it. */
   private static Component component(String name, String type) throws Exception
   {
      // The type attribute is added only when a type is given. Each component maps its packaged
      // files to JAVA_DIR.
      return ComponentHelper.getInstance().getRootWrapper(
         "<component-def xmlns=\"" + ComponentHelper.NAMESPACE + "\" name=\"" + name + "\" version=\"1.0.0.0\"" +
         (type != null ? " type=\"" + type + "\"" : "") + ">" +
         "<file-map symbol=\"JAVA_DIR\" packaged=\"true\"/></component-def>");
   }

   /** The installer's part: one selected feature set holding the components, JAVA_DIR mapped to java. */
   private static class Installer implements InstallerWrapper
   {
      private final Home _home;
      private final FeatureSet _feature;
      /**
       * A LinkedHashSet keeps the constructor's order and drops equal duplicates.
       */
      private final Set<Component> _components = new LinkedHashSet<Component>();
      private final Distribution _distribution;

      Installer(Path home, Component... components) throws Exception
      {
         _home = Home.getHome(home);
         // The feature set is empty; its components come only from getComponents.
         _feature = FeatureSetHelper.getInstance().getRootWrapper(
            "<feature-set-def xmlns=\"" + FeatureSetHelper.NAMESPACE + "\" name=\"fs\" version=\"1.0.0.0\"/>");
         _components.addAll(List.of(components));
         // ORACLE_HOME is the root mapping, and JAVA_DIR maps to the java directory under it.
         _distribution = DistributionHelper.getInstance().getRootWrapper(
            "<distribution xmlns=\"" + DistributionHelper.NAMESPACE + "\" name=\"D\" version=\"1.0.0.0\">" +
            "<directory-map><root-mapping><symbol>ORACLE_HOME</symbol></root-mapping>" +
            "<mapping directory=\"java\"><symbol>JAVA_DIR</symbol></mapping></directory-map></distribution>");
      }

      @Override
      public Home getHome()
      {
         return _home;
      }

      @Override
      public Set<FeatureSet> getSelectedFeatures()
      {
         // Set.of builds a new, unmodifiable set on each call.
         return Set.of(_feature);
      }

      @Override
      public Set<FeatureSet> getFeatureSets()
      {
         return getSelectedFeatures();
      }

      @Override
      public Set<Component> getComponents(FeatureSet feature)
      {
         // Every feature set gets the same live set of components.
         return _components;
      }

      @Override
      public Distribution getDistribution()
      {
         return _distribution;
      }

      /**
       * Extra files for deinstall information are ignored.
       */
      @Override
      public void addExtraFilesToDeInstallInfo(String name, String version, Collection<Path> files, boolean isFeature)
      {
      }

      @Override
      public Map<FeatureSet, LibraryTargetHolder> getLibraryTargets()
      {
         // No library targets are given.
         return Map.of();
      }
   }
}
