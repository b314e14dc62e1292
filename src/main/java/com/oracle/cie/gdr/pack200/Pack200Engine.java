package com.oracle.cie.gdr.pack200;

import com.oracle.cie.gdr.utils.GdrException;
import org.glavo.pack200.Pack200;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

/**
 * Packs jars into Pack200 files and unpacks them again, with the JDK's own Pack200 implementation
 * (taken out of JDK 13, package org.glavo.pack200). The files it creates are temporary files the
 * caller deletes.
 */
public class Pack200Engine
{
   /**
    * This is one shared instance, so an effort set by one caller applies to every later pack in
    * the process.
    */
   private static final Pack200Engine _instance = new Pack200Engine();

   private static final Map<String, String> _defaultFlags;

   /**
    * Null means the packer's default effort. Access is guarded by this instance's lock.
    */
   private String _effort;

   static
   {
      Map<String, String> flags = new LinkedHashMap<String, String>();
      // one segment, so that the whole jar is packed and checked as a unit
      flags.put(Pack200.Packer.SEGMENT_LIMIT, "-1");
      // the unpacked jar keeps the entry order, times and compression of the original
      flags.put(Pack200.Packer.KEEP_FILE_ORDER, Pack200.Packer.TRUE);
      flags.put(Pack200.Packer.MODIFICATION_TIME, Pack200.Packer.KEEP);
      flags.put(Pack200.Packer.DEFLATE_HINT, Pack200.Packer.KEEP);
      // class attributes the packer does not know are passed through unchanged
      flags.put(Pack200.Packer.UNKNOWN_ATTRIBUTE, Pack200.Packer.PASS);
      _defaultFlags = Collections.unmodifiableMap(flags);
   }

   private Pack200Engine()
   {
   }

   /**
    * @return the singleton instance
    */
   public static Pack200Engine getInstance()
   {
      return _instance;
   }

   /**
    * @return the packer properties used for every pack
    */
   public static Map<String, String> getDefaultFlags()
   {
      return _defaultFlags;
   }

   /**
    * Packs a jar.
    *
    * @param jar the jar
    * @return a new temporary file holding the Pack200 form of the jar
    * @throws IOException if the jar cannot be read or the Pack200 file written
    * @throws GdrException if the packer cannot handle the jar's content (for example class files
    *         of a version it does not know)
    */
   public File pack(File jar) throws IOException, GdrException
   {
      // The temporary file is created before packing so that every failure path below can delete
      // it. On success it is left for the caller to delete.
      File packed = File.createTempFile(jar.getName(), ".pack");
      Pack200.Packer packer = Pack200.newPacker();
      packer.properties().putAll(_defaultFlags);
      // Only reading the effort is locked. The pack itself runs outside the lock, so packs can run
      // at the same time, and each one uses the effort set when it started.
      synchronized (this)
      {
         if (_effort != null)
         {
            packer.properties().put(Pack200.Packer.EFFORT, _effort);
         }
      }
      try (JarFile jarFile = new JarFile(jar); OutputStream out = Files.newOutputStream(packed.toPath()))
      {
         packer.pack(jarFile, out);
      }
      catch (IOException e)
      {
         Files.deleteIfExists(packed.toPath());
         throw e;
      }
      catch (RuntimeException e)
      {
         Files.deleteIfExists(packed.toPath());
         throw new GdrException("Unable to pack " + jar, e);
      }
      return packed;
   }

   /**
    * Unpacks a Pack200 file.
    *
    * @param packedFile the Pack200 file
    * @return a new temporary jar unpacked from it
    * @throws IOException if the file cannot be read or the jar written
    * @throws GdrException if the file is not a valid Pack200 file
    */
   public File unpack(File packedFile) throws IOException, GdrException
   {
      File jar = File.createTempFile(packedFile.getName(), ".jar");
      // The jar is written by closing the JarOutputStream, so a failure while closing also lands
      // in the catch blocks and deletes the file.
      try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar.toPath())))
      {
         Pack200.newUnpacker().unpack(packedFile, out);
      }
      catch (IOException e)
      {
         Files.deleteIfExists(jar.toPath());
         throw e;
      }
      catch (RuntimeException e)
      {
         Files.deleteIfExists(jar.toPath());
         throw new GdrException("Unable to unpack " + packedFile, e);
      }
      return jar;
   }

   /**
    * Sets the effort of the next packs, from 0 (store the jar as it is) to 9 (smallest result).
    *
    * @param effort the effort, null or empty for the packer's default (5)
    * @throws GdrException if the effort is not a number from 0 to 9
    */
   public synchronized void setEffort(String effort) throws GdrException
   {
      if (effort == null || effort.trim().isEmpty())
      {
         _effort = null;
         return;
      }
      String value = effort.trim();
      // The whole trimmed string must be one digit. For example, " 7 " gives "7", while "10" and
      // "-1" are rejected.
      if (!value.matches("[0-9]"))
      {
         throw new GdrException("The Pack200 effort must be a number from 0 to 9: " + effort);
      }
      _effort = value;
   }
}
