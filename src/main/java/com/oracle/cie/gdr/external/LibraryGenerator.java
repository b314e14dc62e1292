package com.oracle.cie.gdr.external;

import com.oracle.cie.gdr.libraries.LibraryException;

import java.io.File;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

/**
 * Finds and regenerates the libraries (and POMs) of a home that are built from modified files.
 * The modified files are given as a map from each file (relative to the home) to the modified
 * entries inside it; an empty set stands for the whole file.
 */
public interface LibraryGenerator
{
   /**
    * @return the log file of the regeneration
    */
   String getLogFile();

   /**
    * @param modifiedFiles the modified files and their modified entries
    * @return the libraries built from the modified files
    * @throws LibraryException if the libraries cannot be worked out
    */
   Set<File> queryLibraries(Map<File, Set<String>> modifiedFiles) throws LibraryException;

   /**
    * @param modifiedFiles the modified files and their modified entries
    * @return the libraries built from the modified files
    * @throws LibraryException if the libraries cannot be worked out
    */
   Set<Path> queryLibraryPaths(Map<Path, Set<String>> modifiedFiles) throws LibraryException;

   /**
    * @param modifiedFiles the modified files and their modified entries
    * @param processInventoryPatches true to apply the inventory patches of the home first
    * @return the libraries built from the modified files
    * @throws LibraryException if the libraries cannot be worked out
    */
   Set<File> queryLibraries(Map<File, Set<String>> modifiedFiles, boolean processInventoryPatches)
      throws LibraryException;

   /**
    * @param modifiedFiles the modified files and their modified entries
    * @param processInventoryPatches true to apply the inventory patches of the home first
    * @return the libraries built from the modified files
    * @throws LibraryException if the libraries cannot be worked out
    */
   Set<Path> queryLibraryPaths(Map<Path, Set<String>> modifiedFiles, boolean processInventoryPatches)
      throws LibraryException;

   /**
    * @param modifiedFilePaths the modified files
    * @return each library built from the modified files, with the files it is built from
    * @throws LibraryException if the libraries cannot be worked out
    */
   Map<Path, Set<Path>> queryLibrarySource(Set<Path> modifiedFilePaths) throws LibraryException;

   /**
    * Regenerates the libraries built from modified files, applying the inventory patches first.
    *
    * @param modifiedFiles the modified files and their modified entries
    * @param patchID the patch whose meta-data is rolled back if the regeneration fails, may be
    *        empty
    * @return true when the regeneration completed
    * @throws LibraryException if the regeneration failed
    */
   boolean regenerateLibrary(Map<File, Set<String>> modifiedFiles, String patchID) throws LibraryException;

   /**
    * Regenerates the libraries built from modified files, applying the inventory patches first.
    *
    * @param modifiedFiles the modified files and their modified entries
    * @param patchID the patch whose meta-data is rolled back if the regeneration fails, may be
    *        empty
    * @return true when the regeneration completed
    * @throws LibraryException if the regeneration failed
    */
   boolean regenerateLibraryPaths(Map<Path, Set<String>> modifiedFiles, String patchID) throws LibraryException;

   /**
    * Regenerates the libraries built from modified files.
    *
    * @param modifiedFiles the modified files and their modified entries
    * @param patchID the patch whose meta-data is rolled back if the regeneration fails, may be
    *        empty
    * @param processInventoryPatches true to apply the inventory patches of the home first
    * @return true when the regeneration completed
    * @throws LibraryException if the regeneration failed
    */
   boolean regenerateLibrary(Map<File, Set<String>> modifiedFiles, String patchID, boolean processInventoryPatches)
      throws LibraryException;

   /**
    * Regenerates the libraries built from modified files.
    *
    * @param modifiedFiles the modified files and their modified entries
    * @param patchID the patch whose meta-data is rolled back if the regeneration fails, may be
    *        empty
    * @param processInventoryPatches true to apply the inventory patches of the home first
    * @return true when the regeneration completed
    * @throws LibraryException if the regeneration failed
    */
   boolean regenerateLibraryPaths(Map<Path, Set<String>> modifiedFiles, String patchID,
                                  boolean processInventoryPatches)
      throws LibraryException;

   /**
    * Regenerates the libraries of some types built from modified files, applying the inventory
    * patches first.
    *
    * @param modifiedFiles the modified files and their modified entries
    * @param patchID the patch whose meta-data is rolled back if the regeneration fails, may be
    *        empty
    * @param targetLibraryTypes the library types to regenerate; null or empty for all
    * @return true when the regeneration completed
    * @throws LibraryException if the regeneration failed
    */
   boolean regenerateLibrary(Map<File, Set<String>> modifiedFiles, String patchID, String targetLibraryTypes)
      throws LibraryException;

   /**
    * Regenerates the libraries of some types built from modified files, applying the inventory
    * patches first.
    *
    * @param modifiedFiles the modified files and their modified entries
    * @param patchID the patch whose meta-data is rolled back if the regeneration fails, may be
    *        empty
    * @param targetLibraryTypes the library types to regenerate; null or empty for all
    * @return true when the regeneration completed
    * @throws LibraryException if the regeneration failed
    */
   boolean regenerateLibraryPaths(Map<Path, Set<String>> modifiedFiles, String patchID, String targetLibraryTypes)
      throws LibraryException;

   /**
    * Rolls back the meta-data of a patch and regenerates the libraries of the home.
    *
    * @param patchID the patch
    * @return true when the regeneration completed
    * @throws LibraryException if the rollback or the regeneration failed
    */
   boolean rollbackLibraries(String patchID) throws LibraryException;
}
