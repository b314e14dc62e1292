package com.oracle.cie.gdr.libraries;

/**
 * Where a generated library is visible: to every product ({@link #external}), only inside the
 * Oracle home ({@link #internal}), or nowhere ({@link #none}: not generated).
 */
public enum LibraryVisibility
{
   /**
    * The constant names are the attribute values that valueOf accepts. Renaming one changes the
    * accepted input.
    */
   external,
   internal,
   none;

   /**
    * @param visibility the visibility attribute of a library, may be null or empty
    * @return the matching visibility ({@link #external} when none is given)
    * @throws IllegalArgumentException for an unknown visibility
    */
   public static LibraryVisibility getLibraryVisibility(String visibility)
   {
      // A null or blank attribute gives external. The value is trimmed and matched
      // case-sensitively, so an unknown value throws IllegalArgumentException.
      if (visibility == null || visibility.trim().isEmpty())
         return external;
      return valueOf(visibility.trim());
   }

   /**
    * @return true for {@link #internal}: the library goes under the internal library directory
    */
   public boolean isInternal()
   {
      return this == internal;
   }

   /**
    * @return true for {@link #none}: the library is not generated
    */
   public boolean isNone()
   {
      return this == none;
   }
}
