package com.oracle.cie.gdr.patch;

import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.helpers.RegenerationHelper;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import oracle.glcm.opatch.common.api.Patch;
import oracle.glcm.opatch.common.api.PatchCheckResults;
import oracle.glcm.opatch.common.api.install.FileState;

/**
 * An interface for handling GDR generated patches
 */
public interface PatchHandler
{
   /**
    * Get the GDR home object
    *
    * @return  The GDR home object that corresponds to this PatchHandler
    */
   public Home getHome ();

   /**
    * Set a custom StringSubsEnvHandler to use.
    *
    * @param ssEnv  The new handler to use
    */
   public void setStringSubsEnvHandler (StringSubsEnvHandler ssEnv);

   /**
    * Get the results from checking whether a patch can be applied.
    *
    * @param patch      The patch to check
    * @param ignoreSpm  if true, do not check to see if the version checked against is effectively in SPM mode
    *
    * @return  An instance of PatchCheckResults corresponding to the potential home
    *
    * @exception GdrException  if any problems are found with the potential home, or a more general exception
    *                           is thrown  
    */
   public PatchCheckResults getPatchCheckResults(Patch patch, boolean ignoreSpm)
      throws GdrException;

   /**
    * Process a GDR generated patch.
    *
    * @param patch          The patch to process
    * @param copyFiles      If true, files in the patch that supersede existing files will be copied into the 
    *                        home, otherwise files will be internally linked to from patchHome
    * @param patchFiles     A list of all the patch files which make up the patch
    * @param results        The PatchCheckResults corresponding to the patch that has already been checked 
    *                        against the home
    *
    * @exception GdrException  if there are any issues in the process
    */
   public void processPatch(Patch patch, boolean copyFiles, List<File> patchFiles, PatchCheckResults results)
      throws GdrException;

   /**
    * Process a GDR generated patch.
    *
    * @param patch          The patch to process
    * @param copyFiles      If true, files in the patch that supersede existing files will be copied into the 
    *                        home, otherwise files will be internally linked to from patchHome
    * @param pathsByState   A Map with keys corresponding to the different file states, and values corresponding
    *                        to lists of paths in the patch
    * @param fileMappings   A mapping of (file, metafile) pairs per component
    * @param results        The PatchCheckResults corresponding to the patch that has already been checked 
    *                        against the home
    *
    * @exception GdrException  if there are any issues in the process
    */
   public void processPatchUsingPaths(Patch patch, boolean copyFiles, Map<FileState, List<Path>> pathsByState,
      Map<ComponentReference, Map<File, File>> fileMappings, PatchCheckResults results)
      throws GdrException;

   /**
    * Process an update patch.
    *
    * @param updatePatchLocation    The location of the patch
    * @param preRegenFilterChanges  If true, any CPD filters found in the home inventory before regeneration are
    *                                now used
    * @param regenHelper            The helper class to use to regenerate the new home
    *
    * @exception GdrException  if there are any issues in the process
    */
   public void processUpdatePatch(String updatePatchLocation, boolean preRegenFilterChanges, RegenerationHelper
      regenHelper)
      throws GdrException;
}
