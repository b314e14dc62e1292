package com.oracle.cie.gdr.helpers;
import com.oracle.cie.common.util.IObjectStore;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.StringsubsEngine;
import com.oracle.cie.common.xml.difftreefilter.ObjectFactory;
import com.oracle.cie.common.xml.difftreefilter.XmlDiffRuleType;
import com.oracle.cie.common.xmldiff.XmlDiffRule;
import com.oracle.cie.common.xmldiff.XmlDiffTreeFilter;
import com.oracle.cie.dependency.mgmt.Artifact;
import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.FileTarget;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.carbdiff.CarbDiffException;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cpd.ArtifactFile;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.FileMap;
import com.oracle.cie.gdr.dao.cpd.Stringsubs;
import com.oracle.cie.gdr.dao.cpd.StringsubsComponent;
import com.oracle.cie.gdr.dao.cpd.StringsubsDefinition;
import com.oracle.cie.gdr.dao.cpd.StringsubsGroup;
import com.oracle.cie.gdr.dao.cpd.StringsubsGroupRef;
import com.oracle.cie.gdr.dao.dbd.DirectoryMap;
import com.oracle.cie.gdr.dao.rgy.TargetInfo;
import com.oracle.cie.gdr.nio.NioBridge;
import com.oracle.cie.gdr.nio.NioHelper;
import com.oracle.cie.gdr.packaging.PackagerComponentTarget;
import com.oracle.cie.gdr.services.ServiceHolder;
import com.oracle.cie.gdr.services.VariableResolverService;
import com.oracle.cie.gdr.utils.GdrException;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.glcm.opatch.common.api.ArtifactType;

import org.w3c.dom.Element;

/**
 * Collection of utility methods for working with Component DAOs.
 * 
 * @see Component
 */
public class ComponentHelper extends GdrHelper<Component> {

  /** Logger */
  private static final Logger          _log           = Logger.getLogger(ComponentHelper.class.getName());
  private static String                _patchId;

  /**
   * This method iterates through the file maps of the provided Component and its extensions and if it finds an
   * unsupported platform or locale it will throw a GdrException explaining the particular issue. The code does not
   * check if the component xml file is valid or not.
   * 
   * @param component The component you would like to check.
   * @throws GdrException The exception that describes the problem.
   */
  public void validateComponentFileMapTargets(Component component) throws GdrException {
    if (component != null) {
      List<Component> components = new ArrayList<Component>();
      components.add(component);
      if (component.hasComponentExtensions()) {
        components.addAll(component.getComponentExtensions());
      }
      for (Component c : components) {
        List<FileMap> fileMaps = c.getFileMaps();
        if (fileMaps != null && !fileMaps.isEmpty()) {
          for (FileMap fileMap : fileMaps) {
            try {
              fileMap.getPlatforms(true, true);
            } catch (GdrException e) {
              GdrException ex = new GdrException("Encountered unsupported platform value in component " + c, e);
              _log.throwing(ComponentInfoHelper.class.getName(), "validateComponentFileMapTargets", ex);
              throw ex;
            }
            Set<String> locales = fileMap.getLocales();
            if (locales != null && !locales.isEmpty()) {
              for (String l : locales) {
                if (!LocaleInfoHelper.getInstance().isSupportedLocale(l)) {
                  GdrException ex = new GdrException("Encountered unsupported locale value " + l + " in component "
                      + c);
                  _log.throwing(ComponentInfoHelper.class.getName(), "validateComponentFileMapTargets", ex);
                  throw ex;
                }
              }
            }
          }
        }
      }
    }
  }

  public void setPatchId(String patch) {
    ComponentHelper._patchId = patch;
  }

  /**
   * Execute the string substitutions for the component using the variable resolver.
   * 
   * @param component The component.
   * @param variableResolver The variable resolver to use in the string substitutions.
   * @throws GdrException Something went wrong in the process.
   */
  public void stringsub(Component component, VariableResolverService variableResolver) throws GdrException {
    stringsub(component, variableResolver, (Path) null, (String) null);
  }

