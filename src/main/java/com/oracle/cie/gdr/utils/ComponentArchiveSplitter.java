package com.oracle.cie.gdr.utils;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.dependency.mgmt.Artifact;
import com.oracle.cie.dependency.mgmt.DependencyManagementFactory;
import com.oracle.cie.gdr.dao.cmn.QuickReference;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.FileMap;
import com.oracle.cie.gdr.helpers.ComponentHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.logging.Logger;

/**
 * Splits a staged component into component archives (CARBs) for a repository: a generic CARB
 * holding the file maps meant for every platform and locale, and, when targeted CARBs are wanted,
 * one CARB per platform/locale target holding that target's file maps.
 *
 * <p>The component is read from its stage directory, the directory holding
 * {@code Components/<name>/<version>/compDef.xml} with the file groups in {@code DataFiles/} (or
 * already expanded in {@code DataFilesExtracted/}). The stage directory is the third parent of the
 * component's archive location (the component directory, or a CARB extracted next to it). Each
 * CARB is a jar holding {@code nginstall/stage/Components/<name>/<version>/compDef.xml} with its
 * file maps, and the entries of their file groups flattened under
 * {@code nginstall/stage/Components/<name>/<version>/DataFilesExtracted/<file group>/}.</p>
 */
public class ComponentArchiveSplitter
{
   private static final Logger _log = Logger.getLogger(ComponentArchiveSplitter.class.getName());

   private final Component _component;
   private final File _outputDir;
   private final String _versionQualifier;
   private boolean _outputDirRepositoryLayout;
   private boolean _createCarbPoms;
   private boolean _createComponentInfo;
   private boolean _createTargetedCarbs;

   /**
    * @param component the component to split
    * @param outputDir where the CARBs are written
    * @param versionQualifier the qualifier of the versions of the artifacts written
    */
   public ComponentArchiveSplitter(Component component, File outputDir, String versionQualifier)
   {
      _component = component;
      _outputDir = outputDir;
      _versionQualifier = versionQualifier;
   }

   /**
    * @param outputDirRepositoryLayout true to write each artifact at its repository path under the
    *        output directory; false (the default) to write it directly in the output directory
    */
   public void setOutputDirRepositoryLayout(boolean outputDirRepositoryLayout)
   {
      _outputDirRepositoryLayout = outputDirRepositoryLayout;
   }

   /**
    * @param createCarbPoms true to write a POM for each CARB
    */
   public void setCreateCarbPoms(boolean createCarbPoms)
   {
      _createCarbPoms = createCarbPoms;
   }

   /**
    * @param createComponentInfo true to write the component info of the CARBs
    */
   public void setCreateComponentInfo(boolean createComponentInfo)
   {
      _createComponentInfo = createComponentInfo;
   }

   /**
    * @param createTargetedCarbs true to put the file maps of each platform/locale target into a
    *        CARB of their own; false to put all file maps into the generic CARB
    */
   public void setCreateTargetedCarbs(boolean createTargetedCarbs)
   {
      _createTargetedCarbs = createTargetedCarbs;
   }

