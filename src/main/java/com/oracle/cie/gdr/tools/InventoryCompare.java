package com.oracle.cie.gdr.tools;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.dao.inv.ComponentGroupReference;
import com.oracle.cie.gdr.dao.inv.ComponentReference;
import com.oracle.cie.gdr.dao.inv.DistributionGroupReference;
import com.oracle.cie.gdr.dao.inv.DistributionReference;
import com.oracle.cie.gdr.dao.inv.FeatureSetGroupReference;
import com.oracle.cie.gdr.dao.inv.FeatureSetReference;
import com.oracle.cie.gdr.dao.inv.OracleHomeReference;
import com.oracle.cie.gdr.dao.inv.PatchGroupReference;
import com.oracle.cie.gdr.dao.inv.PatchReference;
import com.oracle.cie.gdr.external.Component;
import com.oracle.cie.gdr.external.Distribution;
import com.oracle.cie.gdr.external.FeatureSet;
import com.oracle.cie.gdr.external.InventoryException;
import com.oracle.cie.gdr.external.InventoryFactory;
import com.oracle.cie.gdr.external.OracleHomeInventory;
import com.oracle.cie.gdr.external.Patch;
import com.oracle.cie.gdr.helpers.InventoryCompareHelper;
import com.oracle.cie.gdr.helpers.InventoryHelper;
import com.oracle.cie.gdr.services.CompatibilityService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Inventory Compare compares 2 inventories of oracle homes from next-gen
 * installs.
 */

public class InventoryCompare {

  /**
   * Console indentation per nesting level: home 1 space, distribution 3, feature set 5, component
   * 7, patch 9.
   */
  private static final String OH_INDENT = " ";
  private static final String DIST_INDENT = "   ";
  private static final String FTR_INDENT = "     ";
  private static final String COMP_INDENT = "       ";
  private static final String PATCH_INDENT = "         ";
  private static final String FIRST_ORACLE_HOME_ARG = "-oracle_home1";
  private static final String SECOND_ORACLE_HOME_ARG = "-oracle_home2";
  private static final String OUTPUT_FILE_ARG = "-output_file";
  private static final String OUTPUT_TYPE_ARG = "-output_type";
  private static final String INPUT_TYPE_1_ARG = "-input_type1";
  private static final String INPUT_TYPE_2_ARG = "-input_type2";
  private static final String EXTENDED_ARG = "-extended";
  private static final String JRE_LOC = "-jreLoc";
  private static final String HELP = "-help";
  /**
   * Same value as EXTENDED_ARG.
   */
  public static final String EXTENDED = "-extended";
  private static final String CSV = "csv";
  private static final String XML = "xml";
  private static final String DIR = "dir";
  private static final String REPORT = "report";
  /**
   * Difference markers set on every node and written to the output; BOTH is written as nothing.
   */
  public static final String OH1 = "oh1";
  public static final String OH2 = "oh2";
  public static final String BOTH = "both";

  private File _outputFile;
  private File _firstOracleHome;
  private File _secondOracleHome;
  private String _outputType;
  private String _inputType1;
  private String _inputType2;
  private boolean _isExtended;
  private boolean _help;

  private com.oracle.cie.gdr.dao.icm.InventoryCompare _inventoryCompare;

  public InventoryCompare() {
    super();
  }

  public InventoryCompare(File firstOracleHome, File secondOracleHome) {
    super();
    _firstOracleHome = firstOracleHome;
    _secondOracleHome = secondOracleHome;
  }

  /**
   * Loads a previously saved compare result from an xml file, so print and export can run without
   * calling compare.
   */
  public InventoryCompare(File outputFile) throws IOException,
      DataHandlerException {
    super();
    this._outputFile = outputFile;
    _inventoryCompare =
        InventoryCompareHelper
            .getInstance().getRootWrapper(outputFile);
  }

  /**
   * Parses and checks the command line into a map keyed by the flag names, leading dash included;
   * main passes that map to setArguments.
   */
  private static class InventoryCompareValidator {

    private static InventoryCompareValidator _instance =
        new InventoryCompareValidator();
    private Map<String, String> _arguments;

    /**
     * Returns the singleton instance of the Inventory Compare argument
     * processor and validator.
     * 
     * @return the Inventory Compare argument processor and validator
     */
    public static InventoryCompareValidator getInstance() {
      return _instance;
    }

    /**
     * Processes the command line arguments.
     * 
     * @param args the arguments to process
     * @throws Exception if a validation error occurs
     */
    public void process(String[] args) throws Exception {
      // validate input parameters
      String parameter = null;
      String value = null;
      // A fresh map on every call, so the shared singleton keeps nothing from an earlier run.
      _arguments = new HashMap<String, String>();
      // A flag that takes a value consumes the next token whatever it is, so "-oracle_home1
      // -oracle_home2" stores "-oracle_home2" as the first home. The i++ skips the consumed value.
      // A repeated flag overwrites its earlier value, and flags match case-insensitively. -jreLoc
      // and the token after it are dropped without being stored.
      for (int i = 0; i < args.length; i++) {
        parameter = args[i];
        value = null;
        if ((i + 1) < args.length) {
          value = args[i + 1];
        }

        if (parameter.equalsIgnoreCase(FIRST_ORACLE_HOME_ARG)) {
          if (!StringUtil.isNullOrEmpty(value)) {
            _arguments.put(FIRST_ORACLE_HOME_ARG, value);
            i++;
          } else {
            throw new Exception("The " + FIRST_ORACLE_HOME_ARG
                + " hasn't been specified or is empty");
          }
        } else if (parameter.equalsIgnoreCase(SECOND_ORACLE_HOME_ARG)) {
          if (!StringUtil.isNullOrEmpty(value)) {
            _arguments.put(SECOND_ORACLE_HOME_ARG, value);
            i++;
          } else {
            throw new Exception("The " + SECOND_ORACLE_HOME_ARG
                + " hasn't been specified or is empty");
          }
        } else if (parameter.equalsIgnoreCase(OUTPUT_FILE_ARG)) {
          if (!StringUtil.isNullOrEmpty(value)) {
            _arguments.put(OUTPUT_FILE_ARG, value);
            i++;
          } else {
            throw new Exception("The " + OUTPUT_FILE_ARG
                + " hasn't been specified or is empty");
          }
        } else if (parameter.equalsIgnoreCase(INPUT_TYPE_1_ARG)) {
          if (!StringUtil.isNullOrEmpty(value)) {
            _arguments.put(INPUT_TYPE_1_ARG, value);
            i++;
          } else {
            throw new Exception("The " + INPUT_TYPE_1_ARG
                + " hasn't been specified or is empty");
          }
        } else if (parameter.equalsIgnoreCase(INPUT_TYPE_2_ARG)) {
          if (!StringUtil.isNullOrEmpty(value)) {
            _arguments.put(INPUT_TYPE_2_ARG, value);
            i++;
          } else {
            throw new Exception("The " + INPUT_TYPE_2_ARG
                + " hasn't been specified or is empty");
          }
        } else if (parameter.equalsIgnoreCase(OUTPUT_TYPE_ARG)) {
          if (!StringUtil.isNullOrEmpty(value)) {
            _arguments.put(OUTPUT_TYPE_ARG, value);
            i++;
          } else {
            throw new Exception("The " + OUTPUT_TYPE_ARG
                + " hasn't been specified or is empty");
          }
        } else if (parameter.equalsIgnoreCase(JRE_LOC)) {
          // bypass jre location
          i++;
        } else if (parameter.toUpperCase().startsWith(
            EXTENDED_ARG.toUpperCase())) {
          // Prefix match: "-extended", "-EXTENDEDx" or "-extended=false" all store "true"; no
          // value part is read.
          _arguments.put(EXTENDED_ARG, "true");
        } else if (parameter.toUpperCase().startsWith(HELP.toUpperCase())) {
          // Prefix match, so "-helpme" also asks for usage.
          _arguments.put(HELP, "true");
        } else {
          // Anything else aborts the run, including a bare value with no flag before it.
          throw new Exception("Invalid input parameter: " + parameter);
        }
      }
      // With no recognised arguments at all, usage is shown instead of an error.
      if (_arguments.isEmpty())
        _arguments.put(HELP, "true");
    }

