package com.oracle.cie.gdr;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.FileMap;
import com.oracle.cie.gdr.dao.cpd.Permission;
import com.oracle.cie.gdr.dao.dbd.Mapping;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.nio.NioHelper;
import com.oracle.cie.gdr.services.ServiceHolder;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Represents a component's target location. This will be used for the installation
 * (i.e., the location to deploy to) and packaging (i.e., the location to package 
 * from).
 */
public abstract class ComponentTarget
{
  private static final Logger _log = Logger.getLogger(ComponentTarget.class.getName());

  /**
   * The component.
   */
  private Component _component;
  
  /**
   * The component file map.
   */
  private FileMap _componentFileMap;
  
  /**
   * The location map ({@link Mapping}) for the component. This will be <code>null</code>
   * if the component does not have a location. For installation, the location
   * is specified by the directory map. For packaging, the location is specified
   * by the path in the archive which represents the "root" for the component.
   */
  private Mapping _locationMapping;
  
  /**
   * The component's source data file within the source file map location.
   */
  private Path _sourceFile;
  
  /**
   * The component's archive location path containing its data files.
   */
  private Path _archiveLocation;
  
  /**
   * The service holder to use for retrieving the component target data files.
   */
  private ServiceHolder _servicesHolder;

  /**
   * The list of file targets marked as bootstrap. These are a subset of all
   * of the the component's data files which are marked as to be bootstrapped.
   */
  private List<FileTarget> _bootstrapFileTargets;
  
  /**
   * Constructor.
   * 
   * @param component The component.
   * @param componentFileMap The component's file map ({@link FileMap}).
   *                         This has details about the component (e.g.,
   *                         components, symbols) related to the source
   *                         in the archive/jar (e.g., jar) to use.
   * @param servicesHolder The services holder.
   */
  public ComponentTarget(Component component, 
                         FileMap componentFileMap,
                         ServiceHolder servicesHolder)
  {
    this(component, componentFileMap, servicesHolder, null);
  }
  
  /**
   * Constructor.
   * 
   * @param component The component.
   * @param componentFileMap The component's file map ({@link FileMap}).
   *                         This has details about the component (e.g.,
   *                         components, symbols) related to the source
   *                         in the archive/jar (e.g., jar) to use.
   * @param servicesHolder The services holder.
   * @param locationMapping The component's location map ({@link Mapping}).
   */
  public ComponentTarget(Component component, 
                         FileMap componentFileMap,
                         ServiceHolder servicesHolder,
                         Mapping locationMapping)
  {
    // Component and file map are required because many getters dereference them without checks.
    // The location mapping may be null, and then location-based getters return null.
    if (component == null)
    {
      NullPointerException ex = new NullPointerException("The component provided was null.");
      _log.throwing(ComponentTarget.class.getName(), "ComponentTarget", ex);
      throw ex;
    }
    
    if (componentFileMap == null)
    {
      NullPointerException ex = new NullPointerException("The file map provided was null.");
      _log.throwing(ComponentTarget.class.getName(), "ComponentTarget", ex);
      throw ex;
    }
    
    _component = component;
    _componentFileMap = componentFileMap;
    // The holder passed in is not stored directly. It is wrapped in a new ServiceHolder scoped to
    // the component's namespace, so each target resolves variables in its own namespace.
    _servicesHolder = new ServiceHolder(servicesHolder, component.getNamespace());
    _locationMapping = locationMapping;
  }
  
  /**
   * Retrieve the component.
   * 
   * @return The component.
   */
  public Component getComponent()
  {
    return _component;
  }
  
  /**
   * Retrieve the file map for this component.
   * 
   * @return The file map for this component ({@link FileMap}).
   */
  public FileMap getComponentFileMap()
  {
    return _componentFileMap;
  }
  
  /**
   * Retrieve the set of platforms available for this component. If the component
   * is not platform specific, an empty set will be returned.
   * 
   * @return The platforms ({@link Platform#toString()}) this component is
   * available for, an empty set if the component is not platform specific.
   */
  public Set<String> getPlatforms()
  {
    return _componentFileMap.getPlatforms();
  }