  /**
   * Execute the string substitutions for the component using the variable resolver and collect the backup files for
   * reporting.
   * 
   * @param component The component.
   * @param variableResolver The variable resolver to use in the string substitutions.
   * @param backupLocation Place where the backup files will be stored.
   * @param backupPrefix Backup prefix passed to the string substitution engine.
   * @throws GdrException Something went wrong in the process.
   */
  public Map<String, String> stringsub(Component component, VariableResolverService variableResolver,
      File backupLocation, String backupPrefix) throws GdrException {
    return stringsub(component, variableResolver, NioHelper.getInstance().getPath(backupLocation), backupPrefix);
  }

  public Map<String, String> stringsub(Component component, VariableResolverService variableResolver, Path backupLocation,
      String backupPrefix) throws GdrException {
    Map<String, String> backupFiles = null;
    if (component != null) {
      if (Boolean.getBoolean("ComponentHelper.disable.stringsubs")) {
        _log.finer("Skipping string subs of component " + component
            + " due to \"ComponentHelper.disable.stringsubs\" system property being set.");
        return null;
      }
      if (variableResolver == null) {
        variableResolver = VariableResolverService.getVariableResolverService();
      }
      Stringsubs stringsubs = component.getStringsubs();
      if (stringsubs != null) {
        try {
          StringsubsDefinition subsDef = this.getStringsubsDefinition(component);
          if (subsDef != null) {
            backupFiles = this.stringsub(subsDef, variableResolver.getObjectStore(component.getNamespace()),
                backupLocation, backupPrefix);
          }
        } catch (StringsubsEngine.StringsubsEngineException e) {
          throw new GdrException(e);
        }
      }
    }
    if (backupFiles == null || backupFiles.size() == 0) {
      _log.fine("The templates map is null or empty.");
    }
    return backupFiles;
  }

  /**
   * Get the StringsubsDefinition encapsulating a component's string substitutions.
   * 
   * @param component The component.
   * @return The StringsubsDefinition for the component.
   */
  public StringsubsDefinition getStringsubsDefinition(Component component) {
    return getStringsubsDefinition(component, null);
  }

  /**
   * Get the StringsubsDefinition encapsulating a component's string substitutions.
   * 
   * @param component The component.
   * @param groups The string substitution groups to execute.
   * @return The StringsubsDefinition for the component.
   */
  public StringsubsDefinition getStringsubsDefinition(Component component, List<StringsubsGroup> groups) {
    StringsubsDefinition subsDef = null;
    if (component != null) {
      Stringsubs stringsubs = component.getStringsubs();
      if (stringsubs != null) {
        if (groups == null || groups.isEmpty()) {
          groups = stringsubs.getGroups();
        }
        if (groups != null && !groups.isEmpty()) {
          List<StringsubsGroupRef> groupRefs = new ArrayList<StringsubsGroupRef>();
          for (StringsubsGroup group : groups) {
            groupRefs.add(new StringsubsGroupRef(group.getId()));
          }
          StringsubsComponent subsComp = new StringsubsComponent(component.toString());
          subsComp.setGroupRefs(groupRefs);
          List<StringsubsComponent> subsComps = new ArrayList<StringsubsComponent>();
          subsComps.add(subsComp);
          subsDef = new StringsubsDefinition(component.getName(), component.getVersion());
          subsDef.setComponents(subsComps);
          subsDef.setGroups(groups);
          subsDef.setChangePairs(stringsubs.getChangePairs());
        }
      }
    }
    return subsDef;
  }

  /**
   * Execute the string substitutions for the component using the object store.
   * 
   * @param stringsubsDefinition The string substitutions definition.
   * @param ojectStore The object store to use in the string substitutions.
   * @param backupLocation Place where the backup files will be stored.
   * @param backupPrefix Backup prefix passed to the string substitution engine.
   * @throws StringsubsEngine.StringsubsEngineException Something went wrong in the process.
   */
  public Map<String, String> stringsub(StringsubsDefinition stringsubsDefinition, IObjectStore ojectStore,
      File backupLocation, String backupPrefix) throws StringsubsEngine.StringsubsEngineException {
    return stringsub(stringsubsDefinition, ojectStore, NioHelper.getInstance().getPath(backupLocation), backupPrefix);
  }

