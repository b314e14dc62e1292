// Plays the host of LibraryJarMerger: the merged-jar library handler, which hands the merger the
// jars a library is built from, where the merged jar goes and the library's file resolvers.
//
// Usage: java -cp "target/gdr.jar:target/lib/*" examples/MergeJars.java <new home dir>
// Writes <home>/lib/a.jar, b.jar and c.jar (a.jar and b.jar both hold p/Same.txt), then
//  1. merges a.jar and c.jar into <home>/lib/merged/ac.jar (no conflict) and lists it;
//  2. merges a.jar and b.jar with the file resolver of type Error on p/Same.txt: the merge fails.
// A resolver of type T is the class com.oracle.cie.gdr.merger.TFileResolver, looked up by name
// from the merger's class loader, so it cannot be defined here; Error is the one there is.

import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.cmn.FileResolver;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.LibraryEntry;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.libraries.LibraryEntryLocation;
import com.oracle.cie.gdr.libraries.LibraryHandlerException;
import com.oracle.cie.gdr.libraries.LibraryTarget;
import com.oracle.cie.gdr.merger.LibraryJarMerger;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

public class MergeJars
{
   public static void main(String[] args) throws Exception
   {
      Path home = Paths.get(args[0]).toAbsolutePath();
      Files.createDirectories(home.resolve("lib/merged"));
      writeJar(home.resolve("lib/a.jar"), "p/A.txt", "p/Same.txt");
      writeJar(home.resolve("lib/b.jar"), "p/B.txt", "p/Same.txt");
      writeJar(home.resolve("lib/c.jar"), "p/C.txt");

      // the component whose library the jars are the entries of
      Home oh = Home.getHome(home);
      Component comp = new Component("example.merge", "1.0.0.0", MergeJars.class.getClassLoader());
      LibraryTarget target = new LibraryTarget(comp, null, null, oh);
      String destDir = home.resolve("lib/merged").toString();

      LibraryJarMerger merger = new LibraryJarMerger(entries(oh, target, "a.jar", "c.jar"), Mode.INSTALL, home,
                                                     destDir, "", "lib/merged", "ac.jar", null, null, null);
      merger.mergeJars();
      try (JarFile merged = new JarFile(home.resolve("lib/merged/ac.jar").toFile()))
      {
         System.out.println("Merged lib/merged/ac.jar: " + Collections.list(merged.entries()));
      }

      FileResolver resolver = new FileResolver(ComponentHelper.getInstance().create("file-resolver"));
      resolver.setName("p/Same.txt");
      resolver.getDataHandler().setAttribute("type", "Error");
      merger = new LibraryJarMerger(entries(oh, target, "a.jar", "b.jar"), Mode.INSTALL, home, destDir, "",
                                    "lib/merged", "ab.jar", List.of(resolver), null, null);
      try
      {
         merger.mergeJars();
         System.out.println("Merged lib/merged/ab.jar");
      }
      catch (LibraryHandlerException e)
      {
         System.out.println("Not merged (Error resolver): " + e.getCause().getMessage());
         System.out.println("lib/merged/ab.jar exists: " + Files.exists(home.resolve("lib/merged/ab.jar")));
      }
   }

   /** The jars under lib, each exploded into the merged jar. */
   private static Set<LibraryEntryLocation> entries(Home oh, LibraryTarget target, String... jars)
   {
      Set<LibraryEntryLocation> locations = new LinkedHashSet<LibraryEntryLocation>();
      for (String jar : jars)
      {
         LibraryEntry entry = new LibraryEntry();
         entry.setName(jar);
         entry.setExplode(Boolean.TRUE);
         locations.add(new LibraryEntryLocation(entry, target, oh, "lib", jar));
      }
      return locations;
   }

   /** Writes a jar whose entries hold their own names. */
   private static void writeJar(Path jar, String... names) throws Exception
   {
      try (OutputStream file = Files.newOutputStream(jar); JarOutputStream out = new JarOutputStream(file))
      {
         for (String name : names)
         {
            out.putNextEntry(new JarEntry(name));
            out.write((name + " of " + jar.getFileName()).getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
         }
      }
   }
}
