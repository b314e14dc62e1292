package com.oracle.cie.gdr.external.impl;

import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.external.BugInfo;
import com.oracle.cie.gdr.external.Component;
import com.oracle.cie.gdr.external.InventoryException;
import com.oracle.cie.gdr.external.Patch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * A component of a meta-data home, known by its name and version.
 */
public class ComponentImpl implements Component
{
   private final String _name;
   private final String _version;
   private final MetaDataHome _metaDataHome;
   private final Mode _mode;
   private com.oracle.cie.gdr.dao.cpd.BugInfo _bugInfo;

   private ComponentImpl(String name, String version, MetaDataHome metaDataHome, Mode mode)
   {
      _name = name;
      _version = version;
      _metaDataHome = metaDataHome;
      _mode = mode;
   }

   /**
    * @param name the component name
    * @param version the component version
    * @param metaDataHome the meta-data home the component belongs to
    * @param mode the mode the meta-data is read for
    * @return a new component
    */
   public static Component newInstance(String name, String version, MetaDataHome metaDataHome, Mode mode)
   {
      return new ComponentImpl(name, version, metaDataHome, mode);
   }

   /**
    * Wraps component references, taking the components of the meta-data home from the cache when
    * they are there and caching the new ones.
    *
    * @param references the component references
    * @param metaDataHome the meta-data home the components belong to
    * @param mode the mode the meta-data is read for
    * @return the components, each once
    * @throws InventoryException the cache cannot be used
    */
   static Collection<Component> getComponents(Collection<ComponentReference> references, MetaDataHome metaDataHome,
                                              Mode mode)
      throws InventoryException
   {
      // With equality on name and version, a repeated reference yields one component, kept in
      // first-seen order.
      Collection<Component> components = new LinkedHashSet<Component>();
      for (ComponentReference reference : references)
      {
         Component component =
            InventoryCache.getInstance().getComponent(metaDataHome, reference.getName(), reference.getVersion());
         // On a miss the new wrapper is cached, so the first caller's mode sticks for every later
         // hit on this name and version.
         if (component == null)
         {
            component = newInstance(reference.getName(), reference.getVersion(), metaDataHome, mode);
            InventoryCache.getInstance().putComponent(metaDataHome, component);
         }
         components.add(component);
      }
      return components;
   }

   @Override
   public String getName()
   {
      return _name;
   }

   @Override
   public String getVersion()
   {
      return _version;
   }

   @Override
   public BugInfo getBugInfo()
   {
      return _bugInfo;
   }

   /**
    * @param bugInfo the bugs fixed in the component, may be null
    */
   public void setBugInfo(com.oracle.cie.gdr.dao.cpd.BugInfo bugInfo)
   {
      _bugInfo = bugInfo;
   }

   /**
    * The patches of the home the meta-data home belongs to that name this component; none when no
    * home has been loaded for the meta-data home.
    */
   @Override
   public Collection<Patch> getPatches() throws InventoryException
   {
      Collection<Patch> patches = new ArrayList<Patch>();
      // Patches are read only through a home already held by the cache; nothing is loaded here.
      Home home = InventoryCache.getInstance().getHome(_metaDataHome);
      if (home == null)
      {
         return patches;
      }
      try
      {
         // A new data access component is built from the name and version as the key to look up
         // the home's patches.
         for (com.oracle.cie.gdr.dao.pch.Patch patch : home.getInstalledPatches(
            new com.oracle.cie.gdr.dao.cpd.Component(_name, _version, home.getClassLoader())))
         {
            // Patch wrappers are cached by patch id only, so two builds with the same patch id
            // share whichever wrapper was made first.
            Patch wrapper = InventoryCache.getInstance().getPatch(_metaDataHome, patch.getPatchId());
            if (wrapper == null)
            {
               wrapper = new PatchImpl(patch, _metaDataHome, _mode);
               InventoryCache.getInstance().putPatch(_metaDataHome, wrapper);
            }
            patches.add(wrapper);
         }
      }
      catch (Exception exception)
      {
         // Any failure discards the patches gathered so far.
         throw new InventoryException(exception);
      }
      return patches;
   }

   @Override
   public boolean equals(Object o)
   {
      if (this == o)
      {
         return true;
      }
      if (!(o instanceof ComponentImpl))
      {
         return false;
      }
      ComponentImpl that = (ComponentImpl) o;
      // The meta-data home, mode and bug info are ignored, so like-named components of two homes
      // are equal.
      return _name.equals(that._name) && _version.equals(that._version);
   }

   @Override
   public int hashCode()
   {
      // Built from the same two fields as equals, so equal components hash alike.
      return 31 * _name.hashCode() + _version.hashCode();
   }
}
