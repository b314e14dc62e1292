/*
 * Stand-in for the outside oracle.glcm.opack.tools.metadata.MaintenanceAliasMap (OPack, the patch
 * packaging tool; not served by any registry): only the members GDR reaches by reflection.
 */
package oracle.glcm.opack.tools.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * The artifacts a maintenance alias is mapped to (or unmapped from).
 */
public class MaintenanceAliasMap
{
   private final String _action;
   private final String _key;
   private final List<ArtifactInfo> _artifacts = new ArrayList<ArtifactInfo>();

   MaintenanceAliasMap(String action, String key, List<?> artifacts)
   {
      _action = action;
      _key = key;
      for (Object artifact : artifacts)
         _artifacts.add((ArtifactInfo) artifact);
   }

   public String getAction()
   {
      return _action;
   }

   public String getKey()
   {
      return _key;
   }

   public List<ArtifactInfo> getArtifacts()
   {
      return _artifacts;
   }
}
