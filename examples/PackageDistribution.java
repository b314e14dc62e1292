// Host: the build (ship-home packaging). Writes the ship home of a distribution with GDR's
// DistributionPackager. The build's own part: it assembles its source (the stage of a ship home
// whose demo.tools is replaced by its newer build, examples/packaging/demo.tools-1.0.0.0.1), puts
// both builds of demo.tools as component archives into its repository, stages the file groups of
// each component as jars in the new ship home and sets the packaging variables. The packager writes
// the distribution, feature sets, component definitions, installer-info.xml, the metadata patch of
// BUG_LIST (with the CarbDiff of the two demo.tools archives that pad.xml names), the patch
// attachment info (that patch attached), the feature dependency files (from Demo_1.0.0.0.xml), the
// Pack200 form of the jars of demo.tools and launcher.properties. Usage:
//   java -cp "target/gdr.jar:target/lib/*" examples/PackageDistribution.java <shipHome> <distribution> <version> <newShipHome>
// e.g. examples/shiphome Demo 1.0.0.0 /tmp/demo-shiphome, run from the project root: the build's
// inputs are read from examples/packaging; its work area (source, repository, the difference of the
// archives) is a directory build* beside the new ship home.
import com.oracle.cie.common.util.Delete;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.FileMap;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.helpers.PatchAttachmentInfoHelper;
import com.oracle.cie.gdr.helpers.PlatformInfoHelper;
import com.oracle.cie.gdr.packaging.DistributionPackager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

/**
 * Builds a new ship home from an existing one. The new home differs only in demo.tools, and the
 * work area is kept so its contents can be inspected.
 */
public class PackageDistribution
{
   /**
    * Relative to the working directory, so the program must be run from the project root.
    */
   private static final Path INPUTS = Paths.get("examples", "packaging");

