/*
 * Stand-in for the outside oracle.glcm.opatch.common.api.install.FileState (the OPatch host API,
 * not served by any registry): only the members GDR calls.
 */
package oracle.glcm.opatch.common.api.install;

/**
 * How a patch affects a file of a home.
 */
public enum FileState
{
   /** An existing file is changed. */
   MODIFIED,
   /** A new file is created. */
   ADDED,
   /** An existing file is removed. */
   DELETED,
   /** A file generated from others (a library) is regenerated. */
   GENERATED,
   /** A file is read to regenerate a generated file. */
   REFERENCED
}
