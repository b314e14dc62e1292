package com.oracle.cie.gdr.libraries;

import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.installation.InstallerWrapper;

import java.util.List;

/**
 * Generates the libraries of one type into a home. A handler is made for a type by
 * {@link LibraryType#getHandler()}, given the home, installer and mode, and then asked where the
 * libraries of a key go and to generate them.
 */
public interface LibraryHandler
{
   /**
    * @param home the home the libraries are generated in
    */
   void setHome(Home home);

   /**
    * @param installerWrapper the installer the generated files are recorded with, may be null
    */
   void setInstallerWrapper(InstallerWrapper installerWrapper);

   /**
    * @param mode the operation the libraries are generated for
    */
   void setMode(Mode mode);

   /**
    * @param key a component library
    * @param target the contribution of one component to it
    * @return the absolute paths the library is generated at
    * @throws LibraryHandlerException if a location of the library is not valid
    */
   List<String> getAbsoluteComponentJarPaths(LibraryKey key, LibraryTarget target) throws LibraryHandlerException;

   /**
    * @param key a feature set library
    * @param holder the library targets of the feature set
    * @return the absolute paths the library is generated at
    * @throws LibraryHandlerException if a location of the library is not valid
    */
   List<String> getAbsoluteFeaturesetJarPaths(LibraryKey key, LibraryTargetHolder holder)
      throws LibraryHandlerException;

   /**
    * Generates the library of one component.
    *
    * @param key the component library
    * @param target the contribution of the component to it
    * @throws LibraryHandlerException if the library cannot be generated
    */
   void generateComponentLibrary(LibraryKey key, LibraryTarget target) throws LibraryHandlerException;

   /**
    * Generates a feature set library from the component libraries it gathers.
    *
    * @param key the feature set library
    * @param holder the library targets of the feature set
    * @throws LibraryHandlerException if the library cannot be generated
    */
   void generateFeatureLibrary(LibraryKey key, LibraryTargetHolder holder) throws LibraryHandlerException;
}
