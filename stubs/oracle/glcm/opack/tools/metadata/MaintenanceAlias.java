/*
 * Stand-in for the outside oracle.glcm.opack.tools.metadata.MaintenanceAlias (OPack, the patch
 * packaging tool; not served by any registry): only the members GDR reaches by reflection.
 */
package oracle.glcm.opack.tools.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The maintenance aliases a patch adds or removes, and their mappings.
 */
public class MaintenanceAlias
{
   private final List<MaintenanceAliasInfo> _infos = new ArrayList<MaintenanceAliasInfo>();
   private final List<MaintenanceAliasMap> _maps = new ArrayList<MaintenanceAliasMap>();

   MaintenanceAlias()
   {
   }

   public void addMaintenanceAliasInfo(MaintenanceAliasInfo info)
   {
      _infos.add(info);
   }

   public void addMaintenanceAliasMap(MaintenanceAliasMap map)
   {
      _maps.add(map);
   }

   public List<MaintenanceAliasInfo> getMaintenanceAliasInfos()
   {
      return Collections.unmodifiableList(_infos);
   }

   public List<MaintenanceAliasMap> getMaintenanceAliasMaps()
   {
      return Collections.unmodifiableList(_maps);
   }
}
