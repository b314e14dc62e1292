package com.oracle.cie.gdr.orchestration;

import com.oracle.cie.common.util.Chmod;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.FileTarget;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.dei.DeInstallRefCount;
import com.oracle.cie.gdr.deinstallation.DeInstaller;
import com.oracle.cie.gdr.deinstallation.DeInstallerComponentTarget;
import com.oracle.cie.gdr.deinstallation.DeInstallerShutdownHook;
import com.oracle.cie.gdr.installation.Installer;
import com.oracle.cie.gdr.nio.NioCopy;
import com.oracle.cie.gdr.pack200.Pack200Engine;
import com.oracle.cie.gdr.utils.FileUtils;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Copies the files of a component's targets into a home, and removes them from it, following the
 * target steps of the installer or de-installer.
 */
public class InstallActionHelper
{
   private static final Logger _log = Logger.getLogger(InstallActionHelper.class.getName());

   private InstallActionHelper()
   {
   }

   /**
    * Installs the targets of a component whose installation was started and proceeds: for each
    * target, starts it, copies its files into the home if it proceeds, and completes it. A file
    * comes from the target's source: a directory, or an archive (zip or jar) whose entry is the
    * file target's source.
    *
    * @param component the component
    * @param installer the installer
    * @param homePath the Oracle home directory
    * @return the files of the component that were already in the home (absolute path to 1), to be
    *         passed to {@link Installer#completeComponentInstall(Component, Map)}
    * @throws GdrException a target cannot be started, completed or copied
    */
   public static Map<String, Integer> installComponent(Component component, Installer installer, Path homePath)
      throws GdrException
   {
      // Keys are the destination paths as strings, and every value is 1. The map stays empty when
      // nothing was in the home already.
      Map<String, Integer> overwritten = new HashMap<String, Integer>();
      for (ComponentTarget target : component.getComponentTargets())
      {
         if (installer.startComponentTargetInstall(target))
         {
            try
            {
               copyFiles(target, homePath, overwritten);
            }
            catch (IOException e)
            {
               // An IOException is wrapped so callers see only GdrException, naming the target
               // whose files failed.
               throw new GdrException("Failed to install the files of " + target, e);
            }
         }
         // completeComponentTargetInstall runs for every target, also one whose start returned
         // false.
         installer.completeComponentTargetInstall(target);
      }
      return overwritten;
   }

   /**
    * Removes the targets of a component whose removal was started and proceeds: for each target,
    * starts it, removes its files from the home if it proceeds, and completes it. A file another
    * component installed too (its reference count in the removal information stays above 0) is
    * kept. A file that cannot be deleted now is deleted when the JVM exits.
    *
    * @param component the component
    * @param deInstaller the de-installer
    * @param homePath the Oracle home directory
    * @param removeEmptyDirectories true to remove the directories of the component that are left
    *           empty; false to keep all directories
    * @throws GdrException a target cannot be started or completed
    */
   public static void deInstallComponent(Component component, DeInstaller deInstaller, Path homePath,
                                         boolean removeEmptyDirectories)
      throws GdrException
   {
      for (ComponentTarget target : component.getComponentTargets())
      {
         if (deInstaller.startComponentTargetDeInstall(target))
         {
            // Files are removed only when the target's removal proceeds; completion is called
            // either way.
            removeFiles(target, homePath, removeEmptyDirectories);
         }
         deInstaller.completeComponentTargetDeInstall(target);
      }
   }

   /**
    * Writes each file target of one component target into the home, recording in overwritten every
    * destination that already existed, symbolic links included.
    */
   private static void copyFiles(ComponentTarget target, Path homePath, Map<String, Integer> overwritten)
      throws GdrException, IOException
   {
      Path source = target.getSourceFilePath();
      // The archive is opened lazily on the first archived file, shared by all file targets of
      // this target, and closed in finally.
      ZipFile archive = null;
      try
      {
         for (FileTarget fileTarget : target.getFileTargets())
         {
            Path dest = homePath.resolve(fileTarget.getDest());
            if (fileTarget.isDirectory())
            {
               // A directory target only creates the directory and sets its mode; it is never
               // recorded as overwritten.
               Files.createDirectories(dest);
               setMode(dest, fileTarget.getMode());
               continue;
            }
            // With NOFOLLOW_LINKS, a dangling symbolic link at the destination also counts as
            // existing.
            if (Files.exists(dest, LinkOption.NOFOLLOW_LINKS))
            {
               overwritten.put(dest.toString(), 1);
            }
            Files.createDirectories(dest.getParent());
            if (fileTarget.isSymlink())
            {
               // createSymbolicLink fails on an existing path, so whatever is there goes first.
               // The link text is the source as given, and continue skips the mode and the
               // duplicates.
               Files.deleteIfExists(dest);
               Files.createSymbolicLink(dest, Paths.get(fileTarget.getSource()));
               continue;
            }
            if (fileTarget.isCopyAsZeroBytes())
            {
               // A zero-bytes target writes an empty file and never reads the source.
               Files.write(dest, new byte[0]);
            }
            else if (Paths.get(fileTarget.getSource()).isAbsolute() || (source != null && Files.isDirectory(source)))
            {
               // Resolving an absolute source against the source directory returns it unchanged,
               // so an absolute source is always read from where it names.
               Path file = source == null ? Paths.get(fileTarget.getSource()) : source.resolve(fileTarget.getSource());
               NioCopy.copyFile(file, dest);
            }
            else if (source != null && Files.isRegularFile(source))
            {
               if (archive == null)
               {
                  archive = new ZipFile(source.toFile());
               }
               // the files of a component archive (CARB) are under its extracted data path
               String entry = fileTarget.getSource();
               // For a component archive, source jar path "d" and entry "lib/a.jar" give
               // "d/lib/a.jar".
               copyEntry(archive, target.getComponent().isCarb() ? target.getSourceJarPath() + "/" + entry : entry, dest);
            }
            else
            {
               // This is reached when the file's source is relative and the target's source is
               // null or neither a directory nor a file.
               throw new GdrException("The source of " + target + " does not exist: " + source);
            }
            // The unpacked jar replaces the packed one at the same path, so the mode and
            // duplicates below apply to the unpacked file.
            if (fileTarget.isPack())
            {
               // a Pack200-compressed jar is unpacked in place
               Files.move(Pack200Engine.getInstance().unpack(dest.toFile()).toPath(), dest,
                          StandardCopyOption.REPLACE_EXISTING);
            }
            // The mode is set after unpacking, because the move replaces the file the mode would
            // have been set on.
            setMode(dest, fileTarget.getMode());
            for (String duplicate : fileTarget.getDuplicateDestsMap().keySet())
            {
               // Duplicates copy the finished file with its attributes. They are not recorded in
               // overwritten.
               NioCopy.copyFile(dest, homePath.resolve(duplicate));
            }
         }
      }
      finally
      {
         if (archive != null)
         {
            archive.close();
         }
      }
   }

