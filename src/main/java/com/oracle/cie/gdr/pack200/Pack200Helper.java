package com.oracle.cie.gdr.pack200;

import com.oracle.cie.common.util.Delete;
import com.oracle.cie.common.util.FileCopy;
import com.oracle.cie.common.util.JarHelper;
import com.oracle.cie.common.util.JarUtils;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.ComponentLoader;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.Directory;
import com.oracle.cie.gdr.dao.cpd.FileMap;
import com.oracle.cie.gdr.utils.FileUtils;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarInputStream;
import org.glavo.pack200.Pack200;
import java.util.logging.Logger;

/**
 * {@code Pack200Helper} provides access to the Pack200 utils.
 */
public class Pack200Helper {

  private static final Logger _log =
    Logger.getLogger(Pack200Helper.class.getName());

  private static Pack200Helper _instance;

  private static final String FS = File.separator;

  public static Pack200Helper getInstance() {
    if (_instance == null) {
      _instance = new Pack200Helper();
    }

    return _instance;
  }

  /**
   * Attempts to pack the given jar file and verify its content.
   * @param jarPath the path for the jar file to be packed.
   * @return a {@code PackedFile} instance which holds the packed .pack file
   *   along with its associated .jar file.
   * @throws GdrException when there was a problem while packing the jar file.
   * @throws SecurityException when the packed version and the original jar file
   *   differ or whenever there were problems while checking the file's content.
   */
  public PackedFile packAndVerify(String jarPath)
    throws GdrException, SecurityException {

    if (jarPath == null || jarPath.isEmpty()) {
      throw new GdrException("Tha jar to pack and verify can not be null or" +
        " empty.");
    }

    return packAndVerify(new File(jarPath));
  }

  /**
   * Attempts to pack the given jar file and verify its content.
   * @param jarFile the jar file to be packed
   * @return a {@code PackedFile} instance which holds the packed .pack file
   *   along with its associated .jar file.
   * @throws GdrException when there was a problem while packing the jar file.
   * @throws SecurityException when the packed version and the original jar file
   *   differ or whenever there were problems while checking the file's content.
   */
  public PackedFile packAndVerify(File jarFile)
    throws GdrException, SecurityException {

    // The returned PackedFile owns the .pack file on success and the caller must delete it. On any
    // failure the pack file is deleted here, and the unpacked jar is always deleted.
    PackedFile packedFile = new PackedFile(jarFile);
    File unpackedFile = null;

    try {
      // pack the jar file
      packedFile.setPackedFile(Pack200Engine.getInstance().pack(packedFile.getJar()));

      // unpack the generated pack file
      unpackedFile = Pack200Engine.getInstance().unpack(packedFile.getPackedFile());

      // verify the unpacked jar.
      verifyJar(unpackedFile);
      
      // if result is ok, set the jar size in the object to return
      if (unpackedFile != null) {
        // The recorded size is that of the round-tripped jar, which is what unpacking will later
        // produce. It can differ from the original jar's size.
        packedFile.setUnpackedJarSize(unpackedFile.length());
      }
    } catch (IOException e) {
      if (packedFile.getPackedFile() != null) {
        Delete.delete(packedFile.getPackedFile());
      }
      throw new GdrException("There was a problem while packing and verifying the file ",
        e);
    } catch (SecurityException | GdrException e) {
      // Verification failures are rethrown unchanged so callers can tell them apart from packing
      // I/O errors.
      if (packedFile.getPackedFile() != null) {
        Delete.delete(packedFile.getPackedFile());
      }
      throw e;
    } finally {
      // delete the unpacked file
      if (unpackedFile != null) {
        Delete.delete(unpackedFile);
      }
    }

    return packedFile;
  }

