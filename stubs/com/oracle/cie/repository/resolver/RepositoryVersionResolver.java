/*
 * Stand-in for the outside com.oracle.cie.repository.resolver.RepositoryVersionResolver (not served by
 * any registry): only the members GDR calls. It resolves against local directory repositories only.
 */
package com.oracle.cie.repository.resolver;

import com.oracle.cie.dependency.mgmt.Artifact;
import com.oracle.cie.dependency.mgmt.DependencyManagementFactory;
import com.oracle.cie.rest.Repository;
import com.oracle.cie.rest.RestException;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds the artifacts of GDR meta-data in repositories. A version given without qualifier resolves to
 * the artifact of the highest {@code <version>-<qualifier>} present (qualifiers compare as text), or
 * of the plain version if no qualified one is present; a qualified version resolves only to itself.
 */
public class RepositoryVersionResolver
{
   private final List<Repository> _repositories = new ArrayList<Repository>();

   /**
    * @param nextGenHelper the installer's helper; not used by the stand-in
    * @param repositories the repositories to search, in order
    * @param cacheRepository a repository searched before the others, or null
    * @param offline true to work without remote repositories; the stand-in has no other kind
    * @throws RepositoryVersionResolverException if there is no repository to search
    */
   public RepositoryVersionResolver(Object nextGenHelper, Repository[] repositories, Repository cacheRepository,
                                    boolean offline)
      throws RepositoryVersionResolverException
   {
      if (cacheRepository != null)
         _repositories.add(cacheRepository);
      if (repositories != null)
         _repositories.addAll(Arrays.asList(repositories));
      if (_repositories.isEmpty())
         throw new RepositoryVersionResolverException("No repository to resolve versions in.");
   }

   /**
    * @return the component archive (carb) of the group
    */
   public Artifact getComponentArchiveArtifact(String group, String name, String version)
      throws RepositoryVersionResolverException, RestException
   {
      return resolve(group, name, version, "carb");
   }

   /**
    * @return the component info of the component
    */
   public Artifact getComponentInfoArtifact(String name, String version)
      throws RepositoryVersionResolverException, RestException
   {
      return resolve("com.oracle.cie.gdr.carb.info", name, version, "xml");
   }

   /**
    * @return the component info of a patch's component
    */
   public Artifact getPatchComponentInfoArtifact(String name, String version)
      throws RepositoryVersionResolverException, RestException
   {
      return resolve("com.oracle.cie.gdr.patch.carb.info", name, version, "xml");
   }

   /**
    * @return the distribution definition
    */
   public Artifact getDistributionArtifact(String name, String version)
      throws RepositoryVersionResolverException, RestException
   {
      return resolve("com.oracle.cie.gdr.distribution", name, version, "xml");
   }

   /**
    * @return the distribution info
    */
   public Artifact getDistributionInfoArtifact(String name, String version)
      throws RepositoryVersionResolverException, RestException
   {
      return resolve("com.oracle.cie.gdr.distribution.info", name, version, "xml");
   }

   /**
    * @return the resource jar of the distribution
    */
   public Artifact getDistributionResourcesArtifact(String name, String version)
      throws RepositoryVersionResolverException, RestException
   {
      return resolve("com.oracle.cie.gdr.distribution.resources", name, version, "jar");
   }

   private Artifact resolve(String group, String name, String version, String type)
      throws RepositoryVersionResolverException, RestException
   {
      DependencyManagementFactory factory = DependencyManagementFactory.getInstance();
      String found = null;
      for (Repository repository : _repositories)
      {
         Path nameDir = repository.getCacheLocation().toPath().resolve(group.replace('.', '/')).resolve(name);
         if (!Files.isDirectory(nameDir))
            continue;
         try (DirectoryStream<Path> versionDirs = Files.newDirectoryStream(nameDir))
         {
            for (Path versionDir : versionDirs)
            {
               String candidate = versionDir.getFileName().toString();
               boolean matches = candidate.equals(version)
                  || (version.indexOf('-') < 0 && candidate.startsWith(version + "-"));
               if (matches && (found == null || candidate.compareTo(found) > 0)
                   && factory.getArtifact(group, name, candidate, type).getLocalLocation(repository.getCacheLocation()).isFile())
                  found = candidate;
            }
         }
         catch (IOException e)
         {
            throw new RestException("Cannot read the repository " + repository.getCacheLocation(), e);
         }
      }
      if (found == null)
         throw new RepositoryVersionResolverException("No " + type + " artifact " + group + ":" + name + ":" + version
                                                      + " in " + locations());
      return factory.getArtifact(group, name, found, type);
   }

   private List<File> locations()
   {
      List<File> locations = new ArrayList<File>();
      for (Repository repository : _repositories)
         locations.add(repository.getCacheLocation());
      return locations;
   }
}
