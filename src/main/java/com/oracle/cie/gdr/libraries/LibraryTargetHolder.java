package com.oracle.cie.gdr.libraries;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.Library;
import com.oracle.cie.gdr.dao.ftr.FeatureLibrary;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.helpers.ComponentHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The libraries of one feature set: the component libraries of its components, each with the
 * contribution (library target) of every component to it, and the feature set's own libraries,
 * each of which gathers the component libraries of the same name.
 */
public class LibraryTargetHolder
{
   private final FeatureSet _feature;
   private final Collection<Component> _components;
   /**
    * Insertion order keeps the component libraries, and the targets within each one, in the order
    * of the components and their libraries.
    */
   private final Map<LibraryKey, List<LibraryTarget>> _libraryTargets =
      new LinkedHashMap<LibraryKey, List<LibraryTarget>>();
   private final Map<LibraryKey, FeatureLibrary> _featureLibraries = new LinkedHashMap<LibraryKey, FeatureLibrary>();
   /**
    * Only looked up by key, so no order is kept.
    */
   private final Map<LibraryKey, List<String>> _featuresetJarLocations = new HashMap<LibraryKey, List<String>>();

   /**
    * @param feature the feature set
    * @param components its components, their library entries expanded (see
    *        {@link ComponentHelper#expandLibrary})
    * @param home the home the feature set is installed in
    */
   public LibraryTargetHolder(FeatureSet feature, Collection<Component> components, Home home)
   {
      _feature = feature;
      _components = components;
      for (Component component : components)
      {
         // A copy, so adding the extension libraries leaves the component's own list unchanged.
         List<Library> libraries = new ArrayList<Library>(component.getLibraries());
         if (component.getComponentExtensions() != null)
         {
            for (Component extension : component.getComponentExtensions())
            {
               // Extension libraries are recorded under the extending component. Their targets
               // name that component, and their keys take its version when they have none of their
               // own.
               libraries.addAll(extension.getLibraries());
            }
         }
         for (Library library : libraries)
         {
            // Libraries with equal keys from several components share one list, with one target
            // per contribution.
            LibraryKey key = createKey(library, component.getVersion());
            List<LibraryTarget> targets = _libraryTargets.get(key);
            if (targets == null)
            {
               targets = new ArrayList<LibraryTarget>();
               _libraryTargets.put(key, targets);
            }
            targets.add(new LibraryTarget(component, library, key, home));
         }
      }
      for (FeatureLibrary library : feature.getLibraries())
      {
         // A later feature set library with an equal key replaces the earlier one.
         _featureLibraries.put(createKey(library, feature.getVersion()), library);
      }
   }

   /**
    * @return the feature set
    */
   public FeatureSet getFeature()
   {
      return _feature;
   }

   /**
    * @return the component libraries
    */
   public Collection<LibraryKey> getLibraryKeys()
   {
      return _libraryTargets.keySet();
   }

   /**
    * @param type the library type
    * @param name the library name
    * @param version the library version
    * @param ignoreType true to match libraries of any type
    * @param ignoreVersion true to match libraries of any version
    * @return the component libraries that match
    */
   public Collection<LibraryKey> getLibraryKeys(LibraryType type, String name, LibraryVersion version,
                                                boolean ignoreType, boolean ignoreVersion)
   {
      List<LibraryKey> keys = new ArrayList<LibraryKey>();
      for (LibraryKey key : _libraryTargets.keySet())
      {
         // A key without a name never matches. An empty version matches every key version.
         if (key.getName() != null && key.getName().equals(name) && (ignoreType || key.getType() == type) &&
             (ignoreVersion || version.matches(key.getVersion())))
         {
            keys.add(key);
         }
      }
      return keys;
   }

   /**
    * @param key a component library
    * @return the contribution of each component to it; empty if it is not a component library
    */
   public List<LibraryTarget> getLibraryTargets(LibraryKey key)
   {
      List<LibraryTarget> targets = _libraryTargets.get(key);
      // A new list on each call for an unknown key. Adding to it registers nothing.
      return (targets != null) ? targets : new ArrayList<LibraryTarget>();
   }

