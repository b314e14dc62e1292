package com.oracle.cie.gdr;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * One flattened file or directory of a component target: the source it comes from and
 * the destination, relative to the home, it is installed to. Two file targets are equal when
 * their destinations are.
 */
public class FileTarget
{
   /** The modifier type of a file that is installed as an empty file. */
   public static final String COPY_AS_ZERO_BYTE_MODIFIER = "copy-as-zero-bytes";

   /** The modifier type of a file or directory the launcher needs before installation. */
   private static final String BOOTSTRAP_MODIFIER = "bootstrap";

   /**
    * Only the destination takes part in equals and hashCode, so the other fields may differ
    * between equal targets.
    */
   private String _dest;
   private String _source;
   private boolean _directory;
   private String _mode;
   /**
    * Kept as passed, not copied, so later changes to the caller's set change the modifier checks.
    */
   private Set<String> _modifiers;
   private String _id;
   private boolean _symlink;
   private String _group;
   private String _artifact;
   private String _version;
   private boolean _ignoreVersionKeywords;
   private String _baseVersion;
   private String _classifier;
   private String _type;
   private boolean _pack;
   private String _action;
   private String _checksum;
   /**
    * 0 stands both for an unknown size and for an empty file.
    */
   private long _size;
   private boolean _patchable;
   private boolean _forced;
   /**
    * Stays null until the first addDuplicateDest.
    */
   private Map<String, FileTarget> _duplicateDests;

   /**
    * @param dest the destination, relative to the home
    * @param source the source, relative to the component's file group
    * @param directory true for a directory
    * @param mode the permissions (octal), may be null
    * @param modifiers the modifier types applied to the target, may be null
    */
   public FileTarget(String dest, String source, boolean directory, String mode, Set<String> modifiers)
   {
      _dest = dest;
      _source = source;
      _directory = directory;
      _mode = mode;
      _modifiers = modifiers;
   }

   /**
    * A file that is a repository artifact, or has the coordinates of one.
    *
    * @param dest the destination, relative to the home
    * @param source the source, relative to the component's file group
    * @param mode the permissions (octal), may be null
    * @param id the id of the component's file entry, may be null
    * @param modifiers the modifier types applied to the target, may be null
    * @param group the artifact group, may be null
    * @param artifact the artifact name, may be null
    * @param version the artifact version, may be null
    * @param ignoreVersionKeywords true if keywords in the version are taken literally
    * @param baseVersion the artifact base version, may be null
    * @param classifier the artifact classifier, may be null
    * @param type the artifact type, may be null
    */
   public FileTarget(String dest, String source, String mode, String id, Set<String> modifiers, String group,
                     String artifact, String version, boolean ignoreVersionKeywords, String baseVersion,
                     String classifier, String type)
   {
      // This constructor always makes a file, never a directory.
      this(dest, source, false, mode, id, modifiers, group, artifact, version, ignoreVersionKeywords, baseVersion,
           classifier, type);
   }

   /**
    * A file or directory that is a repository artifact, or has the coordinates of one.
    *
    * @param dest the destination, relative to the home
    * @param source the source, relative to the component's file group
    * @param directory true for a directory
    * @param mode the permissions (octal), may be null
    * @param id the id of the component's file entry, may be null
    * @param modifiers the modifier types applied to the target, may be null
    * @param group the artifact group, may be null
    * @param artifact the artifact name, may be null
    * @param version the artifact version, may be null
    * @param ignoreVersionKeywords true if keywords in the version are taken literally
    * @param baseVersion the artifact base version, may be null
    * @param classifier the artifact classifier, may be null
    * @param type the artifact type, may be null
    */
   public FileTarget(String dest, String source, boolean directory, String mode, String id, Set<String> modifiers,
                     String group, String artifact, String version, boolean ignoreVersionKeywords,
                     String baseVersion, String classifier, String type)
   {
      // The target is neither a symbolic link nor pack-compressed.
      this(dest, source, directory, mode, id, modifiers, false, group, artifact, version, ignoreVersionKeywords,
           baseVersion, classifier, type, false);
   }

   /**
    * A file or directory as it is installed.
    *
    * @param dest the destination, relative to the home
    * @param source the source: the entry in the component's data file, or the link target of a
    *           symbolic link
    * @param directory true for a directory
    * @param mode the permissions (octal), may be null
    * @param id the id of the component's file entry, may be null
    * @param modifiers the modifier types applied to the target, may be null
    * @param symlink true if the target is a symbolic link to {@code source}
    * @param group the artifact group, may be null
    * @param artifact the artifact name, may be null
    * @param version the artifact version, may be null
    * @param ignoreVersionKeywords true if keywords in the version are taken literally
    * @param baseVersion the artifact base version, may be null
    * @param classifier the artifact classifier, may be null
    * @param type the artifact type, may be null
    * @param pack true if the file is stored pack200-compressed
    */
   public FileTarget(String dest, String source, boolean directory, String mode, String id, Set<String> modifiers,
                     boolean symlink, String group, String artifact, String version,
                     boolean ignoreVersionKeywords, String baseVersion, String classifier, String type,
                     boolean pack)
   {
      // The base constructor sets dest, source, directory, mode and modifiers; the rest is filled
      // in here.
      this(dest, source, directory, mode, modifiers);
      _id = id;
      _symlink = symlink;
      _group = group;
      _artifact = artifact;
      _version = version;
      _ignoreVersionKeywords = ignoreVersionKeywords;
      _baseVersion = baseVersion;
      _classifier = classifier;
      _type = type;
      _pack = pack;
   }

