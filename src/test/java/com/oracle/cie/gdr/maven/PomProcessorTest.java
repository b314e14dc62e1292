/*
 * Regenerates the libraries of a copy of the sample home and checks the POMs written for a
 * component, its two client libraries, its file a.jar and a feature set. The test marks the
 * feature set and its reference to oracle.comp.a for POM generation, writes the jar both libraries
 * name, and regenerates every library path. `read` then turns each POM into
 * "group:artifact:version:type" strings, with the project's own line first and its dependencies
 * sorted after it, so the assertions do not depend on element order. `coordinates` and `child`
 * take those values from direct child elements only.
 */
package com.oracle.cie.gdr.maven;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.oracle.cie.gdr.HomeTest;
import com.oracle.cie.gdr.external.impl.LibraryGeneratorImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The Maven POMs PomProcessor writes when the libraries of the sample home are regenerated: each
 * artifact's version a.b.c-d-e from its five-part version (missing parts 0), and each dependency's
 * range [a.b.c-d,a.b.c-(d+1)) on it.
 */
@ExtendWith(HomeTest.Regeneration.class)
public class PomProcessorTest
{
   /**
    * JUnit gives each run a fresh directory, and the home copy lives under it as "oh".
    */
   @TempDir
   Path _dir;

   @Test
   public void writesVersionsAndDependencyRangesOfTheArtifacts() throws Exception
   {
      // oracle.comp.a 1.0.0.0 (in lib, with its file a.jar) with two client libraries, and fs.one with it
      String entry = "<entry name=\"a.jar\" explode=\"true\"/>";
      // One library has a five-part version and one has a two-part version, so the test covers
      // both full and padded POM versions; both hold a.jar exploded.
      Path home = HomeTest.copySampleHome(_dir.resolve("oh"), "<library name=\"full\" version=\"12.2.1.4.7\">" + entry +
                                          "</library><library name=\"short\" version=\"3.1\">" + entry + "</library>", true);
      Path featureSet = home.resolve("inventory/featuresets/fs.one_1.0.0.0.xml");
      // These replacements need the exact attribute text of the sample file; if it does not match,
      // `replace` changes nothing and the POMs of fs.one are not generated, so later assertions
      // fail.
      Files.writeString(featureSet, Files.readString(featureSet)
         .replace("display-name=\"Feature Set One\"", "display-name=\"Feature Set One\" pom-gen=\"true\"")
         .replace("name=\"oracle.comp.a\" version=\"1.0.0.0\"", "name=\"oracle.comp.a\" version=\"1.0.0.0\" pom-gen=\"true\""));
      Files.createDirectories(home.resolve("lib"));
      // The jar gets one empty entry so that the file the libraries name exists under lib.
      try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(home.resolve("lib/a.jar"))))
      {
         out.putNextEntry(new JarEntry("p/A.txt"));
         out.closeEntry();
      }

      // all: the POMs of the feature set too
      new LibraryGeneratorImpl(home).regenerateLibraryPaths(Map.of(Paths.get("all"), Set.of()), null, false);

      // The group's dots become directories, followed by artifact/version/artifact-version.pom.
      // The directory holds only the first three version parts: 12.2.1.4.7 goes in 12.2.1 while
      // the POM's version is 12.2.1-4-7.
      Path poms = home.resolve("lib/plugins/maven/com/oracle");
      assertEquals(List.of("com.oracle:oracle.comp.a.full:12.2.1-4-7:jar"),
                   read(poms.resolve("oracle.comp.a.full/12.2.1/oracle.comp.a.full-12.2.1.pom")));
      // Next to each client library's POM, a .location file holds the home-relative path of its
      // generated jar, named name_version.jar.
      assertEquals("lib/modules/clients/full_12.2.1.4.7.jar",
                   Files.readString(poms.resolve("oracle.comp.a.full/12.2.1/oracle.comp.a.full-12.2.1.location")).trim());
      // Missing parts count as 0, so "3.1" becomes 3.1.0-0-0. A dependency on it then gets the
      // range [3.1.0-0,3.1.0-1), which is the fourth part and that part plus one.
      assertEquals(List.of("com.oracle:oracle.comp.a.short:3.1.0-0-0:jar"),
                   read(poms.resolve("oracle.comp.a.short/3.1.0/oracle.comp.a.short-3.1.0.pom")));
      // The component's file is published under the component's name as group and the file name
      // without .jar as artifact, which puts it at comp/a/a/1.0.0 below the group directory.
      assertEquals(List.of("com.oracle.comp.a:a:1.0.0-0-0:jar"), read(poms.resolve("comp/a/a/1.0.0/a-1.0.0.pom")));
      // the component's aggregate POM depends on its libraries and files
      assertEquals(List.of("com.oracle:oracle.comp.a:1.0.0-0-0:pom",
                           "com.oracle.comp.a:a:[1.0.0-0,1.0.0-1):jar",
                           "com.oracle:oracle.comp.a.full:[12.2.1-4,12.2.1-5):jar",
                           "com.oracle:oracle.comp.a.short:[3.1.0-0,3.1.0-1):jar"),
                   read(poms.resolve("oracle.comp.a/1.0.0/oracle.comp.a-1.0.0.pom")));
      // the feature set's on the component's
      assertEquals(List.of("com.oracle:fs.one:1.0.0-0-0:pom", "com.oracle:oracle.comp.a:[1.0.0-0,1.0.0-1):pom"),
                   read(poms.resolve("fs.one/1.0.0/fs.one-1.0.0.pom")));
   }

   /**
    * @return group:artifact:version:type of the POM's project (its packaging), then of each of its
    *         dependencies, sorted
    */
   private static List<String> read(Path pom) throws Exception
   {
      // The default factory is not namespace-aware, so `getElementsByTagName` matches "dependency"
      // by its plain tag name, at any depth below the project.
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      Element project = factory.newDocumentBuilder().parse(pom.toFile()).getDocumentElement();
      List<String> dependencies = new ArrayList<String>();
      NodeList nodes = project.getElementsByTagName("dependency");
      for (int i = 0; i < nodes.getLength(); i++)
      {
         dependencies.add(coordinates((Element) nodes.item(i), "type"));
      }
      // Only the dependencies are sorted, in natural String order. The project's line is inserted
      // at index 0 afterwards so that it stays first.
      dependencies.sort(null);
      // For the project, packaging takes the place that type has in a dependency.
      dependencies.add(0, coordinates(project, "packaging"));
      return dependencies;
   }

   private static String coordinates(Element element, String type)
   {
      // A missing child gives null, which string concatenation prints as "null", so a dependency
      // without a type would read "g:a:v:null".
      return child(element, "groupId") + ":" + child(element, "artifactId") + ":" + child(element, "version") + ":" +
             child(element, type);
   }

   private static String child(Element element, String name)
   {
      // Only direct children are scanned, so the project's groupId is not taken from a nested
      // dependency. The first match wins, and the method returns null when there is none.
      for (org.w3c.dom.Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
      {
         if (node instanceof Element && node.getNodeName().equals(name))
            return node.getTextContent();
      }
      return null;
   }
}
