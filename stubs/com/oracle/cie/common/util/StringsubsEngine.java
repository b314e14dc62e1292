/*
 * Stand-in for the outside com.oracle.cie.common.util.StringsubsEngine (not served by any registry):
 * only the members GDR calls.
 */
package com.oracle.cie.common.util;

import com.oracle.cie.common.xml.stringsubs.StringsubsDefinition;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs the string substitutions of a definition on files. Under the definition's element (any
 * namespace, any nesting) it reads the {@code change-pair} elements, whose {@code old} attribute is the
 * text to replace and whose {@code new} attribute is the replacement, and the {@code file-entry}
 * elements, whose {@code name} attribute names a file to change. File names and replacements may
 * hold {@code %KEY%} references, which the object store resolves.
 */
public class StringsubsEngine
{
   private final StringsubsDefinition _definition;
   private String _backupDir;
   private String _backupPrefix;
   private final Map<String, String> _backupFiles = new LinkedHashMap<String, String>();

   /**
    * @param fileBridge file access of the caller; the stand-in uses java.nio.file directly
    */
   public StringsubsEngine(StringsubsDefinition definition, Object fileBridge)
   {
      _definition = definition;
   }

   /**
    * Copies each file, before it is changed, to {@code dir} plus its path after {@code prefix}.
    */
   public void setFileBackups(String dir, String prefix)
   {
      _backupDir = dir;
      _backupPrefix = prefix;
   }

   /**
    * Changes the files.
    */
   public void execute(IObjectStore objectStore) throws StringsubsEngineException
   {
      Element root = _definition.getElement();
      Map<String, String> changes = new LinkedHashMap<String, String>();
      NodeList pairs = root.getElementsByTagNameNS("*", "change-pair");
      NodeList files = root.getElementsByTagNameNS("*", "file-entry");
      try
      {
         for (int i = 0; i < pairs.getLength(); i++)
         {
            Element pair = (Element) pairs.item(i);
            changes.put(pair.getAttribute("old"), objectStore.substitute(pair.getAttribute("new")));
         }
         for (int i = 0; i < files.getLength(); i++)
         {
            Path file = Paths.get(objectStore.substitute(((Element) files.item(i)).getAttribute("name")));
            if (_backupDir != null)
               backup(file);
            // bytes are kept as they are; replacements are written as UTF-8
            String text = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
            for (Map.Entry<String, String> change : changes.entrySet())
               text = text.replace(change.getKey(),
                                   new String(change.getValue().getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1));
            Files.write(file, text.getBytes(StandardCharsets.ISO_8859_1));
         }
      }
      catch (ObjectStoreValueNotFoundException | IOException e)
      {
         throw new StringsubsEngineException("String substitution failed: " + e.getMessage(), e);
      }
   }

   private void backup(Path file) throws IOException
   {
      Path prefix = _backupPrefix == null ? null : Paths.get(_backupPrefix);
      Path relative = prefix != null && file.startsWith(prefix) ? prefix.relativize(file)
         : file.getRoot() == null ? file : file.getRoot().relativize(file);
      Path backup = Paths.get(_backupDir).resolve(relative.toString());
      Files.createDirectories(backup.getParent());
      Files.copy(file, backup, StandardCopyOption.REPLACE_EXISTING);
      _backupFiles.put(file.toString(), backup.toString());
   }

   /**
    * @return the backups made, from each changed file's path to its backup's path
    */
   public Map<String, String> getBackupFiles()
   {
      return _backupFiles;
   }

   /**
    * The substitutions cannot be run.
    */
   public static class StringsubsEngineException extends Exception
   {
      private static final long serialVersionUID = 1L;

      public StringsubsEngineException(String message, Throwable cause)
      {
         super(message, cause);
      }
   }
}
