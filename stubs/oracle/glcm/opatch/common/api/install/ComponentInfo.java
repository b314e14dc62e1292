/*
 * Stand-in for the outside oracle.glcm.opatch.common.api.install.ComponentInfo (the OPatch host
 * API, not served by any registry): only the members GDR calls.
 */
package oracle.glcm.opatch.common.api.install;

/**
 * A component of a home or of a patch, by name, version and patch level. Component infos are
 * equal when their names, versions and patch levels are.
 */
public interface ComponentInfo
{
   String getName();

   String getVersion();

   /**
    * @return the patch level, or null
    */
   String getPatchLevel();
}
