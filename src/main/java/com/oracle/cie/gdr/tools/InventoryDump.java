package com.oracle.cie.gdr.tools;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.services.ClassLoaderService;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.dao.cpd.Bug;
import com.oracle.cie.gdr.dao.inv.BugInfo;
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
import com.oracle.cie.gdr.external.FederatedRelationship;
import com.oracle.cie.gdr.external.InventoryException;
import com.oracle.cie.gdr.external.InventoryFactory;
import com.oracle.cie.gdr.external.OracleHomeInventory;
import com.oracle.cie.gdr.external.Patch;
import com.oracle.cie.gdr.external.impl.ComponentImpl;
import com.oracle.cie.gdr.helpers.InventoryHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.logging.LogManager;

import oracle.glcm.opatch.common.api.InvalidPatchMetadataException;
import oracle.glcm.opatch.common.api.PatchInventory;
import oracle.glcm.opatch.common.api.PatchMetadataLoadingException;
import oracle.glcm.opatch.common.api.PatchNotFoundException;
import oracle.glcm.opatch.common.helpers.PatchHelper;

/**
 * Class for dumping inventory to either console or a file
 */
public class InventoryDump
{
    /**
     * Indents grow by two spaces per level: distribution 3, feature set 5, component 7 and patch
     * 9.
     */
    private static final String dIndent = "   ";
    private static final String fIndent = "     ";
    private static final String cIndent = "       ";
    private static final String pIndent = "         ";

    private static final String ORACLE_HOME_ARG = "-oracle_home";
    private static final String OUTPUT_FILE_ARG = "-output_file";
    private static final String OUTPUT_TYPE_ARG = "-output_format";
    private static final String FEDERATED_ARG = "-federated_type";
    private static final String JRE_LOC = "-jreLoc";
    private static final String SHOW_BUG_LIST = "-show_bug_list";
    private static final String HELP = "-help";
    private static final String EXTENDED = "-extended";
    /**
     * This is accepted as a literal argument and ignored, so a redirection passed through as text
     * is not rejected.
     */
    private static final String IGNORE_PARAMS = "2>&1";
    
    private static String _oraHomePath = null;
    private static String _outputFilePath = null;
    private static String _outputType = null;

    private static FederatedRelationship _federatedRelationship = null;
    private static boolean _help = false;
    private static boolean _isExtended = false;
    private static boolean _showBugList = false;
    private static BugInfo _bugInfo;

    /**
     * Helper method for dumping the inventory in a report format to screen
     *
     * @param oraHomeDir The Oracle Home to process
     * @param federatedRelationship The type of federated relationship information to include in the output
     *
     * @throws InventoryException
     */
    private static void dumpToConsole(File oraHomeDir, FederatedRelationship federatedRelationship) throws InventoryException
    {

        // Call will throw a InventoryException if the oracle home is not valid
        OracleHomeInventory oraHome = InventoryFactory.getOracleHomeInventory(oraHomeDir);
        // The main home is printed before any federated home.
        dumpToConsole(oraHome, false);

        if (federatedRelationship != null)
        {
            // A null result means there are no federated homes, and nothing more is printed.
            Collection<OracleHomeInventory> federatedInventories = oraHome.getFederatedOracleHomeInventories(federatedRelationship, false);
            if (federatedInventories != null)
            {
                // Print a separate section for each federated inventory
                for (OracleHomeInventory inventory : federatedInventories)
                {
                    dumpToConsole(inventory, true);
                }
            }
        }
    }

