package com.oracle.cie.gdr.merger;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

/**
 * Settles entries of the same name found in several of the jars being merged. A resolver for the
 * type {@code <Type>} is the class {@code com.oracle.cie.gdr.merger.<Type>FileResolver}, made
 * through its public no-argument constructor.
 */
public interface IFileConflictResolver
{
   /**
    * Settles a conflict: either removes from the collection all the conflicting entries but the
    * one to keep, or writes the merged content to {@code destFile} and removes them all. The
    * conflict must be gone from the collection afterwards.
    *
    * @param entries all the entries being merged
    * @param conflict the entries of the same name
    * @param destFile where a merged entry is written; everything under its root directory is added
    *        to the merged jar
    * @param conflictsDir a scratch directory, deleted afterwards
    * @throws MergeException if the conflict cannot be settled
    * @throws IOException if a file cannot be read or written
    */
   void resolve(EntryDescriptorCollection entries, List<EntryDescriptor> conflict, Path destFile, Path conflictsDir)
      throws MergeException, IOException;
}
