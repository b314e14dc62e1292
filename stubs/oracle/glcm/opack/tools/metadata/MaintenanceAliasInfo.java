/*
 * Stand-in for the outside oracle.glcm.opack.tools.metadata.MaintenanceAliasInfo (OPack, the patch
 * packaging tool; not served by any registry): only the members GDR reaches by reflection.
 */
package oracle.glcm.opack.tools.metadata;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A maintenance alias a patch adds or removes, with its attributes.
 */
public class MaintenanceAliasInfo
{
   private final Map<String, String> _attributes = new LinkedHashMap<String, String>();

   MaintenanceAliasInfo(String action, String key, String patchLevel, String product, String productFamily,
                        String bundleType, String version, String timestamp, String patchType)
   {
      _attributes.put("action", action);
      _attributes.put("key", key);
      _attributes.put("patch-level", patchLevel);
      _attributes.put("product", product);
      _attributes.put("product-family", productFamily);
      _attributes.put("bundle-type", bundleType);
      _attributes.put("version", version);
      _attributes.put("timestamp", timestamp);
      _attributes.put("patch-type", patchType);
   }

   /**
    * @return the attributes by name, in a fixed order
    */
   public Map<String, String> getAttributes()
   {
      return _attributes;
   }
}
