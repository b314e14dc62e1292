package com.oracle.cie.gdr.libraries;

import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.dao.cpd.LibraryEntry;
import com.oracle.cie.gdr.dao.cpd.Selection;
import com.oracle.cie.gdr.utils.FileUtils;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

/**
 * One file a library is built from: a product home of a home and a path under it, with the
 * library entry that selected it (whether the file is exploded into the library, with its parent
 * directory or not, and which of its entries are included). Two locations are equal when they
 * name the same file of the same home.
 */
public class LibraryEntryLocation
{
   private final LibraryEntry _entry;
   private final LibraryTarget _libraryTarget;
   private final Home _home;
   private final String _productHome;
   private final String _path;

   /**
    * @param entry the library entry that selected the file; explode and include-parent default to
    *        false
    * @param libraryTarget the library target the file belongs to, may be null
    * @param home the home the file is in
    * @param productHome the product home, relative to the home, may be null or empty
    * @param path the path of the file under the product home
    */
   public LibraryEntryLocation(LibraryEntry entry, LibraryTarget libraryTarget, Home home, String productHome,
                               String path)
   {
      // The explode and include-parent defaults below are set on this new entry, not on the one
      // passed in.
      _entry = new LibraryEntry(entry.getDataHandler().copy());
      if (_entry.getExplode() == null)
      {
         _entry.setExplode(Boolean.FALSE);
      }
      if (_entry.getIncludeParent() == null)
      {
         _entry.setIncludeParent(Boolean.FALSE);
      }
      _libraryTarget = libraryTarget;
      _home = home;
      // A null product home becomes empty, so a null and an empty product home name the same
      // location.
      _productHome = (productHome != null) ? productHome : "";
      _path = path;
   }

   /**
    * @return the library entry that selected the file, with explode and include-parent set
    */
   public LibraryEntry getEntry()
   {
      return _entry;
   }

   /**
    * @return the entries of the file (an archive) included in the library; empty for all
    */
   public List<Selection> getIncludes()
   {
      return _entry.getIncludes();
   }

   /**
    * @return the entries of the file (an archive) left out of the library; empty for none
    */
   public List<Selection> getExcludes()
   {
      return _entry.getExcludes();
   }

   /**
    * @return the library target the file belongs to, or null
    */
   public LibraryTarget getLibraryTarget()
   {
      return _libraryTarget;
   }

   /**
    * @return the home the file is in
    */
   public Home getHome()
   {
      return _home;
   }

   /**
    * @return the product home, relative to the home; empty if there is none
    */
   public String getProductHome()
   {
      return _productHome;
   }

   /**
    * @return the path of the file under the product home
    */
   public String getPath()
   {
      return _path;
   }

   /**
    * @return the path of the file relative to the home, with the platform's separators
    */
   public String getFullPath()
   {
      // For example, product home "oracle_common" and path "modules/a.jar" give
      // "oracle_common/modules/a.jar" before formatting; with an empty product home the path is
      // used alone.
      return FileUtils.formatPath(_productHome.isEmpty() ? _path : _productHome + "/" + _path);
   }

   /**
    * @return the path of the file relative to the home
    */
   @Override
   public String toString()
   {
      return getFullPath();
   }

   @Override
   public boolean equals(Object o)
   {
      if (this == o)
      {
         return true;
      }
      if (!(o instanceof LibraryEntryLocation))
      {
         return false;
      }
      LibraryEntryLocation other = (LibraryEntryLocation) o;
      // The entry and the library target are ignored. Two locations of the same file with
      // different includes are therefore equal, and a set keeps only the first one added. A
      // location with a null home equals only others with a null home.
      return Objects.equals(getHomePath(), other.getHomePath()) && getFullPath().equals(other.getFullPath());
   }

   @Override
   public int hashCode()
   {
      // Uses the same fields as equals, which hash-based sets rely on.
      return Objects.hash(getHomePath(), getFullPath());
   }

   private Path getHomePath()
   {
      return (_home != null) ? _home.getHomePath() : null;
   }
}
