package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.PlatformInfoHelper;
import com.oracle.cie.gdr.utils.GdrException;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The file map of a component definition: the files and directories installed under one
 * directory-map symbol, optionally only for some platforms and locales.
 */
public class FileMap extends FileGroup
{
   public FileMap(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @return the directory-map symbol the file map is installed under
    */
   public String getSymbol()
   {
      return getStringAttribute("symbol");
   }

   /**
    * @return the platforms the file map is restricted to (trimmed); empty if it is generic
    */
   public Set<String> getPlatforms()
   {
      // Trims each value but does not check it against the known platforms; use the two-argument
      // form to validate.
      return getValues("platform", true);
   }

   /**
    * @param trim whether the platform values are trimmed
    * @param validate whether each platform must be known to {@link PlatformInfoHelper}
    * @return the platforms the file map is restricted to; empty if it is generic
    * @throws GdrException if validating and a platform is not supported
    */
   public Set<String> getPlatforms(boolean trim, boolean validate) throws GdrException
   {
      Set<String> platforms = getValues("platform", trim);
      if (validate)
      {
         for (String platform : platforms)
         {
            // The lookup always trims, so a padded value still validates even when the returned
            // set keeps the padding because trim is false.
            Collection<Integer> ids = PlatformInfoHelper.getInstance().getPlatformIds(platform.trim());
            // A null and an empty id collection both count as unsupported; the first such platform
            // ends the check, and the message names it with the symbol.
            if ((ids == null) || ids.isEmpty())
            {
               throw new GdrException("Unsupported platform \"" + platform + "\" in the file-map with symbol " + getSymbol());
            }
         }
      }
      return platforms;
   }

   /**
    * @return the locales the file map is restricted to (trimmed); empty if it is generic
    */
   public Set<String> getLocales()
   {
      return getValues("locale", true);
   }

   /**
    * @return true if the content of the file map is needed to bootstrap the installer
    */
   public boolean isBootstrap()
   {
      return getBooleanAttribute("bootstrap");
   }

   /**
    * @return true if the file map may hold files with identical content (no duplicate checks)
    */
   public boolean hasDuplicates()
   {
      return getBooleanAttribute("duplicates");
   }

   /**
    * @return true (the default) if POMs are generated for the Maven-type files of the file map
    */
   public boolean hasPomGen()
   {
      String pomGen = getStringAttribute("pom-gen");
      // Absent means true; otherwise the trimmed text must be "true" in any letter case, e.g. "
      // TRUE " gives true and "yes" gives false.
      return pomGen == null || Boolean.parseBoolean(pomGen.trim());
   }

   /**
    * @return true if the files of the file map are packaged
    */
   public boolean isPackaged()
   {
      return getBooleanAttribute("packaged");
   }

   /**
    * @return true if the directories of the file map have been expanded into single file entries
    */
   public boolean isExpanded()
   {
      return getBooleanAttribute("expanded");
   }

   /**
    * @param expanded whether the directories have been expanded into single file entries
    */
   public void setExpanded(boolean expanded)
   {
      setAttribute("expanded", expanded);
   }

   /**
    * @return true if the entries that do not apply at runtime have been removed
    */
   public boolean isCompacted()
   {
      return getBooleanAttribute("compacted");
   }

   /**
    * @param compacted whether the entries that do not apply at runtime have been removed
    */
   public void setCompacted(boolean compacted)
   {
      setAttribute("compacted", compacted);
   }

   /**
    * Removes all the directory, file and repository entries, leaving the file map empty.
    */
   public void clear()
   {
      // Only entries are removed; the symbol, platforms, locales, includes, excludes, modifiers,
      // permissions, rules and the expanded and compacted flags stay.
      setDirectories(null);
      setFiles(null);
      setRepoDirectories(null);
      setRepoFileSets(null);
      setRepoFiles(null);
   }

   private Set<String> getValues(String name, boolean trim)
   {
      // A LinkedHashSet keeps the stored order and drops duplicates, which after trimming also
      // merges values that differ only in surrounding blanks.
      Set<String> values = new LinkedHashSet<String>();
      // The simple value is cast to a String array; an absent value gives an empty set, never
      // null.
      String[] texts = (String[]) getDataHandler().getSimpleValue(name);
      if (texts != null)
      {
         for (String text : texts)
         {
            values.add(trim ? text.trim() : text);
         }
      }
      return values;
   }

   /**
    * @param patch the id of the patch the files of the file map come from, null for none
    */
   public void setPatch(String patch)
   {
      setAttribute("patch", patch);
   }

   /**
    * @return the id of the patch the files of the file map come from, or null
    */
   public String getPatch()
   {
      return getStringAttribute("patch");
   }

   /**
    * @return true if the files of the file map come from a patch
    */
   public boolean isPatch()
   {
      // Any patch attribute that is present counts, whatever its text.
      return getPatch() != null;
   }
}
