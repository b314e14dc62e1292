package com.oracle.cie.gdr.dao.dbd;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.dependency.mgmt.Artifact;
import com.oracle.cie.gdr.dao.cmn.ResourceBundleInfo;
import com.oracle.cie.gdr.dao.cmn.ResourceBundleInfoHolder;
import com.oracle.cie.gdr.helpers.DistributionHelper;
import com.oracle.cie.gdr.nio.NioHelper;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * This class describes a Distribution.  A Distribution can contain one or more
 * Feature Set Groups. The Install Types are the mechanism by which a predefined Feature Sets are
 * chosen at install time. eg. Typical, Complete, Minimal, Demo Only ... etc :.
 */
public class Distribution extends AbstractDataHandlerWrapper implements ResourceBundleInfoHolder {
  private ResourceBundleInfo _resourceBundleInfo;
  private Path _distributionFileLocation;
  private List<com.oracle.cie.gdr.dao.dbd.AuxiliaryDirectoryMap> _auxiliaryDirectoryMaps;
  private DirectoryMap _overrideDirectoryMap;
  private List<InstallType> _installTypes;
  private List<String> _productFamilies;
  private Artifact _distributionArtifact;
  
  public Distribution(IDataHandler dataHandler) {
    super(dataHandler);
  }
  
  public Distribution() {
    this(DistributionHelper.getInstance().create("distribution"));
  }

  public Distribution(String name, String version) {
    this();
    setName(name);
    setVersion(version);
  }

   /**
    * Get any product families that apply to this distribution. Will return an empty list if none
    * are specified.
    * 
    * @return list of product families specified (String)
    */
   public List<String> getProductFamilies() {
     // When unset, a fresh empty list is returned each time and is not kept, so adding to it has
     // no effect.
     return  (_productFamilies != null) ? _productFamilies : new ArrayList<String>();
   }

   public void setProductFamilies(List<String> productFamilies) {
     _productFamilies  = productFamilies;
   }

  
  public List<FeatureSetGroup> getFeatureSetGroups() {
    // Not cached: the list is read again and the resource bundle reapplied on every call.
    List<FeatureSetGroup> featureSetGroups = getComplexValueWrappedList("feature-set-group", FeatureSetGroup.class);
    ResourceBundleInfo rbi = getResourceBundleInfo();
    if ((rbi != null) && (featureSetGroups != null) && (!featureSetGroups.isEmpty())) {
      for (FeatureSetGroup featureSetGroup : featureSetGroups) {
        featureSetGroup.setResourceBundleInfo(rbi);
      }
    }
    return featureSetGroups;
  }
  
  public void setFeatureSetGroups(List<FeatureSetGroup> groups) {
    setComplexValueWrappedList("feature-set-group", groups);
  }
  
  /**
   * Gets the Install Types for this Distribution
   * @return the Install Types of this Distribution, each with its full list of features
   */
  public List<InstallType> getInstallType() {
    // Built once and cached, so later changes to the install-type data or to the distribution's
    // feature set references are not picked up.
    if (_installTypes == null) {
      _installTypes = getComplexValueWrappedList("install-type", InstallType.class);
      if (_installTypes != null && !_installTypes.isEmpty()) {
        for (InstallType installType : _installTypes) {
          // A LinkedHashSet keeps the order of the distribution's references, not the order in the
          // install type.
          Set<FeatureSetReference> fullFeatures = new LinkedHashSet<FeatureSetReference>();
          Set<FeatureSetReference> distFeatures = DistributionHelper.getInstance().getFeatureSetReferences(this, true);
          List<FeatureSetReference> installTypeFeatures = installType.getFeatures();
          // Every feature set of the distribution ends up in the install type. Only those the
          // install type lists take its selected flag.
          for (FeatureSetReference distFeature : distFeatures) {
            int  index = installTypeFeatures.indexOf(distFeature);
            if (index > -1) {
              // A new reference is built so each install type carries its own selected flag.
              // References the install type does not list are shared with the distribution as they
              // are.
              FeatureSetReference ref = new FeatureSetReference(distFeature.getDataHandler().copy());
              ref.setSelected(installTypeFeatures.get(index).isSelected());
              fullFeatures.add(ref);
            }
            else {
              fullFeatures.add(distFeature);
            }
          }
          installType.setFullFeatures(fullFeatures);
        }
      }
    }
    // The bundle is set again on every call, even on cached install types, so a later
    // setResourceBundleInfo still reaches them.
    ResourceBundleInfo rbi = getResourceBundleInfo();
    if (rbi != null) {
      for (InstallType installType : _installTypes) {
        installType.setResourceBundleInfo(rbi);
      }
    }
    return _installTypes;
  }
  
  /**
   * Gets the Directory Map for this Distribution
   * @return the Directory Map if present else null
   */
  public DirectoryMap getDirectoryMap() {
    // An override always wins over the stored directory-map and is never written to the data
    // handler.
    if (_overrideDirectoryMap != null) {
      return _overrideDirectoryMap;
    }
    return getSingleOccuranceComplexValueWrapped("directory-map", DirectoryMap.class);
  }

