package com.oracle.cie.gdr.carbdiff;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.DiffReport;
import com.oracle.cie.common.util.JarHelper;
import com.oracle.cie.common.util.JarUtils;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.xmldiff.XmlDiff;
import com.oracle.cie.common.xmldiff.XmlDiffApplicator;
import com.oracle.cie.common.xmldiff.XmlDiffException;
import com.oracle.cie.common.xmldiff.XmlDiffTree;
import com.oracle.cie.common.xmldiff.XmlDiffTreeFilter;
import com.oracle.cie.dependency.mgmt.Version;
import com.oracle.cie.dependency.mgmt.impl.VersionImpl;
import com.oracle.cie.gdr.FileTarget;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.FileMap;
import com.oracle.cie.gdr.dao.pad.TextFileDiffFilter;
import com.oracle.cie.gdr.helpers.ComponentHelper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Component archive diff.
 */
public class CarbDiff
{      
  public static String DIST_PATCHED = "distPatched";
  public static String DIST_BASE = "distBase";

  /** Delta component */
  private Component _deltaComponent;
  /** Diff tree resulting from file diff between 2 component archives */
  private XmlDiffTree _carbXmlDiffTree;
  /** File map filterer */
  private FileMapFilterer _fileMapFilterer;
  /** Xml diff tree filter */
  private XmlDiffTreeFilter _xmlDiffTreeFilter;
  /** Text file diff filter */
  private TextFileDiffFilter _textFileDiffFilter;
  /** xdiff file location saved on disk */
  private File _carbXDiff;
  /** bypass diff */
  private boolean _bypassDiff = false;

  private boolean _isXmlDiffEnabled = false;

  /** include parent class flag */
  private boolean _includeParentClass;
  
  private static final Logger _logger = 
      Logger.getLogger(CarbDiff.class.getName());

  /** diff report */
  private DiffReport _report;
  
  private Boolean _required;

  private List<FileTarget> _fileTargetsToDelete;

  /**
   * Run diff algorithm on 2 component archives
   * 
   * @param baseCarb The base component archive
   * @param patchCarb The patch component archive
   * @param deltaCarbDestination The delta (delta) output location
   * @param strategy The diff strategy
   * @param platform The target platform (from looking up base carb)
   * @param excludeGeneric Exclude generic entries from the diff
   * @return {@code true} if delta component archive generated,
   * {@code false} if no change in the 2 component archives
   * @throws CarbDiffException
   */
  public boolean diff(File baseCarb, File patchCarb, File deltaCarbDestination,
    Strategy strategy, String platform, boolean excludeGeneric)
    throws CarbDiffException
  {
    return diff(baseCarb, patchCarb, deltaCarbDestination, strategy, platform, 
      excludeGeneric, null);
  }

  /**
   * Run diff algorithm on 2 component archives with patch uid
   * 
   * @param baseCarb The base component archive
   * @param patchCarb The patch component archive
   * @param deltaCarbDestination The delta (delta) output location
   * @param strategy The diff strategy
   * @param platform The target platform (from looking up base carb)
   * @param excludeGeneric Exclude generic entries from the diff
   * @param uid The patch uid to set for this delta
   * @return {@code true} if delta component archive generated,
   * {@code false} if no change in the 2 component archives
   * @throws CarbDiffException
   */
  public boolean diff(File baseCarb, File patchCarb, File deltaCarbDestination,
    Strategy strategy, String platform, boolean excludeGeneric, String uid)
    throws CarbDiffException
  {
    return diff(baseCarb, patchCarb, null, deltaCarbDestination, strategy, 
      platform, excludeGeneric, uid);
  }