  public Map<String, String> stringsub(StringsubsDefinition stringsubsDefinition, IObjectStore ojectStore, Path backupLocation,
      String backupPrefix) throws StringsubsEngine.StringsubsEngineException {
    Map<String, String> backupFiles = null;
    if (stringsubsDefinition != null) {
      StringsubsEngine engine = new StringsubsEngine((com.oracle.cie.common.xml.stringsubs.StringsubsDefinition) stringsubsDefinition
          .getDataHandler().getObject(), new NioBridge());
      // Backups are only configured when a backup location was given
      if (backupLocation != null) {
        engine.setFileBackups(backupLocation.toString(), backupPrefix);
      }
      engine.execute(ojectStore);
      backupFiles = engine.getBackupFiles();
    }
    return backupFiles;
  }

  /**
   * Get all symbolic variables defined for the specified component, along with its name and version.
   * 
   * @param component The target component.
   * @param varService The variable resolver used to look up ORACLE_HOME.
   * @return Map of the component's symbol variables, their ".path" forms, and its name and version.
   */
  public Map<String, String> getComponentVariables(Component component, VariableResolverService varService) {
    Map<String, String> variables = getComponentSymbolVariables(component, varService);
    if (component != null) {
      String componentVersion = component.getVersion();
      variables.put("component.version", componentVersion);
      variables.put("component.releaseVersion", getShortenedVersion(componentVersion));
      variables.put("component.name", component.getName());
    }
    return variables;
  }

  public Map<String, String> getComponentSymbolVariables(Component component, VariableResolverService varService) {
    Map<String, String> variables = new HashMap<String, String>();
    if (component != null) {
      Collection<ComponentTarget> targets = component.getComponentTargets();
      if (targets != null && !targets.isEmpty()) {
        for (ComponentTarget target : targets) {
          String location = target.getLocation();
          if (!StringUtil.isNullOrEmpty(location, true)) {
            String symbol = target.getSymbol();
            variables.put(symbol, location);
            String oh = varService.get("ORACLE_HOME");
            if (oh == null) {
              oh = "";
            }
            if (!oh.replace("\\", "/").endsWith("/")) {
              location = File.separator + location;
            }
            variables.put(symbol + ".path", oh + location);
          }
        }
      }
    }
    return variables;
  }

  /**
   * Get the component identified by the specified reference.
   * 
   * @param components The collection of components to search.
   * @param compRef The reference to match.
   * @return The component or null if it could not be found.
   */
  public Component getComponent(Collection<Component> components, Reference compRef) {
    if (compRef != null) {
      return getComponent(components, compRef.getName(), compRef.getVersion());
    }
    return null;
  }

  /**
   * Get the component identified by the specified name and version.
   * 
   * @param components The collection of components to search.
   * @param compName The name of the component to match.
   * @param compVer The version of the component to match.
   * @return The component or null if it could not be found.
   */
  public Component getComponent(Collection<Component> components, String compName, String compVer) {
    if (components != null) {
      for (Component comp : components) {
        if (comp.getName().equals(compName) && comp.getVersion().equals(compVer)) {
          return comp;
        }
      }
    }
    return null;
  }

  public Collection<Component> getSortedByDiskOrder(Collection<Component> components) {
    if (components != null && !components.isEmpty()) {
      Map<Integer, List<Component>> map = new HashMap<Integer, List<Component>>();
      for (Component component : components) {
        int disk = component.getDisk();
        if (disk < 1) {
          disk = 1;
        }
        List<Component> comps = map.get(disk);
        if (comps == null) {
          comps = new ArrayList<Component>();
          map.put(disk, comps);
        }
        comps.add(component);
      }
      Set<Component> ordered = new LinkedHashSet<Component>();
      TreeSet<Integer> sortedSet = new TreeSet<Integer>(map.keySet());
      for (Integer i : sortedSet) {
        ordered.addAll(map.get(i));
      }
      return ordered;
    }
    return components;
  }

