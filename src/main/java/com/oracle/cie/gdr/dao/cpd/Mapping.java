package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

/**
 * An entry of a component definition that maps a source (a path in the label or archive, or a
 * repository artifact given by its Maven-style coordinates) to a destination in the home.
 */
public class Mapping extends AbstractDataHandlerWrapper
{
   /**
    * The attributes a mapping carries over when it is turned into another mapping.
    */
   private static final String[] MAPPING_ATTRIBUTES = {
      "dest", "source", "id", "mode", "group", "artifact", "version", "base-version", "classifier",
      "type", "ignore-version-keywords", "force", "patchable"
   };

   public Mapping(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @return the destination relative to its parent, or null
    */
   public String getDest()
   {
      return getStringAttribute("dest");
   }

   /**
    * @param dest the destination relative to its parent; null removes it
    */
   public void setDest(String dest)
   {
      setAttribute("dest", dest);
   }

   /**
    * @return the source location, or null
    */
   public String getSource()
   {
      return getStringAttribute("source");
   }

   /**
    * @param source the source location; null removes it
    */
   public void setSource(String source)
   {
      setAttribute("source", source);
   }

   /**
    * @return the id other entries (modifiers, permissions, library entries) refer to, or null
    */
   public String getId()
   {
      return getStringAttribute("id");
   }

   /**
    * @param id the id; null removes it
    */
   public void setId(String id)
   {
      setAttribute("id", id);
   }

   /**
    * @return the permission mode (e.g. "750"), or null
    */
   public String getMode()
   {
      return getStringAttribute("mode");
   }

   /**
    * @param mode the permission mode; null removes it
    */
   public void setMode(String mode)
   {
      setAttribute("mode", mode);
   }

   /**
    * @return the group id of the repository artifact, or null
    */
   public String getGroup()
   {
      return getStringAttribute("group");
   }

   /**
    * @param group the group id of the repository artifact; null removes it
    */
   public void setGroup(String group)
   {
      setAttribute("group", group);
   }

   /**
    * @return the artifact id of the repository artifact, or null
    */
   public String getArtifact()
   {
      return getStringAttribute("artifact");
   }

   /**
    * @return the version of the repository artifact, or null
    */
   public String getVersion()
   {
      return getStringAttribute("version");
   }

   /**
    * @return the base version of the repository artifact, or null
    */
   public String getBaseVersion()
   {
      return getStringAttribute("base-version");
   }

   /**
    * @return the classifier of the repository artifact, or null
    */
   public String getClassifier()
   {
      return getStringAttribute("classifier");
   }

   /**
    * @return the type of the repository artifact, or null
    */
   public String getType()
   {
      return getStringAttribute("type");
   }

   /**
    * @param type the type of the repository artifact; null removes it
    */
   public void setType(String type)
   {
      setAttribute("type", type);
   }

   /**
    * @return true if version keywords in the artifact version are to be taken literally
    */
   public boolean isIgnoreVersionKeywords()
   {
      return getBooleanAttribute("ignore-version-keywords");
   }

   /**
    * @return whether the entry is forced, or null if this entry does not say (its parent decides)
    */
   public Boolean getForce()
   {
      // Null and false differ here: null leaves the choice to the parent, false overrides it.
      return getOptionalBooleanAttribute("force");
   }

   /**
    * @param force whether the entry is forced
    */
   public void setForce(boolean force)
   {
      // Once set, a value is always stored, so the parent no longer decides for this entry.
      setAttribute("force", force);
   }

   /**
    * @return whether the entry may be patched, or null if this entry does not say (its parent
    *         decides)
    */
   public Boolean getPatchable()
   {
      return getOptionalBooleanAttribute("patchable");
   }

   /**
    * @param patchable whether the entry may be patched
    */
   public void setPatchable(boolean patchable)
   {
      setAttribute("patchable", patchable);
   }

   /**
    * @return the boolean value of the attribute, or null if it is absent
    */
   protected Boolean getOptionalBooleanAttribute(String name)
   {
      String value = getStringAttribute(name);
      // Boolean.valueOf is true only for "true", ignoring case, so " TRUE " reads as true and
      // "yes" or a blank value reads as FALSE, not null.
      return (value != null) ? Boolean.valueOf(value.trim()) : null;
   }

   /**
    * Copies the mapping attributes of this entry onto another one.
    *
    * @param target the mapping that receives the attributes
    */
   protected void copyMappingAttributes(Mapping target)
   {
      // Only the names in MAPPING_ATTRIBUTES are copied; an attribute added to this class but not
      // to the list is dropped by RepoFile.createFile and RepoDirectory.createDirectory.
      for (String name : MAPPING_ATTRIBUTES)
      {
         // An attribute this entry lacks is written as null, which the setters above document as
         // removal, so the target ends with exactly this entry's values for these names. Booleans
         // travel as their string form.
         target.setAttribute(name, getStringAttribute(name));
      }
   }
}
