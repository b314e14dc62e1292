package com.oracle.cie.gdr.patch;

import com.oracle.cie.common.util.IObjectStore;
import com.oracle.cie.gdr.utils.GdrException;

import java.util.Map;

/**
 * A hook the patching tool gives to a {@link PatchHandler} to take part in the string
 * substitutions run on the files a patch changes.
 */
public interface StringSubsEnvHandler
{
   /**
    * Adds the variables of the patching environment before the first substitution is run.
    *
    * @param globalObjectStore the store of the global variables
    * @throws GdrException the variables cannot be added
    */
   public void initVariables(IObjectStore globalObjectStore)
      throws GdrException;

   /**
    * Gives the copies of files made as backups the permissions they need.
    *
    * @param backupFiles the paths of the original files (keys) and of their copies (values)
    */
   public void fixBackupPermissions(Map<String, String> backupFiles);
}