   /**
    * Writes the CARBs, and the POMs and component info asked for.
    *
    * @return the artifacts written and their files
    * @throws IOException if the staged component cannot be read or an artifact cannot be written
    * @throws DataHandlerException if the component definition cannot be read or written
    * @throws GdrException if the component has no archive location or its definition is invalid
    */
   public Map<Artifact, File> split() throws IOException, DataHandlerException, GdrException
   {
      File archiveLocation = _component.getArchiveLocation();
      if (archiveLocation == null)
         throw new GdrException("The component " + _component + " has no archive location to split.");
      // The archive location is Components/<name>/<version> (or a file beside it) under the stage
      // directory, so the third parent is the stage. getAbsoluteFile gives a relative location its
      // parents. With fewer than three levels above it, this is null.
      File stageDir = archiveLocation.getAbsoluteFile().getParentFile().getParentFile().getParentFile();
      // Re-read from the stage so that the archive location is the component directory, whatever
      // location the given component had.
      Component component = getComponent(stageDir, new QuickReference(_component.getName(), _component.getVersion()));
      if (component == null)
         throw new FileNotFoundException("No component definition of " + _component + " under " + stageDir);
      // The DataFiles and DataFilesExtracted directories of every file map are resolved against
      // this directory.
      Path componentDir = component.getArchiveLocationPath();

      // target identifier ("" for generic) -> positions of its file maps
      Map<String, List<Integer>> targets = new LinkedHashMap<String, List<Integer>>();
      // Put first so the generic CARB, when kept, is written first. With no file maps at all it
      // stays the only target, so one CARB is still written.
      targets.put("", new ArrayList<Integer>());
      List<FileMap> fileMaps = component.getFileMaps();
      for (int i = 0; i < fileMaps.size(); i++)
      {
         FileMap fileMap = fileMaps.get(i);
         // Without targeted CARBs every file map goes to the generic one. A file map with neither
         // platforms nor locales gets "" and joins the generic one too.
         String target = _createTargetedCarbs
                         ? ComponentArchiveUtils.getTargetIdentifier(fileMap.getPlatforms(), fileMap.getLocales()) : "";
         targets.computeIfAbsent(target, t -> new ArrayList<Integer>()).add(i);
      }
      // no generic CARB when every file map is targeted
      if (targets.get("").isEmpty() && targets.size() > 1)
         targets.remove("");

      // Only CARBs, which the component infos are made from; created also gets the POMs.
      Map<Artifact, File> carbs = new LinkedHashMap<Artifact, File>();
      Map<Artifact, File> created = new LinkedHashMap<Artifact, File>();
      DependencyManagementFactory factory = DependencyManagementFactory.getInstance();
      for (Map.Entry<String, List<Integer>> target : targets.entrySet())
      {
         // For example, the target "linux.en" gives the group CARB_GROUP + ".linux.en".
         String group = target.getKey().isEmpty() ? ComponentArchiveUtils.CARB_GROUP
                                                  : ComponentArchiveUtils.CARB_GROUP + "." + target.getKey();
         Artifact carb = factory.getArtifact(group, component.getName(), component.getVersion(), "carb",
                                             _versionQualifier);
         File carbFile = ComponentArchiveUtils.getOutputFile(carb, _outputDir, _outputDirRepositoryLayout);
         writeCarb(component, target.getValue(), componentDir, carbFile);
         carbs.put(carb, carbFile);
         created.put(carb, carbFile);

         if (_createCarbPoms)
         {
            Artifact pom = factory.getArtifact(group, component.getName(), component.getVersion(), "pom",
                                               _versionQualifier);
            File pomFile = ComponentArchiveUtils.getOutputFile(pom, _outputDir, _outputDirRepositoryLayout);
            writePom(carb, pomFile);
            created.put(pom, pomFile);
         }
      }

      // The component infos are read back from the written CARBs, so they come after all of them.
      if (_createComponentInfo)
         created.putAll(ComponentArchiveUtils.createComponentInfos(carbs, _outputDir, _versionQualifier,
                                                                   _outputDirRepositoryLayout));
      return created;
   }

   /**
    * Reads the definition of the component to split from its stage directory.
    *
    * @param stageDir the stage directory
    * @param compRef the name and version of the component
    * @return the component, with its archive location set to its component directory, or null if
    *         the stage directory has no definition of it
    * @throws IOException if the definition cannot be read
    * @throws DataHandlerException if the definition cannot be parsed
    * @throws GdrException if the definition does not match the reference
    */
   protected Component getComponent(File stageDir, Reference compRef) throws IOException, DataHandlerException,
                                                                            GdrException
   {
      return ComponentHelper.getInstance().getComponentArchiveFromLabel(stageDir, compRef);
   }

