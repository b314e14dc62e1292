/*
 * Stand-in for the outside com.oracle.cie.nextgen.common.OuiConstants (not served by any registry):
 * only the members GDR calls.
 */
package com.oracle.cie.nextgen.common;

public class OuiConstants
{
   /** Directory, relative to the meta-data directory, of the product variables' resource bundles. */
   public static final String VARIABLES_RESOURCES_DIR = "variables/resources";
}
