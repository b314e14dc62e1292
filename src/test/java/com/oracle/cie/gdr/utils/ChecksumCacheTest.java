package com.oracle.cie.gdr.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ChecksumCache answers a file's SHA-1 in lower-case hex, and for a file of the same content
 * as one seen before, that first file.
 */
public class ChecksumCacheTest
{
   @TempDir
   Path _dir;

   @Test
   public void answersChecksumsAndTheFirstFileOfTheSameContent() throws Exception
   {
      Path a = Files.write(_dir.resolve("a.txt"), "abc".getBytes());
      Path b = Files.write(_dir.resolve("b.txt"), "abc".getBytes());
      Path c = Files.write(_dir.resolve("c.txt"), "abd".getBytes());
      ChecksumCache cache = new ChecksumCache();

      // This is the SHA-1 of "abc", the standard test vector, in lower-case hex.
      assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", cache.getChecksum(a));
      // The first file with a content has no earlier duplicate.
      assertNull(cache.getDupCheckPath(a));
      // One byte differs from a, so there is no match.
      assertNull(cache.getDupCheckPath(c));
      // b has a's content, so the first file seen with it, a, is answered.
      assertEquals(a, cache.getDupCheckPath(b));
   }
}
