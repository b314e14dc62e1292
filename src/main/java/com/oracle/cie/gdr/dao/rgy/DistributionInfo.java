package com.oracle.cie.gdr.dao.rgy;

import com.oracle.cie.common.dao.DataHandlerHelper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.helpers.RegistryHelper;
import com.oracle.cie.gdr.selection.Status;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

/**
 * A DistributionInfo object maintains information about a Distribution in the registry.
 *
 *
 */
public class DistributionInfo extends BaseInfoReference {
  public DistributionInfo(IDataHandler dataHandler) {
    super(dataHandler);
  }

  /**
   * DistributionInfo constructor that allows the caller to specify the class loader used for resolving the data objects properties.
   * @param classLoader The desired class loader.
   */
  public DistributionInfo(ClassLoader classLoader) {
    this(RegistryHelper.getInstance(classLoader).create("distribution-info"));
  }

  /**
   * DistributionInfo constructor that allows the caller to specify the class loader used for resolving the data objects properties.
   * @param classLoader The desired class loader.
   * @param name Distribution Name.
   * @param version Distribution Version.
   */
  public DistributionInfo(ClassLoader classLoader, String name, String version) {
    this(classLoader);
    setName(name);
    setVersion(version);
  }

  /**
   * Get this object's install-date.
   *
   * @return install-date, may return null.
   */
  public Calendar getInstallDate() {
    return getCalendarAttribute("install-date");
  }

  /**
   * Set this object's install-date.
   *
   * @param date May be null.
   */
  public void setInstallDate(Calendar date) {
    setAttribute("install-date", date);
  }

  public List<ProductFamily> getProductFamilies() {
    return DataHandlerHelper.getWrapperList(getSingleOccuranceComplexValue("product-families"), "product-family", ProductFamily.class);
  }

  public void setProductFamilies(List<ProductFamily> productFamilies) {
    DataHandlerHelper.setWrapperList(getSingleOccuranceComplexValue("product-families", true), "product-family", productFamilies);
  }

  /**
   * A null or empty collection is passed on as null, not as an empty list.
   */
  public void setProductFamiliesStrings(Collection<String> prodFams) {
    List<ProductFamily> productFamilies = null;
    if (prodFams != null && !prodFams.isEmpty()) {
      productFamilies = new ArrayList<ProductFamily>();
      for (String productFamily : prodFams) {
        // Each family uses this object's class loader, so its data object resolves the same way as
        // its parent's.
        ProductFamily prodFamily = new ProductFamily(getObjectClassLoader());
        prodFamily.setName(productFamily);
        productFamilies.add(prodFamily);
      }
    }
    setProductFamilies(productFamilies);
  }

  public List<FeatureInfo> getFeatures() {
    return DataHandlerHelper.getWrapperList(getSingleOccuranceComplexValue("features"), "feature", FeatureInfo.class);
  }

  public void setFeatures(List<FeatureInfo> features) {
    DataHandlerHelper.setWrapperList(getSingleOccuranceComplexValue("features", true), "feature", features);
  }

  public void addFeature(FeatureInfo feature) {
    getSingleOccuranceComplexValue("features", true).addComplexValue("feature", feature.getDataHandler());
  }

  public FeatureInfo addFeature(FeatureSet feature) {
    FeatureInfo ref = new FeatureInfo(getObjectClassLoader(), feature.getName(), feature.getVersion());
    addFeature(ref);
    return ref;
  }
  
  /**
   * With excludeDups, the existing features are read once, before the loop. Entries repeated
   * within the features argument are therefore all added. Only added entries are marked installed.
   */
  public void addFeatures(List<FeatureSet> features, boolean excludeDups) {
    // Add the features if it is not a duplicate. Set its status as installed if it is added to distribution-info
    if(excludeDups) {
      List<FeatureInfo> current = getFeatures();
      for (FeatureSet feature : features) {
        FeatureInfo ref = new FeatureInfo(getObjectClassLoader(), feature.getName(), feature.getVersion());
        // Duplicates are matched with FeatureInfo equality on a new reference built from name and
        // version.
        if (current != null && current.contains(ref)) {
          // do not add duplicates
        } else {
          ref.setStatus(Status.installed);
          addFeature(ref);
        }
      }
    } else { // Just add it to the list.
      for (FeatureSet feature : features) {
        FeatureInfo ref = new FeatureInfo(getObjectClassLoader(), feature.getName(), feature.getVersion());
        ref.setStatus(Status.installed);
        addFeature(ref);
      }
    }    
  }

  /**
   * A null or empty argument, or an empty registry list, changes nothing. Features are matched by
   * a new name and version reference. The list is written back only if at least one entry was
   * removed.
   */
  public void removeFeatures(List<FeatureSet> features) {
    if (features != null && !features.isEmpty()) {
      List<FeatureInfo> current = getFeatures();
      if(current != null && !current.isEmpty()) {
        int origSize = current.size();
        for (FeatureSet feature : features) {
          current.remove(new FeatureInfo(getObjectClassLoader(), feature.getName(), feature.getVersion()));
        }
        
        if (current.size() < origSize) {
          setFeatures(current);
        }
      } 
    }
  }

  
}
