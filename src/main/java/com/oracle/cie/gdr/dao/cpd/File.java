package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.ComponentHelper;

import java.util.List;

/**
 * A file entry of a component definition. Two file entries are equal when they have the same
 * destination, which is how a directory finds the entry it already holds for a file name.
 */
public class File extends Mapping
{
   public File(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * Creates a new, empty file entry.
    */
   public File()
   {
      // Uses the default ComponentHelper instance, not the one for the object class loader that
      // FileGroup.addDirectory uses.
      this(ComponentHelper.getInstance().create("file"));
   }

   /**
    * @return the action taken on the file (e.g. a patch strategy name), or null
    */
   public String getAction()
   {
      return getStringAttribute("action");
   }

   /**
    * @return the checksum of the source, or null
    */
   public String getChecksum()
   {
      return getStringAttribute("checksum");
   }

   /**
    * @param checksum the checksum of the source; null removes it
    */
   public void setChecksum(String checksum)
   {
      setAttribute("checksum", checksum);
   }

   /**
    * @return the entry of the archive that holds the content of this file, or null
    */
   public String getJarEntry()
   {
      return getStringAttribute("jar-entry");
   }

   /**
    * @param jarEntry the entry of the archive that holds the content of this file; null removes it
    */
   public void setJarEntry(String jarEntry)
   {
      setAttribute("jar-entry", jarEntry);
   }

   /**
    * @return the target of the symbolic link this entry stands for, or null
    */
   public String getSymlink()
   {
      return getStringAttribute("symlink");
   }

   /**
    * @param symlink the target of the symbolic link this entry stands for; null removes it
    */
   public void setSymlink(String symlink)
   {
      setAttribute("symlink", symlink);
   }

   /**
    * @return the operating system family the file is restricted to, or null
    */
   public String getOsFamily()
   {
      return getStringAttribute("os-family");
   }

   /**
    * @param osFamily the operating system family the file is restricted to; null removes it
    */
   public void setOsFamily(String osFamily)
   {
      setAttribute("os-family", osFamily);
   }

   /**
    * @return the size of the file in bytes, 0 if it is not known
    */
   public long getSize()
   {
      String size = getStringAttribute("size");
      // The text is trimmed before parsing, so " 1024 " reads as 1024; text that is not a whole
      // number makes Long.parseLong throw NumberFormatException.
      return (size != null) ? Long.parseLong(size.trim()) : 0L;
   }

   /**
    * @param size the size of the file in bytes
    */
   public void setSize(long size)
   {
      setAttribute("size", size);
   }

   /**
    * @return true if the file is stored Pack200-compressed
    */
   public boolean isPack()
   {
      return getBooleanAttribute("pack");
   }

   /**
    * @param pack whether the file is stored Pack200-compressed
    */
   public void setPack(boolean pack)
   {
      setAttribute("pack", pack);
   }

   /**
    * @return the modifiers of this file
    */
   public List<FileModifier> getModifiers()
   {
      return getComplexValueWrappedList("modifier", FileModifier.class);
   }

   /**
    * @return the rules that must hold for this file to be used
    */
   public List<Rule> getRules()
   {
      return getComplexValueWrappedList("rule", Rule.class);
   }

   @Override
   public boolean equals(Object o)
   {
      if (this == o)
      {
         return true;
      }
      // The exact class test keeps a File from equalling an instance of a subclass, which keeps
      // equals symmetric.
      if ((o == null) || (getClass() != o.getClass()))
      {
         return false;
      }
      // Equality rests on the destination only: entries with the same dest but a different
      // checksum, action or source are equal, and two entries without a dest are equal too. The
      // dest is read at call time, so changing it on an entry held in a hash set breaks later
      // lookups.
      String dest = getDest();
      String thatDest = ((File) o).getDest();
      return (dest != null) ? dest.equals(thatDest) : (thatDest == null);
   }

   @Override
   public int hashCode()
   {
      // Must agree with equals: the same destination gives the same hash, and no destination
      // hashes to 0.
      String dest = getDest();
      return (dest != null) ? dest.hashCode() : 0;
   }

   /**
    * @param action the action taken on the file (a patch strategy name), null to remove it
    */
   public void setAction(String action)
   {
      setAttribute("action", action);
   }
}
