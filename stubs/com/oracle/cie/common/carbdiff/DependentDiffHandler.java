/*
 * Stand-in for the outside com.oracle.cie.common.carbdiff.DependentDiffHandler (not served by any
 * registry): only the members GDR calls.
 */
package com.oracle.cie.common.carbdiff;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Knows the entries whose changes only matter when the entries they depend on change, such as the
 * indexes and maps of a help set: they go into a delta only if something else did.
 */
public class DependentDiffHandler
{
   /** The name endings of the dependent entries known by default (help set files and indexes). */
   private static final List<String> DEFAULT_PATTERNS =
      Arrays.asList(".hs", ".jhm", "/javahelpsearch/", "/helpindex.xml", "/helptoc.xml");

   private final Set<String> _deferred = new HashSet<String>();

   /**
    * @param entry an entry that changed
    * @param patterns name parts of the dependent entries, null for the default ones
    * @return true if the entry is a dependent one, whose inclusion is deferred
    */
   public boolean includeOnlyIfChanged(String entry, Collection<String> patterns)
   {
      if (entry == null)
         return false;
      String name = "/" + entry.replace('\\', '/').toLowerCase(Locale.ENGLISH);
      for (String pattern : patterns != null ? patterns : DEFAULT_PATTERNS)
      {
         String p = pattern.toLowerCase(Locale.ENGLISH);
         if (name.endsWith(p) || (p.endsWith("/") && name.contains(p)))
         {
            _deferred.add(entry);
            return true;
         }
      }
      return false;
   }

   /**
    * @return true if the entry was deferred by {@link #includeOnlyIfChanged}, and may now be included
    */
   public boolean verifyDependentEntry(String entry)
   {
      return _deferred.contains(entry);
   }
}