  /**
   * Update the patch level.
   * @param strategy The diff strategy
   * @param baseComponent base component definition
   * @param deltaComponent destination component (holds the patch level)
   */
  private void updatePatchLevel(Strategy strategy, Component baseComponent, 
    Component deltaComponent)
  {
    // Upgrade strategies leave the patch level copied from the patch component unchanged.
    if (!strategy.isUpgrade())
    {
      if (!StringUtil.isNullOrEmpty(baseComponent.getPatchLevel()))
      {
        Version baseVersion = new VersionImpl(baseComponent.getPatchLevel());
        Version deltaVersion = null;

        if (!StringUtil.isNullOrEmpty(deltaComponent.getPatchLevel()))
        {
          deltaVersion = new VersionImpl(deltaComponent.getPatchLevel());
        }

        // compare patchLevels just to provide a warning if they are different.
        // and then simply overide whatever was set with "baseComponent" 
        // version.
        if (deltaVersion != null)
        {
          int compare = baseVersion.compareTo(deltaVersion);

          if (compare < 0)
          {
            _logger.warning("The patch level from the delta component is " + 
              "lower than the base component.");
          }
          else if (compare > 0)
          {
            _logger.warning("The patch level from the delta component is " +
              "higher than the base component.");
          }
        }

        // The base patch level always replaces whatever the delta held. The comparison above only
        // produces a warning.
        deltaComponent.setPatchLevel(baseComponent.getPatchLevel());
        _logger.info("Setting delta component patch level to: " + 
          baseComponent.getPatchLevel());
      }
      else
      {
        _logger.info("No patch level in base carb: " + baseComponent.getName()
          + " " + baseComponent.getVersion());
      }
    }
  }

