package com.oracle.cie.gdr.merger;

import java.util.jar.JarEntry;

/**
 * An entry of one of the jars being merged.
 */
public class EntryDescriptor
{
   /**
    * EntryDescriptor does not override equals, so the collection removes descriptors by identity.
    * Two descriptors of the same jar and entry remain distinct.
    */
   private final LibraryJarHelper _libraryJar;
   private final JarEntry _entry;

   /**
    * @param libraryJar the jar the entry is in
    * @param entry the entry
    */
   public EntryDescriptor(LibraryJarHelper libraryJar, JarEntry entry)
   {
      _libraryJar = libraryJar;
      _entry = entry;
   }

   /**
    * @return the entry
    */
   public JarEntry getEntry()
   {
      return _entry;
   }

   /**
    * @return the jar the entry is in
    */
   public LibraryJarHelper getLibraryJar()
   {
      return _libraryJar;
   }
}
