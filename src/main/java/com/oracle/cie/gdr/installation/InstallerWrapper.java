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
 * What library and POM generation need to know of an installation, or of the home whose libraries
 * are regenerated: the home, the feature sets and their components, and where to record the files
 * they generate.
 */
public interface InstallerWrapper
{
   /**
    * @return the Oracle home
    */
   Home getHome();

   /**
    * @return the feature sets selected for the operation
    */
   Set<FeatureSet> getSelectedFeatures();

   /**
    * @return all the feature sets the operation knows of
    * @throws GdrException the feature sets cannot be loaded
    * @throws IOException a feature set cannot be read
    * @throws DataHandlerException a feature set is not valid
    */
   Set<FeatureSet> getFeatureSets() throws GdrException, IOException, DataHandlerException;

   /**
    * @param feature a feature set
    * @return the components of the feature set, empty if it has none
    * @throws GdrException the components cannot be loaded
    * @throws IOException a component cannot be read
    * @throws DataHandlerException a component is not valid
    */
   Set<Component> getComponents(FeatureSet feature) throws GdrException, IOException, DataHandlerException;

   /**
    * @return the distribution the operation is for
    */
   Distribution getDistribution();

   /**
    * Records files generated for a component or feature set, so that they are removed with it.
    *
    * @param name the name of the component or feature set
    * @param version its version
    * @param files the generated files
    * @param isFeature true for a feature set, false for a component
    * @throws GdrException the files cannot be recorded
    * @throws IOException the removal information cannot be read or written
    * @throws DataHandlerException the removal information is not valid
    */
   void addExtraFilesToDeInstallInfo(String name, String version, Collection<Path> files, boolean isFeature)
      throws GdrException, IOException, DataHandlerException;

   /**
    * @return the library targets of each feature set
    * @throws DependencyException the feature set dependencies cannot be resolved
    * @throws IOException a definition cannot be read
    * @throws DataHandlerException a definition is not valid
    * @throws GdrException the library targets cannot be computed
    */
   Map<FeatureSet, LibraryTargetHolder> getLibraryTargets()
      throws DependencyException, IOException, DataHandlerException, GdrException;
}