    /**
     * Validates the processed arguments.
     * 
     * @throws Exception if a validation error occurs
     */
    public void validate() throws Exception {
      String oh1 = _arguments.get(FIRST_ORACLE_HOME_ARG);
      String oh2 = _arguments.get(SECOND_ORACLE_HOME_ARG);
      String it1 = _arguments.get(INPUT_TYPE_1_ARG);
      String it2 = _arguments.get(INPUT_TYPE_2_ARG);
      String outputType = _arguments.get(OUTPUT_TYPE_ARG);
      String help = _arguments.get(HELP);
      String outputFile = _arguments.get(OUTPUT_FILE_ARG);

      // The condition amounts to "help is not true". All Oracle home checks are skipped when help
      // is requested, but the output checks below still run.
      if (StringUtil.isNullOrEmpty(help)
          || (!StringUtil.isNullOrEmpty(help) && !Boolean.valueOf(help))) {
        // basic input validation
        if (StringUtil.isNullOrEmpty(oh1) || StringUtil.isNullOrEmpty(oh2)) {
          throw new Exception(
              "The Inventory compare requires both oracle homes.");
        }
        // validate input of oracle home 1
        if (!StringUtil.isNullOrEmpty(it1) && it1.equals(DIR)) {
          if (!new File(oh1).isDirectory()) {
            throw new Exception("The oracle_home1 must be a directory.");
          }
        }
        // validate input of oracle home 2
        if (!StringUtil.isNullOrEmpty(it2) && it2.equals(DIR)) {
          if (!new File(oh2).isDirectory()) {
            throw new Exception("The oracle_home2 must be a directory.");
          }
        }

        // validate input of oracle home 1
        if (!StringUtil.isNullOrEmpty(it1) && it1.equals(XML)) {
          // The corrected name is written back because main reads paths from the map, not from
          // these locals. Example: "/tmp/oh1" with input type xml becomes "/tmp/oh1.xml".
          if (!oh1.endsWith(".xml")) {
            oh1 = oh1 + ".xml";
            _arguments.put(FIRST_ORACLE_HOME_ARG, oh1);
          }
          File oracleHomeInput = new File(oh1);
          if (!(oracleHomeInput.exists() && oracleHomeInput.isFile())) {
            throw new Exception(
                "The oracle_home1 does not exist or is not a xml file.");
          }
        }
        // validate input of oracle home 2
        if (!StringUtil.isNullOrEmpty(it2) && it2.equals(XML)) {
          if (!oh2.endsWith(".xml")) {
            oh2 = oh2 + ".xml";
            _arguments.put(SECOND_ORACLE_HOME_ARG, oh2);
          }
          File oracleHomeInput = new File(oh2);
          if (!(oracleHomeInput.exists() && oracleHomeInput.isFile())) {
            throw new Exception(
                "The oracle_home2 does not exist or is not a xml file.");
          }
        }
      }
      // validate output type and which arguments should be present
      if (!StringUtil.isNullOrEmpty(outputType)) {
        // report
        if (outputType.equals(REPORT)) {
          if (!StringUtil.isNullOrEmpty(outputFile)) {
            // Dropping the file makes export print to the console.
            _arguments.remove(OUTPUT_FILE_ARG);
          }
        }
        // xml
        // csv
        if (outputType.equals(XML) || outputType.equals(CSV)) {
          // Only xml and csv need a file here. An unknown output type passes this check and is
          // rejected later by setOutputType.
          if (StringUtil.isNullOrEmpty(outputFile)) {
            throw new Exception("The output_file argument must be specified");
          }
        }
        // validate the xml output file
        if (outputType.equals(XML)) {
          if (!StringUtil.isNullOrEmpty(outputFile)) {
            if (!outputFile.endsWith(".xml")) {
              // Example: "result" becomes "result.xml". setOutputFile later rejects any name that
              // does not end in .xml or .csv.
              outputFile = outputFile + ".xml";
              _arguments.put(OUTPUT_FILE_ARG, outputFile);
            }
          }
        }
        // validate the csv output file
        if (outputType.equals(CSV)) {
          if (!StringUtil.isNullOrEmpty(outputFile)) {
            if (!outputFile.endsWith(".csv")) {
              outputFile = outputFile + ".csv";
              _arguments.put(OUTPUT_FILE_ARG, outputFile);
            }
          }
        }
      }
    }

    public Map<String, String> getArguments() {
      return _arguments;
    }
  }

  public com.oracle.cie.gdr.dao.icm.InventoryCompare compare() throws Exception {

    // Both homes must be set first; setArguments sets them only when they are present in the
    // parsed arguments.
    if ((getFirstOracleHome() != null) && (getSecondOracleHome() != null)) {

      // compares the distribution references of both input Oracle homes
      List<DistributionReference> distributionsList =
          compareDistributions(getDistributionGroupReference(
              getFirstOracleHome(), _inputType1), getDistributionGroupReference(
              getSecondOracleHome(), _inputType2));

      com.oracle.cie.gdr.dao.icm.InventoryCompare inventoryCompare =
          new com.oracle.cie.gdr.dao.icm.InventoryCompare();
      // The tree holds first-home instances for entries found in both homes, plus the
      // second-home-only entries appended after them.
      OracleHomeReference home =
          new OracleHomeReference(new DistributionGroupReference(
              distributionsList));
      File oracleHome1 = getFirstOracleHome();
      File oracleHome2 = getSecondOracleHome();

      // Same xml-to-directory resolution as in getLatestInventoryCompare, because the
      // compatibility service works on directories.
      if (oracleHome1.isFile()
          && oracleHome1.getAbsolutePath().endsWith(".xml")) {
        OracleHomeReference oracleHomeRef =
            InventoryHelper.getInstance().getRootWrapper(
                oracleHome1);
        oracleHome1 = new File(oracleHomeRef.getDirectory());
      }
      if (oracleHome2.isFile()
          && oracleHome2.getAbsolutePath().endsWith(".xml")) {
        OracleHomeReference oracleHomeRef =
            InventoryHelper.getInstance().getRootWrapper(
                oracleHome2);
        oracleHome2 = new File(oracleHomeRef.getDirectory());
      }

      home.setNextGenVersion(CompatibilityService.getInstance()
          .getLatestVersion(oracleHome1, oracleHome2));
      inventoryCompare.setOracleHome(home);
      // The paths are recorded as given, so an xml dump is reported by its file path, not by the
      // directory resolved above.
      inventoryCompare.setOracleHome1(getFirstOracleHome().getAbsolutePath());
      inventoryCompare.setOracleHome2(getSecondOracleHome().getAbsolutePath());
      // Kept so that export, print and the writers work on this result.
      this._inventoryCompare = inventoryCompare;
      return inventoryCompare;
    } else {
      throw new InventoryException(
          "The 2 oracle homes are needed to compare.");
    }
  }