   /**
    * @return the feature set libraries
    */
   public Collection<LibraryKey> getFeatureLibraryKeys()
   {
      return _featureLibraries.keySet();
   }

   /**
    * @param key a library
    * @return its feature set library definition, or null if it is not a feature set library
    */
   public FeatureLibrary getFeatureLibrary(LibraryKey key)
   {
      return _featureLibraries.get(key);
   }

   /**
    * The component libraries a feature set library gathers: those of the same name, type (unless
    * the feature set library ignores the type) and version (unless it ignores the version) that
    * are generated.
    *
    * @param key a feature set library
    * @return the targets of the gathered component libraries
    */
   public List<LibraryTarget> getFeatureLibraryTargets(LibraryKey key)
   {
      List<LibraryTarget> targets = new ArrayList<LibraryTarget>();
      for (LibraryKey componentKey : getLibraryKeys(key.getType(), key.getName(), new LibraryVersion(key.getVersion()),
                                                    key.getIgnoreType(), key.getIgnoreVersion()))
      {
         // Component libraries of type none or visibility none are not generated, so they are not
         // gathered.
         if (!componentKey.getType().isNone() && !componentKey.getVisibility().isNone())
         {
            targets.addAll(getLibraryTargets(componentKey));
         }
      }
      return targets;
   }

   /**
    * @param key a feature set library
    * @return its locations relative to its product home, or null if they are not known yet
    */
   public List<String> getFeaturesetJarLocations(LibraryKey key)
   {
      return _featuresetJarLocations.get(key);
   }

   /**
    * @param key a feature set library
    * @param jarLocations its locations relative to its product home
    */
   public void setFeaturesetJarLocations(LibraryKey key, List<String> jarLocations)
   {
      _featuresetJarLocations.put(key, jarLocations);
   }

   /**
    * @param library a feature set library of this holder, may be null
    * @param mode the operation
    * @return the product home the library is generated in: that of the first component library
    *         it gathers, else that of the first component of the feature set; empty if there is
    *         none
    */
   public String getProductHome(FeatureLibrary library, Mode mode)
   {
      for (Map.Entry<LibraryKey, FeatureLibrary> entry : _featureLibraries.entrySet())
      {
         // Compared by identity, so only a definition object held by this holder matches. A null
         // or other library falls through to "".
         if (entry.getValue() == library)
         {
            List<LibraryTarget> targets = getFeatureLibraryTargets(entry.getKey());
            if (!targets.isEmpty())
            {
               return targets.get(0).getProductHome(mode);
            }
            // Used only when no generated component library is gathered: the first component with
            // a located file map gives the product home.
            for (Component component : _components)
            {
               String productHome = LibraryTarget.getProductHome(component, mode);
               if (!productHome.isEmpty())
               {
                  return productHome;
               }
            }
         }
      }
      return "";
   }

   /**
    * @return the key of a library definition; without a version of its own the library takes the
    *         shortened version of its owner (component or feature set)
    */
   private static LibraryKey createKey(Library library, String ownerVersion)
   {
      String version = library.getVersion();
      String completeVersion = version;
      if (StringUtil.isNullOrEmpty(version, true))
      {
         // The key is named with the shortened owner version, while the complete version keeps the
         // owner's full version.
         version = ComponentHelper.getShortenedVersion(ownerVersion);
         completeVersion = ownerVersion;
      }
      return new LibraryKey(library.getType(), library.getName(), library.getExtension(), version, completeVersion,
                            library.getVisibility(), library.getIgnoreType(), library.getIgnoreVersion(),
                            library.getPomGen(), library.getHK2Gen(), library.getHK2Location(),
                            library.getOverwriteHigherVersion(), library.getSuppressManifestProperties());
   }
}