  /**
   * Verifies the given jar file by packing it again with Pack200 into a
   * temporary file, which is deleted afterwards.
   * @param jar the jar file to verify.
   * @throws SecurityException when there were problems while checking the
   *   file's content.
   * @throws IOException when the jar could not be read or the temporary file
   *   could not be created.
   */
  private void verifyJar(File jar) throws SecurityException, IOException {
    // streams for re-packing the source file
    File tmpfile = null;
    FileOutputStream out = null;
    FileInputStream fis = null;
    JarInputStream jis = null;

    // The unpacked jar is packed again with the same default flags as the engine, so content the
    // packer rejects surfaces here. The output is only a probe and is discarded.
    Pack200.Packer packer = Pack200.newPacker();
    packer.properties().putAll(Pack200Engine.getDefaultFlags());
    
    try {
      tmpfile = File.createTempFile("jar", ".tmp");
      out = new FileOutputStream(tmpfile);
      fis = new FileInputStream(jar);
      jis = new JarInputStream(fis);

      packer.pack(jis, out);
    } catch (IOException e) {
      // Any I/O failure during the re-pack is reported with this message, not only failure to
      // create the temp file.
      throw new IOException("The temporary dest file could not be created", e);
    } catch (SecurityException e) {
      throw e;
    } finally {
      if (out != null) {
        try {
          out.close();
        } catch (IOException e) {/*don't care*/}
      }

      if (fis != null) {
        try {
          fis.close();
        } catch (IOException e) {/*don't care*/}
      }

      if (jis != null) {
        try {
          jis.close();
        } catch (IOException e) {/*don't care*/}
      }

      Delete.delete(tmpfile);
    }
  }

  /**
   * Returns a set of Components that will be compressed with Pack200. The
   * components are formatted as <name>:<version>.
   * @param comps string representation of components to be compressed with
   *   Pack200.
   * @param loader the ComponentLoader to be used for obtaining instances of
   *   Component(s).
   * @return a Set of Components to be compressed or null if comps was empty or
   *   null.
   * @throws IllegalArgumentException if the input value is invalid.
   */
  public Set<Component> getComponentsForPack200(String comps,
    ComponentLoader loader) {

    // Null or empty input means no components are selected, and this returns null rather than an
    // empty set.
    if (StringUtil.isNullOrEmpty(comps)) {
      return null;
    }

    // remove the whitespaces
    comps = comps.replace(" ", "");
    String[] compsArray = comps.split(",");

    // String.split drops trailing empty strings, so ",,," yields zero entries and is rejected
    // here. An empty entry in the middle, as in "a:1,,b:2", fails the two-value check below
    // instead.
    if (compsArray.length < 1) {
      _log.finest("The specified components list for Pack200 compression is" +
       " invalid");
       throw new IllegalArgumentException("The specified components list " +
        "for Pack200 compression is invalid");
    }

    Set<Component> selectedComps = new HashSet<Component>();

    for (String component: compsArray) {
      String[] values = component.split(":");
      String name = null;
      String version = null;

      // if it dosn't have exactly two values (name, version) then the
      // component isn't formed properly.
      if (values.length != 2) {
        _log.finest("There was an error while getting the component list for" +
         " Pack200 compression.");
        _log.finest("Invalid component specified: " + component);
        throw new IllegalArgumentException("The specified component for " +
          "Pack200 compression is invalid: " + component);
      }

      name = values[0];
      version = values[1];

      Component comp = loader.getComponent(name, version);

      // An unknown component is only logged and skipped; it does not fail the whole list.
      if (comp == null) {
        _log.finest("The specified component was not found: " + component);
      } else {
        selectedComps.add(comp);
      }
    }
    return selectedComps;
  }

  /**
   * Compresses the jar files of the given components with Pack200.
   * @param stageDir the stage directory holding the components.
   * @param components the components to compress with Pack200
   * @throws GdrException if there is a problem while processing a component.
   */
  public void compressComponents(File stageDir, Set<Component> components)
    throws GdrException {

    for (Component comp: components) {
      compressComponent(stageDir, comp);
    }
  }