    /**
     * Prints the installed distributions, feature sets, components and patches of one Oracle Home to the console
     *
     * @param oraHome The Oracle Home inventory to print
     * @param federated Whether the Oracle Home is a federated one
     * @throws InventoryException
     */
    private static void dumpToConsole(OracleHomeInventory oraHome, boolean federated) throws InventoryException
    {
        if (federated)
            System.out.println("\n\nFederated Oracle Home: " + oraHome.getHomeDir().getAbsolutePath());
        else
            System.out.println("Oracle Home: " + oraHome.getHomeDir().getAbsolutePath());

        Collection<Distribution> distributions = oraHome.getInstalledDistributions();
        // This stays null unless the bug list is requested. Every later use is guarded by
        // _showBugList.
        List<Component> bugListPerComponent = null;
        if (_showBugList)
            bugListPerComponent = new ArrayList<Component>();
        for (Distribution dist : distributions)
        {
            System.out.println(dIndent+"Distribution: "+dist.getName()+" "+dist.getVersion());
            Collection<FeatureSet> features = dist.getFeatureSets();
            for (FeatureSet feat : features)
            {
                // Only feature sets, components and patches that the home reports as installed are
                // printed. Each level is checked on its own.
                if (oraHome.isFeatureSetinstalled(feat.getName(), feat.getVersion()))
                {
                    // Type and subtype are printed only with -extended, and only when both are
                    // non-empty.
                    if(_isExtended && !StringUtil.isNullOrEmpty(feat.getType()) && !StringUtil.isNullOrEmpty(feat.getSubType()))
                        System.out.println(fIndent+"FeatureSet: "+feat.getName()+" "+feat.getVersion() + " type: " + feat.getType() + " subtype: " +feat.getSubType());
                    else
                        System.out.println(fIndent+"FeatureSet: "+feat.getName()+" "+feat.getVersion());
                    Collection<Component> components = feat.getComponents();
                    for (Component comp : components)
                    {
                        if (oraHome.isComponentInstalled(comp.getName(), comp.getVersion()))
                        {
                            System.out.println(cIndent+"Component: "+comp.getName()+" "+comp.getVersion());
                            Collection<Patch> patches =  oraHome.getInstalledPatches(comp);
                            for (Patch patch : patches)
                            {
                                if (oraHome.isPatchInstalled(patch.getPatchId()))
                                {                                
                                    System.out.println(pIndent+"Patch: ID: "+patch.getPatchId()+" UID: "+patch.getUniquePatchId());
                                }
                            }
                            //Create the bug list per component to display at the end of the report.
                            if (_showBugList)
                            {
                                // _bugInfo is static and only grows. Each component's bugs are
                                // merged into what the patch scan in main, earlier components and
                                // earlier homes contributed, so a component is given the list
                                // accumulated so far, not just its own.
                                if (null != comp.getBugInfo())
                                _bugInfo = generateBugInfo(_bugInfo, comp.getBugInfo());
                                // The contains check keeps a component reached through several
                                // feature sets from being listed twice, and it relies on Component
                                // equality. Only the first visit sets the component's bug info,
                                // through a cast that requires the ComponentImpl implementation.
                                if (!bugListPerComponent.contains(comp)){
                                    ((ComponentImpl)comp).setBugInfo(retrieveBugList(_bugInfo));
                                    bugListPerComponent.add(comp);
                                }
                            }
                        }
                    }                            
                }
            }
        }

        // Bug lists are printed after the whole tree. The short-circuit relies on the list being
        // non-null only when _showBugList is set.
        if (_showBugList && !bugListPerComponent.isEmpty())
        {
            System.out.println(generateBugList(bugListPerComponent, false));
        }
    }

    /**
     * Helper method for dumping the inventory to an xml formatted file
     *
     * @param oraHomeDir The Oracle Home to process
     * @param federatedRelationship The type of federated relationship information to include in the output
     *
     * @throws InventoryException
     */
    private static void dumpToXml(File oraHomeDir, FederatedRelationship federatedRelationship) throws InventoryException, DataHandlerException
    {
        // Call will throw a InventoryException if the oracle home is not valid
        OracleHomeInventory oraHome = InventoryFactory.getOracleHomeInventory(oraHomeDir);
        // The main home goes to the given file itself. Federated homes go to derived names, one
        // file each.
        dumpToXml(oraHome, new File(_outputFilePath));
        if (federatedRelationship != null)
        {
            Collection<OracleHomeInventory> federatedInventories = oraHome.getFederatedOracleHomeInventories(federatedRelationship, false);
            if (federatedInventories != null)
            {
                // Let's create a new file for each federated inventory dump
                String[] split = splitFileBaseVsExt(_outputFilePath);
                String postfix = "_";
                for (OracleHomeInventory inventory : federatedInventories)
                {
                    // The suffix is only the last element of the federated home's path, not its
                    // full path.
                    String outputFilePath = split[0]+postfix+inventory.getHomeDir().getName();
                    if (split[1] != null)
                        outputFilePath += split[1];
                    dumpToXml(inventory, new File(outputFilePath));
                }
            }
        }
    }

