package com.oracle.cie.gdr.external;

/**
 * An install type of a distribution: a named selection of its feature sets.
 */
public interface InstallType
{
   /**
    * @return the name of the install type
    */
   String getName();
}
