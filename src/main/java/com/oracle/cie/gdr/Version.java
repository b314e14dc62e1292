package com.oracle.cie.gdr;

/**
 * The version strings of this GDR engine. They come from the manifest of the jar GDR runs from
 * (Implementation-Version and Specification-Version); when GDR does not run from a jar with
 * such a manifest, the built-in values are used.
 */
public final class Version
{
   /** The engine version when the manifest does not give one. */
   private static final String DEFAULT_VERSION = "1.0.0.0";

   /** The release the engine belongs to when the manifest does not give one. */
   private static final String DEFAULT_RELEASE_VERSION = "14.1.2.0.0";

   private Version()
   {
   }

   /**
    * @return the version of this engine, e.g. 1.0.0.0
    */
   public static String getVersion()
   {
      // The package attributes are null when the class is not loaded from a jar whose manifest
      // gives them.
      String version = Version.class.getPackage().getImplementationVersion();
      return version != null ? version : DEFAULT_VERSION;
   }

   /**
    * @return the product release this engine belongs to, as recorded in the meta-data it writes
    */
   public static String getReleaseVersion()
   {
      String version = Version.class.getPackage().getSpecificationVersion();
      return version != null ? version : DEFAULT_RELEASE_VERSION;
   }
}
