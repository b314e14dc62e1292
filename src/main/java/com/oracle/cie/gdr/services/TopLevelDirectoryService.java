/*
 * Resolves product top-level directories under a source home, consulting an ADE view when one is
 * detected. The first time isInAdeEnv runs, it runs "ade showdepprods" through getCommandOutput.
 * It parses the DEP_PROD, DEP_LABEL and PRODUCT TOPLEVEL DIRS lines into AdeLabel objects kept in
 * static _adeLabels and records the BACKEND value. Every later lookup matches a value against
 * those cached labels at product, versioned product, series or full label granularity, falling
 * back to the value itself outside ADE. Commands are run with two reader threads for stdout and
 * stderr and a waiter thread that the caller joins with a timeout.
 */
package com.oracle.cie.gdr.services;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.nio.NioHelper;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>Service for Top Level Directory based operations used by the GDR.</p>
 */
public class TopLevelDirectoryService
{
  /**
   * Timeout in milliseconds: the system property gives seconds, and Integer.getInteger falls back
   * to 120 when the property is absent or not an integer, giving 120 * 1000 = 120000 ms.
   */
  private static final int DEFAULT_EXEC_TIMEOUT = Integer.getInteger("TopLevelDirectoryService.default.exec.timeout", 120) * 1000; // 120 second default
  
  
  private static Logger _log = Logger.getLogger(TopLevelDirectoryService.class.getName());
  
  public static String GDR_SERIES_NAME = "GDR_MAIN_GENERIC";
  
  public static String GDR_PRODUCT_NAME = "GDR";
  
  public static String GDR_PATH_PROPERTY = "GDR_PATH";
  
  public static String ADE_VIEW_ROOT = "ADE_VIEW_ROOT";
  
  /** 
   * If this property is set to <b><code>true</code></b> then this service will pretend as if we are not in an ADE view. 
   */
  public static String ADE_DISABLED_PROPERTY = "TopLevelDirectoryService.ade.disabled";
  
  /**
   * Cached result of isAdeAvailable, valid only once _checkedInAdeEnv is true.
   */
  private static boolean _inAdeEnv = false;
  
  /**
   * Once set, isInAdeEnv never calls isAdeAvailable again, so the ade command runs at most once
   * through that path.
   */
  private static boolean _checkedInAdeEnv = false;
  
  /**
   * Stays null until isAdeAvailable gets non-empty command output; the methods that iterate it do
   * so only after isInAdeEnv returned true, which guarantees it was assigned.
   */
  private static Collection<AdeLabel> _adeLabels;
  