  /**
   * Run diff algorithm on 2 component archives with patch uid
   * 
   * @param baseCarb The base component archive
   * @param patchCarb The patch component archive
   * @param releaseCarb The carb we wish to test the xdiff operation against
   * @param deltaCarbDestination The delta (delta) output location
   * @param strategy The diff strategy
   * @param platform The target platform (from looking up base carb)
   * @param excludeGeneric Exclude generic entries from the diff
   * @param uid The patch uid to set for this delta
   * @return {@code true} if delta component archive generated,
   * {@code false} if no change in the 2 component archives
   * @throws CarbDiffException
   */
  public boolean diff(File baseCarb, File patchCarb, File releaseCarb,
    File deltaCarbDestination, Strategy strategy, String platform, 
    boolean excludeGeneric, String uid) throws CarbDiffException
  {
    try
    {   
      _logger.entering(CarbDiff.class.getName(), "diff", 
        new Object[]{baseCarb, patchCarb, releaseCarb, deltaCarbDestination,
        strategy, platform, excludeGeneric});
            
      // A missing uid becomes "unknown", and every delta file map is stamped with it.
      if (StringUtil.isNullOrEmpty(uid, true))
      {
        uid = "unknown";
      }
      
      // read the components from base and patch carbs
      Component baseComponent = CarbDiffUtils.getComponentFromCarb(baseCarb);
      Component patchComponent = CarbDiffUtils.getComponentFromCarb(patchCarb);
      // Work on a copy of the patch component, because its patch level, file maps and libraries
      // are changed below while patchComponent itself is still passed to the diff handler.
      _deltaComponent = patchComponent.copy();

      // This must follow the copy. The staging step and the xml diff step both read
      // _deltaComponent.
      updatePatchLevel(strategy, baseComponent, _deltaComponent);

      // create staging location for creating base/patch/delta component
      createStagingLocation(deltaCarbDestination);

      // extract DataFiles from both base/patch
      Map<String, File> patchedDataFiles = 
        extractDataFiles(patchCarb, new File(deltaCarbDestination, 
          "distPatched" + File.separator + _deltaComponent.getName() +
          File.separator + _deltaComponent.getVersion()));
      Map<String, File> releaseDataFiles = 
        extractDataFiles(baseCarb, new File(deltaCarbDestination, 
          "distBase" + File.separator +baseComponent.getName() + 
          File.separator + baseComponent.getVersion()));

      // This is called directly, not through processPatchMetadata, so when xml diff is enabled the
      // xdiff is built for upgrade strategies too. It must run after the data files are extracted
      // and before the handler diff.
      processUpdatePatchMetadata(deltaCarbDestination, releaseCarb, baseCarb, 
        baseComponent);
      
      // run diff handler
      CarbDiffHandler diffHandler;
      // Both handlers receive the same inputs. Only the handler class changes when the diff is
      // bypassed.
      if(!_bypassDiff)
      {
        diffHandler = 
            new DefaultCarbDiffHandler(strategy, deltaCarbDestination, 
              platform, excludeGeneric, releaseDataFiles, 
            patchedDataFiles);
      }
      else
      {
        diffHandler = 
            new FilteredCarbDiffHandler(strategy, deltaCarbDestination,
                platform, excludeGeneric, releaseDataFiles, 
            patchedDataFiles);
      }
      diffHandler.setDiffReport(_report);  
      diffHandler.setIncludeParentClass(_includeParentClass);
      // Filters are passed on only when set, so the handler keeps its own defaults otherwise.
      if(_fileMapFilterer != null)
      {
        diffHandler.setFileMapFilterer(_fileMapFilterer);
      }
      if(_textFileDiffFilter != null)
      {
        diffHandler.setTextFileDiffFilter(_textFileDiffFilter);
      }

      // if we had a diff then save the diff component at defined location.
      if(diffHandler.diff(baseComponent, patchComponent))
      {
        List<FileMap> deltaFileMaps = diffHandler.getDeltaFileMaps();

        // if there are delta file maps then set the unique id we know this
        // version of the file came from (defaults to 'unknown')
        if (deltaFileMaps != null && !deltaFileMaps.isEmpty())
        {
          for (FileMap deltaFileMap : deltaFileMaps)
          {
            deltaFileMap.setPatch(uid);
          }
        }
        _deltaComponent.setFileMaps(deltaFileMaps);
        // The delta component is saved without libraries, whatever the patch component declared.
        _deltaComponent.setLibraries(null);
        // This lands inside the components directory made by createStagingLocation. For example,
        // name "foo" and version "1.0" give
        // <destination>/<installDir>/components/foo/1.0/compDef.xml.
        File diffFile = new File(deltaCarbDestination + File.separator + 
          ComponentHelper.getInstallDir() + File.separator + "components" +
          File.separator +  _deltaComponent.getName() + File.separator +
          _deltaComponent.getVersion(), "compDef.xml");
        _logger.info("Saving delta component at " + diffFile);
        ComponentHelper.getInstance().save(_deltaComponent, diffFile);
        // The location is recorded only after the save succeeds.
        _deltaComponent.setCompDefLocation(diffFile);
        // When the handler reports nothing to delete, _fileTargetsToDelete keeps any value from an
        // earlier diff call on this instance.
        if (diffHandler.hasFilesToDelete())
        {
          _fileTargetsToDelete = diffHandler.getFileTargetsToDelete();
        }

        _logger.exiting(CarbDiff.class.getName(), "diff");
        return true;
      }
    }
    catch(Exception exception)
    {      
      // Every failure is wrapped, including a CarbDiffException already thrown by the metadata
      // step.
      throw new CarbDiffException("Failed to diff base carb " + baseCarb
        + " and patch carb " + patchCarb, exception);
    }
    
    // This is reached when the handler finds no change. The staging directories, extracted temp
    // files and any xdiff file still remain, and _deltaComponent still holds the patch copy.
    _logger.exiting(CarbDiff.class.getName(), "diff");
    return false;
  }

  /**
   * Process the patch metadata.
   * @param strategy delta strategy
   * @param deltaCarbDestination destination for delta
   * @param releaseCarb the carb that we will run xdiff test operation against
   * @param baseCarb base carb
   * @param baseComponent base component
   * @throws CarbDiffException
   */
  public void processPatchMetadata(
    Strategy strategy,File deltaCarbDestination, File releaseCarb, 
    File baseCarb, Component baseComponent) throws CarbDiffException
  {
    // Only non-upgrade strategies get the xml diff treatment. Upgrade strategies just log.
    if (!strategy.isUpgrade())
    {
      processUpdatePatchMetadata(deltaCarbDestination, releaseCarb, baseCarb, 
        baseComponent);
    }
    else
    {
      processUpgradePatchMetadata();
    }
  }

