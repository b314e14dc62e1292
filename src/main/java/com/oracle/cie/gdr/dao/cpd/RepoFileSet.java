package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

import java.util.List;

/**
 * A set of repository file entries installed into one destination directory; its group, type,
 * mode and id are the defaults of its entries.
 */
public class RepoFileSet extends AbstractDataHandlerWrapper
{
   public RepoFileSet(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @return the destination directory of the set
    */
   public String getDestDir()
   {
      return getStringAttribute("dest-dir");
   }

   /**
    * @return the destination file name of entries that do not give one
    */
   public String getFileNameMapping()
   {
      // This attribute name is camel case, unlike the hyphenated names elsewhere, and must match
      // the stored name exactly.
      return getStringAttribute("fileNameMapping");
   }

   /**
    * @return the default group id of the entries, or null
    */
   public String getGroup()
   {
      // These defaults are returned as stored; nothing in this class applies them to the entries
      // of getRepoFiles.
      return getStringAttribute("group");
   }

   /**
    * @return the default id of the entries, or null
    */
   public String getId()
   {
      return getStringAttribute("id");
   }

   /**
    * @return the default permission mode of the entries, or null
    */
   public String getMode()
   {
      return getStringAttribute("mode");
   }

   /**
    * @return the default artifact type of the entries, or null
    */
   public String getType()
   {
      return getStringAttribute("type");
   }

   /**
    * @return the modifiers applying to the entries of the set
    */
   public List<Modifier> getModifiers()
   {
      return getComplexValueWrappedList("modifier", Modifier.class);
   }

   /**
    * @return the permissions applying to the entries of the set
    */
   public List<Permission> getPermissions()
   {
      return getComplexValueWrappedList("permission", Permission.class);
   }

   /**
    * @return the repository file entries of the set
    */
   public List<RepoFile> getRepoFiles()
   {
      // The entries come back as stored, so a value the set supplies as a default is still null on
      // the entry.
      return getComplexValueWrappedList("repo-file", RepoFile.class);
   }
}
