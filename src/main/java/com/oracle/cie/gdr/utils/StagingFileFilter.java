package com.oracle.cie.gdr.utils;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.dao.cpd.IncludeExclude;
import com.oracle.cie.gdr.dao.cpd.Selection;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

/**
 * Chooses the entries of a staged directory that belong to a component file group, from the
 * group's include and exclude selections and those of the groups it is nested in.
 *
 * <p>A selection is matched against the entry's file name, or against its absolute path (with '/'
 * separators) when it is a match-path selection, and only against the kinds of entries (files,
 * directories) it applies to.</p>
 *
 * <p>An entry is accepted when it is included and not excluded. It is excluded when a selection of
 * this filter or of any parent filter excludes it. It is included when one of this filter's
 * includes selects it, or, when this filter has none (or none that applies to directories, for a
 * directory), when the parent filter includes it; with no includes anywhere everything is included.</p>
 */
public class StagingFileFilter implements DirectoryStream.Filter<Path>
{
   private final StagingFileFilter _parent;
   private final List<IncludeExclude> _includes;
   private final List<IncludeExclude> _excludes;

   /**
    * @param parent the filter of the enclosing file group, or null
    * @param includes the include selections of the file group, may be null
    * @param excludes the exclude selections of the file group, may be null
    */
   public StagingFileFilter(StagingFileFilter parent, List<IncludeExclude> includes, List<IncludeExclude> excludes)
   {
      _parent = parent;
      // Null becomes an empty list so the loops below need no null checks.
      _includes = (includes != null) ? includes : Collections.<IncludeExclude>emptyList();
      _excludes = (excludes != null) ? excludes : Collections.<IncludeExclude>emptyList();
   }

   /**
    * @param entry an entry of a staged directory
    * @return true if the entry belongs to the file group
    */
   @Override
   public boolean accept(Path entry)
   {
      // Worked out once per entry. Files.isDirectory follows links, so a link to a directory
      // counts as a directory.
      boolean directory = Files.isDirectory(entry);
      return isIncluded(entry, directory) && !isExcluded(entry, directory);
   }

   /**
    * Chooses an entry by plain include and exclude selections, matched against its path (with '/'
    * separators) or its last segment: it is accepted when there is no include or an include
    * selects it, and no exclude selects it.
    *
    * @param entry a path, such as the name of an entry of an archive
    * @param includes the include selections, may be null
    * @param excludes the exclude selections, may be null
    * @return true if the entry is accepted
    */
   public static boolean accept(Path entry, List<? extends Selection> includes, List<? extends Selection> excludes)
   {
      // Backslashes become '/' so selections written with '/' also match Windows paths.
      String value = entry.toString().replace('\\', '/');
      // An empty list counts like null: with no includes, every entry is included.
      boolean included = includes == null || includes.isEmpty();
      if (!included)
      {
         for (Selection include : includes)
         {
            if (include.matches(value))
            {
               included = true;
               break;
            }
         }
      }
      // Excludes are only consulted for an included entry, and any matching exclude rejects it.
      if (included && excludes != null)
      {
         for (Selection exclude : excludes)
         {
            if (exclude.matches(value))
               return false;
         }
      }
      return included;
   }

   /**
    * @param file a staged file
    * @return the operating system family named by the first include (of this filter, then of the
    *         parents) that selects the file, or null
    */
   public String getOsFamily(Path file)
   {
      // Walks from this filter up through its parents, and the first match wins, so a child's OS
      // family takes precedence over its parent's.
      for (StagingFileFilter filter = this; filter != null; filter = filter._parent)
      {
         for (IncludeExclude include : filter._includes)
         {
            String osFamily = include.getOsFamily();
            // Blank OS families are skipped, and the file is matched as a file (directory false)
            // whatever it really is.
            if (!StringUtil.isNullOrEmpty(osFamily, true) && selects(include, file, false))
               return osFamily.trim();
         }
      }
      return null;
   }

   /**
    * As soon as one include applies to this kind of entry, only this filter's includes decide. The
    * parent is then never asked, even when none of them selects the entry.
    */
   private boolean isIncluded(Path entry, boolean directory)
   {
      for (IncludeExclude include : _includes)
      {
         if (appliesTo(include, directory))
            return selectsAny(_includes, entry, directory);
      }
      // No include here applies to this kind of entry, so the parent decides; at the top of the
      // chain everything is included.
      return _parent == null || _parent.isIncluded(entry, directory);
   }

   private boolean isExcluded(Path entry, boolean directory)
   {
      // Excludes add up along the chain: an exclude of any ancestor rejects the entry.
      return selectsAny(_excludes, entry, directory) || (_parent != null && _parent.isExcluded(entry, directory));
   }

   private static boolean selectsAny(List<IncludeExclude> selections, Path entry, boolean directory)
   {
      for (IncludeExclude selection : selections)
      {
         if (selects(selection, entry, directory))
            return true;
      }
      return false;
   }

   private static boolean appliesTo(IncludeExclude selection, boolean directory)
   {
      return directory ? selection.isMatchDirs() : selection.isMatchFiles();
   }

   private static boolean selects(IncludeExclude selection, Path entry, boolean directory)
   {
      if (!appliesTo(selection, directory))
         return false;
      // Match-path selections see the absolute path with '/' separators, for example
      // /stage/lib/a.jar; all others see only the last segment, a.jar.
      String value = selection.isMatchPath() ? entry.toAbsolutePath().toString().replace('\\', '/')
                                             : String.valueOf(entry.getFileName());
      return selection.matches(value);
   }
}
