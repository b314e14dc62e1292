/*
 * Stand-in for the outside com.oracle.cie.common.util.ElfDiffHelper (not served by any registry):
 * only the members GDR calls. The native ELF comparison library of the original is not part of the
 * stand-in, so it is never loaded and ELF files are compared byte by byte.
 */
package com.oracle.cie.common.util;

public class ElfDiffHelper
{
   private static final ElfDiffHelper _instance = new ElfDiffHelper();

   public static ElfDiffHelper getInstance()
   {
      return _instance;
   }

   /**
    * @return false: there is no native ELF comparison library
    */
   public boolean isLoaded()
   {
      return false;
   }

   /**
    * @return the extensions of ELF files (shared libraries and objects); the name keeps the original's spelling
    */
   public String[] getExtesnions()
   {
      return new String[] { "so", "o", "a" };
   }
}
