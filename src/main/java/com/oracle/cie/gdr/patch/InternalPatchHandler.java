package com.oracle.cie.gdr.patch;

import com.oracle.cie.gdr.dao.rgy.Registry;
import com.oracle.cie.gdr.dao.rgy.SessionAction;
import com.oracle.cie.gdr.dao.rgy.SessionInfo;
import com.oracle.cie.gdr.utils.GdrException;

import java.nio.file.Path;

/**
 * @see PatchHandler
 */
public interface InternalPatchHandler extends PatchHandler
{
   /**
    * @see PatchHandlerImpl#getLockedRegistry()
    */
   public Registry getLockedRegistry ()
      throws GdrException;
   
   /**
    * @see PatchHandlerImpl#getRegistrySession()
    */
   public SessionInfo getRegistrySession ()
      throws GdrException;

   /**
    * @see PatchHandlerImpl#getRegistrySession(SessionAction)
    */
   public SessionInfo getRegistrySession (SessionAction action)
      throws GdrException;

   /**
    * @see PatchHandlerImpl#addCreatedFile(Path)
    */
   public void addCreatedFile (Path path);
}
