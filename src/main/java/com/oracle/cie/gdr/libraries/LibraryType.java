package com.oracle.cie.gdr.libraries;

/**
 * The kinds of library a component or feature set may declare.
 */
public enum LibraryType
{
   /** A client jar holding the library entries. */
   client,
   /** A jar whose manifest class path refers to the library entries. */
   manifest,
   /** A jar merged from the library entries. */
   mergedJar,
   /** No longer supported. */
   runtime,
   /** Nothing is generated. */
   none;

   /**
    * @param type the type attribute of a library, may be null or empty
    * @return the matching type ({@link #client} when none is given)
    * @throws IllegalArgumentException for an unknown type
    */
   public static LibraryType getLibraryType(String type)
   {
      if (type == null || type.trim().isEmpty())
         return client;
      return valueOf(type.trim());
   }

   /**
    * @return true for {@link #manifest}
    */
   public boolean isManifest()
   {
      return this == manifest;
   }

   /**
    * @return true for {@link #runtime}
    */
   public boolean isRuntime()
   {
      return this == runtime;
   }

   /**
    * @return true for {@link #none}
    */
   public boolean isNone()
   {
      return this == none;
   }
}
