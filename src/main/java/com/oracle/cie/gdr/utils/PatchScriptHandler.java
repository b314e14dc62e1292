/*
 * Builds, for one patch, an apply script and a remove script under
 * <home>/inventory/patch-scripts/<patchId>, written either as Windows batch or as Unix shell
 * depending on the OS flag read when the object is created. The apply script backs up each target
 * file, copies the patched file over it, and restores every backup if any copy fails. The remove
 * script copies each backup back over its target, keeps going after failures and reports a
 * combined exit code at the end. generate fixes the paths, assembles both texts, writes them and,
 * outside Windows, makes them executable. The register methods queue a script run through
 * RuntimeExecShutdownHook with ORACLE_HOME set.
 */
package com.oracle.cie.gdr.utils;

import com.oracle.cie.common.util.Chmod;
import com.oracle.cie.gdr.FileTarget;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility to generate patch scripts for an individual patch.
 */
public class PatchScriptHandler
{
  // directory under the ORACLE_HOME for backing up files and generating patch scripts
  public static final String PATCH_SCRIPTS_DIR = "patch-scripts";

  // backup directory for the patch
  public static final String PATCH_BACKUP_DIR  = "bak";

  // file names of the patching scripts
  public static final String APPLY_SCRIPT_NAME  = "apply-patch";
  public static final String REMOVE_SCRIPT_NAME = "remove-patch";

  // patch script extensions (windows-cmd or unix-shell)
  public static final String SCRIPT_EXT_WINDOWS = ".cmd";
  /**
   * init picks one of these two extensions from _isWindows.
   */
  public static final String SCRIPT_EXT_UNIX    = ".sh";

  // number of seconds to sleep before running patch scripts
  public static String SCRIPT_SLEEP_SECONDS = System.getProperty("oracle.installer.patch_script_sleep_seconds","10");

  // flag to make testing easier
  public boolean _isWindows = System.getProperty("PatchScriptHandler.os.name",System.getProperty("os.name")).toLowerCase().contains("windows");

  // constants for generating the patch scripts
  public String LS = _isWindows ? "\r\n" : "\n";
  /**
   * LS above and FS take their values from _isWindows as the instance is created, which works only
   * because _isWindows is declared before them; changing _isWindows later leaves LS, FS and the
   * script paths built in init unchanged.
   */
  public String FS = _isWindows ? "\\"   : "/";

  private File   _home;
  private String _patchId;
  /**
   * Built with File.separator, the running JVM's separator, whereas the script text uses FS.
   */
  private File   _patchScriptDir;
  private File   _applyScript;
  private File   _removeScript;

  /**
   * Only file paths are computed here; nothing is written to disk until generate runs.
   */
  public PatchScriptHandler(File home, String patchId)
  {
    _home    = home;
    _patchId = patchId;
    init();
  }

  private void init()
  {
    // Example: home /u01/oh and patchId 123 give /u01/oh/inventory/patch-scripts/123, and on Unix
    // the apply script /u01/oh/inventory/patch-scripts/123/apply-patch.sh; the script header
    // climbs three levels from this directory to find ORACLE_HOME.
    _patchScriptDir = new File(_home, "inventory"+File.separator+PATCH_SCRIPTS_DIR+File.separator+_patchId);

    String ext = _isWindows ? SCRIPT_EXT_WINDOWS : SCRIPT_EXT_UNIX;
    _applyScript  = new File(_patchScriptDir, APPLY_SCRIPT_NAME+ext);
    _removeScript = new File(_patchScriptDir, REMOVE_SCRIPT_NAME+ext);
  }

  public File getPatchScriptDir()
  {
    return _patchScriptDir;
  }

  public File getApplyScript()
  {
    return _applyScript;
  }

  public File getRemoveScript()
  {
    return _removeScript;
  }

  public void registerApplyScript()
  {
    registerScript(getApplyScript(),APPLY_SCRIPT_NAME);
  }

  public void registerRemoveScript()
  {
    registerScript(getRemoveScript(),REMOVE_SCRIPT_NAME);
  }