  /**
   * Compresses the jar files inside the filegroups of the given component
   * with Pack200 and replaces the filegroups in the stage directory.
   * @param stageDir the stage directory holding the component.
   * @param component the component to compress with Pack200
   * @throws GdrException if there is a problem while processing a component.
   */
  private void compressComponent(File stageDir, Component component)
    throws GdrException {

    _log.finest("Applying Pack200 compression to component "
      + component.getName() + " version " + component.getVersion());

    for (FileMap fileMap: component.getFileMaps()) {
      // Bootstrap file maps are never repacked, even when they hold jars.
      if (containsJarFiles(fileMap) && !fileMap.isBootstrap()) {
        /**
         * The Filegroup jar is extracted to a temporary location and then
         * used as the source directory for the operations.
         */
        File filegroupJar = null;
        File tmpFilegroupDir = null;
        File tmpFilegroupJar = null;
        JarHelper filegroupJarHelper = null;
        JarHelper tmpFilegroupJarHelper = null;

        try {
          try {
            filegroupJar = new File(
              getFileGroupLocation(
                stageDir,
                component.getName(),
                component.getVersion(),
                fileMap.getSource()));
            // The file map source is used as the temp directory prefix. The rebuilt jar is a
            // sibling path with ".jar" appended, e.g. /tmp/fg123 gives /tmp/fg123.jar.
            tmpFilegroupDir =
              Files.createTempDirectory(fileMap.getSource()).toFile();
            tmpFilegroupJar =
              new File(tmpFilegroupDir.getPath() + ".jar");
          } catch (IOException e) {
            throw new GdrException("There was a problem obtaining the path to " +
              fileMap.getSource() + ", in component: " +
              component.getName(), e);
          }

          // extract the file group into temp directory
          if (!filegroupJar.exists()) {
            _log.finest(fileMap.getSource() + " didn't exist in component " +
              component.getName() + " version " + component.getVersion());
            // The finally block below still runs on continue, so the temp directory and jar are
            // removed for a missing filegroup too.
            continue;
          } else {
            try {
              // mode 0: open the jar for extraction
              tmpFilegroupJarHelper = new JarHelper(filegroupJar, 0);
              tmpFilegroupJarHelper.extract(tmpFilegroupDir);
            } catch (IOException e) {
              throw new GdrException("There was a problem extracting filegroup: " +
                fileMap.getSource() + ", of component: " +
                component.getName(), e);
            } finally {
              tmpFilegroupJarHelper.close();
            }
          }

          // process the directories/files in the temp filegroup dir
          for (Directory dir: fileMap.getDirectories()) {
            // An empty dest means the directory's files sit at the filegroup root.
            String dirDest = dir.getDest();
            if (!StringUtil.isNullOrEmpty(dirDest)) {
              processDirectory(dir, tmpFilegroupDir.getPath() + FS + dir.getDest());
            } else {
              processDirectory(dir, tmpFilegroupDir.getPath());
            }
          }

          // Files listed directly in the file map live at the root of the extracted filegroup.
          processFiles(fileMap.getFiles(), tmpFilegroupDir.getPath());

          // add all the processed directories/files to a new filegroup and copy
          // it to the stageDir
          try {
            // mode 1: create a new jar
            filegroupJarHelper = new JarHelper(tmpFilegroupJar, 1);
            filegroupJarHelper.append(tmpFilegroupDir, false);
            filegroupJarHelper.close();

            // copy the new jar file to the stageDir
            FileCopy.copy(tmpFilegroupJar, filegroupJar);
          } catch (IOException e) {
            throw new GdrException("There was a problem creating filegroup: " +
              fileMap.getSource() + ", in component: " +
              component.getName(), e);
          }
        } finally {
          if (filegroupJarHelper != null) {
            filegroupJarHelper.close();
          }
          Delete.delete(tmpFilegroupDir);
          Delete.delete(tmpFilegroupJar);
        }                
      }
    }
  }

  private String getFileGroupLocation(File stageDir,
    String componentName, String componentVersion, String fileMapSource) {

    // For stage dir /s, component foo, version 1.0 and source fg.jar, this gives
    // /s/Components/foo/1.0/DataFiles/fg.jar before formatting.
    return FileUtils.formatPath(stageDir.getPath() + FS + "Components" + FS +
      componentName + FS +
      componentVersion + FS + "DataFiles" + FS + fileMapSource);
  }
  
