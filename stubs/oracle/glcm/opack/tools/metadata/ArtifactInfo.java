/*
 * Stand-in for the outside oracle.glcm.opack.tools.metadata.ArtifactInfo (OPack, the patch packaging
 * tool; not served by any registry): only the members GDR reaches by reflection.
 */
package oracle.glcm.opack.tools.metadata;

/**
 * An artifact a maintenance alias maps to: its type (C component, F feature set, D distribution),
 * name and version.
 */
public class ArtifactInfo
{
   private final String _type;
   private final String _name;
   private final String _version;

   ArtifactInfo(String type, String name, String version)
   {
      _type = type;
      _name = name;
      _version = version;
   }

   public String getType()
   {
      return _type;
   }

   public String getName()
   {
      return _name;
   }

   public String getVersion()
   {
      return _version;
   }
}
