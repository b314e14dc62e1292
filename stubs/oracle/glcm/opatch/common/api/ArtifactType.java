/*
 * Stand-in for the outside oracle.glcm.opatch.common.api.ArtifactType (not served by any registry):
 * only the members GDR calls.
 */
package oracle.glcm.opatch.common.api;

/**
 * Kind of a file OPatch treats specially.
 */
public enum ArtifactType
{
   /** A configuration file. */
   CONFIG;

   public String getName()
   {
      return name();
   }

   /**
    * @return the type whose name is {@code name} (case ignored), or null
    */
   public static ArtifactType getArtifactType(String name)
   {
      for (ArtifactType type : values())
         if (type.getName().equalsIgnoreCase(name))
            return type;
      return null;
   }
}
