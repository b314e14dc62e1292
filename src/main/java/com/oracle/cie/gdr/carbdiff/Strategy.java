package com.oracle.cie.gdr.carbdiff;

/**
 * How a file of a component archive difference is applied to an Oracle home. The value written
 * to a file's action attribute is the lower-case constant name, so it equals {@link #name()}
 * ignoring case.
 */
public enum Strategy
{
   /** The changed entries are injected into the existing file. */
   Injection,
   /** The file replaces the existing one. */
   Replacement,
   /** The file is removed. */
   Delete;

   /**
    * @return the value used for this strategy in the XML meta-data
    */
   public String getXmlName()
   {
      return name().toLowerCase();
   }
}