   /**
    * Writes one CARB: the component definition reduced to the given file maps, and the entries of
    * their file groups.
    */
   private void writeCarb(Component component, List<Integer> fileMapPositions, Path componentDir, File carbFile)
      throws IOException, DataHandlerException
   {
      ComponentHelper helper = ComponentHelper.getInstance();
      String carbPath = helper.getComponentArchiveCarbPath(component.getName(), component.getVersion());

      // The positions were taken from component.getFileMaps(); they select from the copy's list,
      // so both lists must keep the same order.
      Component carbComponent = component.copy();
      List<FileMap> allFileMaps = carbComponent.getFileMaps();
      List<FileMap> fileMaps = new ArrayList<FileMap>();
      for (int position : fileMapPositions)
         fileMaps.add(allFileMaps.get(position));
      carbComponent.setFileMaps(fileMaps);

      // The repository layout can place the CARB several directories below the output directory.
      carbFile.getParentFile().mkdirs();
      // The reduced definition is saved to a temporary file to be copied in as an entry; the
      // finally block removes it on every path.
      Path compDef = Files.createTempFile("compDef", ".xml");
      try (JarOutputStream carb = new JarOutputStream(Files.newOutputStream(carbFile.toPath())))
      {
         helper.save(carbComponent, compDef);
         addEntry(carb, carbPath + "/" + ComponentHelper.getComponentDefFileName(), compDef);

         String dataPath = carbPath + "/" + ComponentHelper.getDataFilesExtractedDir() + "/";
         for (FileMap fileMap : fileMaps)
         {
            String source = fileMap.getSource();
            // A file map without a source adds no data entries.
            if (source == null || source.trim().isEmpty())
               continue;
            source = source.trim();
            Path dataFile = componentDir.resolve(ComponentHelper.getDataFilesDir()).resolve(source);
            Path extractedDir = componentDir.resolve(ComponentHelper.getDataFilesExtractedDir()).resolve(source);
            // A file group jar in DataFiles is used before an expanded directory. When neither
            // exists, only a warning is logged and the CARB is written without that group's data.
            if (Files.isRegularFile(dataFile))
               addJarEntries(carb, dataPath + source + "/", dataFile);
            else if (Files.isDirectory(extractedDir))
               addTree(carb, dataPath + source + "/", extractedDir);
            else
               _log.warning("No data files " + source + " for a file map of " + component + " under " + componentDir);
         }
      }
      catch (IOException | DataHandlerException | RuntimeException e)
      {
         // The jar stream is already closed when this runs, so the partial CARB can be deleted; no
         // truncated CARB is left behind. The exception is rethrown as it was.
         Files.deleteIfExists(carbFile.toPath());
         throw e;
      }
      finally
      {
         Files.deleteIfExists(compDef);
      }
   }

   /** Copies the entries of a file group jar under the prefix. */
   private static void addJarEntries(JarOutputStream carb, String prefix, Path dataFile) throws IOException
   {
      try (JarFile jar = new JarFile(dataFile.toFile()))
      {
         for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); )
         {
            JarEntry entry = entries.nextElement();
            // Backslashes are turned into slashes before the check, so both separators are caught.
            String name = entry.getName().replace('\\', '/');
            // Wrapping the name in slashes lets one test find ".." as the first, last or whole
            // element, e.g. "../x" gives "/../x/". Absolute names are rejected too, so every entry
            // stays under the prefix.
            if (name.startsWith("/") || ("/" + name + "/").contains("/../"))
               throw new IOException("The entry " + entry.getName() + " of " + dataFile + " leaves its file group");
            JarEntry copy = new JarEntry(prefix + name);
            copy.setTime(entry.getTime());
            carb.putNextEntry(copy);
            // Directory entries carry no data.
            if (!entry.isDirectory())
            {
               try (InputStream in = jar.getInputStream(entry))
               {
                  in.transferTo(carb);
               }
            }
            carb.closeEntry();
         }
      }
   }

   /** Copies an expanded file group under the prefix. */
   private static void addTree(JarOutputStream carb, String prefix, Path dir) throws IOException
   {
      // The directory stream yields children in no fixed order, so the order of entries follows
      // the file system.
      try (DirectoryStream<Path> children = Files.newDirectoryStream(dir))
      {
         for (Path child : children)
         {
            String name = prefix + child.getFileName();
            if (Files.isDirectory(child))
            {
               // Directories get their own entries, ending in "/", so empty directories are kept
               // in the CARB.
               carb.putNextEntry(new JarEntry(name + "/"));
               carb.closeEntry();
               addTree(carb, name + "/", child);
            }
            else
            {
               addEntry(carb, name, child);
            }
         }
      }
   }

   private static void addEntry(JarOutputStream carb, String name, Path file) throws IOException
   {
      JarEntry entry = new JarEntry(name);
      entry.setTime(Files.getLastModifiedTime(file).toMillis());
      carb.putNextEntry(entry);
      // Files.copy leaves the output stream open for the next entry.
      Files.copy(file, carb);
      carb.closeEntry();
   }

   /** Writes the POM of a CARB. */
   private static void writePom(Artifact carb, File pomFile) throws IOException
   {
      String pom = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                   + "<project xmlns=\"http://maven.apache.org/POM/4.0.0\">\n"
                   + "  <modelVersion>4.0.0</modelVersion>\n"
                   + "  <groupId>" + carb.getGroup() + "</groupId>\n"
                   + "  <artifactId>" + carb.getName() + "</artifactId>\n"
                   + "  <version>" + carb.getVersionString() + "</version>\n"
                   + "  <packaging>carb</packaging>\n"
                   + "</project>\n";
      // The repository layout can place the POM several directories below the output directory.
      pomFile.getParentFile().mkdirs();
      try (OutputStream out = Files.newOutputStream(pomFile.toPath()))
      {
         out.write(pom.getBytes(StandardCharsets.UTF_8));
      }
   }
}
