package com.oracle.cie.gdr.services;

import com.oracle.cie.common.Version;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.dao.cpd.Rule;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Evaluates the rules of component file groups and files, which decide whether they are packaged
 * ({@link Mode#BUILD}) and installed ({@link Mode#RUNTIME}).
 *
 * <p>The one rule kind is {@value #JAR_VERSION_EVAL}: arg1 names a jar in the Oracle home (relative
 * to ORACLE_HOME, variables allowed) and arg2 the version of the jar being installed, filled in at
 * packaging time from the packaged jar. At install time the rule holds unless the installed jar is
 * newer than arg2, so a newer jar is never replaced by an older one. At packaging time it holds.</p>
 */
public class RuleEvaluationService
{
   private static final Logger _log = Logger.getLogger(RuleEvaluationService.class.getName());

   /** The eval of rules that compare jar versions. */
   public static final String JAR_VERSION_EVAL = "jar_version";

   /**
    * When rules are evaluated.
    */
   public enum Mode
   {
      /** While packaging: what depends on the Oracle home cannot be evaluated yet. */
      BUILD,
      /** While installing into an Oracle home. */
      RUNTIME
   }

   private final VariableResolverService _variableResolverService;

   /**
    * @param variableResolverService the variables rule arguments refer to
    */
   public RuleEvaluationService(VariableResolverService variableResolverService)
   {
      _variableResolverService = variableResolverService;
   }

   /**
    * @param eval the eval of a rule
    * @return true if the rule compares jar versions
    */
   public static boolean isJarVersionEval(String eval)
   {
      // Case and surrounding blanks are ignored, so " JAR_VERSION " matches.
      return eval != null && JAR_VERSION_EVAL.equalsIgnoreCase(eval.trim());
   }

   /**
    * Reads the version a jar's manifest declares.
    *
    * @param jar the jar
    * @param prepatch true for the version of the release the jar belongs to (Specification-Version),
    *        false for the version of the jar itself, patches included (Implementation-Version); the
    *        other attribute is used when the one asked for is missing
    * @return the version, or null if the jar does not exist, cannot be read or declares none
    */
   public static Version getJarVersion(File jar, boolean prepatch)
   {
      if (jar == null || !jar.isFile())
         return null;
      try (JarFile jarFile = new JarFile(jar))
      {
         Manifest manifest = jarFile.getManifest();
         if (manifest == null)
            return null;
         Attributes attributes = manifest.getMainAttributes();
         String specification = attributes.getValue(Attributes.Name.SPECIFICATION_VERSION);
         String implementation = attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
         // The other attribute is the fallback when the requested one is missing or blank.
         String version = prepatch ? specification : implementation;
         if (StringUtil.isNullOrEmpty(version, true))
            version = prepatch ? implementation : specification;
         return StringUtil.isNullOrEmpty(version, true) ? null : new Version(version.trim());
      }
      catch (IOException e)
      {
         // An unreadable jar counts as having no version, so a rule on it holds.
         _log.log(Level.FINE, "Unable to read the manifest of " + jar, e);
         return null;
      }
   }

   /**
    * @param rules the rules, may be null
    * @param mode when they are evaluated
    * @return true if every rule holds (no rules: true)
    * @throws GdrException for a rule of an unknown kind
    */
   public boolean evaluateRules(List<Rule> rules, Mode mode) throws GdrException
   {
      if (rules == null)
         return true;
      for (Rule rule : rules)
      {
         // Stops at the first rule that fails; later rules are not checked, even for an unknown
         // kind.
         if (!evaluateRule(rule, mode))
            return false;
      }
      return true;
   }

   private boolean evaluateRule(Rule rule, Mode mode) throws GdrException
   {
      // The kind is checked before the mode, so a rule of an unknown kind fails packaging as well
      // as installation.
      if (!isJarVersionEval(rule.getEval()))
         throw new GdrException("Unsupported rule eval \"" + rule.getEval() + "\"");
      // At packaging time there is no Oracle home to look in, so every jar_version rule holds.
      if (mode == Mode.BUILD)
         return true;

      // With validation on, an unset variable in arg1 makes substitute throw instead of leaving a
      // path that still holds a reference.
      String jarPath = _variableResolverService.substitute(null, rule.getArg1(), true);
      String version = rule.getArg2();
      // A rule with no jar or no version cannot be compared, so it holds.
      if (StringUtil.isNullOrEmpty(jarPath, true) || StringUtil.isNullOrEmpty(version, true))
         return true;
      File jar = new File(jarPath.trim());
      // A relative path is taken from ORACLE_HOME; if that is unset it stays relative to the
      // working directory.
      if (!jar.isAbsolute())
      {
         String oracleHome = _variableResolverService.get("ORACLE_HOME");
         if (oracleHome != null)
            jar = new File(oracleHome, jarPath.trim());
      }
      // The implementation version is used, so an installed patch counts as newer than its
      // release.
      Version installed = getJarVersion(jar, false);
      // A missing or unreadable installed jar holds. Equal versions also hold, so the same version
      // can be reinstalled.
      boolean holds = installed == null || installed.compareTo(new Version(version.trim())) <= 0;
      if (_log.isLoggable(Level.FINE))
         _log.fine("Rule " + JAR_VERSION_EVAL + " on " + jar + " (installed " + installed + ", new " + version + "): "
                   + holds);
      return holds;
   }
}
