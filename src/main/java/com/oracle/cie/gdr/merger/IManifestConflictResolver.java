package com.oracle.cie.gdr.merger;

/**
 * Settles a main manifest attribute that the jars being merged give different values. A resolver
 * for the type {@code <Type>} is the class
 * {@code com.oracle.cie.gdr.merger.<Type>ManifestResolver}, made through its public no-argument
 * constructor.
 */
public interface IManifestConflictResolver
{
   /**
    * @param name the attribute name
    * @param mergedValue the value merged so far
    * @param value the value of the next jar
    * @return the value the merged manifest keeps
    * @throws MergeException if the conflict cannot be settled
    */
   String resolve(String name, String mergedValue, String value) throws MergeException;
}
