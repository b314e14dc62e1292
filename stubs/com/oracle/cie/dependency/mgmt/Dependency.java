/*
 * Stand-in for the outside com.oracle.cie.dependency.mgmt.Dependency (not served by any registry):
 * only the members GDR calls.
 */
package com.oracle.cie.dependency.mgmt;

/**
 * A dependency of a POM: coordinates (the version may be a range) and type.
 */
public interface Dependency extends GroupNameVersion
{
   String getType();
}
