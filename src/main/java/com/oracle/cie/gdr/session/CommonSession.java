package com.oracle.cie.gdr.session;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.nio.NioHelper;
import com.oracle.cie.gdr.services.ServiceHolder;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Set;

/**
 * What every session on an Oracle home works with: the meta-data home the components come from,
 * the target home and the services (variables, platforms) of the operation.
 */
public class CommonSession
{
   private final MetaDataHome _metaDataHome;
   private final ServiceHolder _serviceHolder;
   /**
    * Not final: setHome replaces it.
    */
   private Home _home;

   /**
    * @param metaDataHome the meta-data home the components come from
    * @param homeDir the target Oracle home directory; it need not exist yet
    * @param platforms the OUI ids of the platforms the session is for
    * @param locales the ids of the locales the session is for
    * @throws GdrException the home cannot be used
    * @throws IOException the home's registry cannot be read
    * @throws DataHandlerException the home's registry cannot be parsed
    */
   public CommonSession(MetaDataHome metaDataHome, File homeDir, Set<Integer> platforms, Set<Integer> locales)
      throws GdrException, IOException, DataHandlerException
   {
      this(metaDataHome, NioHelper.getInstance().getPath(homeDir), platforms, locales);
   }

   /**
    * @param metaDataHome the meta-data home the components come from
    * @param homeDir the target Oracle home directory; it need not exist yet
    * @param platforms the OUI ids of the platforms the session is for
    * @param locales the ids of the locales the session is for
    * @throws GdrException the home cannot be used
    * @throws IOException the home's registry cannot be read
    * @throws DataHandlerException the home's registry cannot be parsed
    */
   public CommonSession(MetaDataHome metaDataHome, Path homeDir, Set<Integer> platforms, Set<Integer> locales)
      throws GdrException, IOException, DataHandlerException
   {
      _metaDataHome = metaDataHome;
      // Reads the home's registry, which is where the IOException and DataHandlerException come
      // from.
      _home = Home.getHome(homeDir);
      // No variables are set here, and locales are ignored by the services.
      _serviceHolder = new ServiceHolder(platforms, locales, null);
   }

   /**
    * @return the target Oracle home
    */
   public Home getHome()
   {
      return _home;
   }

   /**
    * Sets the target Oracle home and reloads what it holds from its registry, so that the session
    * sees the home as it is now (after an installation, for instance). A home whose registry is
    * locked is not reloaded: its locked registry holds the changes still to be saved (a patch
    * installing a component archive keeps the registry locked across the installation).
    *
    * @param home the target Oracle home
    * @throws GdrException the home cannot be reloaded
    */
   public void setHome(Home home) throws GdrException
   {
      try
      {
         // A locked registry holds unsaved changes that a refresh would discard.
         if (!home.isRegistryLocked())
         {
            home.refresh();
         }
      }
      catch (IOException | DataHandlerException e)
      {
         throw new GdrException("Failed to reload the home " + home.getHomePath(), e);
      }
      // Assigned only after a successful reload, so on failure the session keeps its previous
      // home.
      _home = home;
   }

   /**
    * @return the meta-data home the components come from
    */
   public MetaDataHome getMetaDataHome()
   {
      return _metaDataHome;
   }

   /**
    * @return the services of the session
    */
   public ServiceHolder getServiceHolder()
   {
      return _serviceHolder;
   }
}
