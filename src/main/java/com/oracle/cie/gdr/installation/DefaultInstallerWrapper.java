/*
 * Adapts an Installer to the InstallerWrapper view that library and POM generation use, by
 * forwarding every call and its arguments to the wrapped installer; results and exceptions pass
 * through unchanged, and the wrapper keeps no state of its own.
 */
package com.oracle.cie.gdr.installation;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.dependency.DependencyException;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.libraries.LibraryTargetHolder;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * The view of an installation that library and POM generation work with: each member is answered
 * by the installer.
 */
public class DefaultInstallerWrapper implements InstallerWrapper
{
   /**
    * Set once by the constructor and never checked, so a null installer fails with a
    * NullPointerException only at the first forwarded call.
    */
   private final Installer _installer;

   /**
    * @param installer the installer
    */
   public DefaultInstallerWrapper(Installer installer)
   {
      _installer = installer;
   }

   @Override
   public Home getHome()
   {
      return _installer.getHome();
   }

   @Override
   public Set<FeatureSet> getSelectedFeatures()
   {
      return _installer.getSelectedFeatures();
   }

   @Override
   public Set<FeatureSet> getFeatureSets() throws GdrException, IOException, DataHandlerException
   {
      return _installer.getFeatureSets();
   }

   @Override
   public Set<Component> getComponents(FeatureSet feature)
   {
      // Declares no checked exceptions because Installer overrides this method without the ones
      // InstallerWrapper allows.
      return _installer.getComponents(feature);
   }

   @Override
   public Distribution getDistribution()
   {
      return _installer.getDistribution();
   }

   @Override
   public void addExtraFilesToDeInstallInfo(String name, String version, Collection<Path> files, boolean isFeature)
      throws GdrException, IOException, DataHandlerException
   {
      // Generated files are recorded through the installer, so they are removed along with the
      // named feature set or component.
      _installer.addExtraFilesToDeInstallInfo(name, version, files, isFeature);
   }

   @Override
   public Map<FeatureSet, LibraryTargetHolder> getLibraryTargets()
      throws DependencyException, IOException, DataHandlerException, GdrException
   {
      return _installer.getLibraryTargets();
   }
}