  /**
   * Provide a Directory Map to override the existing one.  This is a convenience. A different
   * DBD with different overriding directory map could be loaded and used.
   * @param directoryMap
   */
  public void setOverrideDirectoryMap(DirectoryMap directoryMap) {
    _overrideDirectoryMap = directoryMap;
  }
  
  public void setDirectoryMap(DirectoryMap dirMap) {
    setSingleOccuranceComplexValueWrapped("directory-map", dirMap);
  }
  
  /**
   * Gets the Auxiliary Directory Maps. Mappings and the root mapping missing from an
   * auxiliary map are taken from the Distribution's Directory Map.
   * @return the Auxiliary Directory Maps
   */
  public List<com.oracle.cie.gdr.dao.dbd.AuxiliaryDirectoryMap> getAuxiliaryDirectoryMaps() {
    
    // The merge runs once and the result is cached. A directory map override or mapping set after
    // the first call never reaches the auxiliary maps.
    if (_auxiliaryDirectoryMaps == null) {
      _auxiliaryDirectoryMaps = getComplexValueWrappedList("auxiliary-directory-map", com.oracle.cie.gdr.dao.dbd.AuxiliaryDirectoryMap.class);
      if ((_auxiliaryDirectoryMaps != null) && (!_auxiliaryDirectoryMaps.isEmpty())) {

        // If there is no directory map, the auxiliary maps are returned exactly as read.
        com.oracle.cie.gdr.dao.dbd.DirectoryMap directoryMap = getDirectoryMap();
        if (directoryMap != null) {
          List<Mapping> mappings = directoryMap.getMappings();
          for (com.oracle.cie.gdr.dao.dbd.AuxiliaryDirectoryMap auxiliaryDirectoryMap : _auxiliaryDirectoryMaps) {
            if ((mappings != null) && (!mappings.isEmpty())) {
              List<Mapping> auxiliaryMappings = auxiliaryDirectoryMap.getMappings();
              if ((auxiliaryMappings != null) && (!auxiliaryMappings.isEmpty())) {
                 for (Mapping auxiliaryMapping: auxiliaryMappings) {
                   // Only the auxiliary map's own mappings are tagged with its name. Mappings
                   // inherited below keep whatever name they already had.
                   auxiliaryMapping.setDirectoryMapName(auxiliaryDirectoryMap.getName());
                 }                
                 for (Mapping mapping : mappings) {
                  boolean found = false;
                  String directory = mapping.getDirectory();
                  for (Mapping auxiliaryMapping: auxiliaryMappings) {
                    // Directories match case-insensitively, so an auxiliary "BIN" hides a
                    // distribution "bin".
                    if (auxiliaryMapping.getDirectory().equalsIgnoreCase(directory)) {
                      found = true;
                      break;      
                    }
                  }        
                  if (!found) {
                     auxiliaryDirectoryMap.addMapping(mapping);
                  }                  
                }
              } 
              else {              
                // The auxiliary map gets the distribution's mapping list itself, not a merged
                // copy.
                auxiliaryDirectoryMap.setMappings(mappings);
              }
            }

            RootMapping auxiliaryRootMapping = auxiliaryDirectoryMap.getRootMapping();
            if (auxiliaryRootMapping == null) {
              RootMapping rootMapping  = directoryMap.getRootMapping();
              if (rootMapping != null) {
                // The distribution's own root mapping object is reused and is not tagged with the
                // auxiliary map's name.
                auxiliaryDirectoryMap.setRootMapping(rootMapping);
              }
            }
            else {
              auxiliaryRootMapping.setDirectoryMapName(auxiliaryDirectoryMap.getName());              
            }            
          }
        }        
      }      
    }
    
    return _auxiliaryDirectoryMaps;
  }
  
  /**
   * Gets the Distribution's Name
   * @return the Name as defined else null
   */
  @Override
  public String getName() {
    return getStringAttribute("name");
  }

  public void setName(String name) {
    setAttribute("name", name);
  }
  
  /**
   * Gets the Distribution's Version
   * @return the Version as defined else null
   */
  @Override
  public String getVersion() {
    return getStringAttribute("version");
  }

  public void setVersion(String version) {
    setAttribute("version", version);
  }

  /**
   * Gets the Distribution's User Friendly External Name
   * @return the external name else null
   */
  public String getExternalName() {
    return getStringAttribute("external-name");
  }
  
  public void setExternalName(String value)
  {
    setAttribute("external-name", value);
  }
  
  /**
   * Get the Distribution's externalNameKey that is used to lookup the Distribution's name in 
   * a resource bundle.
   * 
   * @return String
   */
  public String getExternalNameKey()
  {
    return getStringAttribute("external-name-key");
  }

  public void setExternalNameKey(String value)
  {
    setAttribute("external-name-key", value);
  }
  
