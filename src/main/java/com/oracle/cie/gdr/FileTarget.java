package com.oracle.cie.gdr;

import java.util.Set;

/**
 * One flattened file or directory of a component target: the source it comes from and
 * the destination, relative to the home, it is installed to.
 */
public class FileTarget
{
   private String _dest;
   private String _source;
   private boolean _directory;
   private String _mode;
   private Set<String> _modifiers;

   /**
    * @param dest the destination, relative to the home
    * @param source the source, relative to the component's file group
    * @param directory true for a directory
    * @param mode the permissions (octal), may be null
    * @param modifiers the modifier types applied to the target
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
    * @return the destination, relative to the home
    */
   public String getDest()
   {
      return _dest;
   }
}
