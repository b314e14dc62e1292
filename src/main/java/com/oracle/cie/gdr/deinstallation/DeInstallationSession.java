package com.oracle.cie.gdr.deinstallation;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

/**
 * The session a de-installer works in: the Oracle home, whose inventory is also the meta-data
 * home the installed components are read from.
 */
public class DeInstallationSession
{
   private final Home _home;
   private final MetaDataHome _metaDataHome;

   /**
    * @param homeDir the Oracle home directory
    * @throws GdrException the home cannot be used
    * @throws IOException the home's registry cannot be read
    * @throws DataHandlerException the home's registry cannot be parsed
    */
   public DeInstallationSession(File homeDir) throws GdrException, IOException, DataHandlerException
   {
      // Throws before any field is set if the home cannot be read, so a session object always has
      // both a home and its meta-data home.
      _home = Home.getHome(homeDir);
      // Taken once here. getMetaDataHome returns this same object for the life of the session.
      _metaDataHome = _home.getMetaDataHome();
   }

   /**
    * @return the Oracle home
    */
   public Home getHome()
   {
      return _home;
   }

   /**
    * @return the Oracle home directory
    */
   public Path getHomeDirPath()
   {
      return _home.getHomePath();
   }

   /**
    * @return the meta-data home of the installed components (the home's inventory)
    */
   public MetaDataHome getMetaDataHome()
   {
      return _metaDataHome;
   }
}