   /**
    * @return the destination, relative to the home
    */
   public String getDest()
   {
      return _dest;
   }

   /**
    * @return the source, relative to the component's file group
    */
   public String getSource()
   {
      return _source;
   }

   /**
    * @param source the source, relative to the component's file group
    */
   public void setSource(String source)
   {
      // Changing the source leaves equals and hashCode alone, since they depend on dest only, so a
      // target in a HashSet is still found afterwards.
      _source = source;
   }

   /**
    * @return true for a directory
    */
   public boolean isDirectory()
   {
      return _directory;
   }

   /**
    * @return the Maven group id of the file, or null
    */
   public String getGroup()
   {
      return _group;
   }

   /**
    * @return the Maven artifact id of the file, or null
    */
   public String getArtifact()
   {
      return _artifact;
   }

   /**
    * @return the Maven version of the file, or null
    */
   public String getVersion()
   {
      return _version;
   }

   /**
    * @return the Maven type of the file, or null
    */
   public String getType()
   {
      return _type;
   }

   /**
    * @return true if the target is a file, not a directory
    */
   public boolean isFile()
   {
      // A symbolic link counts as a file unless it was built as a directory.
      return !isDirectory();
   }

   /**
    * @return true if the source file is stored Pack200-compressed and must be unpacked when copied
    */
   public boolean isPack()
   {
      return _pack;
   }

   /**
    * @return true if the target is a symbolic link to its source
    */
   public boolean isSymlink()
   {
      return _symlink;
   }

   /**
    * @return the permissions (octal), or null
    */
   public String getMode()
   {
      return _mode;
   }

   /**
    * @return true if the target has the {@value #COPY_AS_ZERO_BYTE_MODIFIER} modifier: it is
    *         installed as an empty file
    */
   public boolean isCopyAsZeroBytes()
   {
      // Null modifiers mean none, so the file is then copied with its content.
      return _modifiers != null && _modifiers.contains(COPY_AS_ZERO_BYTE_MODIFIER);
   }

   /**
    * @return the id of the component's file entry, or null
    */
   public String getId()
   {
      return _id;
   }

   /**
    * @param action the action applied to the file when a patch changes it, may be null
    */
   public void setAction(String action)
   {
      _action = action;
   }

   /**
    * @param checksum the checksum of the file's content, may be null
    */
   public void setChecksum(String checksum)
   {
      _checksum = checksum;
   }

   /**
    * @return the size in bytes, 0 when unknown
    */
   public long getSize()
   {
      return _size;
   }

   /**
    * @param size the size in bytes, may be null when unknown
    */
   public void setSize(Long size)
   {
      // Null becomes 0, the same value as an empty file, so getSize cannot tell the two apart.
      _size = size != null ? size : 0;
   }

   /**
    * @param patchable true if patches may change the file
    */
   public void setPatchable(boolean patchable)
   {
      _patchable = patchable;
   }

   /**
    * @param forced true if the file replaces an existing one whatever its version
    */
   public void setForced(boolean forced)
   {
      _forced = forced;
   }

   /**
    * @return true if the target has the {@value #BOOTSTRAP_MODIFIER} modifier
    */
   public boolean isBootstrap()
   {
      return _modifiers != null && _modifiers.contains(BOOTSTRAP_MODIFIER);
   }

   /**
    * Records another destination that is filled from the same source as this target.
    *
    * @param dest the other destination
    * @param target the file target of the other destination
    */
   public void addDuplicateDest(String dest, FileTarget target)
   {
      // Created lazily, so targets without duplicates hold no map.
      if (_duplicateDests == null)
      {
         _duplicateDests = new LinkedHashMap<String, FileTarget>();
      }
      // A repeated dest replaces the earlier target but keeps its first position in the order.
      _duplicateDests.put(dest, target);
   }

   /**
    * @return true if other destinations are filled from the same source
    */
   public boolean hasDuplicateDests()
   {
      return _duplicateDests != null && !_duplicateDests.isEmpty();
   }

   /**
    * @return the other destinations filled from the same source, with their file targets; empty
    *         if there are none
    */
   public Map<String, FileTarget> getDuplicateDestsMap()
   {
      // When present, the live map is returned and changes to it reach this target. Otherwise a
      // new empty map is returned, and entries put in it are lost.
      return _duplicateDests != null ? _duplicateDests : new LinkedHashMap<String, FileTarget>();
   }

   @Override
   public boolean equals(Object obj)
   {
      if (this == obj)
      {
         return true;
      }
      if (!(obj instanceof FileTarget))
      {
         return false;
      }
      String otherDest = ((FileTarget) obj)._dest;
      // Two targets with the same dest but different sources are equal, so a HashSet keeps only
      // the first one added. A null dest equals only another null dest.
      return _dest != null ? _dest.equals(otherDest) : otherDest == null;
   }

   @Override
   public int hashCode()
   {
      // Consistent with equals: it hashes the dest alone, and gives 0 for a null dest.
      return _dest != null ? _dest.hashCode() : 0;
   }

   /**
    * @return the action applied to the file when a patch changes it, or null
    */
   public String getAction()
   {
      return _action;
   }

   /**
    * @return true if the file may be changed by patches
    */
   public boolean isPatchable()
   {
      return _patchable;
   }

   /**
    * @return true if the file replaces an existing one whatever its version
    */
   public boolean isForced()
   {
      return _forced;
   }
}
