package com.oracle.cie.gdr.dao.pom;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.common.dao.tree.TreeDataHandlerSpiImpl;
import com.oracle.cie.common.util.StringUtil;

/**
 * A Maven artifact (group, artifact, version, type) a POM definition refers to.
 */
public class PomArtifact extends AbstractDataHandlerWrapper
{
   /** Namespace of the elements of stand-alone artifacts. */
   public static final String NAMESPACE = "http://xmlns.oracle.com/cie/gdr/pom";

   /**
    * @param dataHandler the element
    */
   public PomArtifact(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * Creates a stand-alone artifact.
    *
    * @param group the group id
    * @param artifact the artifact id
    * @param version the version
    * @param type the type (packaging)
    */
   public PomArtifact(String group, String artifact, String version, String type)
   {
      // Stand-alone artifacts build their own "pom" element in NAMESPACE rather than going through
      // a helper.
      this(new TreeDataHandlerSpiImpl().createElement(NAMESPACE, "pom", null));
      setAttribute("group", group);
      setAttribute("artifact", artifact);
      setAttribute("version", version);
      // Goes through setType, so the type is stored the same way as in later updates.
      setType(type);
   }

   /**
    * @return the group id
    */
   public String getGroup()
   {
      return getStringAttribute("group");
   }

   /**
    * @return the artifact id
    */
   public String getArtifact()
   {
      return getStringAttribute("artifact");
   }

   /**
    * @return the version
    */
   public String getVersion()
   {
      return getStringAttribute("version");
   }

   /**
    * @return the type (packaging); jar when not given
    */
   public String getType()
   {
      String type = getStringAttribute("type");
      // A missing or empty type reads as "jar", so this never returns null.
      return StringUtil.isNullOrEmpty(type, true) ? "jar" : type;
   }

   /**
    * @param type the type (packaging)
    */
   public void setType(String type)
   {
      setAttribute("type", type);
   }

   /**
    * @return the version range other POMs depend on this artifact with, or null
    */
   public String getDependencyVersion()
   {
      // Null when absent; callers then have no version range and must choose one themselves.
      return getStringAttribute("dependency-version");
   }

   /**
    * @return the library whose generated jar the artifact is, or null
    */
   public PomLibraryRef getLibraryRef()
   {
      // Null when the artifact is not a library's generated jar.
      return getSingleOccuranceComplexValueWrapped("library-ref", PomLibraryRef.class);
   }

   /**
    * @return group:artifact:version, for messages
    */
   @Override
   public String toString()
   {
      // The type is left out. A missing part prints as "null", e.g. "g:a:null" when there is no
      // version.
      return getGroup() + ":" + getArtifact() + ":" + getVersion();
   }
}
