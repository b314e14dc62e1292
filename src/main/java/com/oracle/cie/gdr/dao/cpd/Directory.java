package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.IDataHandler;

/**
 * A directory entry of a component definition: a destination directory, optionally filled from a
 * source directory whose content is selected by the includes and excludes.
 */
public class Directory extends FileGroup
{
   public Directory(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @return true if the sub-directories of the source are expanded too (the default)
    */
   public boolean isRecursive()
   {
      // An absent attribute reads as null and counts as true, so recursion is on unless the
      // attribute is present and false.
      Boolean recursive = getOptionalBooleanAttribute("recursive");
      return (recursive == null) || recursive;
   }

   /**
    * @param recursive whether the sub-directories of the source are expanded too
    */
   public void setRecursive(boolean recursive)
   {
      // Setting true still writes the attribute, although an absent one reads the same way.
      setAttribute("recursive", recursive);
   }

   /**
    * @return true if directories without content are kept
    */
   public boolean isIncludeEmptyDirs()
   {
      return getBooleanAttribute("include-empty-dirs");
   }

   /**
    * @param includeEmptyDirs whether directories without content are kept
    */
   public void setIncludeEmptyDirs(boolean includeEmptyDirs)
   {
      setAttribute("include-empty-dirs", includeEmptyDirs);
   }

   /**
    * @return true if symbolic links in the source are recorded as links rather than followed
    */
   public boolean isPreserveSymlinks()
   {
      return getBooleanAttribute("preserve-symlinks");
   }

   /**
    * @param preserveSymlinks whether symbolic links in the source are recorded as links
    */
   public void setPreserveSymlinks(boolean preserveSymlinks)
   {
      setAttribute("preserve-symlinks", preserveSymlinks);
   }
}
