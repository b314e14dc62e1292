/*
 * Stand-in for the outside com.oracle.cie.dependency.mgmt.Artifact (not served by any registry):
 * only the members GDR calls.
 */
package com.oracle.cie.dependency.mgmt;

import java.io.File;
import java.util.Objects;

/**
 * A repository artifact, laid out as in a Maven repository:
 * {@code <group as path>/<name>/<version>/<name>-<version>.<type>}. Made by
 * {@link DependencyManagementFactory}.
 */
public class Artifact
{
   private final String _group;
   private final String _name;
   private final String _version;
   private final String _type;

   Artifact(String group, String name, String version, String type)
   {
      _group = group;
      _name = name;
      _version = version;
      _type = type;
   }

   public String getGroup()
   {
      return _group;
   }

   public String getName()
   {
      return _name;
   }

   /**
    * @return the whole version, qualifier included
    */
   public String getVersionString()
   {
      return _version;
   }

   public String getType()
   {
      return _type;
   }

   /**
    * @return the directory of the artifact relative to a repository root, with '/' separators
    */
   public String getGroupIdNameVersionRepoPath()
   {
      return _group.replace('.', '/') + "/" + _name + "/" + _version;
   }

   /**
    * @return the artifact's file in the repository rooted at {@code repository}
    */
   public File getLocalLocation(File repository)
   {
      return new File(repository, getGroupIdNameVersionRepoPath() + "/" + _name + "-" + _version + "." + _type);
   }

   @Override
   public boolean equals(Object o)
   {
      if (!(o instanceof Artifact))
         return false;
      Artifact other = (Artifact) o;
      return _group.equals(other._group) && _name.equals(other._name) && _version.equals(other._version)
         && _type.equals(other._type);
   }

   @Override
   public int hashCode()
   {
      return Objects.hash(_group, _name, _version, _type);
   }
}
