package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.ComponentHelper;

import java.util.List;

/**
 * A group of file and directory entries of a component definition, together with the
 * repository entries, selections, modifiers, permissions and rules that apply to it.
 */
public class FileGroup extends Mapping
{
   public FileGroup(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * Appends a new, empty directory entry.
    *
    * @return the new directory entry
    */
   public Directory addDirectory()
   {
      // The helper is looked up for the class loader of this object rather than the default
      // instance used by File().
      Directory directory = new Directory(ComponentHelper.getInstance(getObjectClassLoader()).create("directory"));
      addDirectory(directory);
      return directory;
   }

   /**
    * Appends a directory entry.
    *
    * @param directory the directory entry
    */
   public void addDirectory(Directory directory)
   {
      // Only the data handler of the entry is passed on; no check against the entries already held
      // is made here.
      getDataHandler().addComplexValue("directory", directory.getDataHandler());
   }

   /**
    * @return the directory entries of this group
    */
   public List<Directory> getDirectories()
   {
      return getComplexValueWrappedList("directory", Directory.class);
   }

   /**
    * @param directories the directory entries of this group; null removes them all
    */
   public void setDirectories(List<Directory> directories)
   {
      // Replaces only the entries under "directory"; files, includes, modifiers and repository
      // entries are kept under their own names.
      setComplexValueWrappedList("directory", directories);
   }

   /**
    * Appends a file entry.
    *
    * @param file the file entry
    */
   public void addFile(File file)
   {
      // File equality by destination plays no part here, so two entries with the same destination
      // can both be added.
      getDataHandler().addComplexValue("file", file.getDataHandler());
   }

   /**
    * @return the file entries of this group
    */
   public List<File> getFiles()
   {
      return getComplexValueWrappedList("file", File.class);
   }

   /**
    * @param files the file entries of this group; null removes them all
    */
   public void setFiles(List<File> files)
   {
      setComplexValueWrappedList("file", files);
   }

   /**
    * @return the selections of the source files to include
    */
   public List<IncludeExclude> getIncludes()
   {
      // Includes and excludes are kept as separate lists under "include" and "exclude"; setting
      // one leaves the other as it is.
      return getComplexValueWrappedList("include", IncludeExclude.class);
   }

   /**
    * @param includes the selections of the source files to include; null removes them all
    */
   public void setIncludes(List<IncludeExclude> includes)
   {
      setComplexValueWrappedList("include", includes);
   }

   /**
    * @return the selections of the source files to exclude
    */
   public List<IncludeExclude> getExcludes()
   {
      return getComplexValueWrappedList("exclude", IncludeExclude.class);
   }

   /**
    * @param excludes the selections of the source files to exclude; null removes them all
    */
   public void setExcludes(List<IncludeExclude> excludes)
   {
      setComplexValueWrappedList("exclude", excludes);
   }

   /**
    * @return the modifiers applying to the entries of this group that they select
    */
   public List<Modifier> getModifiers()
   {
      // Read under "modifier", the same name setFileModifiers writes, so that setter replaces
      // exactly what this returns.
      return getComplexValueWrappedList("modifier", Modifier.class);
   }

   /**
    * @param modifiers the modifiers applying to the file entries of this group; null removes them
    *        all
    */
   public void setFileModifiers(List<Modifier> modifiers)
   {
      setComplexValueWrappedList("modifier", modifiers);
   }

   /**
    * @return the permissions applying to the entries of this group that they select
    */
   public List<Permission> getPermissions()
   {
      return getComplexValueWrappedList("permission", Permission.class);
   }

   /**
    * @param permissions the permissions applying to the entries of this group; null removes them
    *        all
    */
   public void setPermissions(List<Permission> permissions)
   {
      setComplexValueWrappedList("permission", permissions);
   }

   /**
    * @return the rules that must hold for this group to be used
    */
   public List<Rule> getRules()
   {
      return getComplexValueWrappedList("rule", Rule.class);
   }

   /**
    * @return the repository directory entries of this group
    */
   public List<RepoDirectory> getRepoDirectories()
   {
      return getComplexValueWrappedList("repo-directory", RepoDirectory.class);
   }

   /**
    * @param repoDirectories the repository directory entries; null removes them all
    */
   public void setRepoDirectories(List<RepoDirectory> repoDirectories)
   {
      setComplexValueWrappedList("repo-directory", repoDirectories);
   }

   /**
    * @return the repository file set entries of this group
    */
   public List<RepoFileSet> getRepoFileSet()
   {
      // Reads the same "repo-file-set" entries that setRepoFileSets writes.
      return getComplexValueWrappedList("repo-file-set", RepoFileSet.class);
   }

   /**
    * @param repoFileSets the repository file set entries; null removes them all
    */
   public void setRepoFileSets(List<RepoFileSet> repoFileSets)
   {
      setComplexValueWrappedList("repo-file-set", repoFileSets);
   }

   /**
    * @return the repository file entries of this group
    */
   public List<RepoFile> getRepoFiles()
   {
      return getComplexValueWrappedList("repo-file", RepoFile.class);
   }

   /**
    * @param repoFiles the repository file entries; null removes them all
    */
   public void setRepoFiles(List<RepoFile> repoFiles)
   {
      setComplexValueWrappedList("repo-file", repoFiles);
   }
}