  /**
   * Retrieve the services holder to use for retrieving the data files for this 
   * component.
   * 
   * @return The services holder for this component.
   */
  public ServiceHolder getServicesHolder()
  {
    return _servicesHolder;
  }
  
  /**
   * Retrieve the set of locales available for this component. If the component
   * is not locale specific, an empty set will be returned.
   * 
   * @return The locales ({@link Locale#toString()}) this component is
   * available for, an empty set if the component is not locale specific.
   */
  public Set<String> getLocales()
  {
    return _componentFileMap.getLocales();
  }
  
  /**
   * Retrieve the file targets (i.e., source/dest FileGroup pairs)
   * for this component.
   * 
   * @return The file targets for this component, this could be
   * the resolved FileGroup definition (installer mode) or the raw
   * file group definition defined in the FileMap (default/packager mode).
   * 
   * @throws GdrException If we encounter any error retrieving the file targets
   *                      for this component.
   */
  public abstract List<FileTarget> getFileTargets() throws GdrException;
  
  /**
   * Retrieve the global permissions (i.e., permissions from the component directly
   * as opposed to from frameworks) for this component.
   * 
   * @return The global permissions for this component.
   */
  public List<Permission> getGlobalPermissions()
  {
     return getComponent().getPermissions();
  }
  
  /**
   * Retrieve the location for this component. This is also known as the "root"
   * for the component. For JAR file-based components, this is the path
   * relative to the datafiles directory inside the JAR file where the data
   * files are extracted to.
   * 
   * @return The location or "root" for this component.
   */
  public String getLocation()
  {
    // Null when no location mapping was given.
    return _locationMapping != null ? _locationMapping.getDirectory() : null;
  }
  
  /**
   * Returns the deploy location mode we want to map to.
   * 
   * @return The deploy mode.
   */
  public String getLocationMode()
  {
    String mode = _locationMapping != null ? _locationMapping.getMode() : null;
    // Falls back to "750" when there is no mapping or its mode is null or empty, so callers always
    // get a value.
    return StringUtil.isNullOrEmpty(mode) ? "750" : mode;
  }
  
  /**
   * Retrieve the name of the directory map used to determine the deployment
   * location for this component. This is really used for the case of a component 
   * which contains a nested component (e.g., a nested component could have a disk
   * label of "ADFFusionRcu" when the overall component has a disk label of "FMWInstaller". 
   * 
   * @return The directory map name to use to map to the deploy location for
   *         this component. This is really only used for the case where
   *         one component is nested within another (e.g., a nested component 
   *         could have a disk label of "ADFFusionRcu" when the overall component 
   *         has a disk label of "FMWInstaller").
   */
  public String getDirectoryMapName()
  {
    return _locationMapping != null ? _locationMapping.getDirectoryMapName() : null;
  }

  /**
   * The symbol to use for this component.
   * 
   * @return The symbol to use for this component.
   */
  public String getSymbol() 
  {
    return _componentFileMap.getSymbol();
  }
  
  /**
   * The source file for this component. This could be the archive name or it could be 
   * the folder within the archive representing the component.
   * 
   * @return The source of the archive to use to source the component's data files
   *         for this component.
   */
  public String getSource() 
  {
    return _componentFileMap.getSource();
  }
  
  /**
   * Set the source file (i.e., the source in the file map).
   * 
   * @param source The source file to use to source the component's data files
   *               for this component. This could be a zip file (such 
   *               as http_server.zip), JAR file (such as emotl_idm.jar), 
   *               delta file (such as dbms_files_patch.delta), or a folder 
   *               (such as emotl_idm.jar/datafiles/emotl/idm/rev_4.4) within
   *               the archive location.
   */
  public void setSource(String source)
  {
    _componentFileMap.setSource(source);
  }

  /**
   * The source file for this component within the archive location.
   * 
   * @return The source file for this component within the archive location.
   */
  public File getSourceFile() 
  {
    Path sourceFilePath = getSourceFilePath();
    return (sourceFilePath != null ? sourceFilePath.toFile() : null);
  }
  
