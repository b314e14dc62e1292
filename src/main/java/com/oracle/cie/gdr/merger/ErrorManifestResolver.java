package com.oracle.cie.gdr.merger;

/**
 * The manifest conflict resolver of type {@code Error}, the default: a conflict fails the merge.
 */
public class ErrorManifestResolver implements IManifestConflictResolver
{
   /**
    * @throws MergeException always, naming the attribute and its values
    */
   @Override
   public String resolve(String name, String mergedValue, String value) throws MergeException
   {
      // No value is ever returned, so the first attribute with differing values stops the whole
      // manifest merge.
      throw new MergeException("The manifest attribute " + name + " has different values in the merged jars: \"" +
                               mergedValue + "\" and \"" + value + "\"");
   }
}