  /**
   * Queues one command line that runs the script and sends its stdout to
   * <scriptDir>/<scriptName>.log, such as apply-patch.log, with the script directory as working
   * directory; ORACLE_HOME is passed in the environment so the script's header uses it instead of
   * deriving it.
   */
  private void registerScript(File patchScript, String scriptName)
  {
    List<String>      commands = new ArrayList<String>();
    commands.add(patchScript.getAbsolutePath() + " > " + _patchScriptDir.getAbsolutePath() + File.separator + scriptName + ".log");
    Map<String,String> env = new HashMap<String,String>();
    env.put("ORACLE_HOME", _home.getAbsolutePath());
    RuntimeExecShutdownHook.addExec(commands,patchScript.getParentFile(),env,true);
  }

  /**
   * Each target's patched copy is expected beside it as <dest>.<patchId> relative to home, e.g.
   * lib/a.jar with patch 123 gives lib/a.jar.123; targets whose patched copy does not exist are
   * dropped without notice. Keys become patched files and values targets, kept in input order.
   */
  public void generate(List<FileTarget> fileTargets)
    throws IOException
  {
    // collect target files which reference patched files in the given fileTargets
    Map<String,String> targetMap = new LinkedHashMap<String,String>();
    for (FileTarget fileTarget : fileTargets) {
      String dest = fileTarget.getDest();
      String source = dest + "." + _patchId;
      File sourceFile = new File(_home, source);
      if (sourceFile.exists()) {
        targetMap.put(source, dest);
      }
    }
    generate(targetMap);
  }

  public void generate(Map<String,String> targetMap)
    throws IOException
  {
    // fix the paths in the target map
    Map<String,String> fixedTargetMap = new LinkedHashMap<String,String>();
    // A null or empty map still produces both scripts, with headers and messages but no copy
    // commands.
    if (targetMap != null && !targetMap.isEmpty()) {
      for (Map.Entry<String,String> entry : targetMap.entrySet()) {
        fixedTargetMap.put(fixPath(entry.getKey()), fixPath(entry.getValue()));
      }
    }

    // Relative to ORACLE_HOME, e.g. inventory/patch-scripts/123/bak with FS as separator.
    String backupDir = "inventory"+FS+PatchScriptHandler.PATCH_SCRIPTS_DIR+FS+_patchId+FS+PatchScriptHandler.PATCH_BACKUP_DIR;

    // The restore section must come first: in batch it opens with GOTO :BACKUP so normal flow
    // skips it, and in shell the restore function has to be defined before the apply commands call
    // it. Backup precedes apply so originals are saved before being overwritten.
    StringBuilder applyScript = new StringBuilder(getScriptHeader());
    applyScript.append(getRestoreFiles(fixedTargetMap,backupDir)).append(LS);
    applyScript.append(getBackupFiles(fixedTargetMap,backupDir)).append(LS);
    applyScript.append(getApplyFiles(fixedTargetMap)).append(LS);

    StringBuilder removeScript = new StringBuilder(getScriptHeader());
    removeScript.append(getRemoveFiles(fixedTargetMap,backupDir));

    // write the apply and remove patch scripts
    getPatchScriptDir().mkdirs();
    FileWriter fw = new FileWriter(getApplyScript());
    fw.write(applyScript.toString());
    fw.close();

    fw = new FileWriter(getRemoveScript());
    fw.write(removeScript.toString());
    fw.close();

    // if we're not on windows - make the scripts executable
    if (!_isWindows) {
      // Both scripts get mode 755 so they can be run directly by the registered command.
      Chmod.chmod(getApplyScript().getAbsolutePath(), "755", false);
      Chmod.chmod(getRemoveScript().getAbsolutePath(), "755", false);
    }
  }

  /**
   * Normalizes to the target OS separator and strips leading and trailing separators so every path
   * stays relative to ORACLE_HOME, e.g. on Unix " /lib\a.jar/ " becomes "lib/a.jar"; null is
   * returned unchanged.
   */
  private String fixPath(String path)
  {
    if (path != null) {
      path = path.trim();
      String sep;
      if (_isWindows) {
        sep = "\\";
        path = path.replace("/", sep);
      } else {
        sep = "/";
        path = path.replace("\\", sep);
      }
      while (path.startsWith(sep)) {
        path = path.substring(1);
      }
      while (path.endsWith(sep)) {
        path = path.substring(0,path.length()-1);
      }
    }
    return path;
  }

