package com.oracle.cie.gdr;

import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.pch.Patch;
import com.oracle.cie.gdr.dao.rgy.Registry;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * What stands for a home while the installer updates itself: per home directory, the bootstrap
 * components and patches the installer cached, and the registry built for them.
 */
public final class DummyHome
{
   private static final DummyHome _instance = new DummyHome();

   /**
    * Keyed by the normalized absolute path, so different spellings of one home directory share
    * entries.
    */
   private final Map<Path, Set<ComponentReference>> _bootstrapComponents = new HashMap<Path, Set<ComponentReference>>();
   private final Map<Path, Collection<Patch>> _patches = new HashMap<Path, Collection<Patch>>();
   private final Map<Path, Registry> _registries = new HashMap<Path, Registry>();

   private DummyHome()
   {
   }

   /**
    * @return the shared instance
    */
   public static DummyHome getInstance()
   {
      return _instance;
   }

   /**
    * @param homeDir the home directory
    * @return true if bootstrap components are cached for the home
    */
   public synchronized boolean hasCachedBootstrapComponents(File homeDir)
   {
      return _bootstrapComponents.containsKey(getKey(homeDir));
   }

   /**
    * @param homeDir the home directory
    * @return the bootstrap components cached for the home, or null if none were cached
    */
   public synchronized Set<ComponentReference> getCachedBootstrapComponents(File homeDir)
   {
      // Returns the stored set itself, not a copy, so changes the caller makes reach the cache.
      return _bootstrapComponents.get(getKey(homeDir));
   }

   /**
    * @param homeDir the home directory
    * @return the patches cached for the home; empty if none were cached
    */
   public synchronized Collection<Patch> getCachedPatches(File homeDir)
   {
      Collection<Patch> patches = _patches.get(getKey(homeDir));
      // A copy that is never null, so callers cannot change the cache.
      return patches != null ? new ArrayList<Patch>(patches) : new ArrayList<Patch>();
   }

   /**
    * @param homeDir the home directory
    * @param registry the registry built for the home's cached components
    */
   public synchronized void setRegistry(File homeDir, Registry registry)
   {
      _registries.put(getKey(homeDir), registry);
   }

   private static Path getKey(File homeDir)
   {
      // Relative paths resolve against the working directory. normalize drops "." and ".." (so
      // "/a/../b" becomes "/b") but does not follow symbolic links.
      return homeDir.getAbsoluteFile().toPath().normalize();
   }
}
