/*
 * Stand-in for the outside com.oracle.cie.dependency.mgmt.impl.VersionImpl (not served by any
 * registry): only the members GDR calls.
 */
package com.oracle.cie.dependency.mgmt.impl;

import com.oracle.cie.dependency.mgmt.Version;

/**
 * A version made directly from its text.
 */
public class VersionImpl extends Version
{
   public VersionImpl(String version)
   {
      super(version);
   }
}
