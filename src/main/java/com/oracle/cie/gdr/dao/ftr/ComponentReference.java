package com.oracle.cie.gdr.dao.ftr;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.selection.Status;

import java.util.HashMap;
import java.util.Map;

/**
 * A reference to a component, as a feature set or a patch lists it. Besides its name and version
 * it holds the installation state the registry gives it in a home (status, patch level, the
 * status of each target); that state is not written to the XML and {@link #resetState()} clears it.
 */
public class ComponentReference extends Reference
{
   /**
    * Installation state kept only in memory, never in the XML; resetState returns every field to
    * these defaults.
    */
   private Status _status = Status.notinstalled;
   private boolean _singleton;
   private String _patchLevel;
   /**
    * Set when an upgrade changes the version, so resetState can put back the version the feature
    * set names.
    */
   private String _originalVersion;
   /**
    * Keyed by target qualifier; a qualifier with no entry reads as not installed.
    */
   private final Map<String, Status> _componentTargetStatus = new HashMap<String, Status>();

   /**
    * @param dataHandler the reference's element
    */
   public ComponentReference(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @param name the component name
    * @param version the component version
    */
   public ComponentReference(String name, String version)
   {
      // Uses the helper's default class loader; the three-argument constructor lets the caller
      // pick one.
      this(FeatureSetHelper.getInstance().create("component"));
      setName(name);
      setVersion(version);
   }

   /**
    * @param name the component name
    * @param version the component version
    * @param classLoader the class loader of the data objects, may be null
    */
   public ComponentReference(String name, String version, ClassLoader classLoader)
   {
      this(FeatureSetHelper.getInstance(classLoader).create("component"));
      setName(name);
      setVersion(version);
   }

   /**
    * @return the version the feature set names, when an upgrade replaced it in the home; otherwise
    *         the version
    */
   public String getOriginalVersion()
   {
      // Falls back to the current version, which is the named one when no upgrade replaced it.
      return _originalVersion != null ? _originalVersion : getVersion();
   }

   /**
    * @param originalVersion the version the feature set names
    */
   public void setOriginalVersion(String originalVersion)
   {
      // Does not change the current version; resetState writes this value back into it.
      _originalVersion = originalVersion;
   }

   /**
    * @return the patch level of the installed component, or null
    */
   public String getPatchLevel()
   {
      return _patchLevel;
   }

   /**
    * @param patchLevel the patch level of the installed component
    */
   public void setPatchLevel(String patchLevel)
   {
      _patchLevel = patchLevel;
   }

   /**
    * @param singleton true if the installed component is a singleton
    */
   public void setSingleton(boolean singleton)
   {
      _singleton = singleton;
   }

   /**
    * @return the installation status of the component, {@link Status#notinstalled} until set
    */
   public Status getStatus()
   {
      return _status;
   }

   /**
    * @param status the installation status of the component
    */
   public void setStatus(Status status)
   {
      _status = status;
   }

   /**
    * @param qualifier the qualifier of a target of the component
    * @param status the installation status of that target
    */
   public void setComponentTargetStatus(String qualifier, Status status)
   {
      // A later status for the same qualifier replaces the earlier one.
      _componentTargetStatus.put(qualifier, status);
   }

   /**
    * Clears the installation state: not installed, no patch level, no target status, and the
    * version the feature set names.
    */
   public void resetState()
   {
      // The version lives in the XML, so without this restore the upgraded version would outlast
      // the reset.
      if (_originalVersion != null)
      {
         setVersion(_originalVersion);
         _originalVersion = null;
      }
      // Back to the field defaults, as for a freshly read reference.
      _status = Status.notinstalled;
      _singleton = false;
      _patchLevel = null;
      _componentTargetStatus.clear();
   }

   /**
    * @return true (the default) if the feature set's aggregate POM depends on the component's
    */
   public boolean hasPomGen()
   {
      String pomGen = getStringAttribute("pom-gen");
      // A missing attribute means true; any value other than "true", case ignored and spaces
      // trimmed, means false.
      return pomGen == null || Boolean.parseBoolean(pomGen.trim());
   }

   /**
    * @return true if the installed component is a singleton
    */
   public boolean isSingleton()
   {
      return _singleton;
   }

   /**
    * @param qualifier the qualifier of a target of the component
    * @return the installation status of that target, {@link Status#notinstalled} until set
    */
   public Status getComponentTargetStatus(String qualifier)
   {
      Status status = _componentTargetStatus.get(qualifier);
      // Unknown qualifiers read as not installed rather than null.
      return status != null ? status : Status.notinstalled;
   }
}
