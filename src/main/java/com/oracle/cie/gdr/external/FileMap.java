package com.oracle.cie.gdr.external;

import java.util.Set;

/**
 * A file map of a component: a group of its files placed under one symbolic directory.
 */
public interface FileMap
{
   /**
    * @return the symbol of the directory the files go to
    */
   String getSymbol();

   /**
    * @return true if the files are expanded from an archive
    */
   boolean isExpanded();

   /**
    * @return true if the files are kept compacted
    */
   boolean isCompacted();

   /**
    * @return the source the files come from
    */
   String getSource();

   /**
    * @return true if the files are packaged
    */
   boolean isPackaged();

   /**
    * @return the platforms the files are for; empty for all
    */
   Set<String> getPlatforms();

   /**
    * @return the locales the files are for; empty for all
    */
   Set<String> getLocales();

   /**
    * @return true if the file map may hold files another one holds too
    */
   boolean hasDuplicates();
}
