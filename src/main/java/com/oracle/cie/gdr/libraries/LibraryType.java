package com.oracle.cie.gdr.libraries;

import java.lang.reflect.InvocationTargetException;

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
      // A null or blank attribute gives client. The value is trimmed and then matched
      // case-sensitively against the constant names, so "Client" throws IllegalArgumentException.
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

   /**
    * Creates the handler that generates libraries of this type: the class
    * {@code com.oracle.cie.gdr.libraries.<Type>LibraryHandler} (e.g. {@link ClientLibraryHandler} for
    * {@link #client}), made through its public no-argument constructor.
    *
    * @return a new handler
    * @throws ClassNotFoundException if there is no handler for this type
    * @throws NoSuchMethodException if the handler has no public no-argument constructor
    * @throws InvocationTargetException if the constructor failed
    * @throws IllegalAccessException if the constructor cannot be called
    * @throws InstantiationException if the handler class is abstract
    */
   public LibraryHandler getHandler()
      throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException,
      InstantiationException
   {
      String typeName = name();
      // Only the first letter is upper-cased. For example, mergedJar becomes
      // "com.oracle.cie.gdr.libraries.MergedJarLibraryHandler", so renaming a constant means
      // renaming its handler class.
      String className = LibraryType.class.getPackage().getName() + "." + Character.toUpperCase(typeName.charAt(0)) +
                         typeName.substring(1) + "LibraryHandler";
      // A new handler instance is made on every call.
      return (LibraryHandler) Class.forName(className).getConstructor().newInstance();
   }
}