  /** 
   * Upgrade Patch Metadata Entry.
   * Only logs for now.
   */
  public void processUpgradePatchMetadata()
  {
    _logger.info("Processing upgrade patch metadata.");
  }

  /** 
   * Update Patch Metadata Entry.
   * @param deltaCarbDestination
   * @param releaseCarb
   * @param baseCarb
   * @param baseComponent
   * @throws CarbDiffException
   */
  public void processUpdatePatchMetadata(
    File deltaCarbDestination, File releaseCarb, File baseCarb, 
    Component baseComponent) throws CarbDiffException
  {
    // While disabled, _carbXDiff is not assigned here, so hasCarbXDiff reflects only an earlier
    // call.
    if (!_isXmlDiffEnabled)
    {
      _logger.fine("Skipping xml diff on components.");
    }
    else
    {
      _logger.fine("Starting xml diff on components.");
      try
      {
        _carbXmlDiffTree = XmlDiff.diffAspects(baseComponent
          .getDataHandler(), _deltaComponent.getDataHandler(),
          _xmlDiffTreeFilter);
      }
      catch (XmlDiffException e1)
      {
        throw new CarbDiffException(e1);
      }
    
      // With no change, no xdiff file is written and no validation is run.
      if(_carbXmlDiffTree.hasChange())
      {
        _logger.info("Components have changes, saving xml diff tree.");
        // For name "foo" and version "1.0" this is foo_1.0.xdiff directly under
        // deltaCarbDestination.
        _carbXDiff = new File(deltaCarbDestination,_deltaComponent.getName()
          + "_" + _deltaComponent.getVersion() + "." + 
          "xdiff");
        Component testComponent = null;
        // The tree is tested against the release carb when one is given, otherwise against the
        // base carb it was computed from.
        File testCarb = releaseCarb != null ? releaseCarb : baseCarb;
        // now lookup the basecarb we're going to test the diff tree against
        try
        {
          testComponent = CarbDiffUtils.getComponentFromCarb(testCarb);
        }
        catch (Exception e1)
        {
          throw new CarbDiffException(e1);
        }
        // Fix-up runs only against a release carb. The base carb is what the tree was diffed from.
        if (releaseCarb != null)
        {
          _logger.info("Executing fix up of the xml diff tree based on the " +
            "released carb " + releaseCarb);
          // fix up the diff tree against the released carb
          try
          {
            XmlDiffApplicator.fixupDiff(testComponent.getDataHandler(), 
              _carbXmlDiffTree, _xmlDiffTreeFilter);
          }
          catch (XmlDiffException e)
          {
            throw new CarbDiffException(e);
          }
        }
        try
        {
          // The file is saved before the test application, so a failed application still leaves
          // the xdiff on disk and _carbXDiff set.
          _carbXmlDiffTree.save(_carbXDiff);
        }
        catch(IOException e1)
        {
          throw new CarbDiffException(e1);
        }
        // apply the xdiff tree and validate it against the test component
        // we have looked up.
        try
        {
          // This application serves only as a check: it works on a freshly read component whose
          // result is discarded, and any failure aborts the diff.
          XmlDiffApplicator.applyDiff(
            testComponent.getDataHandler(), _carbXmlDiffTree);
        }
        catch(Exception e)
        {
          throw new CarbDiffException("A failure occurred while testing " +
            "application of the generated xdiff on the release/base carb " + 
            testCarb, e);
        }
      }
    }
  }
  