    private static void dumpToXml(OracleHomeInventory oraHome, File outputFile) throws InventoryException,
            DataHandlerException
    {
        Collection<Distribution> distributions = oraHome.getInstalledDistributions();
        List<DistributionReference> distributionReferences = new ArrayList<DistributionReference>();

        for (Distribution dist : distributions) {
            Collection<FeatureSet> features = dist.getFeatureSets();
            List<FeatureSetReference> featureSetReferences = new ArrayList<FeatureSetReference>();

            for (FeatureSet feat : features) {
                if (oraHome.isFeatureSetinstalled(feat.getName(), feat.getVersion())) {
                    Collection<Component> components = feat.getComponents();
                    List<ComponentReference> componentReferences = new ArrayList<ComponentReference>();

                    for (Component comp : components) {
                        if (oraHome.isComponentInstalled(comp.getName(), comp.getVersion())) {
                            Collection<Patch> patches = oraHome.getInstalledPatches(comp);
                            List<PatchReference> patchReferences = new ArrayList<PatchReference>();

                            for (Patch patch : patches) {
                                if (oraHome.isPatchInstalled(patch.getPatchId())) {
                                    patchReferences.add(new PatchReference(patch.getPatchId(), patch.getUniquePatchId()));
                                }
                            }
                            //Create the bug list per component to include in the xml output.
                            if (_showBugList && null != comp.getBugInfo())
                                _bugInfo = generateBugInfo(_bugInfo, comp.getBugInfo());

                            // Every component reference carries the current accumulated _bugInfo,
                            // which is null when the bug list is off. An empty patch list is
                            // passed as null rather than as an empty group.
                            if (!patchReferences.isEmpty()){
                                PatchGroupReference patchGroup = new PatchGroupReference(patchReferences);
                                componentReferences
                                        .add(new ComponentReference(comp.getName(), comp.getVersion(), patchGroup, _bugInfo));
                            }
                            else
                                componentReferences.add(new ComponentReference(comp.getName(), comp.getVersion(), null, _bugInfo));
                        }
                    }

                    // Feature sets, distributions and the home are kept even with nothing
                    // installed below them, with a null group in place of an empty one.
                    if (!componentReferences.isEmpty())
                    {
                        ComponentGroupReference componentGroup = new ComponentGroupReference(componentReferences);
                        // The XML always carries type and subtype, whether or not -extended is
                        // given.
                        featureSetReferences.add(new FeatureSetReference(feat.getName(), feat.getVersion(), componentGroup, feat.getType(), feat.getSubType()));
                    }
                    else{
                        featureSetReferences.add(new FeatureSetReference(feat.getName(), feat.getVersion(), null, feat.getType(), feat.getSubType()));
                    }
                }
            }

            if (!featureSetReferences.isEmpty())
            {
                FeatureSetGroupReference featureSetGroup = new FeatureSetGroupReference(featureSetReferences);
                distributionReferences.add(new DistributionReference(dist.getName(), dist.getVersion(), featureSetGroup));
            }
            else
                distributionReferences.add(new DistributionReference(dist.getName(), dist.getVersion(), null));
        }

        OracleHomeReference inv = null;
        if (!distributionReferences.isEmpty())
        {
            DistributionGroupReference distributionGroup = new DistributionGroupReference(distributionReferences);
            inv = new OracleHomeReference(oraHome.getHomeDir().getAbsolutePath(), distributionGroup);
        }
        else
        {
            inv = new OracleHomeReference(oraHome.getHomeDir().getAbsolutePath(), null);
        }
        // Writing the file, including its format, is left to InventoryHelper.
        InventoryHelper.getInstance().save(inv, outputFile);
    }

    /**
     * Helper method for dumping the inventory to an csv formatted file
     *
     * @param oraHomeDir The Oracle Home to process
     * @param federatedRelationship The type of federated relationship information to include in the output
     *
     * @throws InventoryException
     */
    private static void dumpToCsv(File oraHomeDir, FederatedRelationship federatedRelationship) throws InventoryException, IOException
    {
        // Call will throw a InventoryException if the oracle home is not valid
        OracleHomeInventory oraHome = InventoryFactory.getOracleHomeInventory(oraHomeDir);
        // Uses the same file naming as the XML dump.
        dumpToCsv(oraHome, new File(_outputFilePath));
        if (federatedRelationship != null)
        {
            Collection<OracleHomeInventory> federatedInventories = oraHome.getFederatedOracleHomeInventories(federatedRelationship, false);
            if (federatedInventories != null)
            {
                // Let's create a new file for each federated inventory dump
                String[] split = splitFileBaseVsExt(_outputFilePath);
                String postfix = "_";
                for (OracleHomeInventory inventory : federatedInventories)
                {
                    String outputFilePath = split[0]+postfix+inventory.getHomeDir().getName();
                    if (split[1] != null)
                        outputFilePath += split[1];
                    dumpToCsv(inventory, new File(outputFilePath));
                }
            }
        }
    }

