package com.oracle.cie.gdr.merger;

import java.nio.file.Path;
import java.util.List;

/**
 * The file conflict resolver of type {@code Error}, the default: a conflict fails the merge.
 */
public class ErrorFileResolver implements IFileConflictResolver
{
   /**
    * @throws MergeException always, naming the entry and the jars it is in
    */
   @Override
   public void resolve(EntryDescriptorCollection entries, List<EntryDescriptor> conflict, Path destFile,
                       Path conflictsDir)
      throws MergeException
   {
      StringBuilder jars = new StringBuilder();
      for (EntryDescriptor entry : conflict)
      {
         // A separator goes only before the second and later locations, so the listed locations
         // never start with a comma.
         jars.append(jars.length() > 0 ? ", " : "").append(entry.getLibraryJar().getModuleLocation());
      }
      // The conflict must hold at least one entry; an empty list makes get(0) throw
      // IndexOutOfBoundsException instead of a MergeException.
      throw new MergeException("The entry " + conflict.get(0).getEntry().getName() + " is in more than one jar: " +
                               jars);
   }
}
