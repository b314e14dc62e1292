/*
 * Stand-in for the outside oracle.glcm.opack.tools.metadata.MetadataFactory (OPack, the patch
 * packaging tool; not served by any registry): only the members GDR reaches by reflection.
 */
package oracle.glcm.opack.tools.metadata;

import java.util.List;

/**
 * Makes the pieces of a metadata patch.
 */
public class MetadataFactory
{
   private static final MetadataFactory _instance = new MetadataFactory();

   public static MetadataFactory getInstance()
   {
      return _instance;
   }

   /**
    * @param optReq R for a required component, O for an optional one
    */
   public Component createComponent(String name, String version, String patchLevel, String optReq)
   {
      return new Component(name, version, patchLevel, optReq);
   }

   /**
    * @param path the archive entry injected
    */
   public PatchingAction createJarAction(String path)
   {
      return new PatchingAction("jar", path, null);
   }

   /**
    * @param path the file copied, relative to the home
    */
   public PatchingAction createCopyAction(String path, String version)
   {
      return new PatchingAction("copy", path, version);
   }

   public MaintenanceAlias createMaintenanceAlias()
   {
      return new MaintenanceAlias();
   }

   /**
    * @param action the short name of the action (add or remove)
    */
   public MaintenanceAliasInfo createMaintenanceAliasInfo(String action, String key, String patchLevel, String product,
                                                          String productFamily, String bundleType, String version,
                                                          String timestamp, String patchType)
   {
      return new MaintenanceAliasInfo(action, key, patchLevel, product, productFamily, bundleType, version, timestamp,
                                      patchType);
   }

   /**
    * @param type C for a component, F for a feature set, D for a distribution
    */
   public ArtifactInfo createArtifactInfo(String type, String name, String version)
   {
      return new ArtifactInfo(type, name, version);
   }

   /**
    * @param artifacts the {@link ArtifactInfo}s mapped
    */
   public MaintenanceAliasMap createMaintenanceAliasMap(String action, String key, List<?> artifacts)
   {
      return new MaintenanceAliasMap(action, key, artifacts);
   }
}
