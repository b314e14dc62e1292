package com.oracle.cie.gdr.carbdiff;

import com.oracle.cie.common.dao.tree.TreeDataHandlerSpiImpl;
import com.oracle.cie.common.util.JarUtils;
import com.oracle.cie.dependency.mgmt.Artifact;
import com.oracle.cie.dependency.mgmt.DependencyManagementFactory;
import com.oracle.cie.gdr.dao.cpd.File;
import com.oracle.cie.gdr.dao.cpd.FileMap;
import com.oracle.cie.gdr.dao.pad.PatchAnalysisComponent;
import com.oracle.cie.gdr.dao.pad.PatchAnalysisDefinition;
import com.oracle.cie.gdr.helpers.GdrHelper;
import com.oracle.cie.gdr.services.RepositoryService;
import com.oracle.cie.gdr.utils.ComponentArchiveUtils;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.repository.resolver.RepositoryVersionResolver;
import com.oracle.cie.rest.Repository;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Computes the files of a patch from a patch analysis definition (PAD): for each component it names,
 * compares the component archive of the base version with the one of the patched version, both taken
 * from the repositories, and keeps the differences. With "use latest", each version is taken as its
 * newest build in the repositories (the qualifier of the version given, if any, is ignored).
 */
public class CarbDiffGenerator
{
   private static final Logger _log = Logger.getLogger(CarbDiffGenerator.class.getName());

   private final PatchAnalysisDefinition _definition;
   private final boolean _useLatest;
   private final List<Repository> _repositories = new ArrayList<Repository>();
   private final List<CarbDiff> _carbDiffs = new ArrayList<CarbDiff>();
   /**
    * Must be set before diff; no default is used.
    */
   private java.io.File _destination;

   /**
    * @param padFile the PAD file
    * @param useLatest true to compare the newest builds of the versions the PAD gives
    * @throws GdrException the PAD file cannot be read
    */
   public CarbDiffGenerator(String padFile, boolean useLatest) throws GdrException
   {
      // A relative path is resolved against the working directory.
      Path pad = Paths.get(padFile);
      try (InputStream in = Files.newInputStream(pad))
      {
         // Any failure, parsing included, is wrapped, so the constructor throws only GdrException.
         _definition = new PatchAnalysisDefinition(new TreeDataHandlerSpiImpl().create(
            PatchAnalysisDefinition.NAMESPACE, PatchAnalysisDefinition.PATCH_ANALYSIS_DEFINITION, in, null));
      }
      catch (Exception e)
      {
         throw new GdrException("Unable to read the patch analysis definition " + pad, e);
      }
      _useLatest = useLatest;
   }

   /**
    * @param destination the directory the deltas are written to, one sub-directory per component
    */
   public void setDestination(java.io.File destination)
   {
      _destination = destination;
   }

   /**
    * @param repositories repositories to take the component archives from, searched in order
    */
   public void addRepos(List<Repository> repositories)
   {
      _repositories.addAll(repositories);
   }

   /**
    * Compares the component archives of each component of the PAD and keeps the non-empty
    * differences.
    *
    * @throws GdrException an archive is not in the repositories, or cannot be compared
    */
   public void diff() throws GdrException
   {
      // Checked first, so a missing destination fails before any repository is searched.
      if (_destination == null)
      {
         throw new GdrException("No destination was set for the component archive differences.");
      }
      // Cleared so repeated calls do not add up; a failure part-way leaves the differences found
      // before it.
      _carbDiffs.clear();
      for (PatchAnalysisComponent component : _definition.getComponents())
      {
         // Both archives are looked up before the strategy is checked, so a missing archive is
         // reported even when the strategy is unknown too.
         java.io.File baseCarb = getCarb(component.getName(), component.getBaseVersion());
         java.io.File patchCarb = getCarb(component.getName(), component.getVersion());
         // No strategy means Injection; an unknown name gives null and fails below.
         Strategy strategy =
            component.getStrategy() != null ? Strategy.getStrategy(component.getStrategy()) : Strategy.Injection;
         if (strategy == null)
         {
            throw new GdrException("Unknown strategy " + component.getStrategy() + " for the component "
                                   + component.getName());
         }
         // One delta directory per component, named by its name and its patched version.
         java.io.File deltaDir =
            new java.io.File(_destination, GdrHelper.getFormattedNameVersion(component.getName(), component.getVersion()));
         CarbDiff carbDiff = new CarbDiff();
         carbDiff.setRequired(component.getRequired());
         if (_definition.getTextFileDiffFilter() != null)
         {
            carbDiff.setTextFileDiffFilter(_definition.getTextFileDiffFilter());
         }
         try
         {
            // False means the archives have no difference; such components are logged and not
            // kept.
            if (carbDiff.diff(baseCarb, patchCarb, deltaDir, strategy, null, false, _definition.getUid()))
            {
               _carbDiffs.add(carbDiff);
            }
            else
            {
               _log.info("No difference between " + baseCarb + " and " + patchCarb);
            }
         }
         catch (CarbDiffException e)
         {
            throw new GdrException("Unable to compare " + baseCarb + " with " + patchCarb, e);
         }
      }
   }

