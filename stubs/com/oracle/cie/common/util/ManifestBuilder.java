/*
 * Stand-in for the outside com.oracle.cie.common.util.ManifestBuilder (not served by any registry):
 * only the members GDR calls.
 */
package com.oracle.cie.common.util;

import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class ManifestBuilder
{
   /**
    * @param mainAttributes the main attributes, may be null
    * @param sections the attributes of each named section, may be null
    * @return the manifest, with Manifest-Version 1.0 unless the main attributes give one
    */
   public static Manifest getManifest(Attributes mainAttributes, Map<String, Attributes> sections)
   {
      Manifest manifest = new Manifest();
      if (mainAttributes != null)
         manifest.getMainAttributes().putAll(mainAttributes);
      if (manifest.getMainAttributes().getValue(Attributes.Name.MANIFEST_VERSION) == null)
         manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
      if (sections != null)
         for (Map.Entry<String, Attributes> section : sections.entrySet())
            manifest.getEntries().put(section.getKey(), new Attributes(section.getValue()));
      return manifest;
   }
}
