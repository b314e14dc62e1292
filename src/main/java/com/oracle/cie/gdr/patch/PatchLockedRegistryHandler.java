package com.oracle.cie.gdr.patch;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.dao.rgy.Registry;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.IOException;

/**
 * Holds the lock on the registry of a home while a patch changes it. The registry is locked on
 * first use and stays locked until {@link #unlockRegistry(boolean)}; it can be locked again
 * afterwards.
 */
public class PatchLockedRegistryHandler
{
   private final Home _home;
   private boolean _locked;

   /**
    * @param home the home whose registry is changed
    */
   public PatchLockedRegistryHandler(Home home)
   {
      _home = home;
   }

   /**
    * Locks the registry of the home unless it is already locked.
    *
    * @return the locked registry, whose changes are saved by {@code unlockRegistry(true)}
    * @throws GdrException the registry cannot be locked or read
    */
   public Registry getLockedRegistry()
      throws GdrException
   {
      // A registry that is already locked, whether by this handler or by other code, is not locked
      // again. In that case _locked is not set, so unlockRegistry only releases a lock this
      // handler took itself.
      if (!_home.isRegistryLocked())
      {
         try
         {
            _home.lockRegistry();
            // This is set only after lockRegistry returns, so a failed lock leaves this handler
            // holding nothing to release.
            _locked = true;
         }
         catch (IOException | DataHandlerException e)
         {
            throw new GdrException("Unable to lock the registry of the home " + _home.getHomePath(), e);
         }
      }
      return _home.getRegistry();
   }

   /**
    * Releases the lock taken by {@link #getLockedRegistry()}; does nothing when this handler holds
    * no lock.
    *
    * @param persistChanges true to save the registry before releasing it, false to drop its changes
    * @throws GdrException the registry cannot be saved or released
    */
   public void unlockRegistry(boolean persistChanges)
      throws GdrException
   {
      // Both must hold: this handler took the lock, and the home still has it.
      if (_locked && _home.isRegistryLocked())
      {
         try
         {
            if (persistChanges)
            {
               _home.unlockRegistry();
            }
            else
            {
               _home.releaseRegistryLock();
            }
         }
         catch (IOException | DataHandlerException e)
         {
            throw new GdrException("Unable to unlock the registry of the home " + _home.getHomePath(), e);
         }
         finally
         {
            // This runs in finally so that _locked follows the home even when saving or releasing
            // throws. A lock the home still holds can then be released by a later call.
            _locked = _home.isRegistryLocked();
         }
      }
   }
}