   /**
    * Copies one archive entry over the destination; a missing entry is a GdrException naming the
    * archive.
    */
   private static void copyEntry(ZipFile archive, String entryName, Path dest) throws GdrException, IOException
   {
      // entries are stored without a leading slash
      ZipEntry entry = archive.getEntry(entryName.startsWith("/") ? entryName.substring(1) : entryName);
      if (entry == null)
      {
         throw new GdrException("The entry " + entryName + " is not in " + archive.getName());
      }
      try (InputStream in = archive.getInputStream(entry))
      {
         // REPLACE_EXISTING lets a file already in the home be overwritten; without it, Files.copy
         // fails with FileAlreadyExistsException.
         Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
      }
   }

   private static void setMode(Path path, String mode) throws IOException
   {
      // No mode is set when isNullOrEmpty reports it empty, or on a symbolic link; otherwise the
      // trimmed mode is applied.
      if (!StringUtil.isNullOrEmpty(mode, true) && !Files.isSymbolicLink(path))
      {
         Chmod.chmod(path.toString(), mode.trim(), false);
      }
   }

   /**
    * Deletes this target's files except shared ones still counted, then, if asked, the target's
    * directories left empty.
    */
   private static void removeFiles(ComponentTarget target, Path homePath, boolean removeEmptyDirectories)
      throws GdrException
   {
      // what remains of the counts of shared files once this target is removed
      Map<String, Integer> remaining = new HashMap<String, Integer>();
      // Only a de-installer target carries reference counts; for any other target every file is
      // deleted.
      if (target instanceof DeInstallerComponentTarget)
      {
         for (Map.Entry<DeInstallRefCount, Integer> affected :
              ((DeInstallerComponentTarget) target).getAffectedRefCounts().entrySet())
         {
            // The remaining count is the recorded count minus this target's share. A recorded 3
            // with 1 affected leaves 2, so the file is kept.
            remaining.put(affected.getKey().getPath(), affected.getKey().getCount() - affected.getValue());
         }
      }

      List<Path> directories = new ArrayList<Path>();
      for (FileTarget fileTarget : target.getFileTargets())
      {
         Path path = homePath.resolve(fileTarget.getDest());
         if (fileTarget.isDirectory())
         {
            // Directories are handled only after all files, since a directory can be removed only
            // once it is empty.
            directories.add(path);
            continue;
         }
         // The lookup is by path string, so counts must use the same form as
         // homePath.resolve(...).toString(). A file with no count, or with 0 or less left, is
         // deleted.
         Integer count = remaining.get(path.toString());
         if (count != null && count > 0)
         {
            if (_log.isLoggable(Level.FINER))
            {
               _log.finer("Keeping " + path + ", which other components installed too.");
            }
            continue;
         }
         List<Path> paths = new ArrayList<Path>();
         paths.add(path);
         // Duplicate copies are deleted together with the main file, and kept together with it.
         for (String duplicate : fileTarget.getDuplicateDestsMap().keySet())
         {
            paths.add(homePath.resolve(duplicate));
         }
         for (Path file : paths)
         {
            // A failure defers that file to JVM exit; the other files are still deleted now.
            delete(file);
         }
      }

      if (removeEmptyDirectories)
      {
         // the deepest directories first
         directories.sort(Comparator.comparingInt(Path::getNameCount).reversed());
         for (Path directory : directories)
         {
            try
            {
               // A directory still holding files, such as kept shared ones, is left in place. A
               // link to a directory is never deleted here.
               if (Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS) && FileUtils.isDirectoryEmpty(directory))
               {
                  Files.delete(directory);
               }
            }
            catch (IOException e)
            {
               // The deletion is deferred non-recursively, so the directory is removed at exit
               // only if it is empty by then.
               DeInstallerShutdownHook.add(directory, false);
            }
         }
      }
   }

   private static void delete(Path file)
   {
      try
      {
         Files.deleteIfExists(file);
      }
      catch (IOException e)
      {
         _log.log(Level.FINE, "Deleting " + file + " when the JVM exits.", e);
         // The deletion is deferred recursively. This also clears a non-empty directory found at a
         // file's destination, which deleteIfExists refuses.
         DeInstallerShutdownHook.add(file, true);
      }
   }
}
