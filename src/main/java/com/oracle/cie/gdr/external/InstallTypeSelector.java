package com.oracle.cie.gdr.external;

import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.util.Set;

/**
 * Chooses, among the install types of a distribution, those that suit an existing Oracle home.
 */
public interface InstallTypeSelector
{
   /**
    * @param installTypes the install types offered
    * @param oraHome the Oracle home, may be null
    * @return the install type that suits the home, or null if none does
    * @throws GdrException the home cannot be read
    */
   InstallType getCustomInstallType(Set<InstallType> installTypes, File oraHome) throws GdrException;

   /**
    * @param installTypes the install types offered
    * @param oraHome the Oracle home, may be null
    * @return the install types that suit the home, empty if none does
    * @throws GdrException the home cannot be read
    */
   Set<InstallType> getCompatibleInstallTypes(Set<InstallType> installTypes, File oraHome) throws GdrException;
}
