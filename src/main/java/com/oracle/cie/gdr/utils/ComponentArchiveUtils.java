package com.oracle.cie.gdr.utils;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.dependency.mgmt.Artifact;
import com.oracle.cie.dependency.mgmt.DependencyManagementFactory;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.FileMap;
import com.oracle.cie.gdr.dao.cpi.ComponentInfo;
import com.oracle.cie.gdr.dao.cpi.FileMapTarget;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.helpers.ComponentInfoHelper;
import com.oracle.cie.gdr.locale.LocaleInfoHolder;
import com.oracle.cie.gdr.platform.PlatformInfoHolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Naming and bookkeeping of component archives (CARBs) kept in a repository. A component is kept
 * as a generic CARB (group {@value #CARB_GROUP}) holding the file maps for every platform and
 * locale, and as targeted CARBs (group {@value #CARB_GROUP}{@code .<target identifier>}) holding
 * the file maps for given platforms or locales. Its component info (group {@value #CARB_INFO_GROUP})
 * lists the targets of its CARBs, the generic one as a target without platforms and locales.
 */
public class ComponentArchiveUtils
{
   /** The group of generic CARBs, and the prefix of the groups of targeted ones. */
   public static final String CARB_GROUP = "com.oracle.cie.gdr.carb";

   /** The group of component infos. */
   static final String CARB_INFO_GROUP = "com.oracle.cie.gdr.carb.info";

   /**
    * Only static members; not to be instantiated.
    */
   private ComponentArchiveUtils()
   {
   }

   /**
    * The identifier of a target, used as the last part of the group of its CARB: the platforms,
    * then the locales, each sorted, in lower case and joined with "-", the two parts separated by
    * ".". A single platform gives the platform name in lower case.
    *
    * @param platforms the target platforms, may be null
    * @param locales the target locales, may be null
    * @return the identifier, empty when both are empty
    */
   public static String getTargetIdentifier(Set<String> platforms, Set<String> locales)
   {
      String platformPart = join(platforms);
      String localePart = join(locales);
      // E.g. platforms {"Linux","Windows"} and locales {"fr","EN"} give "linux-windows.en-fr".
      // Platforms {"Linux"} alone give "linux", and neither gives "".
      if (platformPart.isEmpty() || localePart.isEmpty())
         return platformPart + localePart;
      return platformPart + "." + localePart;
   }

   private static String join(Set<String> values)
   {
      Set<String> sorted = new TreeSet<String>();
      if (values != null)
      {
         for (String value : values)
            sorted.add(value.trim().toLowerCase(Locale.ENGLISH));
      }
      return String.join("-", sorted);
   }

   /**
    * Whether file maps for the given platforms and locales are wanted for a target. Every locale is
    * wanted: the callers name no target locale.
    *
    * @param platforms the platforms of the file maps; empty or null for all platforms
    * @param locales the locales of the file maps
    * @param targetPlatforms the names of the target platform; null for any platform
    * @param targetLocales the target locales, not read
    * @return true if a platform of the file maps matches the target
    */
   public static boolean matchesTarget(Set<String> platforms, Set<String> locales,
                                       Set<PlatformInfoHolder> targetPlatforms, Set<LocaleInfoHolder> targetLocales)
   {
      // File maps for no particular platform, or a target of any platform, always match. locales
      // and targetLocales are never read.
      boolean platformMatch = platforms == null || platforms.isEmpty() || targetPlatforms == null;
      if (!platformMatch)
      {
         for (PlatformInfoHolder target : targetPlatforms)
         {
            for (String platform : platforms)
               platformMatch |= target.matches(platform.trim());
         }
      }
      return platformMatch;
   }

   /**
    * Writes the component infos of CARBs: one per component name and version found in them.
    *
    * @param carbs the CARB artifacts and their files
    * @param outputDir where the component infos are written
    * @param versionQualifier the qualifier of the component info versions
    * @param repositoryLayout true to write each component info at its repository path under the
    *        output directory; false to write it directly in the output directory
    * @return the component info artifacts written and their files
    * @throws IOException if a CARB cannot be read or holds no component definition
    * @throws DataHandlerException if a component definition or component info cannot be parsed or written
    * @throws GdrException if a component definition is invalid
    */
   public static Map<Artifact, File> createComponentInfos(Map<Artifact, File> carbs, File outputDir,
                                                          String versionQualifier, boolean repositoryLayout)
      throws IOException, DataHandlerException, GdrException
   {
      // name and version of each component -> the targets (platforms, locales) of its CARBs; the
      // generic CARB has the target without platforms and locales
      Map<List<String>, Set<List<Set<String>>>> components = new LinkedHashMap<List<String>, Set<List<Set<String>>>>();
      for (Map.Entry<Artifact, File> carb : carbs.entrySet())
      {
         Component component = readComponent(carb.getValue());
         Set<List<Set<String>>> targets = components.computeIfAbsent(
            List.of(component.getName(), component.getVersion()), k -> new LinkedHashSet<List<Set<String>>>());
         // The generic CARB is known by its exact group. It adds the empty target whatever its
         // file maps are.
         if (CARB_GROUP.equals(carb.getKey().getGroup()))
         {
            // TreeSets, so this target equals empty targets built by copy().
            targets.add(List.of(new TreeSet<String>(), new TreeSet<String>()));
            continue;
         }
         for (FileMap fileMap : component.getFileMaps())
         {
            // Copied into TreeSets so that equal platforms or locales in another order or set type
            // make the same target.
            Set<String> platforms = copy(fileMap.getPlatforms());
            Set<String> locales = copy(fileMap.getLocales());
            // A file map with neither platforms nor locales is not listed as a target of a
            // targeted CARB.
            if (!platforms.isEmpty() || !locales.isEmpty())
               targets.add(List.of(platforms, locales));
         }
      }

      Map<Artifact, File> created = new LinkedHashMap<Artifact, File>();
      ComponentInfoHelper helper = ComponentInfoHelper.getInstance();
      for (Map.Entry<List<String>, Set<List<Set<String>>>> entry : components.entrySet())
      {
         ComponentInfo info = helper.getRootWrapper();
         List<FileMapTarget> fileMapTargets = new ArrayList<FileMapTarget>();
         for (List<Set<String>> target : entry.getValue())
         {
            FileMapTarget fileMapTarget = new FileMapTarget();
            fileMapTarget.setPlatforms(target.get(0));
            fileMapTarget.setLocales(target.get(1));
            fileMapTargets.add(fileMapTarget);
         }
         info.setFileMapTargets(fileMapTargets);

         Artifact artifact = DependencyManagementFactory.getInstance().getArtifact(CARB_INFO_GROUP, entry.getKey().get(0),
                                                                                  entry.getKey().get(1), "xml",
                                                                                  versionQualifier);
         File file = getOutputFile(artifact, outputDir, repositoryLayout);
         file.getParentFile().mkdirs();
         helper.save(info, file);
         created.put(artifact, file);
      }
      return created;
   }

   private static Set<String> copy(Collection<String> values)
   {
      Set<String> copy = new TreeSet<String>();
      if (values != null)
         copy.addAll(values);
      return copy;
   }

   /**
    * Reads the component definition a CARB holds.
    */
   private static Component readComponent(File carb) throws IOException, DataHandlerException, GdrException
   {
      String componentsPath = ComponentHelper.getInstallDir() + "/" + ComponentHelper.getStageDir() + "/"
                              + ComponentHelper.COMPONENT_SHIPHOME_DIR + "/";
      try (JarFile jar = new JarFile(carb))
      {
         for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); )
         {
            JarEntry entry = entries.nextElement();
            String name = entry.getName();
            // The first matching entry is read; any later component definitions in the CARB are
            // ignored.
            if (name.startsWith(componentsPath) && name.endsWith("/" + ComponentHelper.getComponentDefFileName()))
            {
               try (InputStream in = jar.getInputStream(entry))
               {
                  return ComponentHelper.getInstance().getRootWrapper(in);
               }
            }
         }
      }
      // Reached only when no entry matches.
      throw new FileNotFoundException("No component definition under " + componentsPath + " in " + carb);
   }

   /**
    * @param artifact an artifact
    * @param outputDir the output directory
    * @param repositoryLayout true for the artifact's repository path under the output directory,
    *        false for its file name directly in the output directory
    * @return where the artifact is written
    */
   static File getOutputFile(Artifact artifact, File outputDir, boolean repositoryLayout)
   {
      File location = artifact.getLocalLocation(outputDir);
      // Without the repository layout, only the last name element of the repository location is
      // kept.
      return repositoryLayout ? location : new File(outputDir, location.getName());
   }
}
