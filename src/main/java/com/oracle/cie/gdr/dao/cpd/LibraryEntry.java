package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.nio.NioHelper;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * An entry of a library: selects files of the component by name, wildcard, regular expression,
 * path matcher (e.g. "glob:**&#47;*.jar") or the id of the file entry, optionally with includes
 * that select the content inside a selected directory or archive. Two entries are equal when they
 * have the same name.
 */
public class LibraryEntry extends SelectionRefId
{
   public LibraryEntry(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * Creates a new, empty library entry.
    */
   public LibraryEntry()
   {
      this(ComponentHelper.getInstance().create("entry"));
   }

   /**
    * @return the path matcher ("syntax:pattern", glob if no syntax is given), or null
    */
   public String getPathMatcher()
   {
      return getStringAttribute("pathmatcher");
   }

   /**
    * @param pathMatcher the path matcher; null removes it
    */
   public void setPathMatcher(String pathMatcher)
   {
      setAttribute("pathmatcher", pathMatcher);
   }

   /**
    * @return whether a selected archive is exploded into the library, or null if not given
    */
   public Boolean getExplode()
   {
      return getOptionalBooleanAttribute("explode");
   }

   /**
    * @param explode whether a selected archive is exploded into the library; null removes it
    */
   public void setExplode(Boolean explode)
   {
      setAttribute("explode", explode);
   }

   /**
    * @return whether the parent directory of the selection is part of the library, or null if not
    *         given
    */
   public Boolean getIncludeParent()
   {
      return getOptionalBooleanAttribute("include-parent");
   }

   /**
    * @param includeParent whether the parent directory is part of the library; null removes it
    */
   public void setIncludeParent(Boolean includeParent)
   {
      setAttribute("include-parent", includeParent);
   }

   /**
    * @return the selections of the content of the selected file that are included; empty for all
    */
   public List<Selection> getIncludes()
   {
      return getComplexValueWrappedList("include", Selection.class);
   }

   /**
    * @return the selections of the content of the selected file that are left out; empty for none
    */
   public List<Selection> getExcludes()
   {
      return getComplexValueWrappedList("exclude", Selection.class);
   }

   /**
    * @param includes the selections of the content of the selected file; null removes them all
    */
   public void setIncludes(List<Selection> includes)
   {
      setComplexValueWrappedList("include", includes);
   }

   /**
    * @return true if none of name, wildcard, regex, path matcher and ref id is given
    */
   public boolean isEmpty()
   {
      return StringUtil.isNullOrEmpty(getName(), true) && StringUtil.isNullOrEmpty(getWildcard(), true) &&
             StringUtil.isNullOrEmpty(getRegex(), true) && StringUtil.isNullOrEmpty(getPathMatcher(), true) &&
             StringUtil.isNullOrEmpty(getRefId(), true);
   }

   /**
    * @param value the destination of a file or directory of the component
    * @param id the id of its entry, may be null
    * @return true if the path matcher (if any) and the other criteria select the destination
    */
   @Override
   public boolean matches(String value, String id)
   {
      String pathMatcher = getPathMatcher();
      // A path matcher only narrows the selection: when one is given and fails, the entry does not
      // match whatever name, wildcard, regex or ref id say; when none is given the superclass
      // criteria alone decide.
      if (!StringUtil.isNullOrEmpty(pathMatcher, true))
      {
         String syntaxAndPattern = pathMatcher.trim();
         if (syntaxAndPattern.indexOf(':') < 0)
         {
            syntaxAndPattern = "glob:" + syntaxAndPattern;
         }
         // A null destination fails whenever a path matcher is set. The matcher comes from the
         // default file system, so separator handling follows the running platform; an unknown
         // syntax throws UnsupportedOperationException and a malformed pattern throws
         // PatternSyntaxException.
         if ((value == null) ||
             !FileSystems.getDefault().getPathMatcher(syntaxAndPattern).matches(NioHelper.getInstance().getPath(value)))
         {
            return false;
         }
      }
      return super.matches(value, id);
   }

   /**
    * Expands the includes of this entry against the content of a source: the files under a
    * directory, or the entries of an archive.
    *
    * @param source the source directory or archive of a selected file, may be null
    * @return null if the entry has no includes; otherwise one selection by exact name (the path
    *         relative to the source) for each content item that an include selects, possibly none
    * @throws GdrException if the source cannot be read
    */
   public List<Selection> expandIncludes(String source) throws GdrException
   {
      List<Selection> includes = getComplexValueWrappedList("include", Selection.class);
      // Null, not an empty list, marks an entry without includes, so callers can tell "take the
      // whole source" from "the includes selected nothing".
      if (includes.isEmpty())
      {
         return null;
      }
      List<Selection> expanded = new ArrayList<Selection>();
      // The content is listed once; each name is then tested against the includes in their order.
      for (String name : getContentNames(source))
      {
         for (Selection include : includes)
         {
            if (include.matches(name))
            {
               // Each selection holds the exact relative name, e.g. "META-INF/MANIFEST.MF", and is
               // created with the helper for the class loader of this object.
               Selection selection = new Selection(ComponentHelper.getInstance(getObjectClassLoader()).create("include"));
               selection.setName(name);
               expanded.add(selection);
               // Stops at the first include that selects the name, so a name selected by several
               // includes is added only once.
               break;
            }
         }
      }
      return expanded;
   }

   private Boolean getOptionalBooleanAttribute(String name)
   {
      String value = getStringAttribute(name);
      // Absent gives null; present text is trimmed and parsed ignoring letter case, so only "true"
      // reads as true and any other text as false.
      return (value != null) ? Boolean.valueOf(value.trim()) : null;
   }

   /**
    * @return the relative paths ('/' separated) of the files under a directory or of the file
    *         entries of an archive; empty if the source is neither
    */
   private static List<String> getContentNames(String source) throws GdrException
   {
      List<String> names = new ArrayList<String>();
      // A null or blank source yields no names rather than an error.
      if (StringUtil.isNullOrEmpty(source, true))
      {
         return names;
      }
      Path path = NioHelper.getInstance().getPath(source);
      try
      {
         // A directory is walked and a regular file is read as a zip archive; anything else, such
         // as a missing path, gives no names.
         if (Files.isDirectory(path))
         {
            // Closing the stream from Files.walk releases the directory handles it keeps open.
            try (Stream<Path> files = Files.walk(path))
            {
               // Only regular files are listed, not directories; backslashes become '/', so
               // "a\b.txt" is reported as "a/b.txt", the same form archive entries use.
               files.filter(Files::isRegularFile)
                    .forEach(f -> names.add(path.relativize(f).toString().replace('\\', '/')));
            }
         }
         else if (Files.isRegularFile(path))
         {
            // A regular file that is not a zip archive makes ZipFile throw a ZipException, an
            // IOException that is reported below as a GdrException.
            try (ZipFile archive = new ZipFile(path.toFile()))
            {
               Enumeration<? extends ZipEntry> entries = archive.entries();
               while (entries.hasMoreElements())
               {
                  ZipEntry entry = entries.nextElement();
                  if (!entry.isDirectory())
                  {
                     // Entry names are used as stored in the archive, already '/' separated.
                     names.add(entry.getName());
                  }
               }
            }
         }
      }
      catch (IOException e)
      {
         // The IOException is kept as the cause, so the underlying reason stays visible.
         throw new GdrException("Unable to read the content of " + source, e);
      }
      return names;
   }

   @Override
   public boolean equals(Object o)
   {
      if (this == o)
      {
         return true;
      }
      if ((o == null) || (getClass() != o.getClass()))
      {
         return false;
      }
      // Equality rests on the name only: entries with the same name but a different wildcard, path
      // matcher, includes or explode flag are equal, and two entries without a name are equal too.
      String name = getName();
      String thatName = ((LibraryEntry) o).getName();
      return (name != null) ? name.equals(thatName) : (thatName == null);
   }

   @Override
   public int hashCode()
   {
      // Must agree with equals: the same name gives the same hash, and no name hashes to 0.
      String name = getName();
      return (name != null) ? name.hashCode() : 0;
   }
}