  public Collection<ComponentTarget> getBootstrapComponentTargets(Set<Component> components) throws GdrException {
    Collection<ComponentTarget> bootstrapTargets = new ArrayList<ComponentTarget>();
    if (components != null && !components.isEmpty()) {
      for (Component component : components) {
        Collection<ComponentTarget> targets = component.getComponentTargets();
        if (targets != null && !targets.isEmpty()) {
          for (ComponentTarget target : targets) {
            if (target.isBootstrap() || target.hasBootstrapFileTargets()) {
              bootstrapTargets.add(target);
            }
          }
        }
      }
    }
    return bootstrapTargets;
  }

  public Set<Component> getBootstrapComponents(Set<Component> components) throws GdrException {
    Set<Component> bootstrapComponents = new LinkedHashSet<Component>();
    Collection<ComponentTarget> targets = getBootstrapComponentTargets(components);
    if (targets != null && !targets.isEmpty()) {
      for (ComponentTarget target : targets) {
        bootstrapComponents.add(target.getComponent());
      }
    }
    return bootstrapComponents;
  }

  public void createLauncherProperties(File dir, Set<Component> components, DirectoryMap directoryMap) throws IOException,
      GdrException {
    if (dir != null && components != null && !components.isEmpty() && directoryMap != null) {
      Collection<ComponentTarget> bootstrapTargets = getBootstrapComponentTargets(components);
      if (!bootstrapTargets.isEmpty()) {
        Map<String, String> platformMap = new HashMap<String, String>();
        for (ComponentTarget target : bootstrapTargets) {
          String bootstrapJarPath = "";
          if (target.getComponent().isFlattenedCarb()) {
            Artifact carbArtifact = target.getComponent().getCarbArtifact();
            if (target instanceof PackagerComponentTarget) {
              carbArtifact = ((PackagerComponentTarget) target).getFileMapComponent().getCarbArtifact();
            }
            bootstrapJarPath = getStageDir() + "/" + "install-repo" + "/" + carbArtifact.getGroupIdNameVersionRepoPath() + "/"
                + target.getArchiveLocation().getName();
            bootstrapJarPath += "!/" + getInstallDir() + "/" + getStageDir() + "/" + getShipHomePath() + "/"
                + target.getComponent().getName() + "/" + target.getComponent().getVersion() + "/"
                + getDataFilesExtractedDir() + "/" + target.getSource() + "/";

          }
          else {
            bootstrapJarPath = getStageDir() + "/" + getShipHomePath() + "/" + target.getComponent().getName() + "/"
                + target.getComponent().getVersion() + "/" + getDataFilesDir() + "/" + target.getSource();
          }
          List<String> entries = new ArrayList<String>();
          if (target.isBootstrap()) {
            entries.add(bootstrapJarPath);
          }
          else if (target.hasBootstrapFileTargets()) {
            for (FileTarget fileTarget : target.getBootstrapFileTargets()) {
              entries.add(bootstrapJarPath + "!/" + fileTarget.getDest());
            }
          }
          String location = target.getLocation();
          if (location == null) {
            GdrException ex = new GdrException("The location was not set for the component target: " + target);
            _log.throwing(getClass().getName(), "createLauncherProperties", ex);
            throw ex;
          }
          else if (location.trim().isEmpty()) {
            location = ".";
          }
          String boostrapEntry = null;
          for (String entry : entries) {
            if (boostrapEntry == null) {
              boostrapEntry = entry;
            }
            else {
              boostrapEntry += "," + entry;
            }
            boostrapEntry += ":" + location;
          }
          Set<String> platforms = target.getPlatforms();
          if (platforms == null) {
            platforms = new HashSet<String>();
          }
          if (platforms.isEmpty()) {
            platforms.add("ALL_PLATFORMS");
          }
          for (String platform : platforms) {
            String bootstrapEntries = platformMap.get(platform);
            if (bootstrapEntries != null) {
              bootstrapEntries += ",";
            }
            else {
              bootstrapEntries = "";
            }
            bootstrapEntries += boostrapEntry;
            platformMap.put(platform, bootstrapEntries);
          }
        }
        File propertiesFile = new File(dir, "launcher.properties");
        Properties properties = new Properties();
        if (propertiesFile.exists()) {
          FileReader fr = new FileReader(propertiesFile);
          properties.load(fr);
          fr.close();
        }
        for (String platform : platformMap.keySet()) {
          String bootstrapEntries = platformMap.get(platform);
          if ("ALL_PLATFORMS".equals(platform)) {
            properties.setProperty("oracle.launcher.bootstrap", bootstrapEntries);
          }
          else {
            properties.setProperty("oracle.launcher.bootstrap." + platform, bootstrapEntries);
          }
        }
        dir.mkdirs();
        FileWriter fw = new FileWriter(propertiesFile);
        properties.store(fw, null);
        fw.close();
      }
    }
  }

