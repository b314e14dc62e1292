/*
 * Stand-in for the outside oracle.glcm.opack.tools.metadata.PatchingAction (OPack, the patch
 * packaging tool; not served by any registry): only the members GDR reaches by reflection.
 */
package oracle.glcm.opack.tools.metadata;

/**
 * An action a patch takes on a component's file: {@code jar} (inject the entry into its archive) or
 * {@code copy} (copy the file, with the version of the action).
 */
public class PatchingAction
{
   private final String _type;
   private final String _path;
   private final String _version;

   PatchingAction(String type, String path, String version)
   {
      _type = type;
      _path = path;
      _version = version;
   }

   public String getType()
   {
      return _type;
   }

   public String getPath()
   {
      return _path;
   }

   /**
    * @return the version of a copy action, null for a jar action
    */
   public String getVersion()
   {
      return _version;
   }
}