  /**
   * Get this DBD Distribution's localized external name from the resource bundle 
   * as specified by the externalNameKey attribute.
   * 
   * @return String
   */
  public String getLocalizedExternalName()
  {
    return ResourceBundleInfo.getLocalizedString(getResourceBundleInfo(), getExternalNameKey(), getExternalName());
  }
  
  /**
   * Get the Distribution's descriptionKey that is used to lookup the 
   * Distribution's description in a resource bundle.
   * 
   * @return String
   */
  public String getDescriptionKey()
  {
    return getStringAttribute("description-key");
  }

  public void setDescriptionKey(String value)
  {
    setAttribute("description-key", value);
  }
  
  /**
   * Get this DBD Distribution's localized description from the resource bundle
   * as specified by the descriptionKey attribute.
   * 
   * @return String
   */
  public String getLocalizedDescription()
  {
    // Falls back to the internal name, not the external name, when no localized text is found.
    return ResourceBundleInfo.getLocalizedString(getResourceBundleInfo(), getDescriptionKey(), getName());
  }
  
  /**
   * Gets the Distribution's User Friendly External Short Name
   * @return the external short name else null
   */
  public String getExternalShortName() {
    return getStringAttribute("external-shortname");
  }

  public void setExternalShortName(String value) {
    setAttribute("external-shortname", value);
  }

  /**
   * Get the Distribution's externalShortNameKey that is used to lookup the Distribution's short name in 
   * a resource bundle.
   * 
   * @return String
   */
  public String getExternalShortNameKey() {
    return getStringAttribute("external-shortname-key");
  }
  
  public void setExternalShortNameKey(String value) {
    setAttribute("external-shortname-key", value);
  }
  
  /**
   * Get this DBD Distribution's localized external short name from the resource bundle 
   * as specified by the externalShortNameKey attribute.
   * 
   * @return String
   * 
   */
  public String getLocalizedExternalShortName() {
    return ResourceBundleInfo.getLocalizedString(getResourceBundleInfo(), getExternalShortNameKey(), getExternalShortName());
  }  
  
  /**
   * Gets the Distribution's User Friendly External Version
   * @return the external version else null
   */
  public String getExternalVersion() {
    return getStringAttribute("external-version");
  }

  public void setExternalVersion(String value) {
    setAttribute("external-version", value);
  }
  
  public Artifact getDistributionArtifact() {
    return _distributionArtifact;
  }
  
  public void setDistributionArtifact(Artifact distributionArtifact) {
    _distributionArtifact = distributionArtifact;
  }
  
  @Override
  public ResourceBundleInfo getResourceBundleInfo() {
    return _resourceBundleInfo;
  }

  @Override
  public void setResourceBundleInfo(ResourceBundleInfo resourceBundleInfo) {
      _resourceBundleInfo = resourceBundleInfo;
  }
  
  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if ((o == null) || (getClass() != o.getClass()))
      return false;
    Distribution that = (Distribution) o;
    String thisName = getName();
    String thisVersion = getVersion();    
    String thatName = that.getName();
    String thatVersion = that.getVersion();   
    return (thisName != null ? thisName.equals(thatName) : (thatName == null)) &&
           (thisVersion != null ? thisVersion.equals(thatVersion) : (thatVersion == null));
  }

  @Override
  public int hashCode() {
    String thisName = getName();
    String thisVersion = getVersion();
    // Must stay in step with equals. For example, name "a" (hash 97) with a null version gives 97
    // * 31 + 0 = 3007.
    int result = (thisName != null ? thisName.hashCode() : 0);
    result = 31 * result + (thisVersion != null ? thisVersion.hashCode() : 0);
    return result;
  }
  
  @Override
  public String toString() {    
    return toString(true);    
  }
  
  /**
   * Blank display values fall back to the internal name and version. A missing value prints as
   * "null", as in "null 1.0".
   */
  public String toString(boolean useDisplayValues) {
    String name = (useDisplayValues ? getExternalName() : null);  
    if (StringUtil.isNullOrEmpty(name, true)) {
      name = getName();
    }
    String version = (useDisplayValues ? getExternalVersion() : null);
    if (StringUtil.isNullOrEmpty(version, true)) {
      version = getVersion();
    }    
    return name + " " + version;
  }
  
  /**
   * This is a containing distribution file OR containing directory for a distribution
   * that is NOT in distribution file format.
   * @return File will be null if not populated
   */  
  public File getDistributionFileLocation() {
    // Stored as a Path. A new File is made on each call, and null stays null.
    return (_distributionFileLocation != null) ? _distributionFileLocation.toFile() : null;
  }  
  
  public Path getDistributionFileLocationPath() {
    return _distributionFileLocation;
  }
  
  public void setDistributionFileLocation(File distributionFileLocation) {
    // Stored as a Path, so both setters end in the same field.
    _distributionFileLocation = NioHelper.getInstance().getPath(distributionFileLocation);
  }
  
  public void setDistributionFileLocation(Path distributionFileLocation) {
    _distributionFileLocation = distributionFileLocation;
  }
}