  /**
   * Both forms pause SCRIPT_SLEEP_SECONDS (the batch one by pinging localhost that many times),
   * derive ORACLE_HOME three directories above the script when it is unset, and stop the script if
   * that home has no inventory directory.
   */
  private String getScriptHeader()
  {
    if (_isWindows) {
      return
        "@ECHO OFF"+LS+LS+
        "SETLOCAL"+LS+LS+
        "ECHO SLEEPING FOR " + SCRIPT_SLEEP_SECONDS + " SECONDS"+LS+
        "ping -n " + SCRIPT_SLEEP_SECONDS + " 127.0.0.1 > nul"+LS+LS+
        "SET SCRIPTPATH=%~dp0"+LS+
        "IF \"%ORACLE_HOME%\"==\"\" ("+LS+
        "  FOR %%i IN (\"%SCRIPTPATH%\\..\\..\\..\") DO SET ORACLE_HOME=%%~fsi"+LS+
        ")"+LS+LS+
        "IF EXIST \"%ORACLE_HOME%\\"+"inventory"+"\" ("+LS+
        "  ECHO USING ORACLE_HOME -- %ORACLE_HOME%"+LS+
        ") ELSE ("+LS+
        "  ECHO THE ORACLE_HOME IS INVALID -- %ORACLE_HOME%"+LS+
        "  GOTO :EOF"+LS+
        ")"+LS+LS;
    }
    return
      "#!/bin/sh"+LS+LS+
      "echo \"SLEEPING FOR " + SCRIPT_SLEEP_SECONDS + " SECONDS\""+LS+
      "sleep " + SCRIPT_SLEEP_SECONDS + LS+LS+
      "mypwd=\"`pwd`\""+LS+LS+
      "if [ \"${ORACLE_HOME}\" = \"\" ] ; then"+LS+
      "  SCRIPTNAME=$0"+LS+
      "  case ${SCRIPTNAME} in"+LS+
      "   /*)  SCRIPTPATH=`dirname \"${SCRIPTNAME}\"` ;;"+LS+
      "    *)  SCRIPTPATH=`dirname \"${mypwd}/${SCRIPTNAME}\"` ;;"+LS+
      "  esac"+LS+
      "  ORACLE_HOME=`cd \"${SCRIPTPATH}/../../..\" ; pwd`"+LS+
      "fi"+LS+LS+
      "if [ -d \"${ORACLE_HOME}/"+"inventory"+"\" ] ; then"+LS+
      "  echo \"USING ORACLE_HOME -- ${ORACLE_HOME}\""+LS+
      "else"+LS+
      "  echo \"THE ORACLE_HOME IS INVALID -- ${ORACLE_HOME}\""+LS+
      "  exit 1"+LS+
      "fi"+LS+LS;
  }

  /**
   * Each target is copied into the backup directory at the same relative path, e.g. lib/a.jar goes
   * to inventory/patch-scripts/123/bak/lib/a.jar with destDir .../bak/lib. The batch form presets
   * RETURN_CODE to 0 because the per-file check runs even when a target is absent and its copy is
   * skipped.
   */
  private String getBackupFiles(Map<String,String> targetMap, String backupDir)
  {
    String backupFiles = "";

    if (_isWindows) {
      backupFiles += ":BACKUP"+LS+LS+
                     "ECHO BACKING UP FILES TO %ORACLE_HOME%\\"+backupDir+LS;
    } else {
      backupFiles += "echo \"BACKING UP FILES TO ${ORACLE_HOME}/"+backupDir+"\""+LS;
    }

    // copy each of the targets to the patch backup directory
    if (targetMap != null && !targetMap.isEmpty()) {
      if (_isWindows) {
        backupFiles += "SET RETURN_CODE=0"+LS;
      }
      for (Map.Entry<String,String> entry : targetMap.entrySet()) {
        String source = entry.getValue();

        // backup the source (same path as it'll be restored from)
        String destDir = backupDir;
        String dest = destDir + FS + source;

        // create any missing directories for the copy
        int index = source.replace("\\","/").lastIndexOf("/");
        if (index != -1) {
          destDir = destDir + FS + source.substring(0,index);
        }

        backupFiles += getBackupFile(source, destDir, dest);
      }
    }

    return backupFiles;
  }