  /**
   * Create the following structure at given location
   *  "nginstall/components"
   *  "distPatched/name/version"
   *  "distBase/name/version"
   * @param deltaCarbLocation The delta carb location.
   * @throws IOException 
   * @throws IllegalArgumentException 
   * @throws DataHandlerException 
   */
  private void createStagingLocation(File deltaCarbLocation)
      throws DataHandlerException, IllegalArgumentException, IOException
  {
    File nginstall = new File(deltaCarbLocation,
      ComponentHelper.getInstallDir());
    File components = new File(nginstall, "components");
    File distPatched = new File(deltaCarbLocation, DIST_PATCHED);
    File distBase = new File(deltaCarbLocation, DIST_BASE);
    // Both the base and patched directories are named after the delta component, not the base
    // component.
    File baseCompDir = new File(distBase, _deltaComponent.getName() + File.separator 
      + _deltaComponent.getVersion());
    File patchedCompDir = 
        new File(distPatched, _deltaComponent.getName() + File.separator 
        + _deltaComponent.getVersion());
    
    _logger.fine("Creating staging location in " 
        + deltaCarbLocation.getCanonicalPath());
    
    // mkdirs results are not checked, so a directory that cannot be created only shows up when it
    // is written to later.
    if (!deltaCarbLocation.exists())
    {
      deltaCarbLocation.mkdirs();
    }
    
    if(!components.exists())
    {
      components.mkdirs();
    }
    
    if(!baseCompDir.exists())
    {
      baseCompDir.mkdirs();
    }

    if(!patchedCompDir.exists())
    {
      patchedCompDir.mkdirs();
    }
  }
  
  /**
   * Extract the DataFiles entries of a jar into temp files.
   * @param carb The input jar (base or patch)
   * @param location The location logged for the extraction
   * @return data file names mapped to their extracted file, or to the carb
   * for data files kept as directories
   * @throws IOException
   * @throws IllegalArgumentException
   */
  private Map<String, File> extractDataFiles(File carb, File location) 
    throws IllegalArgumentException, IOException
  {
    JarHelper patchHelper = new JarHelper(carb);
    String DATAFILES = "DataFiles";
    // location is used only in the log message below. Temp files go wherever JarUtils puts them.
    File dataFile = null;
    Map<String, File> jars = new HashMap<String, File>();
    
    _logger.fine("Extracting data files for " + carb.getCanonicalPath()
        + " to location " + location.getCanonicalPath());
    try
    {
      // The test is "contains", so "DataFiles" anywhere in the path matches. Directory entries are
      // skipped by the trailing-slash check.
      for(String entry : patchHelper.getEntries())
      {
        //  extract entries under the DataFiles dir in base/patch carb files
        if(entry.contains(DATAFILES) && (!entry.endsWith("/")))
        {
          // extract file into a temp file
          dataFile = JarUtils.extractIntoTempFile(patchHelper, entry);
          
          // trim name string to accomodate for folders in hierarchy
          String dataFileName = entry.substring(entry.lastIndexOf("/") + 1);
          jars.put(dataFileName, dataFile);
          // The temp file lives until the JVM exits, so the returned map stays usable for the
          // whole diff.
          dataFile.deleteOnExit();
        }
        // these are the entries when we want to treat the data file as a directory
        else if(entry.contains
          (ComponentHelper.getDataFilesExtractedDir())
          && entry.endsWith(".jar/"))
        {
          // This skips past the last occurrence of the extracted directory name plus one slash.
          // For example, "p/<dir>/lib.jar/" yields "lib.jar" once the trailing slash is dropped
          // below.
          int startIndex = entry.
            lastIndexOf(ComponentHelper.getDataFilesExtractedDir())
            + ComponentHelper.getDataFilesExtractedDir().length() +1;
          
          String dataFileName = entry.substring(startIndex,
            entry.length()-1);
          // Directory-style data files map to the carb itself, not to an extracted file.
          jars.put(dataFileName, carb);
        }
      }
    }
    finally
    {
      // The jar is closed even when an extraction fails part way.
      patchHelper.close();
    }
    
    return jars;
  }
  
  @SuppressWarnings("unused")
  private String getAfterComponentsEntry(String entry)
  {
    if(!StringUtil.isNullOrEmpty(entry))
    {
      // This returns the text after the last "DataFiles/", or the whole entry when that marker is
      // absent, or null for a null or empty entry.
      int start = entry.lastIndexOf("DataFiles/");
      
      if (start == -1)
      {
        start=0;
      }
      else
      {
        start += "DataFiles/".length();
      }
      
      return entry.substring(start, entry.length());
    }
    
    return null;
  }