  /**
   * The source file for this component within the archive location.
   * 
   * @return The source file for this component within the archive location.
   */
  public Path getSourceFilePath() 
  {
    // The resolved path is cached after the first successful lookup. Later changes to the source
    // or archive location do not refresh it unless setSourceFile is called. While the result stays
    // null, each call tries again.
    if (_sourceFile == null)
    {
      Path archiveLocation = getArchiveLocationPath();
      String source = getSource();
      
      
      // Both an archive location and a non-blank source are needed; otherwise nothing is cached
      // and null is returned.
      if (archiveLocation != null && !StringUtil.isNullOrEmpty(source, true))
      {
        // Example: archive location /x and source http_server.zip resolve to
        // /x/DataFiles/http_server.zip. A carb component instead uses the archive location itself.
        if (!_component.isCarb())
        {
          // we have the source zip/jar/etc. rather than the data files
          _sourceFile = archiveLocation.resolve("DataFiles" + File.separator + source);
          
          // The older DataFilesExtracted path is used only if it exists. When neither path exists,
          // the DataFiles path is kept even though it is missing.
          if (!Files.exists(_sourceFile))
          {
            // check for the previous location (i.e., prior to the rename of DataFilesExtracted directory
            // to DataFiles)
            if (Files.exists(archiveLocation.resolve("DataFilesExtracted" + File.separator + source)))
            {
              _log.fine("Deprecated datafiles format detected at component source file for " + this);
              _sourceFile = archiveLocation.resolve("DataFilesExtracted" + File.separator + source);
            }
          }
        }
        else
        {
          // we have the previously expanded archive or repository data directory
          _sourceFile = archiveLocation;
        }
      }
      else
      {
        if (_log.isLoggable(Level.FINE))
        {
          _log.fine("Unable to determine component source file for " + this);
        }
      }
    }
    
    return _sourceFile;
  }
  
  /**
   * Override the source file the component will be resolved against.
   * 
   * @param sourceFile The source file the component will be resolved against.
   */
  public void setSourceFile(File sourceFile)
  {
    setSourceFile(NioHelper.getInstance().getPath(sourceFile));
  }
  
  /**
   * Override the source file the component will be resolved against.
   * 
   * @param sourceFile The source file the component will be resolved against.
   */
  public void setSourceFile(Path sourceFile)
  {
	  // Replaces any value cached by getSourceFilePath. Passing null makes the next
	  // getSourceFilePath call resolve the path again.
	  _sourceFile = sourceFile;
  }
  
  /**
   * The source file (i.e., the archive) for this component to be 
   * installed.
   * 
   * @return The source file for this component.
   */
  public String getSourceJarPath() 
  {
    //If this is a CARB'd component then it will have a location in the REPO that stores the datafiles.
    if(_component.isCarb())
    {
      // Only carb components get a path: the repository archive data path for this name and
      // version, a slash, then the source. Other components return null.
      return ComponentHelper.getInstance().getRepositoryComponentArchiveDataPath(getComponent().getName(), getComponent().getVersion()) + "/" + getSource();
    }
    
    return null;
  } 

  /**
   * The archive location to use for data files to be included with this component.
   * 
   * @return The archive location or null if the archive location has not been
   *         set.
   */
  public File getArchiveLocation()
  {
    return getArchiveLocation(true);
  }
  
  /**
   * The archive location path to use for data files to be included with this component.
   * 
   * @return The archive location path or null if the archive location has not been
   *         set.
   */
  public Path getArchiveLocationPath()
  {
    return getArchiveLocationPath(true);
  }
  
  /**
   * The archive location to use for data files to be included with this component.
   * 
   * @param useComponentValueAsFallback If true, use the archive location from
   *        the component itself (i.e., {@link Component#getArchiveLocation()}) 
   *        if the archive location has not been set directly within the target.
   * 
   * @return The archive location or null if the archive location has not been
   *         set.
   */
  public File getArchiveLocation(boolean useComponentValueAsFallback)
  {
    Path archiveLocationPath = getArchiveLocationPath(useComponentValueAsFallback);
    return (archiveLocationPath != null ? archiveLocationPath.toFile() : null);
  }
  
