package com.oracle.cie.gdr.helpers;
import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.common.dao.tree.TreeDataHandlerSpiImpl;
import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.nfo.InstallerComponentInfo;
import com.oracle.cie.gdr.installation.ReferenceCounter;
import com.oracle.cie.gdr.nio.NioHelper;
import com.oracle.cie.gdr.repository.RepositoryReleaseVersionResolver;
import com.oracle.cie.gdr.services.RepositoryService;
import com.oracle.cie.gdr.services.TopLevelDirectoryService;
import com.oracle.cie.gdr.services.VariableResolverService;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.repository.resolver.RepositoryVersionResolver;
import com.oracle.cie.repository.resolver.RepositoryVersionResolverException;
import com.oracle.cie.rest.Repository;
import com.oracle.cie.rest.RestException;
import com.oracle.cie.rest.RestFactory;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ComponentHelper extends GdrHelper<Component> {
  private final static Logger _log = Logger.getLogger(ComponentHelper.class.getName());

  private Set<Reference> findComponents(Path compsDir, boolean requireVersionDir) throws IOException, DataHandlerException, GdrException {
    final Collection<String> globalExcludes = getGlobalExcludes();
    globalExcludes.add("\\..*");
    if (_log.isLoggable(Level.FINEST))
      _log.finest("Searching " + compsDir + " for components...");
    Set<Reference> componentRefs = new HashSet<Reference>();
    if (Files.exists(compsDir)) {
      List<Path> compDirs = new ArrayList<Path>();
      try (DirectoryStream<Path> stream = Files.newDirectoryStream(compsDir, new DirectoryStream.Filter<Path>() {
          @Override
          public boolean accept(Path entry) throws IOException {
            return Files.isDirectory(entry) && !isGloballyExcluded(entry, globalExcludes);
          }
        })) {
        for (Path dir : stream)
          compDirs.add(dir);
      }

      if (compDirs.size() > 0) {
        if (_log.isLoggable(Level.FINEST))
          _log.finest("Found " + compDirs.size() + " directories under component directory " + compsDir);
        for (Path compDir : compDirs) {
          if (_log.isLoggable(Level.FINEST))
            _log.finest("Searching for component definitions under " + compDir);
          // Each version directory under the component directory may hold a component definition.
          List<Path> verDirs = new ArrayList<Path>();
          try (DirectoryStream<Path> stream = Files.newDirectoryStream(compDir, new DirectoryStream.Filter<Path>() {
              @Override
              public boolean accept(Path entry) throws IOException {
                String fileName = entry.getFileName().toString();
                return Files.isDirectory(entry) && !isGloballyExcluded(entry, globalExcludes)
                        && !getExtensionsDir().equals(fileName) && !"resources".equals(fileName);
              }
            })) {
            for (Path dir : stream)
              verDirs.add(dir);
          }

          if (verDirs.size() > 0) {
            for (Path verDir : verDirs) {
              Path compXml = verDir.resolve(getComponentDefFileName());
              Path extCompXml = verDir.resolve(getExtensionsDir() +  File.separator + getComponentDefFileName());
              
              if (Files.exists(compXml) || Files.exists(extCompXml)) {
                Path p = (Files.exists(compXml)) ? compXml: extCompXml;
                Component component = getComponentUsingTreeParser(p);
                
                // Replace the version token with the actual release version, if applicable.
                component.setVersion(RepositoryReleaseVersionResolver.getInstance().replaceVersionToken(component.getVersion()));
                
                validateComponent(compDir.getFileName().toString(), verDir.getFileName().toString(), component, p);
                Reference ref = new ComponentReference(component.getName(), component.getVersion());
                componentRefs.add(ref);
                if (_log.isLoggable(Level.FINE))
                  _log.fine("Found component " + ref + " at " + compXml);
              } else if (_log.isLoggable(Level.FINEST))
                _log.finest("No component definition exists at " + compXml);
            }
          } else if (_log.isLoggable(Level.FINEST))
            _log.finest("No component version directories found under " + compDir);

          if (!requireVersionDir) {
            Path compXml = compDir.resolve(getComponentDefFileName());
            Path extCompXml = compDir.resolve(getExtensionsDir() +  File.separator + getComponentDefFileName());
            if (Files.exists(compXml) || Files.exists(extCompXml)) {
              Path p = (Files.exists(compXml)) ? compXml: extCompXml;
              Component component = getComponentUsingTreeParser(p);
              // Replace the version token with the actual release version, if applicable.
              component.setVersion(RepositoryReleaseVersionResolver.getInstance().replaceVersionToken(component.getVersion()));
              validateComponent(compDir.getFileName().toString(), null, component, p);
              Reference ref = new ComponentReference(component.getName(), component.getVersion());
              if (!componentRefs.contains(ref)) {
                componentRefs.add(ref);
                if (_log.isLoggable(Level.FINE))
                  _log.fine("Found component " + ref + " at " + compXml);
              } else {
                if (_log.isLoggable(Level.WARNING))
                  _log.warning("Ignored duplicate component " + ref + " at " + compXml);
              }
            } else if (_log.isLoggable(Level.FINEST))
              _log.finest("No component definition exists at " + compXml);
          }
        }
      } else if (_log.isLoggable(Level.FINEST))
        _log.finest("Found no component directories under " + compsDir);
    }
    else if (_log.isLoggable(Level.FINEST))
      _log.finest("The components directory " + compsDir + " did not exist.");

    return componentRefs;
  }

  public Component getComponentUsingTreeParser (File compXml) throws DataHandlerException {
    return getComponentUsingTreeParser(NioHelper.getInstance().getPath(compXml));
  }

  public Component getComponentUsingTreeParser (Path compXml) 
    throws DataHandlerException
  {
    try (InputStream input = Files.newInputStream(compXml)) {
      IDataHandler dataHandler = 
        new TreeDataHandlerSpiImpl().create("http://xmlns.oracle.com/cie/gdr/cpd", "component-def", input);
      Component component = new Component (dataHandler);
      return component;
    } catch (IOException ioEx) {
      throw new DataHandlerException("Failed to read path " + compXml, ioEx);
    }
  }

  public long getRequiredSpace (Home home, Set<Component> selectedComps) {
    long size = 0;
    if (selectedComps == null || selectedComps.isEmpty())
      return size;

    for (Component component : selectedComps) {
      // Only count targets not yet installed under home, if replicable.
      if (component.isReplicable()) {
        Collection<ComponentTarget> targets = component.getComponentTargets();
        for (ComponentTarget target : targets) {
          if (!isComponentTargetInstalled(home, target))
            size += target.getSize();
        }
      } else {
        Collection<ComponentTarget> targets = component.getComponentTargets();
        for (ComponentTarget target : targets)
          size += target.getSize();
      }
    }

    return size;
  }

  public boolean isComponentTargetInstalled(Home home, ComponentTarget target) {
    Component component = target.getComponent();
    String qualifier = (component.isReplicable()) ? target.getReferenceQualifier(): null;
    int refCount = ReferenceCounter.getReferenceCount(home.getHomePath(), ReferenceCounter.RefType.components,
                                          component.getName(), component.getVersion(), qualifier);
    return refCount > 0;
  }

  public MetaDataHome findMetaDataHome (File rootDir) throws GdrException, FileNotFoundException {
    return findMetaDataHome(rootDir, true);
  }

  public MetaDataHome findMetaDataHome (File rootDir, boolean gdrLabelRequired) throws GdrException, FileNotFoundException {
    if (rootDir == null) {
      GdrException ex = new GdrException ("The rootDir directory was null.");
      _log.throwing(ComponentHelper.class.getName(), "findMetaDataHome", ex);
      throw ex;
    }
    if (!rootDir.exists()) {
      GdrException ex = new GdrException("The rootDir directory did not exist: " + rootDir);
      _log.throwing(ComponentHelper.class.getName(), "findMetaDataHome", ex);
      throw ex;
    }
    boolean shiphome = true;

    //Check first for a local repository structure.
    File localRepoCarbsPath = new File (rootDir, "install-repo" + File.separator + "com.oracle.cie.gdr.carb".replace(".", File.separator));
    File localRepoPath = new File (rootDir, "com.oracle.cie.gdr.carb".replace(".", File.separator));
    if (localRepoCarbsPath.isDirectory() || localRepoPath.isDirectory()) {
      //Local repository structure.
      _log.finer ("Located component meta-data home at " + rootDir + ", assumed local repository structure.");
      try {
        RestFactory.getRestHandlerConfig().setDefaultCacheRepository(new File(rootDir, localRepoCarbsPath.isDirectory() ? "install-repo" : ""));
        Repository localRepo = RestFactory.getRestHandlerConfig().getDefaultCacheRepository();
        RepositoryVersionResolver repositoryVersionResolver = new RepositoryVersionResolver(RepositoryService.getNextGenHelper(), new Repository[]{localRepo}, null, true);
        RepositoryService repositoryService = new RepositoryService(VariableResolverService.getVariableResolverService(), repositoryVersionResolver);
        return new MetaDataHome(repositoryService);
      } catch (RestException | RepositoryVersionResolverException failure) {
        throw new GdrException ("Failed to create local repository and version resolver.", failure);
      }
    }

    File componentMetaDataHome = getStageDir(new File (rootDir, "Disk1"));
    File gdrMetaDataHome;

    if (componentMetaDataHome.exists()) {
      //First, check to see if the structure is an install-repo structure.
      Repository installRepo =  RepositoryService.getInstallRepo(componentMetaDataHome); 
      if (installRepo.getCacheLocation().isDirectory()) {
        RepositoryVersionResolver repositoryVersionResolver;
        try {
          repositoryVersionResolver = new RepositoryVersionResolver(RepositoryService.getNextGenHelper(), 
                                                                    new Repository[]{installRepo}, null, true);
        } catch (RepositoryVersionResolverException resolverEx) {
          throw new GdrException ("Failed to create version resolver.", resolverEx);
        }
        RepositoryService repositoryService = new RepositoryService(VariableResolverService.getVariableResolverService(), repositoryVersionResolver);
        RepositoryService.setLocalCacheRepository(installRepo);

        return new MetaDataHome(repositoryService);
      }

      // The current directory has the shiphome Disk1 stage layout.
      // So use the stage directory as the component meta data home and also
      // as the gdr meta data home.
      gdrMetaDataHome = componentMetaDataHome;
      _log.finer ("Located component meta-data home at " + componentMetaDataHome + ", assumed shiphome structure and set gdr meta-data home to the same location.");
    } else {
      shiphome = false;
      // Try to locate directories compatible with the "label" topology.
      File installDir = getInstallDir(rootDir);
      if (installDir.exists()) {
        // The current directory contains the install directory.
        File stageDir = getStageDir(installDir);
        if (!stageDir.exists()) {
          // The install dir exists under the root directory, but no stage dir,
          // so set the component meta data home to the root directory.
          _log.finer ("The current root directory contains the " + installDir.getName() + " directory, but no " + stageDir.getName() + " directory.  Setting component meta-data home to root dir " + rootDir);
          componentMetaDataHome = rootDir;
        } else {
          // Use the parent of the install dir as the component meta data home.
          componentMetaDataHome = installDir.getParentFile();
        }

        // Look for the gdr label top-level directory under the root directory's parent.
        try {
          gdrMetaDataHome = TopLevelDirectoryService.getGdrLabelTopLevelDirectory(rootDir.getParentFile());
        } catch (FileNotFoundException notFound) {
          if (gdrLabelRequired) {
            // A gdr label is required but was not found.
            throw notFound;
          }
          // Set the gdr metadata home to the same location as the component metadata home.
          gdrMetaDataHome = componentMetaDataHome;
          _log.finest("Failed to locate gdr meta-data home due to \"" + notFound.getMessage() + "\", set gdr meta-data home to " + gdrMetaDataHome);
        }

        _log.finer ("Located component meta-data home at " + componentMetaDataHome + ", assumed label structure and set gdr meta-data home to " + gdrMetaDataHome);
      } else {
        componentMetaDataHome = rootDir;
        gdrMetaDataHome = rootDir;
        String path = rootDir.getPath().replace ("\\", "/");
        if (path.endsWith("/"))
          path = path.substring(0, path.length()-1);
        shiphome = path.endsWith("Disk1/stage") || (new File(rootDir, "install.jar").exists());
        _log.finer ("Unable to determine component or gdr meta-data home, setting both to root dir " + rootDir);
      }

    }

    return new MetaDataHome(gdrMetaDataHome, componentMetaDataHome, shiphome);
  }

  //Name patterns excluded when scanning directories.
  public Collection<String> getGlobalExcludes() {
    String globalExcludes = System.getProperty("ComponentHelper.default.file.excludes", "\\.ade_path");
    return (globalExcludes == null || globalExcludes.length() <= 0) ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(globalExcludes.split(",")));
  }

  public boolean isGloballyExcluded(File file) {
    return isGloballyExcluded(file, getGlobalExcludes());
  }

  public boolean isGloballyExcluded(Path path) {
    return isGloballyExcluded(path, getGlobalExcludes());
  }

  public boolean isGloballyExcluded(File file, Collection<String> globalExcludes) {
    return isGloballyExcluded(NioHelper.getInstance().getPath(file), globalExcludes);
  }

  public boolean isGloballyExcluded(Path file, Collection<String> globalExcludes) {
    if (globalExcludes != null && !globalExcludes.isEmpty()) {
      for (String exclude : globalExcludes) {
        if (file.getFileName().toString().matches(exclude))
          return true;
      }
    }
    return false;
  }

  public FileFilter getGlobalExcludeFileFilter() {
    FileFilter filter  = new FileFilter() {
      @Override
      public boolean accept(File pathname) {
        return !isGloballyExcluded(pathname);
      }
    };
    return filter;
  }

  public DirectoryStream.Filter<Path> getGlobalExcludeFilter() {
    DirectoryStream.Filter<Path> filter  = new DirectoryStream.Filter<Path>() {
      @Override
      public boolean accept(Path pathname) {
        return !isGloballyExcluded(pathname);
      }
    };
    return filter;
  }

  public Component getComponent (MetaDataHome metaDataHome, ComponentReference ref, Mode mode)
    throws GdrException, IOException, DataHandlerException
  {
    return getComponent (metaDataHome, null, ref, null, mode);
  }

  public Component getComponent (MetaDataHome metaDataHome, ComponentReference ref, InstallerComponentInfo cinfo, Mode mode)
    throws GdrException, IOException, DataHandlerException
  {
    return getComponent (metaDataHome, null, ref, cinfo, mode);
  }

}
