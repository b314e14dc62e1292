/*
 * Hashes file contents and memoizes each digest by path, so a path is read only on its first
 * lookup. getDupCheckPath uses those digests to remember the first path seen per content and
 * returns it for later files with identical bytes. Only checksum is synchronized, because it
 * reuses one buffer.
 */
package com.oracle.cie.gdr.utils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

/**
 * ChecksumCache provides memory-based caching of Paths to their corresponding checksums.
 */
public class ChecksumCache {
  /**
   * Read once at class load; defaults to SHA-1.
   */
  private static final String DEFAULT_CHECKSUM_ALGORITHM =
    System.getProperty("ChecksumCache.default.checksum.algorithm", "SHA-1");

  private Map<Path, String> _checksumCache = new HashMap<Path, String>();
  private Map<String, Path> _dupCheckMap = new HashMap<String, Path>();
  private ByteBuffer buffer;

  public String getChecksum(Path path) throws IOException {
    String checksum = _checksumCache.get(path);

    if(checksum == null) {
      checksum = checksum(path);
      _checksumCache.put(path, checksum);
    }

    return checksum;
  }

  public Path getDupCheckPath(Path path) throws IOException {
    String checksum = getChecksum(path);
    Path dupPath = _dupCheckMap.get(checksum);

    // For example, hashing a.txt and then an identical b.txt records a.txt and returns null, then
    // returns a.txt.
    if(dupPath == null) {
      _dupCheckMap.put(checksum, path);
      return null;
    }

    return dupPath;
  }

  public String checksum(Path path) throws IOException {
    return checksum(path, DEFAULT_CHECKSUM_ALGORITHM);
  }

  public synchronized String checksum(Path path, String algorithm) throws IOException {
    try (FileChannel fc = FileChannel.open(path)) {
      // Allocated on first use and reused by every later call.
      if(buffer == null)
        buffer = ByteBuffer.allocate(8192);
      buffer.clear();

      final MessageDigest md = MessageDigest.getInstance(algorithm);

      int bytesRead;
      while ((bytesRead = fc.read(buffer)) > 0) {
        // flip exposes just the bytes read to the digest, and clear readies the buffer for the
        // next read.
        buffer.flip();
        md.update(buffer);
        buffer.clear();
      }

      // Lowercase hex, 40 characters for SHA-1.
      return DatatypeConverter.printHexBinary(md.digest()).toLowerCase();
    } catch (NoSuchAlgorithmException nsae) {
      // An unknown algorithm name surfaces as an IOException naming the path.
      throw new IOException("Failed to calculate checksum for path: " + path, nsae);
    }
  }
}