  /**
   * @param file oracle home directory or xml dump to get the distributions from
   * @param inputType the input type, dir or xml, or empty to detect it
   * @return the collection of distribution references within the input oracle home
   * @throws Exception 
   */
  private Collection<DistributionReference> getDistributionGroupReference(
      File file, String inputType) throws Exception {

    // validate input
    if (StringUtil.isNullOrEmpty(inputType)) {
      // With no input type, a directory is read live and any name ending in "xml" (no dot
      // required) is read as a dump. Any other file falls through to the null return.
      if (file.isDirectory()) {
        OracleHomeInventory ohInv1 =
            InventoryFactory.getOracleHomeInventory(file);
        return convertDistributionGroupReference(
            ohInv1.getInstalledDistributions(), file);
      } else if (file.getAbsolutePath().endsWith("xml")) {
        try {
          return InventoryHelper.getInstance()
              .getRootWrapper(file).getDistributionGroup().getDistributions();
        } catch (Exception exception) {
          throw new Exception(exception);
        }
      }
    } else {
      // input is a directory
      if (inputType.equals(DIR) && file.isDirectory()) {
        OracleHomeInventory ohInv1 =
            InventoryFactory.getOracleHomeInventory(file);
        return convertDistributionGroupReference(
            ohInv1.getInstalledDistributions(), file);
      }
      // input is an xml file
      else if (inputType.equals(XML)) {
        // A name without the suffix gets ".xml" appended, matching what the validator writes back
        // into the arguments.
        if (!file.getAbsolutePath().endsWith(".xml")) {
          file = new File(file.getAbsolutePath() + ".xml");
        }
        try {
          return InventoryHelper.getInstance()
              .getRootWrapper(file).getDistributionGroup().getDistributions();
        } catch (Exception exception) {
          // Unlike the untyped branch, failures here are wrapped in InventoryException.
          throw new InventoryException(exception);
        }
      } else if (inputType.equals(DIR) && !file.isDirectory()) {
        throw new Exception("Input type is " + inputType
            + " but oracle home " + file.getAbsolutePath()
            + " is not a valid directory.");
      }
    }
    // Reached when the input type is neither dir nor xml, or when an untyped file is neither a
    // directory nor a name ending in xml.
    return null;
  }

  /**
   * Converts a collection of distribution into a collection of distribution
   * references
   * 
   * @param distributions
   * @param file
   * @return a collection of distribution references
   * @throws InventoryException
   */
  private Collection<DistributionReference> convertDistributionGroupReference(
      Collection<Distribution> distributions, File file)
      throws InventoryException {

    // An entry is kept only if this inventory reports it installed. Each level below repeats the
    // filter, so an installed distribution can still carry a reduced tree.
    OracleHomeInventory ohInv = InventoryFactory.getOracleHomeInventory(file);
    Collection<DistributionReference> distributionsReferences =
        new ArrayList<DistributionReference>();
    DistributionReference distributionReference = null;
    // only convert the ones installed
    for (Distribution distribution : distributions) {
      if (ohInv.isDistributionInstalled(distribution.getName(),
          distribution.getVersion())) {
        distributionReference =
            new DistributionReference(distribution.getName(),
                distribution.getVersion(), new FeatureSetGroupReference(
                    new ArrayList<FeatureSetReference>(convertFeatures(
                        distribution.getFeatureSets(), file))));
        distributionsReferences.add(distributionReference);
      }
    }

    return distributionsReferences;
  }

  /**
   * Converts a collection of feature sets into a collection of feature references
   * 
   * @param features
   * @param file
   * @return a collection of feature references
   * @throws InventoryException
   */
  private Collection<FeatureSetReference> convertFeatures(
      Collection<FeatureSet> features, File file) throws InventoryException {

    // only convert the ones installed
    OracleHomeInventory ohInv = InventoryFactory.getOracleHomeInventory(file);
    Collection<FeatureSetReference> featuresReferences =
        new ArrayList<FeatureSetReference>();
    FeatureSetReference featureReference = null;
    for (FeatureSet feature : features) {
      if (ohInv.isFeatureSetinstalled(feature.getName(), feature.getVersion())) {

        featureReference =
            new FeatureSetReference(feature.getName(), feature.getVersion(),
                new ComponentGroupReference(
                    new ArrayList<ComponentReference>(convertComponents(
                        feature.getComponents(), file))), feature.getType(),
                feature.getSubType());
        featuresReferences.add(featureReference);
      }
    }

    return featuresReferences;
  }

  /**
   * Converts a collection of components into a collection of component references
   * 
   * @param components
   * @param file
   * @return a collection of component references
   * @throws InventoryException
   */
  private Collection<ComponentReference> convertComponents(
      Collection<Component> components, File file) throws InventoryException {

    // only convert the ones installed
    OracleHomeInventory ohInv = InventoryFactory.getOracleHomeInventory(file);
    Collection<ComponentReference> componentsReferences =
        new ArrayList<ComponentReference>();
    ComponentReference componentReference = null;
    for (Component component : components) {
      if (ohInv
          .isComponentInstalled(component.getName(), component.getVersion())) {
        componentReference =
            new ComponentReference(component.getName(),
                component.getVersion(), new PatchGroupReference(
                    new ArrayList<PatchReference>(convertPatches(
                        component.getPatches(), file))));
        componentsReferences.add(componentReference);
      }
    }

    return componentsReferences;
  }

  /**
   * Converts a collection of patches into a collection of patch references
   * 
   * @param patches
   * @param file
   * @return a collection of patch references
   * @throws InventoryException
   */
  private Collection<PatchReference> convertPatches(Collection<Patch> patches,
      File file) throws InventoryException {

    Collection<PatchReference> patchesReferences =
        new ArrayList<PatchReference>();
    PatchReference patchReference = null;
    // only convert the ones installed
    OracleHomeInventory ohInv = InventoryFactory.getOracleHomeInventory(file);
    for (Patch patch : patches) {
      // Patches are filtered by patch id only; the unique id is copied but not checked.
      if (ohInv.isPatchInstalled(patch.getPatchId())) {
        patchReference =
            new PatchReference(patch.getPatchId(), patch.getUniquePatchId());
        patchesReferences.add(patchReference);
      }
    }

    return patchesReferences;
  }