    /**
     * Writes the installed distributions, feature sets, components and patches of one Oracle Home to a csv file
     *
     * @param oraHome The Oracle Home inventory to write
     * @param outputFile The file to write to
     * @throws InventoryException
     * @throws IOException
     */
    private static void dumpToCsv(OracleHomeInventory oraHome, File outputFile) throws InventoryException, IOException
    {
        FileOutputStream out = null;

        try
        {
            // Parent directories are created so that a path into a new directory works. A bare
            // file name has no parent.
            File parent = outputFile.getParentFile();
            if (parent != null)
                parent.mkdirs();
            out = new FileOutputStream(outputFile);
            // Bytes use the platform default charset, and lines use the platform line separator.
            // Values are joined with commas as they are.
            out.write(("Oracle Home,"+oraHome.getHomeDir().getAbsolutePath()+System.getProperty("line.separator")).getBytes());

            Collection<Distribution> distributions = oraHome.getInstalledDistributions();
            List<Component> bugListPerComponent = null;
            if (_showBugList)
                bugListPerComponent = new ArrayList<Component>();
            for (Distribution dist : distributions)
            {
                out.write(("Distribution,"+dist.getName()+","+dist.getVersion()+System.getProperty("line.separator")).getBytes());
                Collection<FeatureSet> features = dist.getFeatureSets();
                for (FeatureSet feat : features)
                {
                    if (oraHome.isFeatureSetinstalled(feat.getName(), feat.getVersion()))
                    {
                        if(_isExtended && !StringUtil.isNullOrEmpty(feat.getType()) && !StringUtil.isNullOrEmpty(feat.getSubType())){
                            out.write(("FeatureSet,"+feat.getName()+","+feat.getVersion()+","+feat.getType()+","+feat.getSubType()+ System.getProperty("line.separator")).getBytes());
                        }
                        else{
                            out.write(("FeatureSet,"+feat.getName()+","+feat.getVersion()+System.getProperty("line.separator")).getBytes());
                        }
                        Collection<Component> components = feat.getComponents();
                        for (Component comp : components)
                        {
                            if (oraHome.isComponentInstalled(comp.getName(), comp.getVersion()))
                            {
                                out.write(("Component,"+comp.getName()+","+comp.getVersion()+System.getProperty("line.separator")).getBytes());
                                Collection<Patch> patches = oraHome.getInstalledPatches(comp);
                                for (Patch patch : patches)
                                {
                                    if (oraHome.isPatchInstalled(patch.getPatchId()))
                                    {
                                        out.write((new StringBuilder().append("Patch,ID: ").append(patch.getPatchId()).append(",")
                                                    .append("UID: ").append(patch.getUniquePatchId()).append(System.getProperty("line.separator"))).toString().getBytes());
                                    }
                                }
                                if (_showBugList)
                                {
                                    //Create the bug list per component to display at the end of the report.
                                    if (null != comp.getBugInfo())
                                        _bugInfo = generateBugInfo(_bugInfo, comp.getBugInfo());
                                    if (!bugListPerComponent.contains(comp)){
                                        ((ComponentImpl)comp).setBugInfo(retrieveBugList(_bugInfo));
                                        bugListPerComponent.add(comp);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (_showBugList && !bugListPerComponent.isEmpty())
            {
                out.write(generateBugList(bugListPerComponent, true).getBytes());
            }
            out.flush();
        }
        finally
        {
            // The stream is closed even when a write fails, which may leave a partial file behind.
            if (out != null)
                out.close();
        }
    }

    /**
     * Splits a file path into the part before the last '.' and the extension including the '.'
     *
     * @param path the file path to split
     * @return an array of the base path and the extension, the extension being null if there is none
     */
    private static String[] splitFileBaseVsExt(String path)
    {
        // The last '.' anywhere in the path is taken. Callers pass paths that main has made end in
        // ".xml" or ".csv", so "/tmp/inv.xml" gives "/tmp/inv" and ".xml", and a federated home
        // directory named "h2" then gets "/tmp/inv_h2.xml".
        int index = path.lastIndexOf('.');
        String basePath;
        String ext = null;
        if (index > -1 )
        {
            basePath = path.substring(0, index);
            ext = path.substring(index);
        }
        else
           basePath = path;
        return new String[]{basePath,ext};
    }

    /**
     * Main entrance for the tool
     *
     * @param args command line arguments passed to the tool
     */
    public static void main(String[] args)
    {
        try
        {
            processArgs(args);
            validateArgs();
            if (!_help)
            {
                File oraHomeDir;
                if (StringUtil.isNullOrEmpty(_oraHomePath))
                {
                    oraHomeDir = getParentOracleHome();
                    if (oraHomeDir == null)
                        throw new IllegalStateException("Failed to determine the home directory.");
                }
                else
                {
                    oraHomeDir = new File(_oraHomePath);
                }
                // The patch-derived bugs seed _bugInfo before any component is visited.
                if (_showBugList)
                    _bugInfo = generateBugInfo(createBugInfoFromPatch());
                // Order decides the format. A "report" type or a missing output file always goes
                // to the console, then CSV is tried before XML, so "-output_format xml
                // -output_file a.csv" writes CSV. In the CSV and XML branches the output file is
                // never empty, because validateArgs rejects those types without a file.
                if((!StringUtil.isNullOrEmpty(_outputType) && _outputType.equalsIgnoreCase("report")) || StringUtil.isNullOrEmpty(_outputFilePath))
                    dumpToConsole(oraHomeDir, _federatedRelationship);
                else if((!StringUtil.isNullOrEmpty(_outputType) && _outputType.equalsIgnoreCase("csv")) || (!StringUtil.isNullOrEmpty(_outputFilePath) && _outputFilePath.endsWith(".csv")))
                {
                    // A file name without the extension gets it appended, so "-output_format csv
                    // -output_file out.txt" writes "out.txt.csv".
                    if (!_outputFilePath.endsWith(".csv"))
                            _outputFilePath += ".csv";
                    dumpToCsv(oraHomeDir, _federatedRelationship);
                }
                else if((!StringUtil.isNullOrEmpty(_outputType) && _outputType.equalsIgnoreCase("xml")) || (!StringUtil.isNullOrEmpty(_outputFilePath) && _outputFilePath.endsWith(".xml")))
                {
                    if (!_outputFilePath.endsWith(".xml"))
                        _outputFilePath += ".xml";
                    dumpToXml(oraHomeDir, _federatedRelationship);
                }
            }
        }
        catch (Exception e)
        {
          // Every failure, including bad arguments, is printed as a stack trace, and main returns
          // normally instead of rethrowing.
          e.printStackTrace();
        }
    }

    /**
     * Parses the command line arguments into the static settings
     *
     * @param args command line arguments passed to the tool
     * @throws Exception if an argument is unknown or lacks its value
     */
    private static void processArgs(String[] args) throws Exception
    {
        String parameter = null;
        String value = null;
        for (int i = 0; i < args.length; i++)
        {
            parameter = args[i];

            // Each value-taking option consumes the next argument through i++, while -extended,
            // -help and the ignored token consume nothing. A value-taking option given last gets a
            // null value and is rejected.
            if (i+1 < args.length)
            {
                value = args[i+1];
            }
            if (parameter.equalsIgnoreCase(ORACLE_HOME_ARG))
            {
                if (StringUtil.isNullOrEmpty(value))
                    throw new Exception("The " + ORACLE_HOME_ARG + " hasn't been specified or is empty");
                _oraHomePath = value;
                i++;
            }
            else if (parameter.equalsIgnoreCase(OUTPUT_FILE_ARG))
            {
                if (StringUtil.isNullOrEmpty(value))
                    throw new Exception("The " + OUTPUT_FILE_ARG + " hasn't been specified or is empty");
                _outputFilePath = value;
                i++;
            }
            else if (parameter.equalsIgnoreCase(OUTPUT_TYPE_ARG))
            {
                if (StringUtil.isNullOrEmpty(value))
                    throw new Exception("The " + OUTPUT_TYPE_ARG + " hasn't been specified or is empty");
                _outputType = value;
                i++;
            }
            else if (parameter.equalsIgnoreCase(FEDERATED_ARG))
            {
                if (StringUtil.isNullOrEmpty(value))
                    throw new Exception("The " + FEDERATED_ARG + " hasn't been specified or is empty");
                // The name is matched case-insensitively by upper-casing it. A name that is not a
                // FederatedRelationship constant makes valueOf throw IllegalArgumentException,
                // which main prints.
                _federatedRelationship = FederatedRelationship.valueOf(value.toUpperCase());
                i++;
            }
            else if (parameter.equalsIgnoreCase(JRE_LOC)){
                // The value after -jreLoc is skipped without checking. If -jreLoc is last, i moves
                // past the end and the loop ends.
                i++;
            }
            else if (parameter.equalsIgnoreCase(EXTENDED)){
                _isExtended = true;
            }
            else if (parameter.equalsIgnoreCase(SHOW_BUG_LIST)){
                if (StringUtil.isNullOrEmpty(value))
                    throw new Exception("The value for" + SHOW_BUG_LIST + " hasn't been specified or is empty");
                // Boolean.valueOf yields true only for "true" in any case. Any other non-empty
                // value turns the bug list off rather than failing.
                _showBugList = Boolean.valueOf(value);
                i++;
            }
            else if (parameter.equalsIgnoreCase(HELP))
            {
                _help = true;
                // Usage is printed as soon as -help is seen, and parsing continues, so later bad
                // arguments still throw.
                printUsageInstructions();
            }
            else if(parameter.equalsIgnoreCase(IGNORE_PARAMS)){
                //We don't care about specific ignore arguments params
            }
            else
                throw new Exception("Invalid input parameter: "+parameter);
            // Resetting value matters. Without it, a flag given as the last argument would see the
            // value read for an earlier argument instead of null, and would not be rejected as
            // missing.
            parameter = null;
            value = null;
        }
        // With no arguments, usage is printed only when no parent home can be found. Otherwise the
        // tool runs on the parent home.
        if (args.length == 0 && null == getParentOracleHome())
        {
            printUsageInstructions();
        }
    }

    /**
     * Determine the oracle home containing the current working directory, or else the one this JAR is located in.
     *
     * @return the oracle home directory if any, null otherwise.
     * @throws InventoryException
     */
    private static File getParentOracleHome() throws InventoryException, IOException
    {
        File currentDir = new File(System.getProperty("user.dir")).getCanonicalFile();
        File registryFile = new File(Home.getInventoryDirectory(currentDir), "registry.xml");

        // First pull from the current directory
        while ((currentDir != null) && !(registryFile.exists()))
        {
            currentDir = currentDir.getParentFile();
            if (currentDir != null)
            {
                registryFile = new File(Home.getInventoryDirectory(currentDir), "registry.xml");
            }
        }

        if (currentDir == null) // this means no registry.xml is found in current working directory
        {
            // Fallback: walks up the ancestors of the directory holding this class, so the tool
            // also finds a home when started outside one.
            File containingJar = ClassLoaderService.getInstance().locateClass(InventoryDump.class,
                                                                              InventoryDump.class.getClassLoader());
            currentDir = containingJar.getParentFile();
            // pull from the containing jar directory
            while ((currentDir != null) && !(registryFile.exists()))
            {
                currentDir = currentDir.getParentFile();
                if (currentDir != null)
                    registryFile = new File(Home.getInventoryDirectory(currentDir), "registry.xml");
            }
        }

        if (currentDir != null)
        {
            // The result is not used. The call throws InventoryException if the directory found is
            // not a valid Oracle Home.
            InventoryFactory.getOracleHomeInventory(currentDir);
        }
        return currentDir;
    }

    /**
     * Consolidate list of bugs per component
     *
     * @param bugInfo The list of bugs in BugInfo that the consolidated list will be appended to
     * @param aBugInfo The new list of bugs to add into the consolidated list in BugInfo
     * @return The consolidated list of bugs
     */
    private static BugInfo generateBugInfo(BugInfo bugInfo, com.oracle.cie.gdr.external.BugInfo aBugInfo)
    {
        BugInfo newBugInfo = null;
        List<Bug> list = aBugInfo.getBugInfoList();
        // New bugs come first, then earlier ones not already present, using dao.inv.Bug equality.
        // For example, existing [1, 2] and new [2, 3] give [2, 3, 1]. The result is null when both
        // are empty, so callers must allow a null result.
        List<com.oracle.cie.gdr.dao.inv.Bug> bugList = retrieveBugList(list);
        if (null != bugInfo && null != bugInfo.getBugInfoList())
            for (com.oracle.cie.gdr.dao.inv.Bug aBug : bugInfo.getBugInfoList())
                if(!bugList.contains(aBug))
                    bugList.add(aBug);
        if(null != bugList && !bugList.isEmpty())
        {
            newBugInfo = new BugInfo();
            newBugInfo.setBugInfoList(bugList);
        }

        return newBugInfo;
    }

    /**
     *
     * @param bugInfo the list of bugs to be included in the final consolidated list
     * @return bugInfo that will be used on the inventory object
     */
    private static BugInfo generateBugInfo(com.oracle.cie.gdr.dao.cpd.BugInfo bugInfo)
    {
        BugInfo newBugInfo = null;

        List<com.oracle.cie.gdr.dao.inv.Bug> bugList = retrieveBugList(bugInfo.getBugInfoList());
        // The result is null, not an empty BugInfo, when no patch reports a bug.
        if (!bugList.isEmpty())
        {
            newBugInfo = new BugInfo();
            newBugInfo.setBugInfoList(bugList);
        }

        return newBugInfo;
    }

    /**
     *
     * @param bugs list of bugs that come from the CPD API
     * @return bugList that will be used in the final inventory object
     */
    private static List<com.oracle.cie.gdr.dao.inv.Bug> retrieveBugList(List<Bug> bugs)
    {
        List<com.oracle.cie.gdr.dao.inv.Bug> bugList = new ArrayList<com.oracle.cie.gdr.dao.inv.Bug>();

        for(Bug aBug : bugs)
        {
            com.oracle.cie.gdr.dao.inv.Bug bug = new com.oracle.cie.gdr.dao.inv.Bug();
            bug.setDescription(aBug.getDescription());
            bug.setNumber(aBug.getNumber());
            bugList.add(bug);
        }

        return bugList;
    }

    /**
     *
     * @param bugInfo bugInfo that will be retrieved from the consolidated inventory object
     * @return bugList that will be reported to the user
     */
    private static com.oracle.cie.gdr.dao.cpd.BugInfo retrieveBugList(BugInfo bugInfo)
    {
        com.oracle.cie.gdr.dao.cpd.BugInfo aBugInfo = new com.oracle.cie.gdr.dao.cpd.BugInfo();
        // A null input yields an empty BugInfo with no list set rather than null.
        if (null == bugInfo)
            return aBugInfo;
        List<Bug> bugList = new ArrayList<Bug>();

        for(com.oracle.cie.gdr.dao.inv.Bug aBug : bugInfo.getBugInfoList())
        {
            Bug bug = new Bug();
            // Only number and description are copied between the two Bug types.
            bug.setDescription(aBug.getDescription());
            bug.setNumber(aBug.getNumber());
            bugList.add(bug);
        }
        aBugInfo.setBugInfoList(bugList);

        return aBugInfo;
    }

    /**
     * Return a string in CSV or plain text format with the list of bugs per component as feedback to the user in a report
     *
     * @param bugListPerComponent the components whose bugs are listed
     * @param csv whether to use the CSV format
     * @return string containing a bug list per component
     * @throws InventoryException
     */
    private static String generateBugList(List<Component> bugListPerComponent, boolean csv) throws InventoryException
    {
        StringBuilder sb = new StringBuilder();
        int index;
        for (Component component : bugListPerComponent)
        {
            if (csv)
                sb.append("Component,"+component.getName() + "," + component.getVersion() + ",");
            else
                sb.append("Bugs fixed for Component " + component.getName() + " " + component.getVersion() + ": ");
            index = 1;
            // Reads the bug info set in the dump loop, so every component passed in must have had
            // setBugInfo called.
            for (Bug aBug : component.getBugInfo().getBugInfoList()){
                sb.append(aBug.getNumber());
                //based on the output in csv or pure text will determine the separator that we will print to the report.
                if(index < component.getBugInfo().getBugInfoList().size())
                    sb.append(csv ? ";" : ", ");
                index ++;
            }
            sb.append(System.getProperty("line.separator"));
        }
        return sb.toString();
    }

    /**
     * With this method we will retrieve the bugList on the different patches available for the Oracle Home
     *
     * @return bugInfo
     * @throws InventoryException
     */
    private static com.oracle.cie.gdr.dao.cpd.BugInfo createBugInfoFromPatch() throws InventoryException
    {
        // Reset removes every java.util.logging handler, so log records from the patch scan are
        // not written around the report. It also affects any later logging in the same process.
        LogManager.getLogManager().reset();

        com.oracle.cie.gdr.dao.cpd.BugInfo bugInfo = null;

        try
        {
            bugInfo = new com.oracle.cie.gdr.dao.cpd.BugInfo();
            List<Bug> bugsList = new ArrayList<Bug>();
            Bug bug = null;
            // With no -oracle_home the parent home is looked up again. main has already ensured
            // that it exists.
            List<oracle.glcm.opatch.common.api.Patch> patches = PatchHelper.getPatchesInOH(StringUtil.isNullOrEmpty(_oraHomePath) ? getParentOracleHome().getAbsolutePath() : _oraHomePath);
            for (oracle.glcm.opatch.common.api.Patch aPatch : patches)
            {
                // Only the first patch inventory of each patch is read, so that list must not be
                // empty. Duplicate bugs across patches are dropped using Bug equality.
                List<PatchInventory.Bug> bugs = aPatch.getPatchInventories().get(0).getBugs();
                for(PatchInventory.Bug aBug : bugs)
                {
                    bug = new Bug();
                    bug.setNumber(aBug.getNumber());
                    bug.setDescription(aBug.getDescription());
                    if (!bugsList.contains(bug))
                        bugsList.add(bug);
                }
                // The same list is set again on every patch. With no patches, no list is ever set
                // on bugInfo.
                bugInfo.setBugInfoList(bugsList);
            }
        }
        catch(PatchNotFoundException | InvalidPatchMetadataException | PatchMetadataLoadingException | IOException e)
        {
            throw new InventoryException(e.getCause());
        }
        return bugInfo;
    }

    /**
     * Method used for printing out usage arguments
     */
    private static void printUsageInstructions()
    {
        System.out.println("Usage: run viewInventory.cmd or viewInventory.sh with the following parameters:" + System.getProperty("line.separator"));
        System.out.println(ORACLE_HOME_ARG + " <full path of the Oracle Home to analyze>: If not present if will use the parent oracle home.");
        System.out.println(OUTPUT_FILE_ARG + " <full path of the file to output the inventory>: if not present output will be redirected to the console." + System.getProperty("line.separator"));
        System.out.println(OUTPUT_TYPE_ARG + " <xml, csv or report>: Indicate the output of this operation, value like xml and csv will create an output file of that format and report will print to the console, if not present the output will automatically detect it based on the output_file." + System.getProperty("line.separator"));
        System.out.println(FEDERATED_ARG + " " + Arrays.toString(FederatedRelationship.values()).replace('[','<').replace(']','>') + ": If the output should include federated oracle homes and the relationship type that should be used when identifying them. When used with xml or csv output types an additional file will be created per federated home." + System.getProperty("line.separator"));
        System.out.println(HELP + " Prints usage instructions");
        System.out.println("Notes:");
        System.out.println("*If the output_format parameter is not present then it automatically detect if the output file needs to be a csv file or xml file.");
    }

    /**
     * Method used for validating the data that is passed in as arguments
     * @throws Exception
     */
    private static boolean validateArgs() throws Exception
    {
         // Checks run in order and only the first failing one is reported. With no -oracle_home
         // the home is looked up from the working directory or the JAR location. -help skips the
         // first two checks only.
         if (!_help && StringUtil.isNullOrEmpty(_oraHomePath,true) && null == getParentOracleHome()){
            throw new Exception("The " + ORACLE_HOME_ARG + " hasn't been specified or is empty");
        }
        else if (!_help && !StringUtil.isNullOrEmpty(_outputFilePath, true) && !_outputFilePath.endsWith(".csv") && !_outputFilePath.endsWith(".xml") && StringUtil.isNullOrEmpty(_outputType)){
            throw new Exception("The output file can be either a xml or csv file.");
        }
        else if(!StringUtil.isNullOrEmpty(_outputType) && !_outputType.equals("xml") && !_outputType.equals("csv") && !_outputType.equals("report")){
            throw new Exception("The "+OUTPUT_TYPE_ARG+" must be one of xml, csv and report.");
        }
        else if(!StringUtil.isNullOrEmpty(_outputType) && (_outputType.equals("xml") || _outputType.equals("csv")) && StringUtil.isNullOrEmpty(_outputFilePath)){
            throw new Exception("The "+OUTPUT_FILE_ARG+ " must be specified.");
        }
        return true;
    }
}
