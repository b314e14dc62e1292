/*
 * Stand-in for the outside com.oracle.cie.dependency.mgmt.DependencyFileType (not served by any
 * registry): only the members GDR calls.
 */
package com.oracle.cie.dependency.mgmt;

/**
 * The formats of dependency files.
 */
public enum DependencyFileType
{
   /** A Maven 4.0.0 POM. */
   pom
}
