package com.oracle.cie.gdr.patch;

import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.nio.NioHelper;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.nio.file.Path;

/**
 * A factory to create PatchHandlerImpl instances
 */
public class PatchHandlerFactory
{
   /**
    * Create the patch handler -- PatchHandlerImpl
    *
    * @param home  The home to handle
    *
    * @exception GdrException  if any issues are found creating the patch handler
    */
   public static PatchHandler getPatchHandler (File home)
      throws GdrException
   {
      // Converts the File to a Path through NioHelper and delegates.
      return getPatchHandler(NioHelper.getInstance().getPath(home));
   }
   
   /**
    * Create the patch handler -- PatchHandlerImpl
    *
    * @param home  The home to handle
    *
    * @exception GdrException  if any issues are found creating the patch handler
    */
   public static PatchHandler getPatchHandler (Path home)
      throws GdrException
   {
      PatchHandler ret = null;
      
      try
      {
         ret = new PatchHandlerImpl(home);
      }
      catch (GdrException ge)
      {
         throw ge;
      }
      catch (Exception ex)
      {
         throw new GdrException("Failed to create patch handler for home "+home, ex);
      }
      
      return ret;
   }
   
   /**
    * Create the patch handler -- PatchHandlerImpl
    *
    * @param home  The home to handle
    *
    * @exception GdrException  if any issues are found creating the patch handler
    */
   public static PatchHandler getPatchHandler (Home home)
      throws GdrException
   {
      PatchHandler ret = null;
      
      try
      {
         ret = new PatchHandlerImpl(home);
      }
      catch (GdrException ge)
      {
         throw ge;
      }
      catch (Exception ex)
      {
         throw new GdrException("Failed to create patch handler for home "+home, ex);
      }
      
      return ret;
   }
}
