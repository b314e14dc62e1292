package com.oracle.cie.gdr.merger;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Merges the manifests of the jars being merged.
 */
public class ManifestMerger
{
   private ManifestMerger()
   {
   }

   /**
    * Merges the main attributes and the entry sections of the jars' manifests. Manifest-Version
    * and Created-By describe each manifest itself and are not merged (Manifest-Version 1.0 is
    * set). An attribute the jars give different values is settled by the resolver. The extra
    * attributes are set last, replacing merged ones.
    *
    * @param jars the jars being merged
    * @param resolver the resolver of conflicting attributes
    * @param extra the attributes to add, may be null
    * @return the merged manifest
    * @throws MergeException if the resolver refuses a conflict
    * @throws IOException if a manifest cannot be read
    */
   public static Manifest mergeManifests(List<LibraryJarHelper> jars, IManifestConflictResolver resolver,
                                         Attributes extra)
      throws MergeException, IOException
   {
      Manifest merged = new Manifest();
      // This is set first, and merge skips each jar's own Manifest-Version, so the result reads
      // 1.0 unless extra carries another value.
      merged.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
      for (LibraryJarHelper jar : jars)
      {
         Manifest manifest = jar.getJar().getManifest();
         // A jar without a manifest adds nothing and cannot conflict.
         if (manifest != null)
         {
            merge(merged.getMainAttributes(), manifest.getMainAttributes(), "", resolver);
            for (Map.Entry<String, Attributes> section : manifest.getEntries().entrySet())
            {
               // Sections are matched by entry name across jars; the first jar to name a section
               // creates it.
               Attributes mergedSection = merged.getAttributes(section.getKey());
               if (mergedSection == null)
               {
                  mergedSection = new Attributes();
                  merged.getEntries().put(section.getKey(), mergedSection);
               }
               // The prefix puts the section name before the attribute name handed to the
               // resolver, as in "a/B.class: Sealed".
               merge(mergedSection, section.getValue(), section.getKey() + ": ", resolver);
            }
         }
      }
      if (extra != null)
      {
         // These are applied after all merging, so an extra attribute overrides a merged one
         // without consulting the resolver.
         merged.getMainAttributes().putAll(extra);
      }
      return merged;
   }

   private static void merge(Attributes merged, Attributes attributes, String prefix,
                             IManifestConflictResolver resolver)
      throws MergeException
   {
      for (Map.Entry<Object, Object> attribute : attributes.entrySet())
      {
         Attributes.Name name = (Attributes.Name) attribute.getKey();
         // Attributes.Name compares without regard to case, so "created-by" is skipped as well.
         if (Attributes.Name.MANIFEST_VERSION.equals(name) || new Attributes.Name("Created-By").equals(name))
         {
            continue;
         }
         String value = (String) attribute.getValue();
         String mergedValue = merged.getValue(name);
         if (mergedValue == null)
         {
            // The first jar to give an attribute sets it; later jars giving an equal value leave
            // it unchanged.
            merged.put(name, value);
         }
         else if (!mergedValue.equals(value))
         {
            // Conflicts are settled pairwise in jar order: the resolver weighs the value merged so
            // far against the next jar's value.
            merged.put(name, resolver.resolve(prefix + name, mergedValue, value));
         }
      }
   }
}
