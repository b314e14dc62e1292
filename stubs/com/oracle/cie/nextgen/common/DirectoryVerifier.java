/*
 * Stand-in for the outside com.oracle.cie.nextgen.common.DirectoryVerifier (not served by any registry):
 * only the members GDR calls.
 */
package com.oracle.cie.nextgen.common;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Tells whether a directory is still as it was saved: {@link #save()} records the path and size of
 * every file under it in a verify file beside it, {@link #verify()} compares the directory with that
 * record.
 */
public class DirectoryVerifier
{
   private final File _dir;

   public DirectoryVerifier(File dir)
   {
      _dir = dir;
   }

   /**
    * @return the record file, {@code <dir>.verify}
    */
   public File getVerifyFile()
   {
      return new File(_dir.getPath() + ".verify");
   }

   /**
    * @return true if the directory and the record exist and the directory's files match the record
    */
   public boolean verify() throws IOException
   {
      File verifyFile = getVerifyFile();
      if (!_dir.isDirectory() || !verifyFile.isFile())
         return false;
      return Files.readAllLines(verifyFile.toPath(), StandardCharsets.UTF_8).equals(listing());
   }

   /**
    * Records the directory's files.
    */
   public void save() throws IOException
   {
      Files.write(getVerifyFile().toPath(), listing(), StandardCharsets.UTF_8);
   }

   private List<String> listing() throws IOException
   {
      Path root = _dir.toPath();
      List<String> lines = new ArrayList<String>();
      try (Stream<Path> paths = Files.walk(root))
      {
         for (Path path : paths.filter(Files::isRegularFile).sorted().collect(Collectors.toList()))
            lines.add(root.relativize(path).toString().replace(File.separatorChar, '/') + "\t" + Files.size(path));
      }
      return lines;
   }
}