   public static void main(String[] args) throws Exception
   {
      if (args.length != 4)
      {
         System.err.println("usage: PackageDistribution <shipHome> <distribution> <version> <newShipHome>");
         System.exit(2);
      }
      try
      {
         packageShipHome(Paths.get(args[0]), args[1], args[2], Paths.get(args[3]));
      }
      catch (Exception e)
      {
         System.err.println("Packaging failed: " + e);
         for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause())
         {
            System.err.println("  caused by: " + cause);
         }
         System.exit(1);
      }
   }

   public static void packageShipHome(Path shipHome, String distribution, String version, Path newShipHome)
      throws Exception
   {
      // The work area is a fresh temporary directory named build<random> beside the new ship home.
      // Repeated runs therefore never share a source or repository.
      Path parent = Files.createDirectories(newShipHome.toAbsolutePath().getParent());
      Path work = Files.createTempDirectory(parent, "build");
      Path stage = ComponentHelper.getStageDir(shipHome.resolve("Disk1"));
      Path source = ComponentHelper.getStageDir(work.resolve("Disk1"));
      Path tools = source.resolve("Components/demo.tools/1.0.0.0");
      // The whole stage is copied before the tools directory is replaced, so the original ship
      // home is never modified.
      copy(stage, source);
      // the newer build of demo.tools replaces the older one: no file of the older build is left
      Delete.delete(tools.toFile());
      copy(INPUTS.resolve("demo.tools-1.0.0.0.1"), tools);

      Path repository = work.resolve("repository");
      // The older build's archive is taken from the untouched original stage, and the newer
      // build's from the replaced directory. Both land in work/repository, for example
      // .../carb/demo.tools/1.0.0.0.1/demo.tools-1.0.0.0.1.carb.
      carb(stage.resolve("Components/demo.tools/1.0.0.0"), work, "1.0.0.0");
      carb(tools, work, "1.0.0.0.1");

      Path out = ComponentHelper.getStageDir(newShipHome.resolve("Disk1"));
      // Map.of rejects duplicate keys and null values, so every variable here must be distinct and
      // set.
      Map<String, String> variables = Map.of(
         "BUG_LIST", "35000001",
         "FILE_LIST_CALCULATION", "true",
         "FILE_LIST_PAD", INPUTS.resolve("pad.xml").toString(),
         "repoURL", repository.toString(),
         PatchAttachmentInfoHelper.STAGER_ARG_PATCH_ATTACHMENTS_LOCATION, out.resolve("patches").toString(),
         "COMPATIBILITY_FILE", INPUTS.resolve("Demo_1.0.0.0.xml").toString(),
         "PACK200", "true",
         "PACK200_COMPONENTS", "demo.tools:1.0.0.0");
      DistributionPackager packager =
         new DistributionPackager(new MetaDataHome(source, true), distribution, version,
                                  Set.of(PlatformInfoHelper.getInstance().getCurrentPlatformId()), null, variables);

      // the payload of the packaged components: their file groups, as jars
      for (Component component : packager.getComponents())
      {
         for (FileMap fileMap : component.getFileMaps())
         {
            Path fileGroup = Paths.get("Components", component.getName(), component.getVersion(), "DataFiles",
                                       fileMap.getSource());
            jar(source.resolve(fileGroup), out.resolve(fileGroup));
         }
      }
      // The metadata is written into the same stage directory that already holds the jars.
      packager.saveShiphomeMetadata(out.toFile());

      System.out.println("Packaged " + distribution + " " + version + " into " + newShipHome + ":");
      list(newShipHome);
      System.out.println("Difference of the demo.tools archives, in " + work + ":");
      // Files.walk throws NoSuchFileException if this directory was not produced.
      list(work.resolve("demo.tools_1.0.0.0.1"));
   }

   /**
    * Makes the component archive of a build of demo.tools in the build's repository.
    */
   private static void carb(Path component, Path work, String build) throws IOException
   {
      Path carbDir = work.resolve("carb-" + build);
      Path componentDir = carbDir.resolve("nginstall/stage/Components/demo.tools/1.0.0.0");
      Files.createDirectories(componentDir);
      Files.copy(component.resolve("compDef.xml"), componentDir.resolve("compDef.xml"));
      jar(component.resolve("DataFiles/files"), componentDir.resolve("DataFiles/files"));
      // The repository lies outside carbDir, so walking carbDir never reaches the archive being
      // written.
      jar(carbDir, work.resolve("repository/com/oracle/cie/gdr/carb/demo.tools/" + build + "/demo.tools-" + build
                                + ".carb"));
   }

   /**
    * Writes the files of a directory into a jar.
    */
   private static void jar(Path dir, Path jar) throws IOException
   {
      // Only regular files become entries; directories get none, and an empty directory yields a
      // jar with no entries. Entry names are relative to dir and always use '/', whatever the
      // platform separator.
      Files.createDirectories(jar.getParent());
      try (Stream<Path> files = Files.walk(dir);
           JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar)))
      {
         for (Path file : files.filter(Files::isRegularFile).toList())
         {
            out.putNextEntry(new JarEntry(dir.relativize(file).toString().replace('\\', '/')));
            Files.copy(file, out);
            out.closeEntry();
         }
      }
   }

   private static void copy(Path from, Path to) throws IOException
   {
      try (Stream<Path> files = Files.walk(from))
      {
         for (Path file : files.toList())
         {
            // The relative part is resolved as a string, so from and to may belong to different
            // file system providers. Files.walk visits a directory before its contents, so each
            // target directory exists before its files are copied into it.
            Path target = to.resolve(from.relativize(file).toString());
            if (Files.isDirectory(file))
            {
               Files.createDirectories(target);
            }
            else
            {
               // Files already present in the target are overwritten.
               Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
            }
         }
      }
   }

   private static void list(Path dir) throws IOException
   {
      try (Stream<Path> files = Files.walk(dir))
      {
         // Sorted so the listing has the same order on every run.
         files.filter(Files::isRegularFile).sorted().forEach(f -> System.out.println("  " + dir.relativize(f)));
      }
   }
}
