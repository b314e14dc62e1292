/*
 * Stand-in for the outside com.oracle.cie.dependency.mgmt.GroupNameVersion (not served by any
 * registry): only the members GDR calls.
 */
package com.oracle.cie.dependency.mgmt;

/**
 * Maven coordinates: group id, artifact id (name) and version.
 */
public interface GroupNameVersion
{
   String getGroup();

   String getName();

   String getVersionString();
}
