package com.oracle.cie.gdr.external;

/**
 * The directory map of a distribution: where its symbolic directories are placed in a home.
 */
public interface DirectoryMap
{
}