   /**
    * @return the differences found by {@link #diff}, each with its delta component
    */
   public List<CarbDiff> getCarbDiffList()
   {
      return _carbDiffs;
   }

   /**
    * @param fileMap a file map of a delta component
    * @return each of its files with, for an injected archive, the paths of the entries injected
    *         (null for the other files, which are copied or deleted)
    * @throws GdrException an injected archive cannot be read
    */
   public Map<File, List<String>> getFileTargets(FileMap fileMap) throws GdrException
   {
      Map<File, List<String>> targets = new LinkedHashMap<File, List<String>>();
      for (File file : fileMap.getFiles())
      {
         List<String> entries = null;
         // Only injected files that have a source get an entry list; every other file maps to
         // null.
         if (Strategy.Injection.getXmlName().equalsIgnoreCase(file.getAction()) && file.getSource() != null)
         {
            entries = new ArrayList<String>();
            try
            {
               for (String entry : JarUtils.getJarEntries(new java.io.File(file.getSource()), null))
               {
                  // Names ending in '/' are directory entries and are left out.
                  if (!entry.endsWith("/"))
                  {
                     entries.add(entry);
                  }
               }
            }
            catch (IOException e)
            {
               throw new GdrException("Unable to read the injected archive " + file.getSource(), e);
            }
         }
         targets.put(file, entries);
      }
      return targets;
   }

   /**
    * @return the component archive of the version in the repositories: its newest build when using
    *         the latest, else the build the version names (its newest one if it names none)
    */
   private java.io.File getCarb(String name, String version) throws GdrException
   {
      // Fails at once on an empty repository list instead of asking the resolver.
      if (_repositories.isEmpty())
      {
         throw new GdrException("No repository was given to take the component archive of " + name + " from.");
      }
      DependencyManagementFactory factory = DependencyManagementFactory.getInstance();
      // With useLatest only the base version of the one given is asked for, so the resolver may
      // return any build of it.
      String wanted = _useLatest ? factory.getVersion(version).getBaseVersion() : version;
      try
      {
         // The resolver searches all repositories together; the loop below then finds which cache
         // holds the file.
         RepositoryVersionResolver resolver =
            new RepositoryVersionResolver(RepositoryService.getNextGenHelper(),
                                          _repositories.toArray(new Repository[0]), null, true);
         Artifact artifact = resolver.getComponentArchiveArtifact(ComponentArchiveUtils.CARB_GROUP, name, wanted);
         for (Repository repository : _repositories)
         {
            // The first repository, in the order added, whose cache holds the archive wins.
            java.io.File carb = artifact.getLocalLocation(repository.getCacheLocation());
            if (carb.isFile())
            {
               return carb;
            }
         }
      }
      catch (Exception e)
      {
         throw new GdrException("Unable to find the component archive of " + name + " " + wanted, e);
      }
      // Reached when the artifact was resolved but no cache holds its file.
      throw new GdrException("Unable to find the component archive of " + name + " " + wanted);
   }
}