  /**
   * Targets that do not exist are skipped; a failed copy ends the script before any patched file
   * is applied. In batch, CALL SET with %%ERRORLEVEL%% delays expansion, since a plain
   * %ERRORLEVEL% inside the parenthesized block would be expanded when the block is parsed, before
   * COPY runs.
   */
  private String getBackupFile(String source, String destDir, String dest)
  {
    if (_isWindows) {
        String copy = "COPY /Y \"%ORACLE_HOME%\\"+source+"\" \"%ORACLE_HOME%\\"+dest+"\"";
        return 
        "IF EXIST \"%ORACLE_HOME%\\"+source+"\" ("+LS+
        "  IF NOT EXIST \"%ORACLE_HOME%\\"+destDir+"\" ("+LS+
        "    MKDIR \"%ORACLE_HOME%\\"+destDir+"\""+LS+
        "  )"+LS+
        "  ECHO "+copy+LS+
        "  "+copy+LS+
        "  CALL SET RETURN_CODE=%%ERRORLEVEL%%"+LS+
        ")"+LS+
        "IF NOT \"%RETURN_CODE%\"==\"0\" ("+LS+
        "  ECHO FAILED -- "+copy+LS+
        "  EXIT /B %RETURN_CODE%"+LS+
        ")"+LS;
    }
    String copy = "cp -f \"${ORACLE_HOME}/"+source+"\" \"${ORACLE_HOME}/"+dest+"\"";
    return
        "if [ -f  \"${ORACLE_HOME}/"+source+"\" ] ; then "+LS+
        "  if [ ! -d \"${ORACLE_HOME}/"+destDir+"\" ] ; then"+LS+
        "    mkdir -p \"${ORACLE_HOME}/"+destDir+"\""+LS+
        "  fi"+LS+
        "  echo \""+escapeQuotes(copy)+"\""+LS+
        copy+LS+
        "  RETURN_CODE=$?"+LS+
        "  if [ \"${RETURN_CODE}\" -ne \"0\" ]; then"+LS+
        "    echo \"FAILED -- "+escapeQuotes(copy)+"\""+LS+
        "    exit ${RETURN_CODE}"+LS+
        "  fi"+LS+
        "fi"+LS;
  }

  /**
   * Lets the echoed command sit inside a double-quoted echo argument in the shell script.
   */
  private String escapeQuotes(String s) {
    return s.replace("\"","\\\"");
  }

  /**
   * Copies each key over its value, then ends the script with an explicit success exit, GOTO :EOF
   * or exit 0, once every copy has passed.
   */
  private String getApplyFiles(Map<String,String> targetMap)
  {
    String applyFiles = "";

    if (_isWindows) {
      applyFiles += ":APPLY"+LS+LS+
                    "ECHO APPLYING PATCHED FILES"+LS;
    } else {
      applyFiles += "echo \"APPLYING PATCHED FILES\""+LS;
    }

    // copy each of the patched files over its target
    if (targetMap != null && !targetMap.isEmpty()) {
      for (Map.Entry<String,String> entry : targetMap.entrySet()) {
        applyFiles += getApplyFile(entry.getKey(), entry.getValue());
      }
    }

    if (_isWindows) {
      applyFiles += LS+
        "ECHO APPLYING PATCHED FILES COMPLETED SUCCESSFULLY"+LS;
      applyFiles += "GOTO :EOF"+LS;
    } else {
      applyFiles += LS+
        "echo \"APPLYING PATCHED FILES COMPLETED SUCCESSFULLY\""+LS;
      applyFiles += "exit 0"+LS;
    }

    return applyFiles;
  }