  /**
   * Compares the collections of distribution collected from the 2 different
   * oracle homes groups and organizes them into a LinkedList
   * 
   * @param distributionsReferences1
   * @param distributionsReferences2
   * @return the LinkedList of Distributions references
   */
  private List<DistributionReference> compareDistributions(
      Collection<DistributionReference> distributionsReferences1,
      Collection<DistributionReference> distributionsReferences2) {

    // Each key maps to itself, so get returns the first home's instance for an entry found in both
    // homes. Matching relies on DistributionReference equality and hashing. Insertion order keeps
    // first-home entries first, then second-home-only entries.
    Map<DistributionReference, DistributionReference> distsDiffs =
        new LinkedHashMap<DistributionReference, DistributionReference>();
    // add the distributions of the first oracle home
      for (DistributionReference distRef : distributionsReferences1) {
        // Every first-home entry starts as OH1 and is promoted to BOTH when the second home holds
        // an equal entry.
        distRef.setOracleHomeDiff(OH1);
        distsDiffs.put(distRef, distRef);
      }

      // check for differences with the second oracle home
      for (DistributionReference distRef : distributionsReferences2) {
        if (distsDiffs.containsKey(distRef)) {
          // The second home's matching instance is marked too, but it is not put in the map, so
          // only the first home's instance reaches the result.
          distsDiffs.get(distRef).setOracleHomeDiff(BOTH);
          distRef.setOracleHomeDiff(BOTH);
          if (distsDiffs.get(distRef).getFeatureSetGroup() != null
              && distsDiffs.get(distRef).getFeatureSetGroup().getFeatureSets() != null
              && distRef.getFeatureSetGroup() != null
              && distRef.getFeatureSetGroup().getFeatureSets() != null) {
            // compareFeatures merges second-home-only features into the first home's collection,
            // which is the one kept in the result.
            compareFeatures(distsDiffs.get(distRef).getFeatureSetGroup()
                .getFeatureSets(), distRef.getFeatureSetGroup()
                .getFeatureSets());
            // mark the whole distribution as different
          } else if (distsDiffs.get(distRef).getFeatureSetGroup() != null
              && distsDiffs.get(distRef).getFeatureSetGroup().getFeatureSets() != null) {
            // markAsDiff on a distribution marks only its features and leaves the distribution's
            // own marker at BOTH. Example: a distribution in both homes with feature sets only on
            // the first comes out as BOTH with its features marked oh1.
            markAsDiff(OH1, distsDiffs.get(distRef));
            // mark the whole distribution as different
          } else if (distRef.getFeatureSetGroup() != null
              && distRef.getFeatureSetGroup().getFeatureSets() != null) {
            markAsDiff(OH2, distRef);
          }
          // the distribution only exists on the sencond oracle home
        } else {
          // mark all the features as different
          distRef.setOracleHomeDiff(OH2);
          markAsDiff(OH2, distRef);
          // A distribution found only in the second home is added whole, after all first-home
          // entries.
          distsDiffs.put(distRef, distRef);
        }
      }

      // based on all the validations done previously, get the nodes that are
      // either only OH1 or OH2
      for (DistributionReference distRef : distsDiffs.values()) {
        // Entries still marked OH1 or OH2 exist in one home only, so their whole subtree gets the
        // same marker. Second-home entries were already marked when they were inserted, so
        // repeating it changes nothing for them.
        if (distRef.getOracleHomeDiff().equals(OH1)
            || distRef.getOracleHomeDiff().equals(OH2)) {
          markAsDiff(distRef.getOracleHomeDiff(), distRef);
        }
      }
    // construct differences tree
    return new LinkedList<DistributionReference>(distsDiffs.values());
  }

  /**
   * Compares the collections of features collected from the 2 different distribution 
   * references and marks their differences
   * 
   * @param featuresReferences1
   * @param featuresReferences2
   */
  private void compareFeatures(
      Collection<FeatureSetReference> featuresReferences1,
      Collection<FeatureSetReference> featuresReferences2) {

    Map<FeatureSetReference, FeatureSetReference> featuresDiffs =
        new LinkedHashMap<FeatureSetReference, FeatureSetReference>();
      // add the features of the first oracle home
      for (FeatureSetReference featureRef : featuresReferences1) {
        featureRef.setOracleHomeDiff(OH1);
        featuresDiffs.put(featureRef, featureRef);
      }
      // check for differences with the second oracle home
      for (FeatureSetReference featureRef : featuresReferences2) {
        if (featuresDiffs.containsKey(featureRef)) {
          featuresDiffs.get(featureRef).setOracleHomeDiff(BOTH);
          featureRef.setOracleHomeDiff(BOTH);
          if (featuresDiffs.get(featureRef).getComponentGroup() != null
              && featuresDiffs.get(featureRef).getComponentGroup()
                  .getComponents() != null
              && featureRef.getComponentGroup() != null
              && featureRef.getComponentGroup().getComponents() != null) {
            compareComponents(featuresDiffs.get(featureRef)
                .getComponentGroup().getComponents(), featureRef
                .getComponentGroup().getComponents());
            // mark the whole Feature as different
          } else if (featuresDiffs.get(featureRef).getComponentGroup() != null
              && featuresDiffs.get(featureRef).getComponentGroup()
                  .getComponents() != null) {
            // markAsDiff on a feature also overwrites the feature's own BOTH. A feature found in
            // both homes but with components only on the first is therefore reported as oh1,
            // unlike a distribution in the same case.
            markAsDiff(OH1, featuresDiffs.get(featureRef));
            // mark the whole Feature as different
          } else if (featureRef.getComponentGroup() != null
              && featureRef.getComponentGroup().getComponents() != null) {
            markAsDiff(OH2, featureRef);
          }
          // the feature is only on the sencond oracle home
        } else {
          // mark the whole feature as different
          featureRef.setOracleHomeDiff(OH2);
          markAsDiff(OH2, featureRef);
          // The second-home-only feature is appended to the first home's collection, which must
          // accept additions. It is not added to the map, so the final pass below never sees it,
          // but it is already marked OH2.
          featuresReferences1.add(featureRef);
        }
      }

      // Only first-home entries are in the map; those never matched are still OH1 and get their
      // subtree marked.
      for (FeatureSetReference featureRef : featuresDiffs.values()) {
        if (featureRef.getOracleHomeDiff().equals(OH1)
            || featureRef.getOracleHomeDiff().equals(OH2)) {
          markAsDiff(featureRef.getOracleHomeDiff(), featureRef);
        }
      }
  }

