package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.dao.cmn.Manifest;
import com.oracle.cie.gdr.dao.cmn.MergedJarClasspath;
import com.oracle.cie.gdr.dao.pom.PomArtifact;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A library a component contributes: a named, versioned set of entries selected from the files
 * of the component, generated at one or more locations.
 */
public class Library extends AbstractDataHandlerWrapper
{
   public Library(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @return the library name
    */
   public String getName()
   {
      return getStringAttribute("name");
   }

   /**
    * @param name the library name
    */
   public void setName(String name)
   {
      setAttribute("name", name);
   }

   /**
    * @return the library version, or null
    */
   public String getVersion()
   {
      return getStringAttribute("version");
   }

   /**
    * @param version the library version
    */
   public void setVersion(String version)
   {
      setAttribute("version", version);
   }

   /**
    * @return the library type name, or null
    */
   public String getType()
   {
      return getStringAttribute("type");
   }

   /**
    * @return the library visibility name, or null
    */
   public String getVisibility()
   {
      return getStringAttribute("visibility");
   }

   /**
    * @return the locations the library is generated at; empty if none is given
    */
   public Set<String> getLocation()
   {
      String[] locations = (String[]) getDataHandler().getSimpleValue("location");
      // A new set is built on every call, so changes to it are not written back; stored order is
      // kept and duplicate locations are dropped.
      return (locations != null) ? new LinkedHashSet<String>(Arrays.asList(locations)) : new LinkedHashSet<String>();
   }

   /**
    * @return the size of the library in bytes, 0 if it is not known
    */
   public long getSize()
   {
      String size = getStringAttribute("size");
      // The text is trimmed before parsing; text that is not a whole number makes Long.parseLong
      // throw NumberFormatException.
      return (size != null) ? Long.parseLong(size.trim()) : 0L;
   }

   /**
    * @param size the size of the library in bytes
    */
   public void setSize(long size)
   {
      setAttribute("size", size);
   }

   /**
    * @return the file extension of the generated library; jar when not given
    */
   public String getExtension()
   {
      String extension = getStringAttribute("extension");
      // Text that StringUtil.isNullOrEmpty treats as empty with trimming on gives "jar"; any other
      // text is trimmed, e.g. " war " gives "war".
      return StringUtil.isNullOrEmpty(extension, true) ? "jar" : extension.trim();
   }

   /**
    * @return true if the library gathers libraries of the same name whatever their type
    */
   public boolean getIgnoreType()
   {
      return getBooleanAttribute("ignore-type");
   }

   /**
    * @return true if the library gathers libraries of the same name whatever their version
    */
   public boolean getIgnoreVersion()
   {
      return getBooleanAttribute("ignore-version");
   }

   /**
    * @return true (the default) if a Maven POM is generated for the library
    */
   public boolean getPomGen()
   {
      String pomGen = getStringAttribute("pom-gen");
      // Absent means true; otherwise the trimmed text must be "true" in any letter case, e.g. "
      // True " gives true and "1" gives false.
      return pomGen == null || Boolean.parseBoolean(pomGen.trim());
   }

   /**
    * @return true if HK2 metadata is generated into the library
    */
   public boolean getHK2Gen()
   {
      return getBooleanAttribute("hk2-gen");
   }

   /**
    * @return the location of the HK2 metadata inside the library, or null
    */
   public String getHK2Location()
   {
      return getStringAttribute("hk2-location");
   }

   /**
    * @return true if an existing library of a higher version is replaced
    */
   public boolean getOverwriteHigherVersion()
   {
      return getBooleanAttribute("overwrite-higher-version");
   }

   /**
    * @return the comma separated manifest attributes left out of the library, or null
    */
   public String getSuppressManifestProperties()
   {
      // Returned as one comma separated string; splitting and trimming the names is left to the
      // caller.
      return getStringAttribute("suppress-manifest-properties");
   }

   /**
    * @return true if the library file name has no prefix
    */
   public boolean getSuppressPrefix()
   {
      return getBooleanAttribute("suppress-prefix");
   }

   /**
    * @return true if the library file name has no version
    */
   public boolean getSuppressVersion()
   {
      return getBooleanAttribute("suppress-version");
   }

   /**
    * @return the attributes added to the manifest of the library, or null
    */
   public Manifest getManifest()
   {
      // Only a single occurrence of the element is read; the result is null when it is absent.
      return getSingleOccuranceComplexValueWrapped("manifest", Manifest.class);
   }

   /**
    * @return the rules of the jars put on the Class-Path of a merged jar library, or null
    */
   public MergedJarClasspath getClasspathJars()
   {
      return getSingleOccuranceComplexValueWrapped("classpath-jars", MergedJarClasspath.class);
   }

   /**
    * @return the Maven coordinates of the library's POM, replacing the generated ones, or null
    */
   public PomArtifact getDefaultPomOverride()
   {
      // When present, these coordinates stand in for the generated ones, so a caller must check
      // for null before falling back.
      return getSingleOccuranceComplexValueWrapped("default-pom-override", PomArtifact.class);
   }

   /**
    * @return the entries of the library
    */
   public List<LibraryEntry> getEntries()
   {
      return getComplexValueWrappedList("entry", LibraryEntry.class);
   }

   /**
    * @param entries the entries of the library; null removes them all
    */
   public void setEntries(List<LibraryEntry> entries)
   {
      // No check for entries with the same name is made here, even though LibraryEntry equality
      // rests on the name.
      setComplexValueWrappedList("entry", entries);
   }
}
