package com.oracle.cie.gdr.libraries;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.Library;
import com.oracle.cie.gdr.dao.cpd.LibraryEntry;
import com.oracle.cie.gdr.utils.FileUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The contribution of one component to a library: the component's library definition, whose
 * (expanded) entries name the component's installed files, and where the library is generated.
 */
public class LibraryTarget
{
   private final Component _component;
   private final Library _library;
   private final LibraryKey _key;
   private final Home _home;
   /**
    * Null until setLibraryJarLocations is called.
    */
   private List<String> _libraryJarLocations;

   /**
    * @param component the component
    * @param library the library definition of the component, its entries expanded to the
    *        destinations of the component's files
    * @param key the library the definition contributes to
    * @param home the home the component is installed in
    */
   public LibraryTarget(Component component, Library library, LibraryKey key, Home home)
   {
      _component = component;
      _library = library;
      _key = key;
      _home = home;
   }

   /**
    * @return the component
    */
   public Component getComponent()
   {
      return _component;
   }

   /**
    * @return the library definition of the component
    */
   public Library getLibrary()
   {
      return _library;
   }

   /**
    * @return the library the definition contributes to
    */
   public LibraryKey getKey()
   {
      return _key;
   }

   /**
    * @return the version the library is named with
    */
   public LibraryVersion getVersion()
   {
      // This is the version the library is named with, which may be the owner's shortened version.
      // getCompleteVersion keeps the full one.
      return new LibraryVersion(_key.getVersion());
   }

   /**
    * @return the full version of the library
    */
   public String getCompleteVersion()
   {
      return _key.getCompleteVersion();
   }

   /**
    * @return the locations of the library relative to its product home, or null if they are not
    *         known yet
    */
   public List<String> getLibraryJarLocations()
   {
      return _libraryJarLocations;
   }

   /**
    * @param libraryJarLocations the locations of the library relative to its product home
    */
   public void setLibraryJarLocations(List<String> libraryJarLocations)
   {
      _libraryJarLocations = libraryJarLocations;
   }

   /**
    * @param mode the operation
    * @return the product home the library is generated in: the directory of the component's first
    *         located file map; empty if there is none (always, when packaging)
    */
   public String getProductHome(Mode mode)
   {
      return getProductHome(_component, mode);
   }

   /**
    * @param mode the operation
    * @return the files the library is built from, one per entry of the library definition, each
    *         under the product home of the component file map it was installed from
    */
   public Collection<LibraryEntryLocation> getEntryLocations(Mode mode)
   {
      List<LibraryEntryLocation> entryLocations = new ArrayList<LibraryEntryLocation>();
      for (LibraryEntry entry : _library.getEntries())
      {
         // Normalized to "/" separators so that the prefix test below compares like with like.
         String dest = FileUtils.formatPath(entry.getName(), "/");
         String productHome = "";
         // When packaging, no location counts, so every entry keeps its whole destination as its
         // path and gets an empty product home.
         if (!mode.isPackagingMode() && _component.getComponentTargets() != null)
         {
            // the longest location the destination is under
            for (ComponentTarget target : _component.getComponentTargets())
            {
               String location = target.getLocation();
               // The trailing "/" stops "lib" from matching "library/a.jar". The length test lets
               // a nested file map win over its parent: for "oracle_common/modules/a.jar",
               // "oracle_common/modules" beats "oracle_common".
               if (!StringUtil.isNullOrEmpty(location, true) && location.length() > productHome.length() &&
                   dest.startsWith(FileUtils.formatPath(location, "/") + "/"))
               {
                  productHome = location;
               }
            }
         }
         // The product home and its separator are cut off the destination. For example,
         // "oracle_common/modules/a.jar" under "oracle_common" gives "modules/a.jar". With no
         // matching location, the whole destination is the path.
         String path = productHome.isEmpty() ? dest : dest.substring(productHome.length() + 1);
         entryLocations.add(new LibraryEntryLocation(entry, this, _home, productHome, path));
      }
      return entryLocations;
   }

   /**
    * @return the directory of the first located file map of a component; empty if there is none
    *         (always, when packaging)
    */
   static String getProductHome(Component component, Mode mode)
   {
      if (!mode.isPackagingMode() && component.getComponentTargets() != null)
      {
         for (ComponentTarget target : component.getComponentTargets())
         {
            // Blank locations are skipped. The first non-blank one in file map order wins, not the
            // longest.
            if (!StringUtil.isNullOrEmpty(target.getLocation(), true))
            {
               return target.getLocation();
            }
         }
      }
      return "";
   }
}
