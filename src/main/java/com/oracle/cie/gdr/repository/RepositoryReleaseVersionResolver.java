package com.oracle.cie.gdr.repository;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.services.VariableResolverService;
import com.oracle.cie.gdr.utils.GdrException;

/**
 * Replaces the release-version token in component versions. A component definition kept in a
 * label may carry {@value #RELEASE_VERSION_TOKEN} in its version (for example
 * "%RELEASE_VERSION%.0.1"), so one label serves every release; the release being built is given
 * by the global variable {@value #RELEASE_VERSION_VARIABLE}.
 */
public class RepositoryReleaseVersionResolver
{
   /** The token replaced in versions. */
   public static final String RELEASE_VERSION_TOKEN = "%RELEASE_VERSION%";

   /** The global variable holding the release version. */
   public static final String RELEASE_VERSION_VARIABLE = "RELEASE_VERSION";

   /**
    * This is created eagerly when the class loads, and there is only one instance.
    */
   private static final RepositoryReleaseVersionResolver _instance = new RepositoryReleaseVersionResolver();

   private RepositoryReleaseVersionResolver()
   {
   }

   /**
    * @return the singleton instance
    */
   public static RepositoryReleaseVersionResolver getInstance()
   {
      return _instance;
   }

   /**
    * @param version a version, may be null
    * @return the version with the release-version token replaced; the version itself when it has no token
    * @throws GdrException if the version has the token but no release version is set
    */
   public String replaceVersionToken(String version) throws GdrException
   {
      // Versions without the token are returned before the variable is read, so they need no
      // release version to be set.
      if (version == null || !version.contains(RELEASE_VERSION_TOKEN))
         return version;
      String releaseVersion = VariableResolverService.getVariableResolverService().get(RELEASE_VERSION_VARIABLE);
      // An unset or empty release version is an error only when the token has to be replaced.
      if (StringUtil.isNullOrEmpty(releaseVersion, true))
         throw new GdrException("The version " + version + " uses " + RELEASE_VERSION_TOKEN + " but the variable "
                                + RELEASE_VERSION_VARIABLE + " is not set.");
      // Every occurrence is replaced with the trimmed value. With " 14.1.2 ",
      // "%RELEASE_VERSION%.0.1" becomes "14.1.2.0.1".
      return version.replace(RELEASE_VERSION_TOKEN, releaseVersion.trim());
   }
}
