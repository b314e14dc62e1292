package com.oracle.cie.gdr.helpers;

import com.oracle.cie.gdr.platform.PlatformInfoHolder;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The catalogue of OUI platforms: their ids, the names and groups component file maps use to
 * target them, and the platform of the running JVM.
 */
public class PlatformInfoHelper
{
   /** The id of the generic platform, used when the running platform is not in the catalogue. */
   public static final int GENERIC_PLATFORM_ID = 2000;

   /** The group every platform belongs to. */
   public static final String ALL_PLATFORMS = "ALL_PLATFORMS";

   private static final String UNIX = "unix";
   private static final String WINDOWS = "windows";

   private static final PlatformInfoHelper _instance = new PlatformInfoHelper();

   /** platform id -> the names it answers to (its own name first, then its groups) */
   private final Map<Integer, String[]> _names = new LinkedHashMap<Integer, String[]>();
   /**
    * The generic platform has a null family.
    */
   private final Map<Integer, String> _osFamilies = new LinkedHashMap<Integer, String>();

   private PlatformInfoHelper()
   {
      // List the platform's own name first, then its operating system group.
      addPlatform(46, UNIX, "linux32", "linux");
      addPlatform(226, UNIX, "linux64", "linux");
      addPlatform(541, UNIX, "linux_aarch64", "linux");
      addPlatform(23, UNIX, "solaris_sparc64", "solaris");
      addPlatform(267, UNIX, "solaris_x64", "solaris");
      addPlatform(212, UNIX, "aix64", "aix");
      addPlatform(59, UNIX, "hpux64", "hpux");
      addPlatform(197, UNIX, "hpux_ia64", "hpux");
      addPlatform(912, WINDOWS, "win32");
      addPlatform(233, WINDOWS, "win64");
      // Generic has no family and no operating system group, so it answers only to "generic" and
      // ALL_PLATFORMS.
      addPlatform(GENERIC_PLATFORM_ID, null, "generic");
   }

   private void addPlatform(int id, String osFamily, String... names)
   {
      _names.put(id, names);
      _osFamilies.put(id, osFamily);
   }

   /**
    * @return the singleton instance
    */
   public static PlatformInfoHelper getInstance()
   {
      return _instance;
   }

   /**
    * Works out the OUI platform id of the running JVM from its os.name and os.arch.
    *
    * @return the platform id, or {@link #GENERIC_PLATFORM_ID} for a platform not in the catalogue
    */
   public int getCurrentPlatformId()
   {
      // The "" default and English case mapping mean a missing property falls through to the
      // generic id.
      String os = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
      String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ENGLISH);
      // JVMs report 64-bit x86 as either "amd64" or "x86_64".
      boolean x64 = arch.equals("amd64") || arch.equals("x86_64");
      if (os.startsWith("linux"))
      {
         if (x64)
            return 226;
         if (arch.equals("aarch64"))
            return 541;
         // This matches i386 to i686.
         if (arch.equals("x86") || arch.matches("i[3-6]86"))
            return 46;
      }
      else if (os.startsWith("windows"))
      {
         if (x64)
            return 233;
         if (arch.equals("x86"))
            return 912;
      }
      else if (os.startsWith("sunos") || os.startsWith("solaris"))
      {
         if (arch.startsWith("sparc"))
            return 23;
         if (x64)
            return 267;
      }
      else if (os.startsWith("aix"))
      {
         // Every AIX architecture maps to 212.
         return 212;
      }
      else if (os.startsWith("hp-ux"))
      {
         // Any HP-UX architecture other than ia64 maps to 59.
         return arch.startsWith("ia64") ? 197 : 59;
      }
      // Known systems on architectures not listed above, such as Linux on "ppc64", also end up
      // here.
      return GENERIC_PLATFORM_ID;
   }

   /**
    * @return the ids of all the platforms of the catalogue
    */
   public Set<Integer> getPlatformIds()
   {
      // This is a copy, so callers cannot change the catalogue. It keeps the order of addPlatform.
      return new LinkedHashSet<Integer>(_names.keySet());
   }

   /**
    * @param name a platform or group name, as component file maps use them (ignoring case)
    * @return the ids of the platforms answering to the name; empty for an unknown name
    */
   public Set<Integer> getPlatformIds(String name)
   {
      Set<Integer> ids = new LinkedHashSet<Integer>();
      for (Integer id : _names.keySet())
      {
         for (PlatformInfoHolder holder : getPlatformInfoHolders(id))
         {
            // The set adds each id once, even when several of its names match.
            if (holder.matches(name))
               ids.add(id);
         }
      }
      return ids;
   }

   /**
    * The names a platform answers to: its own name, its family group ("unix" or "windows"), its
    * operating system group (such as "linux") and {@link #ALL_PLATFORMS}.
    *
    * @param platformId an OUI platform id
    * @return the names, empty for an unknown id
    */
   public Set<PlatformInfoHolder> getPlatformInfoHolders(int platformId)
   {
      Set<PlatformInfoHolder> holders = new LinkedHashSet<PlatformInfoHolder>();
      String[] names = _names.get(platformId);
      if (names == null)
         return holders;
      String osFamily = _osFamilies.get(platformId);
      for (String name : names)
         holders.add(new PlatformInfoHolder(name, osFamily));
      if (osFamily != null)
         holders.add(new PlatformInfoHolder(osFamily, osFamily));
      // Every known id gets ALL_PLATFORMS, generic included.
      holders.add(new PlatformInfoHolder(ALL_PLATFORMS, osFamily));
      return holders;
   }

   /**
    * @param platformId an OUI platform id
    * @return true if the platform is of the windows family
    */
   public boolean isInWindowsGroup(int platformId)
   {
      // A null family (generic or an unknown id) gives false.
      return WINDOWS.equals(_osFamilies.get(platformId));
   }
}
