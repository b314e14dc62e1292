package com.oracle.cie.gdr.packaging;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.services.ServiceHolder;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The base of the packagers, which write the meta-data of a ship home from a meta-data home: the
 * meta-data home read, and the services of the packaging session (its platforms, locales and
 * variables).
 */
public abstract class CommonPackager
{
   private final MetaDataHome _metaDataHome;
   private final ServiceHolder _serviceHolder;

   /**
    * Starts a packaging session: the variables become the session's global variables.
    *
    * @param metaDataHome the meta-data home packaged
    * @param platforms the OUI ids of the platforms packaged for, at least one
    * @param locales the ids of the locales packaged for, may be null
    * @param variableMap the session variables (packaging options), may be null
    * @throws GdrException the meta-data home or the platforms are missing
    */
   protected CommonPackager(MetaDataHome metaDataHome, Set<Integer> platforms, Set<Integer> locales,
                            Map<String, String> variableMap)
      throws GdrException
   {
      // Both checks run before any field is set, so a rejected packager never builds a
      // ServiceHolder.
      if (metaDataHome == null)
      {
         throw new GdrException("The meta-data home to package was null.");
      }
      if (platforms == null || platforms.isEmpty())
      {
         throw new GdrException("No platform to package for was given.");
      }
      _metaDataHome = metaDataHome;
      // Locales and variables are passed on as given, null included. The platforms set is not
      // copied.
      _serviceHolder = new ServiceHolder(platforms, locales, variableMap);
   }

   /**
    * @return the meta-data home packaged
    */
   public MetaDataHome getMetaDataHome()
   {
      return _metaDataHome;
   }

   /**
    * @return the services of the packaging session
    */
   public ServiceHolder getServiceHolder()
   {
      return _serviceHolder;
   }

   /**
    * @return the directory of the meta-data home's GDR meta-data
    */
   public File getMetaDataHomeDir()
   {
      return _metaDataHome.getGdrMetaDataHome();
   }

   /**
    * @return the components of all the packaged feature sets, each once
    */
   public Set<Component> getComponents()
   {
      // The set keeps the order in which the map lists components and drops one shared by several
      // feature sets, using Component equality. For example, A{c1,c2} and B{c2,c3} give c1, c2,
      // c3.
      Set<Component> components = new LinkedHashSet<Component>();
      // The map is asked for on every call, and each call returns a new set.
      for (Collection<Component> featureComponents : getComponentsMap().values())
      {
         components.addAll(featureComponents);
      }
      return components;
   }

   /**
    * @return the packaged feature sets with their components
    */
   public abstract Map<FeatureSet, Collection<Component>> getComponentsMap();

   /**
    * Writes the ship home meta-data.
    *
    * @param dir the ship home's meta-data directory
    * @throws GdrException the meta-data cannot be packaged
    * @throws DataHandlerException a meta-data document cannot be written
    * @throws IOException a file cannot be written
    */
   public abstract void saveShiphomeMetadata(File dir) throws GdrException, DataHandlerException, IOException;

   /**
    * Updates the installer info of a ship home with the packaged distribution and writes it.
    *
    * @param dir the ship home's meta-data directory
    * @throws DataHandlerException the installer info cannot be written
    * @throws IOException a file cannot be written
    */
   public abstract void updateInstallerInfo(File dir) throws DataHandlerException, IOException;
}