  /**
   * The archive location path to use for data files to be included with this component.
   * 
   * @param useComponentValueAsFallback If true, use the archive location path from
   *        the component itself (i.e., {@link Component#getArchiveLocationPath()}) 
   *        if the archive location has not been set directly within the target.
   * 
   * @return The archive location or null if the archive location has not been
   *         set.
   */
  public Path getArchiveLocationPath(boolean useComponentValueAsFallback)
  {
    // fall back to the component's own archive location when none has been
    // set on this target; otherwise use setArchiveLocation to provide one
    if (useComponentValueAsFallback)
    {
      // The location set on this target wins; the component's own location is used only when none
      // was set here.
      return (_archiveLocation != null ? _archiveLocation : getComponent().getArchiveLocationPath());
    }
    
    return _archiveLocation;
  }
  
  /**
   * Set the archive location to use for data files to be included with this component.
   * 
   * @param archiveLocation The archive location.
   */
  public void setArchiveLocation(File archiveLocation)
  {
    setArchiveLocation(NioHelper.getInstance().getPath(archiveLocation));
  }
  
  /**
   * Set the archive location path to use for data files to be included with this component.
   * 
   * @param archiveLocation The archive location path.
   */
  public void setArchiveLocation(Path archiveLocation)
  {
    _archiveLocation = archiveLocation;
  }
  
  /**
   * Retrieve a qualifier for this component target. This is a combination of the source and location 
   * of a component to be deployed to or packaged from.
   * 
   * @return The component reference qualifier for this component (e.g., http_server.zip+oracle/products/fmw/wlserver_10.3)
   */
  public String getReferenceQualifier()
  {
    // String concatenation turns a null source or location into the text "null", e.g.
    // "http_server.zip+null" for a component without a location mapping.
    return getSource() + "+" + getLocation();
  }
  
  /**
   * The storage requirement of this component's file group and its
   * dependencies (libraries) in bytes.
   * 
   * @return The storage requirement of this component's file groups
   * in bytes.
   */
  public long getSize() 
  {
    // The size in bytes is the sum of the file map's file group sizes and the component's library
    // sizes.
    return  ComponentHelper.getInstance().getFileGroupSize(getComponentFileMap()) + ComponentHelper.getInstance().getLibrariesSize(getComponent());
  }

  /**
   * Retrieve the file target within this component given its destination. 
   * Remember: the installed path is not necessarily the same that 
   * needs to be specified within the component definition. For example,
   * the component definition for weblogic core has "server/bin/installtool.sh"
   * but the installed location will actually be "oracle/products/fmw/server/bin/installtool.sh".
   * Therefore, one must pass the path to the dest within the FileTarget itself
   * and exclude the location if the paths are suppose to be under a location.
   * 
   * @param path the relative path within or relative to the component.
   * @param mode The mode we are running in; the location is not prefixed
   *             in packaging mode.
   * 
   * @return the file target if found or <code>null</code> if the path
   * cannot be found within the component. 
   * 
   * @throws GdrException If we encounter any error retrieving the file targets
   *                      to perform the search.
   */
  public FileTarget locateFileTarget(String path, Mode mode)
    throws GdrException
  {
    // check if the path is null/empty
    if (StringUtil.isNullOrEmpty(path, true))
    {
      return null;
    }
    
    // get the file targets for the component
    List<FileTarget> fileTargets = getFileTargets();
    
    // With no file targets there is nothing to search, so null is returned before the path is
    // normalised.
    if (fileTargets == null || fileTargets.isEmpty())
    {
      return null;
    }
    
    // ensure that we don't end up with any backward slashes
    path = path.replace("\\", "/");
    
    // remove any starting slash
    if (path.startsWith("/"))
    {
      // Only one leading slash is removed, so a path starting with two slashes keeps one and will
      // not match.
      path = path.substring(1);
    }
    
    // if we have a location for the component, make sure to prefix it to the
    // path unless we are in packaging mode
    if (!StringUtil.isNullOrEmpty(getLocation()) && (mode == null || !mode.isPackagingMode()))
    {
      // A null mode counts as a non-packaging mode. Example: location oracle/products/fmw and path
      // \server\bin\installtool.sh become oracle/products/fmw/server/bin/installtool.sh.
      path = getLocation() + "/" + path;
    }
    
    for (FileTarget target : fileTargets)
    {
      // Each target's dest is compared exactly and case-sensitively, and the first match wins, so
      // the normalised path must match the stored dest character for character.
      if (path.equals(target.getDest()))
        return target;
    }
    
    return null;
  }
  