  /**
   * Compares the collections of componentes collected from the 2 different feature
   * references and marks their differences
   * 
   * @param componentsReferences1
   * @param componentsReferences2
   */
  private void compareComponents(
      Collection<ComponentReference> componentsReferences1,
      Collection<ComponentReference> componentsReferences2) {

    Map<ComponentReference, ComponentReference> componentsDiffs =
        new LinkedHashMap<ComponentReference, ComponentReference>();
      // add the components of the first oracle home
      for (ComponentReference componentRef : componentsReferences1) {
        componentRef.setOracleHomeDiff(OH1);
        componentsDiffs.put(componentRef, componentRef);
      }
      // check for differences with the second oracle home
      for (ComponentReference componentRef : componentsReferences2) {
        if (componentsDiffs.containsKey(componentRef)) {
          // set as present on both
          componentsDiffs.get(componentRef).setOracleHomeDiff(BOTH);
          componentRef.setOracleHomeDiff(BOTH);
          if (componentsDiffs.get(componentRef).getPatchGroup() != null
              && componentsDiffs.get(componentRef).getPatchGroup()
                  .getPatches() != null
              && componentRef.getPatchGroup() != null
              && componentRef.getPatchGroup().getPatches() != null) {
            comparePatches(componentsDiffs.get(componentRef)
                .getPatchGroup().getPatches(), componentRef.getPatchGroup()
                .getPatches());
            // mark the whole Component as different
          } else if (componentsDiffs.get(componentRef).getPatchGroup() != null
              && componentsDiffs.get(componentRef).getPatchGroup()
                  .getPatches() != null) {
            markAsDiff(OH1, componentsDiffs.get(componentRef));
            // mark the whole Component as different
          } else if (componentRef.getPatchGroup() != null
              && componentRef.getPatchGroup().getPatches() != null) {
            markAsDiff(OH2, componentRef);
          }
          // the component is only on the second oracle home
        } else {
          // mark the whole Component as different
          componentRef.setOracleHomeDiff(OH2);
          markAsDiff(OH2, componentRef);
          // Appended to the first home's collection, which is the one kept in the result tree.
          componentsReferences1.add(componentRef);
        }
      }

      // based on all the validations done previously, get the nodes that are
      // either only OH1 or OH2
      for (ComponentReference componentRef : componentsDiffs.values()) {
        if (componentRef.getOracleHomeDiff().equals(OH1)
            || componentRef.getOracleHomeDiff().equals(OH2)) {
          markAsDiff(componentRef.getOracleHomeDiff(), componentRef);
        }
      }
  }

  /**
   * Compares the collections of patches collected from the 2 different component
   * references and marks their differences
   * 
   * @param patchesReferences1
   * @param patchesReferences2
   */
  private void comparePatches(Collection<PatchReference> patchesReferences1,
      Collection<PatchReference> patchesReferences2) {

    // Patches have no children, so a match only promotes both instances to BOTH.
    Map<PatchReference, PatchReference> patchesDiffs =
        new LinkedHashMap<PatchReference, PatchReference>();
      // add the patches of the first oracle home
      for (PatchReference patchRef : patchesReferences1) {
        // set as on this oracle home
        patchRef.setOracleHomeDiff(OH1);
        patchesDiffs.put(patchRef, patchRef);
      }
      // check for differences with the second oracle home
      for (PatchReference patchRef : patchesReferences2) {
        if (patchesDiffs.containsKey(patchRef)) {
          // set as present on both
          patchesDiffs.get(patchRef).setOracleHomeDiff(BOTH);
          patchRef.setOracleHomeDiff(BOTH);
        } else {
          // set as different
          patchRef.setOracleHomeDiff(OH2);
          markAsDiff(OH2, patchRef);
          // Appended to the first home's collection, which is the one kept in the result tree.
          patchesReferences1.add(patchRef);
        }
      }

      for (PatchReference patchRef : patchesDiffs.values()) {
        if (patchRef.getOracleHomeDiff().equals(OH1)
            || patchRef.getOracleHomeDiff().equals(OH2)) {
          markAsDiff(patchRef.getOracleHomeDiff(), patchRef);
        }
      }
  }

  /**
   * Marks all the features of the distribution, and everything below them,
   * with the given difference state
   * 
   * @param diff the difference state
   * @param distRef the distribution to mark
   */
  private void markAsDiff(String diff, DistributionReference distRef) {
    // This sets markers on the features and everything below them only; the distribution's own
    // marker is left to the caller.
    if (distRef.getFeatureSetGroup() != null
        && distRef.getFeatureSetGroup().getFeatureSets() != null) {

      for (FeatureSetReference featureRef : distRef.getFeatureSetGroup()
          .getFeatureSets()) {
        markAsDiff(diff, featureRef);
      }
    }
  }

  /**
   * Marks the feature and all its relationships with the given difference
   * state
   * 
   * @param diff the difference state
   * @param featureRef the feature to mark
   */
  private void markAsDiff(String diff, FeatureSetReference featureRef) {
    // Overwrites whatever marker was set before, including BOTH.
    featureRef.setOracleHomeDiff(diff);
    if (featureRef.getComponentGroup() != null
        && featureRef.getComponentGroup().getComponents() != null) {
      for (ComponentReference compRef : featureRef.getComponentGroup()
          .getComponents()) {
        markAsDiff(diff, compRef);
      }
    }
  }

  /**
   * Marks the component and all its relationships with the given difference
   * state
   * 
   * @param diff the difference state
   * @param compRef the component to mark
   */
  private void markAsDiff(String diff, ComponentReference compRef) {
    compRef.setOracleHomeDiff(diff);
    if (compRef.getPatchGroup() != null
        && compRef.getPatchGroup().getPatches() != null) {

      for (PatchReference patchRef : compRef.getPatchGroup().getPatches()) {
        markAsDiff(diff, patchRef);
      }
    }
  }

  /**
   * Marks the patch with the given difference state
   * 
   * @param diff the difference state
   * @param patchRef the patch to mark
   */
  private void markAsDiff(String diff, PatchReference patchRef) {
    patchRef.setOracleHomeDiff(diff);
  }

  /**
   * Writes the compare results to the given CSV file
   * 
   * @param file the CSV file to write
   * @throws IOException 
   */
  public void exportToCSV(File file) throws IOException {

    _outputFile = file;
    FileOutputStream out = null;
    try {
      // Creates or truncates the file. Text is encoded with the platform default charset and lines
      // end with the platform line separator.
      out = new FileOutputStream(_outputFile);
      // add the Oracle_HOME1
      out.write(("Oracle Home1," + _inventoryCompare.getOracleHome1()
          + System.getProperty("line.separator")).getBytes());
      // add the Oracle_HOME2
      out.write(("Oracle Home2," + _inventoryCompare.getOracleHome2()
          + System.getProperty("line.separator")).getBytes());
      // add all the distribution references
      writeHomeReferenceToCSV(_inventoryCompare.getOracleHome(), out);

      out.flush();
    } finally {
      // Closed in finally so a failed write still releases the file.
      if (out != null) {
        out.close();
      }
    }
  }

