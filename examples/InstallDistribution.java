// Host: the installer (OUI NextGen). Installs the distribution of a ship home into an Oracle home
// through GDR's session and installer: selects the distribution's feature sets, validates the
// installation (InstallationValidator) and hands the installer and its install actions to GDR's
// executor, which runs the start/complete protocol for each feature set and component, copies each
// component target's files and runs the actions. Usage:
//   java -cp "target/gdr.jar:target/lib/*" examples/InstallDistribution.java <shipHome> <oracleHome> [centralInventoryDir]
// The central inventory goes to centralInventoryDir (default <oracleHome>/oraInventory).
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.external.InstallerConfig;
import com.oracle.cie.gdr.helpers.LocaleInfoHelper;
import com.oracle.cie.gdr.helpers.PlatformInfoHelper;
import com.oracle.cie.gdr.installation.DistributionInstaller;
import com.oracle.cie.gdr.installation.InstallationValidator;
import com.oracle.cie.gdr.orchestration.InstallActionManager;
import com.oracle.cie.gdr.orchestration.InstallActionTarget;
import com.oracle.cie.gdr.orchestration.action.impl.CentralInventoryInstallAction;
import com.oracle.cie.gdr.orchestration.action.impl.CommonInstallAction;
import com.oracle.cie.gdr.orchestration.action.impl.LibraryGenerationInstallAction;
import com.oracle.cie.gdr.orchestration.action.impl.StringSubsInstallAction;
import com.oracle.cie.gdr.session.DistributionSessionImpl;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs as a single-file program. Exit status 2 means wrong usage and 1 means the installation
 * threw; on success main returns normally.
 */
public class InstallDistribution
{
   public static void main(String[] args) throws Exception
   {
      if (args.length < 2)
      {
         System.err.println("usage: InstallDistribution <shipHome> <oracleHome> [centralInventoryDir]");
         System.exit(2);
      }
      Path home = Paths.get(args[1]).toAbsolutePath();
      // Without a third argument, the central inventory is placed inside the Oracle home itself,
      // as <oracleHome>/oraInventory.
      Path centralInventory = args.length > 2 ? Paths.get(args[2]).toAbsolutePath() : home.resolve("oraInventory");
      try
      {
         install(new File(args[0]), home, centralInventory);
      }
      catch (Exception e)
      {
         System.err.println("Installation failed: " + e);
         // The whole cause chain is printed, so the root error still shows when a library wraps
         // it.
         for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause())
         {
            System.err.println("  caused by: " + cause);
         }
         System.exit(1);
      }
   }

   /**
    * Installs every feature set of the ship home's distribution into the home.
    */
   private static void install(File shipHome, Path home, Path centralInventory) throws Exception
   {
      // Only the current platform is selected, while the locales are every language the helper
      // reports as supported.
      Set<Integer> platforms = Set.of(PlatformInfoHelper.getInstance().getCurrentPlatformId());
      Set<Integer> locales = new HashSet<>(LocaleInfoHelper.getInstance().getSupportedLanguagesIds());
      DistributionSessionImpl session = new DistributionSessionImpl(shipHome, home.toFile(), platforms, locales, false);

      // The distribution's feature sets are all selected. LinkedHashSet keeps them in the order
      // the distribution target lists them and drops duplicate references.
      Set<Reference> features = new LinkedHashSet<>();
      for (FeatureSet feature : session.getDistributionTarget().getFeatureSets())
      {
         features.add(InstallerConfig.createReference(feature.getName(), feature.getVersion()));
      }
      session.setSelectedFeatures(features);
      // refuses, before anything is written, a distribution whose feature sets are all installed
      InstallationValidator.validate(session.getDistributionTarget(), session.getSelectedFeatures(),
                                     session.getComponentLoader(), session.getHome());
      DistributionInstaller installer =
         new DistributionInstaller(session, Map.of("ORACLE_HOME", home.toString(),
                                                   "CUSTOM_INVENTORY_LOC", centralInventory.toString()));

      // The same target, carrying Mode.INSTALL, the installer's services, the installer and the
      // home, is shared by all three actions.
      InstallActionTarget actionTarget =
         new InstallActionTarget(Mode.INSTALL, installer.getServiceHolder(), installer, home);
      List<CommonInstallAction> actions = List.of(new StringSubsInstallAction(actionTarget),
                                                  new LibraryGenerationInstallAction(actionTarget),
                                                  new CentralInventoryInstallAction(actionTarget));

      // starts, installs each feature set and component (copying each target's files) and
      // completes, running the actions of each phase
      new InstallActionManager(actionTarget, actions).getInstallActionExecutor().execute();
      System.out.println("Installed " + installer.getDistribution().getName() + " "
                         + installer.getDistribution().getVersion() + " into " + home);
   }
}