  /**
   * On a failed copy, batch jumps to :RESTORE, which restores all backups and exits with
   * RETURN_CODE; shell calls restore and then exits with the copy's code. Plain %ERRORLEVEL% is
   * enough here because the SET is not inside a block.
   */
  private String getApplyFile(String source, String dest)
  {
    if (_isWindows) {
        String copy = "COPY /Y \"%ORACLE_HOME%\\"+source+"\" \"%ORACLE_HOME%\\"+dest+"\"";
        return 
        "ECHO "+copy+LS+
        copy+LS+
        "SET RETURN_CODE=%ERRORLEVEL%"+LS+
        "IF NOT \"%RETURN_CODE%\"==\"0\" ("+LS+
        "  ECHO FAILED -- "+copy+LS+
        "  GOTO :RESTORE"+LS+
        ")"+LS;
    }
    String copy = "cp -f \"${ORACLE_HOME}/"+source+"\" \"${ORACLE_HOME}/"+dest+"\"";
    return 
        "echo \""+escapeQuotes(copy)+"\""+LS+
        copy+LS+
        "RETURN_CODE=$?"+LS+
        "if [ \"${RETURN_CODE}\" -ne \"0\" ]; then"+LS+
        "  echo \"FAILED -- "+escapeQuotes(copy)+"\""+LS+
        "  restore"+LS+
        "  exit ${RETURN_CODE}"+LS+
        "fi"+LS;
  }

  /**
   * The restore section copies every backup back, including targets whose apply step never ran,
   * and does not check those copies. In batch the :RESTORE label is reached only by GOTO from a
   * failed apply.
   */
  private String getRestoreFiles(Map<String,String> targetMap, String backupDir)
  {
    String restoreFiles = "";

    if (_isWindows) {
      restoreFiles += "GOTO :BACKUP"+LS+LS+
                      ":RESTORE"+LS+
                      "ECHO PATCHING FAILED -- RESTORING ORIGINAL FILES"+LS;
    } else {
      restoreFiles += "restore()"+LS+
                      "{"+LS+
                      "  echo \"PATCHING FAILED -- RESTORING ORIGINAL FILES\""+LS;
    }

    // copy each of the backed up targets back from the patch backup directory
    if (targetMap != null && !targetMap.isEmpty()) {
      for (Map.Entry<String,String> entry : targetMap.entrySet()) {
        restoreFiles += getRestoreFile(backupDir + FS + entry.getValue(), entry.getValue());
      }
    }

    if (_isWindows) {
      restoreFiles += "EXIT /B %RETURN_CODE%"+LS;
    } else {
      restoreFiles += "}"+LS;
    }

    return restoreFiles;
  }

  private String getRestoreFile(String source, String dest)
  {
    if (_isWindows) {
        String copy = "COPY /Y \"%ORACLE_HOME%\\"+source+"\" \"%ORACLE_HOME%\\"+dest+"\"";
        return
        "ECHO "+copy+LS+
        copy+LS;
    }
    // The indent is part of the command string, so the echoed text is indented as well.
    String copy = "  cp -f \"${ORACLE_HOME}/"+source+"\" \"${ORACLE_HOME}/"+dest+"\"";
    return
        "  echo \""+escapeQuotes(copy)+"\""+LS+
        copy+LS;
  }

