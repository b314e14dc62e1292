package com.oracle.cie.gdr.libraries;

import java.util.Objects;

/**
 * The identity of a generated library (type, name, extension, version and visibility), with the
 * generation options of the library definition it comes from. Two keys are equal when their
 * identities are.
 */
public class LibraryKey
{
   private final LibraryType _type;
   private final String _name;
   private final String _extension;
   private final String _version;
   /**
    * The complete version is not part of the identity; only the version is.
    */
   private final String _completeVersion;
   private final LibraryVisibility _visibility;
   private final boolean _ignoreType;
   private final boolean _ignoreVersion;
   private final boolean _pomGen;
   private final boolean _hk2Gen;
   private final String _hk2Location;
   private final boolean _overwriteHigherVersion;
   private final String _suppressManifestProperties;

   /**
    * @param type the library type name (client when null or empty)
    * @param name the library name
    * @param extension the file extension of the generated library
    * @param version the version the library is named with
    * @param completeVersion the full version of the library
    * @param visibility the visibility name (external when null or empty)
    * @param ignoreType true if the library gathers libraries of the same name whatever their type
    * @param ignoreVersion true if the library gathers libraries of the same name whatever their
    *        version
    * @param pomGen true if a Maven POM is generated for the library
    * @param hk2Gen true if HK2 metadata is generated into the library
    * @param hk2Location the location of the HK2 metadata inside the library, may be null
    * @param overwriteHigherVersion true if an existing library of a higher version is replaced
    * @param suppressManifestProperties comma separated manifest attributes left out, may be null
    */
   public LibraryKey(String type, String name, String extension, String version, String completeVersion,
                     String visibility, boolean ignoreType, boolean ignoreVersion, boolean pomGen, boolean hk2Gen,
                     String hk2Location, boolean overwriteHigherVersion, String suppressManifestProperties)
   {
      _type = LibraryType.getLibraryType(type);
      _name = name;
      _extension = extension;
      _version = version;
      _completeVersion = completeVersion;
      _visibility = LibraryVisibility.getLibraryVisibility(visibility);
      _ignoreType = ignoreType;
      _ignoreVersion = ignoreVersion;
      _pomGen = pomGen;
      _hk2Gen = hk2Gen;
      _hk2Location = hk2Location;
      _overwriteHigherVersion = overwriteHigherVersion;
      _suppressManifestProperties = suppressManifestProperties;
   }

   /**
    * @return the library type
    */
   public LibraryType getType()
   {
      return _type;
   }

   /**
    * @return the library name
    */
   public String getName()
   {
      return _name;
   }

   /**
    * @return the file extension of the generated library
    */
   public String getExtension()
   {
      return _extension;
   }

   /**
    * @return the version the library is named with
    */
   public String getVersion()
   {
      return _version;
   }

   /**
    * @return the full version of the library
    */
   public String getCompleteVersion()
   {
      return _completeVersion;
   }

   /**
    * @return the visibility of the library
    */
   public LibraryVisibility getVisibility()
   {
      return _visibility;
   }

   /**
    * @return true if the library gathers libraries of the same name whatever their type
    */
   public boolean getIgnoreType()
   {
      return _ignoreType;
   }

   /**
    * @return true if the library gathers libraries of the same name whatever their version
    */
   public boolean getIgnoreVersion()
   {
      return _ignoreVersion;
   }

   /**
    * @return true if a Maven POM is generated for the library
    */
   public boolean getPomGen()
   {
      return _pomGen;
   }

   /**
    * @return true if HK2 metadata is generated into the library
    */
   public boolean getHK2Gen()
   {
      return _hk2Gen;
   }

   /**
    * @return the location of the HK2 metadata inside the library, may be null
    */
   public String getHK2Location()
   {
      return _hk2Location;
   }

   /**
    * @return true if an existing library of a higher version is replaced
    */
   public boolean getOverWriteHigherVersion()
   {
      return _overwriteHigherVersion;
   }

   /**
    * @return the comma separated manifest attributes left out of the library, may be null
    */
   public String getSuppressManifestProperties()
   {
      return _suppressManifestProperties;
   }

   @Override
   public boolean equals(Object o)
   {
      if (this == o)
      {
         return true;
      }
      if (!(o instanceof LibraryKey))
      {
         return false;
      }
      LibraryKey other = (LibraryKey) o;
      // Only the type, name, extension, version and visibility count. Keys that differ only in the
      // complete version or in their options, such as pomGen, are equal, and a map keeps just one
      // of them. Type and visibility are compared by reference, which relies on there being a
      // single instance per value.
      return _type == other._type && Objects.equals(_name, other._name) &&
             Objects.equals(_extension, other._extension) && Objects.equals(_version, other._version) &&
             _visibility == other._visibility;
   }

   @Override
   public int hashCode()
   {
      // Uses the same fields as equals, so equal keys hash alike.
      return Objects.hash(_type, _name, _extension, _version, _visibility);
   }
}