  public void createJavaCarbsFile(String[] jdkComps, Set<Component> components, String parentDir) throws GdrException,
      IOException {
    if (jdkComps != null && jdkComps.length > 0) {
      String javaCarbsProperty = "";
      Set<Component> javaComponents = new HashSet<Component>();
      Set<String> javaComponentNames = new HashSet<String>(Arrays.asList(jdkComps));
      for (Component component : components) {
        if (javaComponentNames.contains(component.getName())) {
          javaComponents.add(component);
        }
      }
      for (Component javaComp : javaComponents) {
        for (ComponentTarget target : javaComp.getComponentTargets()) {
          Artifact carbArtifact = target.getComponent().getCarbArtifact();
          if (target instanceof PackagerComponentTarget) {
            carbArtifact = ((PackagerComponentTarget) target).getFileMapComponent().getCarbArtifact();
          }
          String value = "Disk1/" + getStageDir() + "/" + "install-repo" + "/" + carbArtifact.getGroupIdNameVersionRepoPath() + "/"
              + target.getArchiveLocation().getName();
          value += "!" + getInstallDir() + "/" + getStageDir() + "/" + getShipHomePath() + "/" + target.getComponent().getName()
              + "/" + target.getComponent().getVersion() + "/" + getDataFilesExtractedDir() + "/" + target.getSource();
          if (StringUtil.isNullOrEmpty(javaCarbsProperty)) {
            javaCarbsProperty = value;
          }
          else {
            javaCarbsProperty += "," + value;
          }
        }
      }
      if (!StringUtil.isNullOrEmpty(javaCarbsProperty)) {
        File propertiesFile = new File(parentDir, "java_carbs.properties");
        FileWriter fw = null;
        try {
          fw = new FileWriter(propertiesFile);
          fw.write(javaCarbsProperty);
          fw.flush();
        } catch (Exception e) {
          _log.warning(e.getMessage());
        } finally {
          if (fw != null)
            fw.close();
        }
      }
    }
  }

  /**
   * Returns the shortened version for a component, dropping anything after the first '-' and returning x.y.z format.
   * 
   * @param version The component version to shorten
   * @return shortened component version in x.y.z format.
   */
  public static String getShortenedVersion(String version) {
    String shortVersion = "";
    if (version != null) {
      int index = version.indexOf("-");
      if (index > -1) {
        version = version.substring(0, index);
      }
    }
    String[] split = version != null ? version.split("\\.") : new String[] {};
    for (int x = 0; x < 3; x++) {
      if (x > 0) {
        shortVersion += ".";
      }
      if (split.length > x) {
        shortVersion += split[x];
      }
      else {
        shortVersion += "0";
      }
    }
    return shortVersion;
  }

  /*
   * Generate a map of the file targets of the given component file map, keyed by their destination.
   */

