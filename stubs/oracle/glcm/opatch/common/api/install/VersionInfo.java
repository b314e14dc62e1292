/*
 * Stand-in for the outside oracle.glcm.opatch.common.api.install.VersionInfo (the OPatch host API,
 * not served by any registry): GDR only creates it.
 */
package oracle.glcm.opatch.common.api.install;

/**
 * The version of the installer of a home and the operations it supports.
 */
public class VersionInfo
{
   private final String _version;
   private final boolean _applySupported;
   private final boolean _rollbackSupported;

   VersionInfo(String version, boolean applySupported, boolean rollbackSupported)
   {
      _version = version;
      _applySupported = applySupported;
      _rollbackSupported = rollbackSupported;
   }
}