  /**
   * @return The delta component
   */
  public Component getDeltaComponent()
  {
    return _deltaComponent;
  }
  
  /**
   * @return The delta component name
   */
  public String getComponentName()
  {
    // This throws NullPointerException if called before diff has set the delta component. The same
    // holds for getComponentVersion.
    return _deltaComponent.getName();
  }
  
  /**
   * @return The delta component version
   */
  public String getComponentVersion()
  {
    return _deltaComponent.getVersion();
  }

  /**
   * Return the xml diff tree which generated the component archive if present
   * @return the xdiff file
   */
  public File getCarbXDiff()
  {
    return _carbXDiff;
  }

  /**
   * @return {@code true} if diffing of archives is bypassed
   */
  public boolean bypassDiff()
  {
    return _bypassDiff;
  }

  /**
   * Set this to true to bypass diffing of archives
   * @param bypassDiff {@code true} to bypass diffing of archives
   */
  public void setBypassDiff(boolean bypassDiff)
  {
    _bypassDiff = bypassDiff;
  }

  /**
   * @return {@code true} if XmlDiff enabled.
   */
  public boolean isXmlDiffEnabled()
  {
    return _isXmlDiffEnabled;
  }

  /** enable/disable the xml diff
   * @param xmlDiffEnabled true to enable
   */
  public void setXmlDiffEnabled(boolean xmlDiffEnabled)
  {
    _isXmlDiffEnabled = xmlDiffEnabled;
  }

  /**
   * getFileMapFilterer
   * @return FileMapFilterer
   */
  public FileMapFilterer getFileMapFilterer()
  {
    return _fileMapFilterer;
  }

  /**
   * Allows for the passing in of a file map filter
   * @param fileMapFilterer the file map filterer
   */
  public void setFileMapFilterer(FileMapFilterer fileMapFilterer)
  {
    _fileMapFilterer = fileMapFilterer;
  }

  /**
   * Provide an optional xml diff tree filter to intelligently filter an 
   * xml diff tree.
   * @param xmlDiffTreeFilter the xml diff tree filter to use
   */
  public void setXmlDiffTreeFilter(
    XmlDiffTreeFilter xmlDiffTreeFilter)
  {
    _xmlDiffTreeFilter = xmlDiffTreeFilter;
  }

  /**
   * @return {@code true} if a carbxdiff exists on this diff
   */
  public boolean hasCarbXDiff()
  {
    return (_carbXDiff != null);
  }

  /**
   * setTextFileDiffFilter
   * @param textFileDiffFilter
   */
  public void setTextFileDiffFilter(TextFileDiffFilter textFileDiffFilter)
  {
    _textFileDiffFilter = textFileDiffFilter;
  }
  
  /**
   * getTextFileDiffFilter
   * @return TextFileDiffFilder
   */
  public TextFileDiffFilter getTextFileDiffFilter()
  {
    return _textFileDiffFilter;
  }
  
  /**
   * setDiffReport
   * @param report
   */
  public void setDiffReport(DiffReport report)
  {
    _report = report;
  }

  /**
   * set the include parent class flag
   *
   * @param includeParentClass true to include the parent class
   */
  public void setIncludeParentClass(boolean includeParentClass)
  {
    _includeParentClass = includeParentClass;
  }
  
  /**
   * getRequired
   * @return Boolean
   */
  public Boolean getRequired()
  {
    return _required;
  }
  
  /**
   * setRequired
   * @param required
   */
  public void setRequired(Boolean required)
  {
    _required = required;
  }

  public List<FileTarget> getFileTargetsToDelete()
  {
    return _fileTargetsToDelete;
  }

  public boolean hasFilesToDelete()
  {
    // This is false both before any diff and when the last diff reported no deletions.
    return ((null != _fileTargetsToDelete) && (!_fileTargetsToDelete.isEmpty()));
  }
}
