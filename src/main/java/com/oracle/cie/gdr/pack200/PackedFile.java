package com.oracle.cie.gdr.pack200;

import java.io.File;

/**
 * A jar together with its Pack200 form and the size of the jar unpacked from that form.
 */
public class PackedFile
{
   private final File _jar;
   /**
    * Null until setPackedFile is called.
    */
   private File _packedFile;
   /**
    * Zero until it is set. It is never derived from the packed file here, so it depends on the
    * caller setting it after unpacking.
    */
   private long _unpackedJarSize;

   /**
    * @param jar the jar to pack
    */
   public PackedFile(File jar)
   {
      _jar = jar;
   }

   /**
    * @return the jar
    */
   public File getJar()
   {
      return _jar;
   }

   /**
    * @return the Pack200 file, or null if the jar has not been packed
    */
   public File getPackedFile()
   {
      return _packedFile;
   }

   /**
    * @param packedFile the Pack200 file of the jar
    */
   public void setPackedFile(File packedFile)
   {
      _packedFile = packedFile;
   }

   /**
    * @return the size in bytes of the jar unpacked from the Pack200 file (the size it has once installed)
    */
   public long getUnpackedJarSize()
   {
      return _unpackedJarSize;
   }

   /**
    * @param unpackedJarSize the size in bytes of the jar unpacked from the Pack200 file
    */
   public void setUnpackedJarSize(long unpackedJarSize)
   {
      _unpackedJarSize = unpackedJarSize;
   }
}
