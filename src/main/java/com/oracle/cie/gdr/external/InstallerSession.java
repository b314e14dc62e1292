package com.oracle.cie.gdr.external;

import com.oracle.cie.dependency.DependencyException;
import com.oracle.cie.gdr.utils.GdrException;

/**
 * The session an installer works in: what is installed from where into which Oracle home.
 */
public interface InstallerSession
{
   /**
    * Checks that the session can be installed.
    *
    * @throws DependencyException the selection does not satisfy its dependencies
    * @throws GdrException the installation cannot proceed
    */
   void validateInstallation() throws DependencyException, GdrException;
}