  /**
   * Compresses with Pack200 the jar files inside the directory passed as
   * an argument and its subdirectories.
   * @param dir the dest directory of the component to process.
   * @param filesDir the path where the directory's files are located.
   */
  private void processDirectory(Directory dir, String filesDir) {
    // first process the subdirectories and later the files
    for (Directory subdir: dir.getDirectories()) {
      String subdirDest = subdir.getDest();

      if (!StringUtil.isNullOrEmpty(subdirDest)) {
        processDirectory(subdir, filesDir + FS + subdir.getDest());
      } else {
        processDirectory(subdir, filesDir);
      }
    }

    processFiles(dir.getFiles(), filesDir);
  }

  private void processFiles(List<com.oracle.cie.gdr.dao.cpd.File> files,
    String filesDir) {

    for (com.oracle.cie.gdr.dao.cpd.File file: files) {

      // The .jar is checked on disk with JarUtils.isArchive, because the name check in
      // containsJarFiles is only a pre-filter.
      File theFile = new File(filesDir + FS + file.getDest());

      // don't compress jars with jar entries or symlinks
      if (StringUtil.isNullOrEmpty(file.getJarEntry()) &&
          StringUtil.isNullOrEmpty(file.getSymlink()) &&
          JarUtils.isArchive(theFile)) {
        _log.finest("Applying Pack200 compression to: " + file.getDest());

        // A failure for one file is logged and the file is left as it was, with its size and pack
        // flag unchanged. Processing then continues with the next file.
        long unpackedSize = 0;
        PackedFile packedFile = null;
        try {
          // pack and verify the jar and then replace it in place in the
          // temporary filegroup
          packedFile = packAndVerify(theFile);
          unpackedSize = packedFile.getUnpackedJarSize();
          // The pack bytes replace the jar under its original .jar name. The pack flag marks that
          // the entry must be unpacked on install.
          FileCopy.copy(packedFile.getPackedFile(), theFile);
          // update the file size and "pack" values accordingly
          file.setSize(unpackedSize);
          file.setPack(true);
        } catch (GdrException | IOException e) {
          _log.finest("There was a problem while packing file: " +
            file.getDest() + " .Pack200 compression will be ommited");
        } catch (SecurityException ex) {
          _log.finest("Verification failed. Pack200 compression " +
            "will be ommited for file " + file.getDest());
        } finally {
          if (packedFile != null) {
            // The pack file has already been copied over the jar, or packing failed, so it is no
            // longer needed in either case.
            Delete.delete(packedFile.getPackedFile());
          }
        }
      }
    }
  }

  /**
   * Checks whether the FileMap instance contains jar files.
   * @param fileMap the FileMap instance to check
   * @return true if the FileMap instance contains jar files in the form of
   *   directories and files; false otherwise.
   */
  private boolean containsJarFiles(FileMap fileMap) {
    for (Directory dir: fileMap.getDirectories()) {
      if (containsJarFiles(dir)) {
        return true;
      }
    }

    for (com.oracle.cie.gdr.dao.cpd.File file: fileMap.getFiles()) {
      // The match is case-sensitive on the dest name, so "LIB.JAR" does not count.
      if (file.getDest().endsWith(".jar")) {
        return true;
      }
    }

    return false;
  }

  /**
   * Checks if a directory contains .jar files (by traversing recursively).
   * @param dir the directory to analyze.
   * @return true if jar files were found and false otherwise.
   */
  private boolean containsJarFiles(Directory dir) {
    for (Directory subdir: dir.getDirectories()) {
      if (containsJarFiles(subdir)) {
        return true;
      }
    }

    for (com.oracle.cie.gdr.dao.cpd.File file: dir.getFiles()) {
      if (file.getDest().endsWith(".jar")) {
        return true;
      }
    }

    return false;
  }
}
