package com.oracle.cie.gdr.orchestration;

import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.installation.Installer;
import com.oracle.cie.gdr.services.ServiceHolder;

import java.nio.file.Path;

/**
 * What install actions work on: the operation's mode and services, its installer and the Oracle
 * home.
 */
public class InstallActionTarget
{
   /**
    * All four values are set once in the constructor, are never checked for null here, and are
    * shared by every action built on this target.
    */
   private final Mode _mode;
   private final ServiceHolder _serviceHolder;
   private final Installer _installer;
   private final Path _homePath;

   /**
    * @param mode the mode of the operation
    * @param serviceHolder the services of the operation
    * @param installer the installer
    * @param homePath the Oracle home directory
    */
   public InstallActionTarget(Mode mode, ServiceHolder serviceHolder, Installer installer, Path homePath)
   {
      _mode = mode;
      _serviceHolder = serviceHolder;
      _installer = installer;
      // The home path is kept as given; it is not resolved or normalized here.
      _homePath = homePath;
   }

   /**
    * @return the mode of the operation
    */
   public Mode getMode()
   {
      return _mode;
   }

   /**
    * @return the services of the operation
    */
   public ServiceHolder getServiceHolder()
   {
      return _serviceHolder;
   }

   /**
    * @return the installer
    */
   public Installer getInstaller()
   {
      return _installer;
   }

   /**
    * @return the Oracle home directory
    */
   public Path getHomePath()
   {
      return _homePath;
   }
}