  public Map<String, FileTarget> getCarbDiffFileTargets(Component component, FileMap fileMap) throws CarbDiffException {
    Map<String, FileTarget> fileTargetMap = new HashMap<String, FileTarget>();
    try {
      List<FileTarget> fileTargets = new PackagerComponentTarget(component, fileMap, new ServiceHolder(),
          Mode.PACKAGE_SHIPHOME).getFileTargets();
      if (fileTargets != null && !fileTargets.isEmpty()) {
        for (FileTarget ft : fileTargets) {
          fileTargetMap.put(ft.getDest(), ft);
        }
      }
      return fileTargetMap;
    } catch (GdrException e) {
      throw new CarbDiffException(e);
    }
  }

  public boolean hasLanguageToInstall(Component comp, Home home) {
    boolean res = false;
    // get components installed on home
    com.oracle.cie.gdr.dao.rgy.ComponentInfo cInfo = home.getRegistryHelper().getComponentInfoFromDist(
        home.getRegistry().getDistributions(), comp.getName(), comp.getVersion());
    Iterator<ComponentTarget> targets = comp.getComponentTargets().iterator();
    if (cInfo != null) {
      while (targets.hasNext()) {
        com.oracle.cie.gdr.ComponentTarget target = targets.next();
        boolean installed = false;
        for (TargetInfo installedTarget : cInfo.getTargets()) {
          if (target.getSource().equals(installedTarget.getSource())) {
            installed = true;
          }
        }
        if (!installed && target.getLocales() != null && !target.getLocales().isEmpty()) {
          res = true;
        }
      }
    }
    return res;
  }

  /**
   * Get the default XML diff tree filter, unless disabled by the "ComponentHelper.disable.default.diff.tree.filter"
   * system property.
   * 
   * @param existingFilter Existing diff tree filter to add rules to or null.
   * @return The filter with the default rules added.
   * @throws GdrException If the default rules could not be created.
   */
  public XmlDiffTreeFilter getDefaultXmlDiffTreeFilter(XmlDiffTreeFilter existingFilter) throws GdrException {
    XmlDiffTreeFilter xmlDiffFilter = (existingFilter != null) ? existingFilter : new XmlDiffTreeFilter();
    if (!Boolean.getBoolean("ComponentHelper.disable.default.diff.tree.filter")) {
      try {
        // Ignore any differences between file-map elements
        xmlDiffFilter.addExclude(new XmlDiffRule("file-map"));
        // Ignore differences in the "size" attribute of "library" elements
        XmlDiffRuleType ruleType = new ObjectFactory().createXmlDiffRuleType();
        Element ruleElement = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
            .createElement("library");
        ruleElement.setAttribute("size", "");
        ruleType.setAny(ruleElement);
        xmlDiffFilter.addAttributeExclude(new XmlDiffRule(ruleType));
        // Ignore differences in the "patch-level" attribute of "component-def" elements
        ruleType = new ObjectFactory().createXmlDiffRuleType();
        ruleElement = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
            .createElement("component-def");
        ruleElement.setAttribute("patch-level", "");
        ruleType.setAny(ruleElement);
        xmlDiffFilter.addAttributeExclude(new XmlDiffRule(ruleType));
      } catch (Exception e) {
        throw new GdrException("Failed to populate XML Diff Tree Filter.", e);
      }
    }
    return xmlDiffFilter;
  }

  /**
   * Get the ArtifactType associated with files for the specified component.
   * 
   * @param component The component to check for file ArtifactType entries.
   * @return Map of file destinations to their specific ArtifactType.
   * @throws GdrException Something went wrong in the process.
   */
  public Map<String, ArtifactType> getFileTypeMapping(Component component) throws GdrException {
    Map<String, ArtifactType> fileMapping = new HashMap<String, ArtifactType>();
    List<ArtifactFile> fileTypes = component.getFileTypeMapping();
    if (!fileTypes.isEmpty()) {
      for (ComponentTarget targets : component.getComponentTargets()) {
        for (FileTarget fileTarget : targets.getFileTargets()) {
          String dest = fileTarget.getDest();
          for (ArtifactFile fileType : fileTypes) {
            if (fileType.matches(dest)) {
              fileMapping.put(fileTarget.getDest(), ArtifactType.getArtifactType(fileType.getType()));
            }
          }
        }
      }
    }
    return fileMapping;
  }
}
