/*
 * Stand-in for the outside com.oracle.cie.dependency.mgmt.DependencyManagementFactory (not served by
 * any registry): only the members GDR calls.
 */
package com.oracle.cie.dependency.mgmt;

/**
 * Makes artifacts and versions.
 */
public class DependencyManagementFactory
{
   /** The version that stands for the newest version of an artifact. */
   public static final String LATEST_VERSION = "LATEST";

   private static final DependencyManagementFactory _instance = new DependencyManagementFactory();

   public static DependencyManagementFactory getInstance()
   {
      return _instance;
   }

   /**
    * @return the artifact of type {@code jar}
    */
   public Artifact getArtifact(String group, String name, String version)
   {
      return getArtifact(group, name, version, "jar");
   }

   /**
    * @param versionQualifiers appended to the version, each after a '-'; null or empty ones are skipped
    */
   public Artifact getArtifact(String group, String name, String version, String type, String... versionQualifiers)
   {
      StringBuilder fullVersion = new StringBuilder(version);
      for (String qualifier : versionQualifiers)
         if (qualifier != null && !qualifier.isEmpty())
            fullVersion.append('-').append(qualifier);
      return new Artifact(group, name, fullVersion.toString(), type);
   }

   public Version getVersion(String version)
   {
      return new Version(version);
   }

   /**
    * @return the version that stands for the newest version of an artifact
    *         ({@value #LATEST_VERSION}), resolved when the artifact is retrieved
    */
   public String getVersion()
   {
      return LATEST_VERSION;
   }

   /**
    * @throws DependencyManagementException if the type has no handler
    */
   public DependencyFileHandler getDependencyFileHandler(DependencyFileType type) throws DependencyManagementException
   {
      if (type != DependencyFileType.pom)
         throw new DependencyManagementException("No handler for dependency files of type " + type);
      return new DependencyFileHandler();
   }
}