  /**
   * Retrieve the file target within this component given its destination. 
   * Remember: the installed path is not necessarily the same that 
   * needs to be specified within the component definition. For example,
   * the component definition for weblogic core has "server/bin/installtool.sh"
   * but the installed location will actually be "oracle/products/fmw/server/bin/installtool.sh".
   * The location is prefixed to the path unless the path already starts with it.
   * 
   * @param path the relative path within or relative to the component.
   * 
   * @return the file target if found or <code>null</code> if the path
   * cannot be found within the component. 
   * 
   * @throws GdrException If we encounter any error retrieving the file targets
   *                      to perform the search.
   */
  public FileTarget locateFileTarget(String path) throws GdrException
  {
    // check if the path is null/empty
    if (StringUtil.isNullOrEmpty(path, true))
    {
      return null;
    }
    
    // get the file targets for the component
    List<FileTarget> fileTargets = getFileTargets();
    
    if (fileTargets == null || fileTargets.isEmpty())
    {
      return null;
    }
    
    // ensure that we don't end up with any backward slashes
    path = path.replace("\\", "/");
    
    // remove any starting slash
    if (path.startsWith("/"))
    {
      path = path.substring(1);
    }
    
    // if we have a location for the component, make sure to prefix it to the
    // path unless the path already starts with it
    if (!StringUtil.isNullOrEmpty(getLocation()) && !path.startsWith(getLocation()))
    {
      // Unlike the mode variant, this prefixes whatever the mode. The test is a plain text prefix
      // with no separator check, so a path that already begins with the location text is left
      // unchanged.
      path = getLocation() + "/" + path;
    }
    
    for (FileTarget target : fileTargets)
    {
      if (path.equals(target.getDest()))
        return target;
    }
    
    return null;
  }
  
  /**
   * Check to see if the component's file map is marked as bootstrap.
   * 
   * @return True if the component's file map is marked as bootstrap.
   */
  public boolean isBootstrap() 
  {
    // Reflects only the file map's own flag; flags on individual file targets are checked by
    // hasBootstrapFileTargets.
    return getComponentFileMap().isBootstrap();
  }
  
  /**
   * Check to see if any of the component's file targets are marked as bootstrap.
   * 
   * @return True if any file targets within the component
   *         are marked as bootstrap.
   * 
   * @throws GdrException If we encounter any error searching for
   *                      bootstrap file targets.
   */
  public boolean hasBootstrapFileTargets() throws GdrException
  {
    List<FileTarget> bootstrapFileTargets = getBootstrapFileTargets();
    // The null check is defensive, because getBootstrapFileTargets always returns a list.
    return (bootstrapFileTargets != null && !bootstrapFileTargets.isEmpty());
  }

  /**
   * Retrieve the list of bootstrap file targets that are a subset of all the
   * component's file targets. A bootstrap file target is any file target
   * within a component which is marked as bootstrap.
   * 
   * @return The list of bootstrap file targets specific for 
   *         this component. An empty list will be returned if 
   *         there are none.
   *         
   * @throws GdrException If we encounter any error retrieving the bootstrap
   *         file groups.
   */
  public List<FileTarget> getBootstrapFileTargets() throws GdrException
  {
    // Computed once from getFileTargets and cached, even when empty. File targets that change
    // later are not reflected.
    if (_bootstrapFileTargets == null)
    {
      _bootstrapFileTargets = new ArrayList<FileTarget>();

      List<FileTarget> fileTargets = getFileTargets();
      
      if (fileTargets != null && !fileTargets.isEmpty())
      {
        for (FileTarget fileTarget : fileTargets)
        {
          if (fileTarget.isBootstrap())
          {
            _bootstrapFileTargets.add(fileTarget);
          }
        }
      }
    }
    
    return _bootstrapFileTargets;
  }

  /**
   * Overrides toString.
   * 
   * @return The string form for this component target with useful information for debugging.
   */
  @Override
  public String toString()
  {
    // A null symbol or source prints as "null". The location part is left out entirely when there
    // is no location.
    String s = getComponent() + " <" + getSymbol() + ">" + " <" + getSource() + ">";
    
    String location = getLocation();
    if (location != null)
    {
      s += " [" + location + "]";
    }
    
    return s;
  }
}