  /**
   * Null unless showdepprods output contained a BACKEND line with text after its colon.
   */
  private static String _backend;
  
  
  public static String getBackend()
  {
    return _backend;
  }
  
  
  public static File getTopLevelDirectory(File srchome, String value) throws GdrException
  {
    // Passing no default means the directory name comes from the ADE labels, or is the value
    // itself outside ADE.
    return getTopLevelDirectory(srchome, value, null);
  }
  
  
  public static File getTopLevelDirectory(File srchome, String value, String defaultTopLevelDir) throws GdrException
  {
    Path tld = getTopLevelDirectory(NioHelper.getInstance().getPath(srchome), value, defaultTopLevelDir);
    // A null Path only comes back when a default directory could not be verified against matching
    // labels.
    return tld != null ? tld.toFile() : null;
  }
  
  
  /**
   * <p>Get the full path of the top level directory for the given value.</p>
   * @param srchome Base source home {@link Path} for the top level directory.
   * @param value Value to use to determine the top level directory.  This value should be of the form: [product], [product]_[version], [product]_[version]_[platform], or [product]_[version]_[platform]_[datetimstamp].
   * @param defaultTopLevelDir Default value for the top level directory in the event that an ADE view is not detected.  If this
   *                           value is <code>null</code> and an ADE view is not detected, the value will be returned.
   * @return {@link Path} of the top level directory determined using the srchome and the given value.
   * @throws GdrException if there is an error determining the top level directory.
   */
  public static Path getTopLevelDirectory(Path srchome, String value, String defaultTopLevelDir) throws GdrException
  {
    if (srchome == null)
    {
      throw new GdrException("The SRCHOME provided was null.");
    }
    
    if (StringUtil.isNullOrEmpty(value))
    {
      throw new GdrException("The product/series/label value provided was null.");
    }
    
    String topLevelDir;
    
    
    // With a default, ADE is used only to check that some label matching the value lists that
    // directory; without one, the directory name is looked up from ADE.
    if (defaultTopLevelDir != null)
    {
      // verify the top level directory
      if (isInAdeEnv())
      {
        // For example, value "GDR" selects every label whose product part is GDR, and value
        // "GDR_MAIN" selects those whose product_version is GDR_MAIN.
        Collection<AdeLabel> labels = getAdeLabels(value);
        if (labels != null && !labels.isEmpty())
        {
          boolean found = false;
          for (AdeLabel label : labels)
          {
            List<String> dirs = label.getTopLevelDirectories();
            if (dirs.contains(defaultTopLevelDir))
            {
              found = true;
            }
          }
          
          
          // Null here tells the caller the default is not among any matching label's directories,
          // rather than resolving a directory that the view does not contain.
          if (!found)
          {
            // default top level directory was not found in available labels
            return null;
          }
        }
        else
        {
          // When no label matches, the default is still used, just unverified.
          _log.fine("Unable to verify top level directory \"" + defaultTopLevelDir + "\" for \"" + value + "\" since this is not a dependent product of the current view.");
        }
      }
     
      
      topLevelDir = defaultTopLevelDir;
    }
    else
    {
      topLevelDir = getTopLevelDirFromAde(value);
    }
    
    
    // Outside ADE with srchome /ws and value GDR_MAIN_GENERIC this yields /ws/GDR_MAIN_GENERIC; by
    // Path.resolve rules an absolute topLevelDir is returned as is.
    return srchome.resolve(topLevelDir);
  }
  
  
  public static File getAdeViewRoot()
  {
    // The disable property suppresses the view root even when ADE_VIEW_ROOT is set.
    if (!Boolean.getBoolean(ADE_DISABLED_PROPERTY))
    {
      String avr = System.getenv(ADE_VIEW_ROOT);
      if (!StringUtil.isNullOrEmpty(avr, true))
      {
        return new File(avr);
      }
    }
    
    return null;
  }
  