  /**
   * Only the backups matter here; the patched-file keys are ignored. Unlike apply, a failed copy
   * does not stop the script; the latest non-zero code is kept in GLOBAL_RETURN_CODE and used as
   * the exit code after all files are tried.
   */
  private String getRemoveFiles(Map<String,String> targetMap, String backupDir)
  {
    String removeFiles = "";

    if (_isWindows) {
      removeFiles += "SET GLOBAL_RETURN_CODE=0"+LS+LS+
                     "ECHO REMOVING PATCHED FILES"+LS;
    } else {
      removeFiles += "GLOBAL_RETURN_CODE=\"0\""+LS+LS+
                     "echo \"REMOVING PATCHED FILES\""+LS;
    }

    // copy each of the backed up targets back from the patch backup directory
    if (targetMap != null && !targetMap.isEmpty()) {
      if (_isWindows) {
        removeFiles += "SET RETURN_CODE=0"+LS;
      }
      for (Map.Entry<String,String> entry : targetMap.entrySet()) {
        removeFiles += getRemoveFile(backupDir + FS + entry.getValue(), entry.getValue());
      }
    }

    if (_isWindows) {
      removeFiles += LS+
        "IF NOT \"%GLOBAL_RETURN_CODE%\"==\"0\" ("+LS+
        "  ECHO REMOVING PATCHED FILES FAILED"+LS+
        "  EXIT /B %GLOBAL_RETURN_CODE%"+LS+
        ")"+LS+LS+
        "ECHO REMOVING PATCHED FILES COMPLETED SUCCESSFULLY"+LS;
    } else {
      removeFiles += LS+
        "if [ \"${GLOBAL_RETURN_CODE}\" -ne \"0\" ]; then"+LS+
        "  echo \"REMOVING PATCHED FILES FAILED\""+LS+
        "  exit ${GLOBAL_RETURN_CODE}"+LS+
        "fi"+LS+LS+
        "echo \"REMOVING PATCHED FILES COMPLETED SUCCESSFULLY\""+LS;
    }

    return removeFiles;
  }

  /**
   * A target without a backup is left untouched, and only a copy that actually ran can set the
   * global failure code.
   */
  private String getRemoveFile(String source, String dest)
  {
    if (_isWindows) {
        String copy = "COPY /Y \"%ORACLE_HOME%\\"+source+"\" \"%ORACLE_HOME%\\"+dest+"\"";
        return 
        "IF EXIST \"%ORACLE_HOME%\\"+source+"\" ("+LS+
        "  ECHO "+copy+LS+
        "  "+copy+LS+
        "  CALL SET RETURN_CODE=%%ERRORLEVEL%%"+LS+
        ")"+LS+
        "IF NOT \"%RETURN_CODE%\"==\"0\" ("+LS+
        "  ECHO FAILED -- "+copy+LS+
        "  SET GLOBAL_RETURN_CODE=%RETURN_CODE%"+LS+
        ")"+LS;
    }
    String copy = "cp -f \"${ORACLE_HOME}/"+source+"\" \"${ORACLE_HOME}/"+dest+"\"";
    return
        "if [ -f  \"${ORACLE_HOME}/"+source+"\" ] ; then "+LS+
        "  echo \""+escapeQuotes(copy)+"\""+LS+
        "  "+copy+LS+
        "  RETURN_CODE=$?"+LS+
        "  if [ \"${RETURN_CODE}\" -ne \"0\" ]; then"+LS+
        "    echo \"FAILED -- "+escapeQuotes(copy)+"\""+LS+
        "    GLOBAL_RETURN_CODE=${RETURN_CODE}"+LS+
        "  fi"+LS+
        "fi"+LS;
  }

  /**
   * Arguments are home, patchId, then source and target pairs. Scripts are written for Windows and
   * then for Linux into the same directory, where the different extensions keep both. The property
   * is set before each constructor because the OS flag is read at creation.
   */
  public static void main(String[] args)
  {
    File home    = new File(args[0]);
    String patchId = args[1];
    System.setProperty("PatchScriptHandler.os.name","windows");
    PatchScriptHandler patchScriptHandler = new PatchScriptHandler(home,patchId);

    // create targetMap
    Map<String,String> targetMap = new LinkedHashMap<String,String>();
    // An unpaired trailing argument is ignored, e.g. arguments h 1 a b c give the map {a=b}.
    for (int i = 2; args.length > i+1; i+=2) {
      targetMap.put(args[i],args[i+1]);
    }
    try {
      patchScriptHandler.generate(targetMap);
    } catch (IOException e) {
      e.printStackTrace();
    }

    System.setProperty("PatchScriptHandler.os.name","linux");
    patchScriptHandler = new PatchScriptHandler(home,patchId);
    try {
      patchScriptHandler.generate(targetMap);
    } catch (IOException e) {
      e.printStackTrace();
    }

  }
}
