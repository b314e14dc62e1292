package com.oracle.cie.gdr.services;

import com.oracle.cie.common.Version;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.dependency.mgmt.Artifact;
import com.oracle.cie.dependency.mgmt.DependencyManagementException;
import com.oracle.cie.dependency.mgmt.DependencyManagementFactory;
import com.oracle.cie.gdr.dao.cpd.RepoDirectory;
import com.oracle.cie.gdr.dao.cpd.RepoFile;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.repository.RepositoryReleaseVersionResolver;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.nextgen.common.utils.UtilityOps;
import com.oracle.cie.repository.common.exceptions.RepositoryCommonException;
import com.oracle.cie.repository.resolver.RepositoryVersionResolver;
import com.oracle.cie.repository.resolver.RepositoryVersionResolverException;
import com.oracle.cie.rest.Repository;
import com.oracle.cie.rest.RepositoryType;
import com.oracle.cie.rest.RestException;
import com.oracle.cie.rest.RestFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Access to the artifact repository meta-data and component archives are read from: the local
 * cache repository holding the artifacts, and the resolver of artifact versions.
 *
 * <p>The local cache repository is the one set with {@link #setLocalCacheRepository(Repository)},
 * else the default cache repository of the REST configuration.</p>
 */
public class RepositoryService
{
   /** The directory of a ship home or packaging output holding its repository. */
   private static final String INSTALL_REPO_DIRECTORY = "install-repo";

   /** The variable that asks for legacy (not flattened) CARBs to be converted when read. */
   private static final String CONVERT_LEGACY_CARBS_VARIABLE = "CONVERT_LEGACY_CARBS";

   /** The type of repository artifacts that do not name one: an archive. */
   private static final String DEFAULT_ARTIFACT_TYPE = "jar";

   /** The qualifier of the artifacts created in this session, from the session time stamp. */
   private static final String _versionQualifier =
      new SimpleDateFormat("yyMMdd.HHmmss").format(UtilityOps.getStoredSessionTimeStampCalendar().getTime());

   /**
    * This is shared by every service and guarded by the class lock, which is the same lock
    * setLocalCacheRepository holds.
    */
   private static Repository _localCacheRepository;

   private final VariableResolverService _variableResolverService;
   private RepositoryVersionResolver _repositoryVersionResolver;

   /**
    * Creates a service on the local cache repository, whose version resolver is made when first needed.
    *
    * @param variableResolverService the variables repository coordinates refer to
    */
   public RepositoryService(VariableResolverService variableResolverService)
   {
      // With no resolver given, getRepositoryVersionResolver creates one on first use.
      this(variableResolverService, null);
   }

   /**
    * @param variableResolverService the variables repository coordinates refer to
    * @param repositoryVersionResolver the resolver of artifact versions
    */
   public RepositoryService(VariableResolverService variableResolverService,
                            RepositoryVersionResolver repositoryVersionResolver)
   {
      _variableResolverService = variableResolverService;
      _repositoryVersionResolver = repositoryVersionResolver;
   }

   /**
    * @param dir a ship home stage directory or packaging output directory
    * @return the cache repository in its {@value #INSTALL_REPO_DIRECTORY} directory (which may not exist)
    */
   public static Repository getInstallRepo(File dir)
   {
      // The repository is neither created nor checked here; the directory may not exist.
      return new Repository(new File(dir, INSTALL_REPO_DIRECTORY), RepositoryType.CACHE);
   }

   /**
    * @param repository the local cache repository of every repository service, null for the default one
    */
   public static synchronized void setLocalCacheRepository(Repository repository)
   {
      _localCacheRepository = repository;
   }

   /**
    * @return the version qualifier of the artifacts created in this session
    */
   public static String getVersionQualifier()
   {
      // This is fixed once, when the class loads, so every artifact of the session shares one
      // qualifier: six digits for the date, a dot, and six digits for the time.
      return _versionQualifier;
   }

   /**
    * @return the helper given to repository version resolvers: the release version resolver
    */
   public static Object getNextGenHelper()
   {
      return RepositoryReleaseVersionResolver.getInstance();
   }

   /**
    * @return the resolver of artifact versions; made on the local cache repository when none was given
    * @throws GdrException if the resolver cannot be made (no local cache repository is set)
    */
   public synchronized RepositoryVersionResolver getRepositoryVersionResolver() throws GdrException
   {
      // The resolver is created once per service, under this instance's lock. If creation throws,
      // the field stays null and the next call tries again.
      if (_repositoryVersionResolver == null)
      {
         // This may be the default cache repository of the REST configuration when none was set.
         Repository cache = getLocalCacheRepository();
         if (cache == null)
            throw new GdrException("No local cache repository is set to resolve versions in.");
         try
         {
            _repositoryVersionResolver = new RepositoryVersionResolver(getNextGenHelper(), new Repository[] { cache },
                                                                       null, true);
         }
         catch (RepositoryVersionResolverException e)
         {
            throw new GdrException("Unable to create the version resolver of " + cache.getCacheLocation(), e);
         }
      }
      return _repositoryVersionResolver;
   }

   /**
    * @return the local cache repository, or null if none is set
    */
   public Repository getLocalCacheRepository()
   {
      // Only the read of the static field is locked. The REST default is looked up outside the
      // class lock.
      synchronized (RepositoryService.class)
      {
         if (_localCacheRepository != null)
            return _localCacheRepository;
      }
      // This can be null when the REST configuration has no default cache repository.
      return RestFactory.getRestHandlerConfig().getDefaultCacheRepository();
   }

   /**
    * @return the directory of the local cache repository, or null if none is set
    */
   public File getLocalCacheRepositoryLocation()
   {
      Repository repository = getLocalCacheRepository();
      return (repository != null) ? repository.getCacheLocation() : null;
   }

   /**
    * @param artifact an artifact
    * @return where the artifact is (or would be) in the local cache repository
    * @throws IllegalStateException if no local cache repository is set
    */
   public File getArtifactLocation(Artifact artifact)
   {
      File repositoryDir = getLocalCacheRepositoryLocation();
      if (repositoryDir == null)
         throw new IllegalStateException("No local cache repository is set to look for " + artifact.getName() + " in.");
      // This only computes the path; the file need not exist.
      return artifact.getLocalLocation(repositoryDir);
   }

   /**
    * @return true if legacy CARBs read from the repository are to be converted into flattened ones
    */
   public boolean isConvertLegacyCarbs()
   {
      // Only "true", in any case, enables conversion. An unset variable gives false.
      return Boolean.parseBoolean(_variableResolverService.get(CONVERT_LEGACY_CARBS_VARIABLE));
   }

   /**
    * @param repoFile a repo-file entry, its coordinates possibly referring to repository artifact variables
    * @return the artifact file it names, in the local cache repository
    * @throws GdrException if a coordinate cannot be resolved or the artifact is not in the repository
    */
   public File retrieveRepositoryArtifact(RepoFile repoFile) throws GdrException
   {
      return retrieveRepositoryArtifact(repoFile.getGroup(), repoFile.getArtifact(), repoFile.getVersion(),
                                        repoFile.getType());
   }

   /**
    * @param repoDirectory a repo-directory entry, its coordinates possibly referring to repository
    *        artifact variables
    * @return the archive it names, in the local cache repository
    * @throws GdrException if a coordinate cannot be resolved or the artifact is not in the repository
    */
   public File retrieveRepositoryArtifact(RepoDirectory repoDirectory) throws GdrException
   {
      return retrieveRepositoryArtifact(repoDirectory.getGroup(), repoDirectory.getArtifact(),
                                        repoDirectory.getVersion(), repoDirectory.getType());
   }

   private File retrieveRepositoryArtifact(String group, String artifactId, String version, String type)
      throws GdrException
   {
      // The raw values are checked before substitution. The type may be blank.
      if (StringUtil.isNullOrEmpty(group, true) || StringUtil.isNullOrEmpty(artifactId, true)
          || StringUtil.isNullOrEmpty(version, true))
         throw new GdrException("The repository artifact " + group + ":" + artifactId + ":" + version
                                + " lacks a group, artifact or version.");
      String namespace = ComponentHelper.REPO_ARTIFACT_NAMESPACE;
      // A blank type becomes "jar" without substitution; any other type goes through substitution
      // like the other coordinates.
      String artifactType = StringUtil.isNullOrEmpty(type, true) ? DEFAULT_ARTIFACT_TYPE
                                                                 : _variableResolverService.substitute(namespace, type, true);
      // Every coordinate is substituted in the repository artifact namespace before the artifact
      // is built.
      Artifact artifact = DependencyManagementFactory.getInstance().getArtifact(
         _variableResolverService.substitute(namespace, group, true),
         _variableResolverService.substitute(namespace, artifactId, true),
         _variableResolverService.substitute(namespace, version, true), artifactType);
      File location = getArtifactLocation(artifact);
      // Only a regular file counts; a directory at that path does not. The message names the raw
      // coordinates, and the looked-for path shows what they resolved to.
      if (!location.isFile())
         throw new GdrException("The repository artifact " + group + ":" + artifactId + ":" + version + " is not in "
                                + getLocalCacheRepositoryLocation() + " (looked for " + location + ")");
      return location;
   }

   /**
    * @return the variables repository coordinates refer to
    */
   public VariableResolverService getVariableResolverService()
   {
      return _variableResolverService;
   }

   /**
    * @return the repositories artifacts are taken from: the local cache repository, if one is set
    */
   public List<Repository> getRepositories()
   {
      // A new list is built on each call. It is empty when no cache repository is set.
      List<Repository> repositories = new ArrayList<Repository>();
      Repository cache = getLocalCacheRepository();
      if (cache != null)
         repositories.add(cache);
      // This holds at most one repository, the local cache.
      return repositories;
   }

   /**
    * Finds an artifact in the local cache repository. An artifact whose version is
    * {@link DependencyManagementFactory#getVersion()} is taken in the highest version the repository
    * holds.
    *
    * @param artifact the artifact
    * @param required true to fail if the artifact is not in the repository
    * @return the artifact file, or null if it is not in the repository and not required
    * @throws IOException the repository cannot be read
    * @throws RestException no local cache repository is set
    * @throws DependencyManagementException the repository holds no version of the artifact to take
    * @throws RepositoryCommonException the artifact is required and not in the repository
    */
   public File retrieveRepositoryArtifact(Artifact artifact, boolean required)
      throws IOException, RestException, DependencyManagementException, RepositoryCommonException
   {
      File repositoryDir = getLocalCacheRepositoryLocation();
      if (repositoryDir == null)
         throw new RestException("No local cache repository is set to retrieve " + artifact.getName() + " from.", null);
      DependencyManagementFactory factory = DependencyManagementFactory.getInstance();
      Artifact wanted = artifact;
      // An artifact whose version equals the factory's version is resolved to the highest version
      // present in the cache, instead of being looked up as given.
      if (factory.getVersion().equals(artifact.getVersionString()))
      {
         String latest = null;
         // This uses the Maven layout: the dots of the group become directories, so com.oracle.cie
         // with name x is com/oracle/cie/x.
         File nameDir = new File(repositoryDir, artifact.getGroup().replace('.', '/') + "/" + artifact.getName());
         if (nameDir.isDirectory())
         {
            try (DirectoryStream<Path> versionDirs = Files.newDirectoryStream(nameDir.toPath()))
            {
               for (Path versionDir : versionDirs)
               {
                  String version = versionDir.getFileName().toString();
                  // A version directory counts only if the artifact file of this type exists in
                  // it. The highest by Version order wins, so 12.2.10 beats 12.2.9.
                  if (factory.getArtifact(artifact.getGroup(), artifact.getName(), version, artifact.getType())
                         .getLocalLocation(repositoryDir).isFile()
                      && (latest == null || new Version(version).compareTo(new Version(latest)) > 0))
                     latest = version;
               }
            }
         }
         // This is thrown whether or not the artifact is required, when there is no name directory
         // or no version holding the file.
         if (latest == null)
            throw new DependencyManagementException("The repository " + repositoryDir + " holds no version of "
                                                    + artifact.getGroup() + ":" + artifact.getName());
         wanted = factory.getArtifact(artifact.getGroup(), artifact.getName(), latest, artifact.getType());
      }
      File location = wanted.getLocalLocation(repositoryDir);
      if (location.isFile())
         return location;
      // An artifact that is not required and not present gives null.
      if (required)
         throw new RepositoryCommonException("The repository artifact " + wanted.getGroup() + ":" + wanted.getName()
                                             + ":" + wanted.getVersionString() + " is not in " + repositoryDir);
      return null;
   }
}