  public static File getGdrLabelTopLevelDirectory(File srchome) throws FileNotFoundException, GdrException
  {
    File dir;
    
    // Precedence is the GDR_PATH system property, then the ADE directory for product GDR, then
    // srchome/GDR_MAIN_GENERIC, since outside ADE getTopLevelDirFromAde returns the value
    // unchanged.
    String path = System.getProperty(GDR_PATH_PROPERTY);
    
    // if there is a {@value #GDR_PATH_PROPERTY} system property, use it
    if (!StringUtil.isNullOrEmpty(path, true))
    {
      dir = new File(path);
    }
    else if (isInAdeEnv())
    {
      dir = getTopLevelDirectory(srchome, GDR_PRODUCT_NAME);
    }
    else
    {
      dir = getTopLevelDirectory(srchome, GDR_SERIES_NAME);
    }
    
    if (dir == null)
    {
      throw new GdrException("The GDR top level directory did could not be determined.");
    }
    
    // The existence check also applies to a directory taken from the system property.
    if (!dir.exists())
    {
      throw new FileNotFoundException("Top level directory did not exist: " + dir);
    }
    
    return dir;
  }
  
  
  public static String getSeriesFromTopLevelDirectory(File directory)
  {
    return getSeriesFromTopLevelDirectory(directory.getName());
  }
  
  
  /**
   * Returns dirName unchanged when no ADE label lists it; otherwise a label PROD_MAIN_GENERIC_X
   * listing dirName gives series PROD_MAIN_GENERIC.
   */
  public static String getSeriesFromTopLevelDirectory(String dirName)
  {
    String series = dirName;
    
    AdeLabel label = getAdeLabelForTopLevelDirectory(dirName);
    if (label != null)
    {
      series = label.getSeries();
    }
    
    return series;
  }
  
  
  public static String getLabelFromTopLevelDirectory(File directory)
  {
    return getLabelFromTopLevelDirectory(directory.getName());
  }
  
  
  /**
   * Same lookup as the series variant but returns the full four-part label, or dirName when
   * nothing matches.
   */
  public static String getLabelFromTopLevelDirectory(String dirName)
  {
    String label = dirName;
    
    AdeLabel adeLabel = getAdeLabelForTopLevelDirectory(dirName);
    if (adeLabel != null)
    {
      label = adeLabel.getLabel();
    }
    
    return label;
  }
  
  
  /**
   * Returns the first primary label in parse order, or null if the view flags none; outside ADE it
   * throws instead of returning null.
   */
  public static String getPrimaryProductLabel() throws GdrException
  {
    if (isInAdeEnv())
    {
      for (AdeLabel label : _adeLabels)
      {
        if (label.isPrimary())
        {
          return label.getLabel();
        }
      }
    }
    else
    {
      throw new GdrException("Unable to retrieve primary product label because not currently in an ADE view.");
    }
    
    
    return null;
  }
  
  
  public static boolean isInAdeEnv()
  {
    // The property is read on every call, so setting it later turns ADE off even after a positive
    // result was cached.
    if (Boolean.getBoolean(ADE_DISABLED_PROPERTY))
      return false;
    
    if (!_checkedInAdeEnv)
    {
      _inAdeEnv = isAdeAvailable();
      _checkedInAdeEnv = true;
    }
    
    return _inAdeEnv;
  }
  
  
  /**
   * Determine if ADE is available.
   * @return <b><code>true</code></b> if ADE is available (if the ade showdepprods command executed successfully); <b><code>false</code></b>, otherwise.
   */
  static boolean isAdeAvailable()
  {
    // Labels already parsed mean an earlier run succeeded, so ade is not run again.
    if (_adeLabels != null)
      return true;
    
    try
    {
      // Timeout, a non-zero exit or a failure to start all surface as IOException and yield false;
      // an interrupt makes getCommandOutput return null, which also yields false.
      List<String> outputString = getCommandOutput("ade", "showdepprods");
      if (outputString == null || outputString.isEmpty())
      {
        return false;
      }
      
      // A label in an unexpected format throws IllegalArgumentException from the AdeLabel
      // constructor, which propagates out because only IOException is caught here.
      _adeLabels = parseShowDepProds(outputString);
      
      // Only the first line containing BACKEND is considered; the loop stops there even if that
      // line has no value after its colon.
      for (String s : outputString)
      {
        if (s.contains("BACKEND"))
        {
          int index = s.indexOf(":");
          if (index > -1 && s.length() > index + 1)
          {
            _backend = s.substring(index + 1).trim();
          }
          break;
        }
      }
      
      return true;
    }
    catch (IOException e)
    {
      _log.log(Level.FINEST, "Unable to access ade.", e);
      return false;
    }
  }
  
  
  /**
   * Expects a DEP_PROD line, then a DEP_LABEL line, then optionally a PRODUCT TOPLEVEL DIRS line.
   * The index x is advanced by hand to consume those lines and stepped back when the expected line
   * is absent, so the loop increment revisits it. Values after the first colon are trimmed, which
   * also drops the "\n" that OutputThread appends.
   */
  private static Collection<AdeLabel> parseShowDepProds(List<String> output)
  {
    Collection<AdeLabel> labels = null;
    if (output != null && !output.isEmpty())
    {
      labels = new ArrayList<AdeLabel>();
      for (int x = 0; x < output.size(); x++)
      {
        String s = output.get(x);
        if (s.contains("DEP_PROD"))
        {
          int index = s.indexOf(":");
          if (index > -1 && s.length() > index + 1)
          {
            String depProd = s.substring(index + 1).trim();
            // A DEP_PROD on the last line has no label line after it and is dropped.
            if (x < output.size() - 1)
            {
              x = x+1;
              s = output.get(x);
              if (s.contains("DEP_LABEL"))
              {
                index = s.indexOf(":");
                if (index > -1 && s.length() > index + 1)
                {
                  String label = s.substring(index + 1).trim();
                  boolean primary = false;
                  
                  // Text after the first space is cut off; for "A_B_C_D (Primary Product for the
                  // view)" the label becomes "A_B_C_D" with primary true.
                  index = label.indexOf(" ");
                  if (index > -1)
                  {
                    primary = label.endsWith(" (Primary Product for the view)");
                    label = label.substring(0, index);
                  }
                  
                  AdeLabel adeLabel = new AdeLabel(depProd, label);
                  if (primary)
                    adeLabel.setPrimary(true);
                  
                  // Labels sharing a series are only warned about; both are kept, and lookups
                  // return the earlier one first.
                  for (AdeLabel existingLabel : labels)
                  {
                    if (existingLabel.matchesSeries(adeLabel))
                    {
                      _log.warning("Current view contains multiple ADE labels from the same series: " + existingLabel + " and " + adeLabel);
                    }
                  }
                  
                  labels.add(adeLabel);
                  
                  
                  index = label.lastIndexOf("_");
                  if (index > -1)
                  {
                    if (x < output.size() - 1)
                    {
                      x = x+1;
                      s = output.get(x);
                      if (s.contains("PRODUCT TOPLEVEL DIRS"))
                      {
                        index = s.indexOf(":");
                        if (index > -1 && s.length() > index + 1)
                        {
                          String topleveldirs = s.substring(index + 1).trim();
                          // Entries are split on commas without trimming, so "a, b" yields "a" and
                          // " b".
                          String[] dirs = topleveldirs.split(",");
                          adeLabel.setTopLevelDirectories(Arrays.asList(dirs));
                        }
                      }
                      else
                      {
                        // The line was not a top-level directory line, so step back and let the
                        // loop parse it as a new entry.
                        x = x-1;
                      }
                    }
                  }
                }
              }
              else
              {
                // The line after DEP_PROD was not a label, so step back and reparse it.
                x = x-1;
              }
            }
            
          }
        }
      }
    }
    
    return labels;
  }
  
  
  /**
   * Returns the first directory of the first matching label that has any, else the value itself;
   * for example "GDR" outside ADE returns "GDR".
   */
  public static String getTopLevelDirFromAde(String value)
  {
    String topLevelDir;
    
    if (isInAdeEnv() && !StringUtil.isNullOrEmpty(value, true))
    {
      Collection<AdeLabel> labels = getAdeLabels(value);
      if (labels != null && !labels.isEmpty())
      {
        for (AdeLabel label : labels)
        {
          List<String> dirs = label.getTopLevelDirectories();
          if (dirs != null && !dirs.isEmpty())
          {
            topLevelDir = dirs.get(0);
            return topLevelDir;
          }
        }
      }
    }
    
    topLevelDir = value;
    return topLevelDir;
  }
  
  
  public static Collection<AdeLabel> getAdeLabels(String value)
  {
    // A fresh list is returned on every call and is empty outside ADE or for a blank value.
    Collection<AdeLabel> labels = new ArrayList<AdeLabel>();
    if (isInAdeEnv() && !StringUtil.isNullOrEmpty(value, true))
    {
      for (AdeLabel label : _adeLabels)
      {
        if (label.matches(value))
        {
          labels.add(label);
        }
      }
    }
    return labels;
  }
  

