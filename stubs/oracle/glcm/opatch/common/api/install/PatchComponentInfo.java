/*
 * Stand-in for the outside oracle.glcm.opatch.common.api.install.PatchComponentInfo (the OPatch
 * host API, not served by any registry): only the members GDR calls.
 */
package oracle.glcm.opatch.common.api.install;

import java.io.File;
import java.util.Map;

/**
 * A component of a patch with the files the patch brings for it.
 */
public interface PatchComponentInfo extends ComponentInfo
{
   /**
    * @return the files of the patch (keys) and where they go in the home (values)
    */
   Map<File, File> getPatchFiles();
}