  /**
   * Writes the distributions, features, components and patches of the oracle
   * home to the csv file.
   * 
   * @param homeRef
   * @param out
   * @throws IOException 
   */
  private void writeHomeReferenceToCSV(OracleHomeReference homeRef,
      FileOutputStream out) throws IOException {
    // Rows for entries found in both homes have no marker column; the others end with ",oh1" or
    // ",oh2", so row width varies. Example: "Component,core,1.0" against "Component,core,1.0,oh2".
    String diffValue = "";
    if (homeRef.getDistributionGroup() != null) {
      Collection<DistributionReference> distributionsRefs =
          homeRef.getDistributionGroup().getDistributions();
      // write the distributions information
      for (DistributionReference distRef : distributionsRefs) {

        // Each row starts with its level name, and children follow their parent, so the nesting is
        // recovered from row order.
        out.write(("Distribution," + distRef.getName() + "," + distRef
            .getVersion()
            + (distRef.getOracleHomeDiff().equals(BOTH) ? diffValue : ","
                + distRef.getOracleHomeDiff()) + System
            .getProperty("line.separator")).getBytes());

        // add all the features from this distribution
        if (distRef.getFeatureSetGroup() != null) {

          Collection<FeatureSetReference> featuresRefs =
              distRef.getFeatureSetGroup().getFeatureSets();

          for (FeatureSetReference featureRef : featuresRefs) {
            // Type and subtype columns are written only in extended mode and only when both are
            // non-empty; otherwise the row uses the plain layout.
            if (_isExtended && !StringUtil.isNullOrEmpty(featureRef.getType())
                && !StringUtil.isNullOrEmpty(featureRef.getSubType())) {
              out.write(("FeatureSet," + featureRef.getName() + ","
                  + featureRef.getVersion() + "," + featureRef.getType() + ","
                  + featureRef.getSubType()
                  + (featureRef.getOracleHomeDiff().equals(BOTH) ? diffValue
                      : "," + featureRef.getOracleHomeDiff()) + System
                  .getProperty("line.separator")).getBytes());
            } else {
              out.write(("FeatureSet," + featureRef.getName() + ","
                  + featureRef.getVersion()
                  + (featureRef.getOracleHomeDiff().equals(BOTH) ? diffValue
                      : "," + featureRef.getOracleHomeDiff()) + System
                  .getProperty("line.separator")).getBytes());
            }

            // add all the components from this feature
            if (featureRef.getComponentGroup() != null) {

              Collection<ComponentReference> componentsRefs =
                  featureRef.getComponentGroup().getComponents();

              for (ComponentReference compRef : componentsRefs) {

                out.write(("Component," + compRef.getName() + ","
                    + compRef.getVersion()
                    + (compRef.getOracleHomeDiff().equals(BOTH) ? diffValue
                        : "," + compRef.getOracleHomeDiff()) + System
                    .getProperty("line.separator")).getBytes());

                // add all the patches from this component
                if (compRef.getPatchGroup() != null) {

                  Collection<PatchReference> patchesRefs =
                      compRef.getPatchGroup().getPatches();

                  for (PatchReference patchRef : patchesRefs) {

                    out.write(("Patch,ID: "
                        + patchRef.getPatchId()
                        + ","
                        + "UID: "
                        + patchRef.getUniquePatchId()
                        + (patchRef.getOracleHomeDiff().equals(BOTH)
                            ? diffValue
                            : "," + patchRef.getOracleHomeDiff()) + System
                        .getProperty("line.separator")).getBytes());
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Convenience method to convert the parameters of this class into a xml file
   * containing the class information.
   * 
   * @throws DataHandlerException 
   */
  public void exportToXML(File outputFile) throws DataHandlerException {

    InventoryCompareHelper.getInstance().save(_inventoryCompare, outputFile);
  }

  /**
   * Print all the compare results to the console.
   * 
   * @throws InventoryException 
   */
  public void print() throws InventoryException {

    // print Oracle Homes
    System.out.println(OH_INDENT + "Oracle Home1: "
        + _inventoryCompare.getOracleHome1());
    System.out.println(OH_INDENT + "Oracle Home2: "
        + _inventoryCompare.getOracleHome2());
    printHomeReference(_inventoryCompare.getOracleHome());
    System.out.println();
  }

  /**
   * Prints the distributions, features, components and patches of the oracle
   * home to the console.
   * 
   * @param homeRefDiffs
   * @throws InventoryException 
   */
  private void printHomeReference(OracleHomeReference homeRefDiffs)
      throws InventoryException {

    // Same marker rule as the csv export: nothing for BOTH, ",oh1" or ",oh2" otherwise.
    String diffValue = "";
    if (homeRefDiffs.getDistributionGroup() != null) {
      // add all the distributions from this oracle home
      Collection<DistributionReference> distsRefs =
          homeRefDiffs.getDistributionGroup().getDistributions();

      for (DistributionReference distRef : distsRefs) {

        System.out.println(DIST_INDENT + "Distribution: " + distRef.getName()
            + " " + distRef.getVersion()
            + (distRef.getOracleHomeDiff().equals(BOTH) ? diffValue : ","
                + distRef.getOracleHomeDiff()));

        // add all the features from this distribution
        if (distRef.getFeatureSetGroup() != null) {

          Collection<FeatureSetReference> featuresRefs =
              distRef.getFeatureSetGroup().getFeatureSets();

          for (FeatureSetReference featureRef : featuresRefs) {
            // Extended mode prints type and subtype even when they are empty, unlike the csv
            // export.
            if (isExtended()) {
              System.out.println(FTR_INDENT + "FeatureSet: "
                  + featureRef.getName() + " " + featureRef.getVersion()
                  + "type: " + featureRef.getType() + "subtype: "
                  + featureRef.getSubType() + " "
                  + (featureRef.getOracleHomeDiff().equals(BOTH) ? diffValue
                      : "," + featureRef.getOracleHomeDiff()));
            } else {
              System.out.println(FTR_INDENT + "FeatureSet: "
                  + featureRef.getName() + " " + featureRef.getVersion()
                  + (featureRef.getOracleHomeDiff().equals(BOTH) ? diffValue
                      : "," + featureRef.getOracleHomeDiff()));
            }

            // add all the components from this feature
            if (featureRef.getComponentGroup() != null) {

              Collection<ComponentReference> compsRefs =
                  featureRef.getComponentGroup().getComponents();

              for (ComponentReference compRef : compsRefs) {
                System.out.println(COMP_INDENT + "Component: "
                    + compRef.getName() + " " + compRef.getVersion()
                    + (compRef.getOracleHomeDiff().equals(BOTH) ? diffValue
                        : "," + compRef.getOracleHomeDiff()));

                // add all the patches from this component
                if (compRef.getPatchGroup() != null) {
                  Collection<PatchReference> patchesRefs =
                      compRef.getPatchGroup().getPatches();
                  for (PatchReference patchRef : patchesRefs) {
                    System.out.println(PATCH_INDENT + "Patch: "
                        + " ID:" + patchRef.getPatchId() + " UID:"
                        + patchRef.getUniquePatchId()
                        + (patchRef.getOracleHomeDiff().equals(BOTH)
                            ? diffValue
                            : "," + patchRef.getOracleHomeDiff()));
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  public File getOutputFile() {
    return _outputFile;
  }

  /**
   * Only names ending in .xml or .csv are accepted, and export picks the writer by that suffix.
   */
  public void setOutputFile(File _outputFile) throws Exception {
    if (_outputFile == null
        || (!(_outputFile.getAbsolutePath().endsWith(".xml") || _outputFile
            .getAbsolutePath().endsWith(".csv")))) {
      throw new Exception("The output file is not valid.");
    }

    this._outputFile = _outputFile;
  }

  public File getFirstOracleHome() {
    return _firstOracleHome;
  }

  public void setFirstOracleHome(File _firstOracleHome) throws Exception {

    // The path must exist. After that, either a directory or any name ending in "xml" (no dot
    // needed) is accepted.
    if (_firstOracleHome == null || !_firstOracleHome.exists()) {
      throw new Exception("The Oracle Home " + _firstOracleHome
          + " does not exist.");
    } else if (_firstOracleHome.isDirectory()
        || _firstOracleHome.getAbsolutePath().endsWith("xml")) {
      this._firstOracleHome = _firstOracleHome;
    } else {
      throw new Exception(
          "The first Oracle Home must be a directory or an inventory compare xml file");
    }
  }

  public File getSecondOracleHome() {
    return _secondOracleHome;
  }

  public void setSecondOracleHome(File _secondOracleHome) throws Exception {

    if (_secondOracleHome == null || !_secondOracleHome.exists()) {
      throw new Exception("The Oracle Home " + _secondOracleHome
          + " does not exist.");
    } else if (_secondOracleHome.isDirectory()
        || _secondOracleHome.getAbsolutePath().endsWith("xml")) {
      this._secondOracleHome = _secondOracleHome;
    } else {
      throw new Exception(
          "The second Oracle Home must be a directory or an inventory compare xml file");
    }
  }

  public String getOutputType() {
    return _outputType;
  }

  public void setOutputType(String outputType) throws Exception {
    // A null value throws NullPointerException here; setArguments calls it only with a present
    // value.
    if (!(outputType.equals(XML) || outputType.equals(CSV) || outputType
        .equals(REPORT))) {
      throw new Exception("The output type value of " + outputType
          + " is not valid and must be one of " + XML + "," + CSV + " or "
          + REPORT);
    } else {
      this._outputType = outputType;
    }
  }

  public String getInputType1() {
    return _inputType1;
  }

  public void setInputType1(String inputType) throws Exception {
    if (!(inputType.equals(XML) || inputType.equals(DIR))) {
      throw new Exception("The input type value of " + inputType
          + " is not valid and must be one of " + XML + " and " + DIR);
    }
    this._inputType1 = inputType;
  }

  public String getInputType2() {
    return _inputType2;
  }

  public void setInputType2(String inputType) throws Exception {
    if (!(inputType.equals(XML) || inputType.equals(DIR))) {
      throw new Exception("The input type value of " + inputType
          + " is not valid and must be one of " + XML + " and " + DIR);
    }
    this._inputType2 = inputType;
  }

  public boolean isExtended() {
    return _isExtended;
  }

  /**
   * Boolean.valueOf yields true only for "true", ignoring case; null or anything else yields
   * false.
   */
  public void setExtended(String extended) {
    this._isExtended = Boolean.valueOf(extended);
  }

  public com.oracle.cie.gdr.dao.icm.InventoryCompare getInventoryCompare() {
    return _inventoryCompare;
  }

  public void setInventoryCompare(
      com.oracle.cie.gdr.dao.icm.InventoryCompare _inventoryCompare) {
    this._inventoryCompare = _inventoryCompare;
  }

  // invoked by reflection from main
  @SuppressWarnings("unused")
  void setArguments(Map<String, String> args) throws Exception {

    // Each setter throws on the first invalid value, and fields set before it keep their values.
    // The output type is set before the output file.
    if (null != args.get(FIRST_ORACLE_HOME_ARG)) {
      this.setFirstOracleHome(new File(args.get(FIRST_ORACLE_HOME_ARG)));
    }
    if (null != args.get(SECOND_ORACLE_HOME_ARG)) {
      this.setSecondOracleHome(new File(args.get(SECOND_ORACLE_HOME_ARG)));
    }
    if (null != args.get(OUTPUT_TYPE_ARG)) {
      this.setOutputType(args.get(OUTPUT_TYPE_ARG));
    }
    if (null != args.get(OUTPUT_FILE_ARG)) {
      this.setOutputFile(new File(args.get(OUTPUT_FILE_ARG)));
    }
    if (null != args.get(INPUT_TYPE_1_ARG)) {
      this.setInputType1(args.get(INPUT_TYPE_1_ARG));
    }
    if (null != args.get(INPUT_TYPE_2_ARG)) {
      this.setInputType2(args.get(INPUT_TYPE_2_ARG));
    }

    if (null != args.get(EXTENDED_ARG)) {
      this.setExtended(args.get(EXTENDED_ARG));
    }

    _help = args.containsKey("help")
        && Boolean.valueOf(args.get("help"));
  }

  public static void main(String[] args) {
    try {
      // get and validate input parameters for compareInventory
      InventoryCompareValidator validator =
          InventoryCompareValidator.getInstance();
      validator.process(args);
      validator.validate();
      Map<String, String> arguments = validator.getArguments();
      // HELP is set when a help flag was given or no arguments were given at all; in that case the
      // run ends here, before any Oracle home is opened.
      if (Boolean.valueOf(arguments.get(HELP))) {
        printUsageInstructions();
        return;
      }

      // find the latest nextgen version to get the appropriate compare
      Object latestInventoryCompare =
          getLatestInventoryCompare(new File(
              arguments.get(SECOND_ORACLE_HOME_ARG)), new File(
              arguments.get(FIRST_ORACLE_HOME_ARG)));

      // swap classloader to loaded latest classloader as everything comes from
      // the latest load path
      ClassLoader classLoader =
          latestInventoryCompare.getClass().getClassLoader();
      // The isolated instance is reached only through reflection. Its class is loaded by another
      // class loader, so casting it to this InventoryCompare would throw ClassCastException.
      // Map.class comes from the bootstrap loader, so both loaders see the same type and the plain
      // argument map can be passed across.
      process("com.oracle.cie.gdr.tools.InventoryCompare",
          latestInventoryCompare, "setArguments",
          new Class<?>[] {Map.class}, new Object[] {arguments}, classLoader);

      // Method.invoke boxes the boolean result, hence the cast to Boolean.
      if (!(Boolean) process("com.oracle.cie.gdr.tools.InventoryCompare",
          latestInventoryCompare, "isHelpEnabled", null, null, classLoader)) {
        process("com.oracle.cie.gdr.tools.InventoryCompare",
            latestInventoryCompare, "compare", null, null, classLoader);

        process("com.oracle.cie.gdr.tools.InventoryCompare",
            latestInventoryCompare, "export", null, null, classLoader);
        System.out.println("The inventory compare finished execution succesfully.");
      } else {
        process("com.oracle.cie.gdr.tools.InventoryCompare",
            latestInventoryCompare, "printUsageInstructions", null, null,
            classLoader);
      }

    } catch (Exception e) {
      // Only reflection failures get the extra incompatibility line. An exception thrown inside
      // the invoked method arrives wrapped in InvocationTargetException and gets only the generic
      // message and stack trace.
      if (e instanceof NoSuchMethodException
          || e instanceof ClassNotFoundException
          || e instanceof SecurityException
          || e instanceof IllegalAccessException
          || e instanceof IllegalArgumentException) {
        System.out
            .println("The inventory compare failed due an incompatibility problem.");
      }
      System.out
          .println("The inventory compare failed with the following error:");
      e.printStackTrace();
    }
  }

  /**
   * Dynamically invoke the command specified from the input parameters.  This is used to invoke an
   * isolated InventoryCompare so we are using the latest compiled class.
   * 
   * 
   * @param className
   * @param object
   * @param methodName
   * @param argTypes
   * @param args
   * @param classloader
   * @return the result of the invoked method
   * @throws ClassNotFoundException
   * @throws NoSuchMethodException
   * @throws SecurityException
   * @throws IllegalAccessException
   * @throws IllegalArgumentException
   * @throws InvocationTargetException
   */
  @SuppressWarnings("rawtypes")
  private static Object process(String className, Object object,
      String methodName, Class[] argTypes, Object[] args,
      ClassLoader classloader) throws ClassNotFoundException,
      NoSuchMethodException, SecurityException, IllegalAccessException,
      IllegalArgumentException, InvocationTargetException {

    if (classloader == null)
      classloader = CompatibilityService.class.getClassLoader();
    Class clazz;
    // When an instance is given, its own class is used and className is ignored. className and the
    // class loader only matter when object is null.
    if (object != null) {
      clazz = object.getClass();
    } else {
      clazz = Class.forName(className, true, classloader);
    }

    // getDeclaredMethod finds only methods declared on that exact class, not inherited ones.
    // argTypes must match the declared parameter types exactly, and null means no parameters.
    Method method = clazz.getDeclaredMethod(methodName, argTypes);
    // setArguments is package-private and printUsageInstructions is protected, so they can only be
    // invoked after this call. For a static method such as printUsageInstructions, invoke ignores
    // the target object.
    method.setAccessible(true);
    return method.invoke(object, args);
  }

  /**
   * Returns the latest InventoryCompare which would be used to process the request.  
   * 
   * @param oracleHome1
   * @param oracleHome2
   * @return the isolated InventoryCompare instance, or null if none matches
   *         the latest version
   * @throws Exception 
   */
  private static Object getLatestInventoryCompare(File oracleHome1,
      File oracleHome2) throws Exception {
    CompatibilityService compatibilityService =
        CompatibilityService.getInstance();
    String latestVersion = null;
    // An xml dump is replaced by the directory recorded inside it, because version lookup and
    // isolated loading work on an Oracle home directory.
    if (oracleHome1.isFile()
        && oracleHome1.getAbsolutePath().endsWith(".xml")) {
      OracleHomeReference oracleHomeRef =
          InventoryHelper.getInstance().getRootWrapper(
              oracleHome1);
      oracleHome1 = new File(oracleHomeRef.getDirectory());
    }

    if (oracleHome2.isFile()
        && oracleHome2.getAbsolutePath().endsWith(".xml")) {
      OracleHomeReference oracleHomeRef =
          InventoryHelper.getInstance().getRootWrapper(
              oracleHome2);
      oracleHome2 = new File(oracleHomeRef.getDirectory());
    }
    // The returned inventories are discarded; these lookups only run before any version is read.
    InventoryFactory.getOracleHomeInventory(oracleHome1);
    InventoryFactory.getOracleHomeInventory(oracleHome2);
    latestVersion =
        compatibilityService.getLatestVersion(oracleHome1, oracleHome2);
    String version1 = compatibilityService.getNextGenVersion(oracleHome1);
    String version2 = compatibilityService.getNextGenVersion(oracleHome2);

    Object inventoryCompare = null;

    // The first argument's version is checked first, so when both homes report the latest version
    // the instance comes from oracleHome1's class path. main passes the second home in that
    // position, so a tie resolves to the second home. If neither version equals the latest one,
    // null is returned.
    if (version1.equals(latestVersion)) {

      inventoryCompare =
          compatibilityService.getIsolatedInstance(oracleHome1,
              "com.oracle.cie.gdr.tools.InventoryCompare");
    } else if (version2.equals(latestVersion)) {
      inventoryCompare =
          compatibilityService.getIsolatedInstance(oracleHome2,
              "com.oracle.cie.gdr.tools.InventoryCompare");
    }

    return inventoryCompare;
  }

  public void export() throws InventoryException {
    try {
    // A null output file means console output, which is the case for the report type after the
    // validator drops the file. The suffix checks have no dot; setOutputFile ensures the name ends
    // in .csv or .xml.
    if (_outputFile == null) {
      this.print();
    } else if (_outputFile.getAbsolutePath().endsWith(CSV)) {
      this.exportToCSV(_outputFile);
    } else if (_outputFile.getAbsolutePath().endsWith(XML)) {
      this.exportToXML(_outputFile);
    }
    } catch (Exception exception) {
      // Any failure, I/O included, leaves this method as an InventoryException.
      throw new InventoryException(exception);
    }
  }

  /**
   * Prints the usage instructions for Inventory Compare
   */
  protected static void printUsageInstructions() {
    System.out
        .println("Usage: run compareInventory.cmd or compareInventory.sh with the following parameters:"
            + System.getProperty("line.separator"));
    System.out
        .println("-oracle_home1=<full path to the first oracle home directory or xml dump file>");
    System.out
        .println("-oracle_home2=<full path to the second oracle home directory or xml dump file>");
    System.out
        .println("-input_type1=<dir or xml> used to specify the source for the first oracle home.");
    System.out
        .println("-input_type2=<dir or xml> used to specify the source for the second oracle home.");
    System.out
        .println("-output_file:<full path of the file to output the compare results> if not present output will be redirected to the console.");
    System.out
        .println("-help: Prints usage instructions"
            + System.getProperty("line.separator"));
    System.out.println("Notes:");
    System.out
        .println("*Inventory Compare automatically detects if the given oracle home is an xml file or a directory.");
    System.out
        .println("*It also automatically detects if the output file needs to be a csv file or xml file.");
  }

  public boolean isHelpEnabled() {
    return _help;
  }

}