  public static AdeLabel getAdeLabelForTopLevelDirectory(File directory)
  {
    return getAdeLabelForTopLevelDirectory(directory.getName());
  }
  
  
  /**
   * Matches only an exact directory name as listed by ADE, returning the first label in parse
   * order that lists it.
   */
  public static AdeLabel getAdeLabelForTopLevelDirectory(String dirName)
  {
    if (isInAdeEnv() && !StringUtil.isNullOrEmpty(dirName, true))
    {
      for (AdeLabel label : _adeLabels)
      {
        Collection<String> dirs = label.getTopLevelDirectories();
        if (dirs != null && dirs.contains(dirName))
        {
          return label;
        }
      }
    }
    
    
    return null;
  }
  
  
  public static void dumpLabels(OutputStream os) throws IOException
  {
    // Writes nothing outside ADE or when no labels were parsed.
    if (os != null && isInAdeEnv() && _adeLabels != null && !_adeLabels.isEmpty())
    {
      StringBuilder sb = new StringBuilder();
      
      // Output mirrors the showdepprods layout that parseShowDepProds reads, including the primary
      // marker.
      sb.append("BACKEND    : ").append(getBackend()).append("\n");
      
      for (AdeLabel label : _adeLabels)
      {
        sb.append("  ").append("DEP_PROD              : ").append(label.getDepProd()).append("\n");
        sb.append("     ").append("DEP_LABEL             : ").append(label).append(label.isPrimary() ? " (Primary Product for the view)" : "").append("\n");
        sb.append("     ").append("PRODUCT TOPLEVEL DIRS : ").append(label.getTopLevelDirectoriesString()).append("\n");
      }
      
      // Encodes with the platform default charset.
      os.write(sb.toString().getBytes());
      os.flush();
    }
  }
  
  
  /**
   * With arguments, prints each argument followed by the comma-joined directories of every label
   * matching it; with none, dumps all labels.
   */
  public static void main(String[] args)
  {
    if (args.length > 0)
    {
      for (String arg : args)
      {
        Collection<AdeLabel> labels = getAdeLabels(arg);
        
        String tlds = "";
        if (labels != null && !labels.isEmpty())
        {
          for (AdeLabel label : labels)
          {
            if (tlds.length() > 0)
              tlds += ",";
            tlds += label.getTopLevelDirectoriesString();
          }
        }
        
        System.out.println(arg + (" : " + tlds));
      }
    }
    else
    {
      try
      {
        dumpLabels(System.out);
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    
  }
  
  
  public static List<String> getCommandOutput(String... command) throws IOException
  {
    return getCommandOutput(DEFAULT_EXEC_TIMEOUT, command);
  }
  
  
  /**
   * Both reader threads start at once so the process cannot stall on a full pipe. TimeoutThread
   * waits for exit and then for the stdout reader; joining it for timeout ms and finding no exit
   * value means a timeout. By Thread.join rules a timeout of 0 waits indefinitely. The process is
   * destroyed in every case, and null is returned after an interrupt.
   */
  public static List<String> getCommandOutput(int timeout, String... command) throws IOException
  {
    int exitValue = 0;
    List<String> outputString = null;
    
    Process p = Runtime.getRuntime().exec(command);
    
    OutputThread output = new OutputThread(p.getInputStream(), "output");
    OutputThread error = new OutputThread(p.getErrorStream(), "error");

    output.start();
    error.start();
    
    boolean timeoutTriggered = false;
    TimeoutThread thread = new TimeoutThread(p, output);
    thread.start();
 
    try
    {
      thread.join(timeout);
      if (thread.getExitValue() != null)
      {
        exitValue = thread.getExitValue();
      }
      else
      {
        timeoutTriggered = true;
      }

      if (timeoutTriggered) 
      {
        _log.fine("Process " + Arrays.asList(command) + " timeout of " + timeout + "ms was exceeded : " + output.getOutput());
        // The message includes whatever stdout was collected so far, which helps diagnose a hung
        // command.
        throw new IOException("Process " + Arrays.asList(command) + " timeout of " + timeout + "ms was exceeded : " + output.getOutput());
      }
      else if (exitValue != 0)
      {
        _log.fine("Process " + Arrays.asList(command) + " execution failed: " + output.getOutput());
        throw new IOException("Process " + Arrays.asList(command) + " execution failed: " + output.getOutput());
      }
      else
      {
        // The caller receives the reader thread's own list, one entry per line, each ending in
        // "\n".
        outputString = output.getOutput();
        
        if (_log.isLoggable(Level.FINEST))
        {
          _log.finest(outputString.toString());
        }
      }
    }
    catch (InterruptedException ie)
    {
      _log.log(Level.FINE, "Process interrupted.", ie);
      // An interrupted caller stops all three helper threads and falls through to return null.
      thread.interrupt();
      output.interrupt();
      error.interrupt();
    }
    finally
    {
      p.destroy();
    }
    
    return outputString;
  }
  
  /**
   * Reads the stream line by line until end of stream; _done is set only when the end is reached
   * without an IOException.
   */
  static class OutputThread extends Thread
  {
    private InputStream _is;
    private List<String> _output = new ArrayList<String>();
    private boolean _done = false;
    
    public OutputThread(InputStream is, String name)
    {
      super(name);
      _is = is;
    }

    public List<String> getOutput()
    {
      return _output;
    }
    
    
    public boolean isDone()
    {
      return _done;
    }


    @Override
    public void run()
    {
      String output;
      try
      {
        BufferedReader br = new BufferedReader(new InputStreamReader(_is));
        while ((output = br.readLine()) != null)
        {
          _output.add(output + "\n");
        }
        
        _done = true;
      }
      catch (IOException ioe)
      {
        _log.log(Level.FINE, ioe.getMessage(), ioe);
      }
    }
  }
  
  /**
   * Parsed form of a label product_version_platform_stamp: the series is product_version_platform,
   * and the versioned product is product_version.
   */
  public static class AdeLabel
  {
    String _depProd;
    String _product;
    String _version;
    String _platform;
    String _datetimstamp;
    List<String> _tlds = new ArrayList<String>();
    boolean _primary;
    
    
    public AdeLabel(String label)
    {
      this(null, label);
    }
    
    
    public AdeLabel(String depProd, String label)
    {
      // "GDR_MAIN_GENERIC_X" gives product GDR, version MAIN, platform GENERIC and stamp X; three
      // or five parts are rejected.
      String[] split = label != null ? label.trim().split("_") : null;
      if (split == null || split.length != 4)
      {
        throw new IllegalArgumentException("ADE Label value was in unexpected format: " + label);
      }
      
      _product = split[0];
      _version = split[1];
      _platform = split[2];
      _datetimstamp = split[3];
      
      // Without an explicit dependent product name, the product part stands in.
      _depProd = depProd != null ? depProd : _product;
    }
    
    
    public String getLabel()
    {
      return getSeries() + "_" + getDatetimstamp();
    }
    
    public String getSeries()
    {
      return getVersionedProduct() + "_" + getPlatform();
    }
    
    public String getVersionedProduct()
    {
      return getProduct() + "_" + getVersion();
    }
    
    
    public String getDepProd()
    {
      return _depProd;
    }

    public String getProduct()
    {
      return _product;
    }


    public String getVersion()
    {
      return _version;
    }


    public String getPlatform()
    {
      return _platform;
    }


    public String getDatetimstamp()
    {
      return _datetimstamp;
    }
    
    
    public List<String> getTopLevelDirectories()
    {
      return _tlds;
    }
    
    
    public String getTopLevelDirectoriesString()
    {
      StringBuilder sb = new StringBuilder();
      List<String> tlds = getTopLevelDirectories();
      if (tlds != null && !tlds.isEmpty())
      {
        for (int x = 0; x < tlds.size(); x++)
        {
          if (x != 0)
            sb.append(",");
          
          sb.append(tlds.get(x));
        }
      }
      return sb.toString();
    }
    
    
    /**
     * Replaces the contents rather than the list, so _tlds is never null and
     * getTopLevelDirectories never returns null.
     */
    void setTopLevelDirectories(Collection<String> tlds)
    {
      if (!_tlds.isEmpty())
      {
        _tlds.clear();
      }
      
      if (tlds != null)
      {
        _tlds.addAll(tlds);
      }
    }
    
    
    public boolean isPrimary()
    {
      return _primary;
    }

    public void setPrimary(boolean primary)
    {
      this._primary = primary;
    }


    /**
     * The number of underscore parts picks what to compare: "GDR" against the product, "GDR_MAIN"
     * against product_version, three parts against the series, four against the full label. An
     * empty value, or more than four parts, returns false.
     */
    public boolean matches(String value)
    {
      if (value != null && value.length() > 0)
      {
        String[] split = value.split("_");
        if (split.length == 1)
        {
          return value.equals(getProduct());
        }
        else if (split.length == 2)
        {
          return value.equals(getVersionedProduct());
        }
        else if (split.length == 3)
        {
          return value.equals(getSeries());
        }
        else if (split.length == 4)
        {
          return value.equals(getLabel());
        }
      }
      
      return false;
    }
    
    
    public boolean matchesSeries(AdeLabel adeLabel)
    {
      return getSeries().equals(adeLabel.getSeries());
    }
    
    
    public String toString()
    {
      return getLabel();
    }
  }

  
  /**
   * Waits for process exit and then for the stdout reader, so that a successful join means the
   * exit code and the output are both available.
   */
  static class TimeoutThread extends Thread
  {
    private Process process;
    private OutputThread outputThread;
    private Integer exitValue;

    TimeoutThread(Process process, OutputThread outputThread)
    {
      this.process = process;
      this.outputThread = outputThread;
    }

    public void run()
    {
      try
      {
        // exitValue stays null if the wait is interrupted, which getCommandOutput treats as a
        // timeout.
        exitValue = process.waitFor();
        
        // wait for the output/error threads to finish processing the output and errors from the process
        while (!outputThread.isDone() && outputThread.isAlive())
        {
          // Polls every millisecond until the reader has finished or died, since an IOException
          // ends the thread without setting done.
          Thread.sleep(1); // 1ms
        }
      }
      catch (InterruptedException ignore)
      {
      }
    }

    public Integer getExitValue()
    {
      return exitValue;
    }
  }
  
}
