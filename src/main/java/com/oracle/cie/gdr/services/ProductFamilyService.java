package com.oracle.cie.gdr.services;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.dao.di.DistributionInfo;
import com.oracle.cie.gdr.dao.di.ProductFamily;
import com.oracle.cie.gdr.installation.InstallationSession;
import com.oracle.cie.gdr.installation.Installer;
import com.oracle.cie.gdr.nio.NioHelper;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>Service for determining generic Product Family based configuration properties.</p>
 */
public class ProductFamilyService
{
  /**
   * Eagerly created single instance; the constructor is private, so getInstance is the only way to
   * obtain this service.
   */
  private static final ProductFamilyService _instance = new ProductFamilyService();
  
  
  private ProductFamilyService()
  {
  }
  

  /**
   * Get the singleton instance of this service.
   * @return ProductFamilyService singleton instance.
   */
  public static ProductFamilyService getInstance()
  {
    return _instance;
  }
  

  /**
   * <p>Generate a {@literal Map<String,String>} of ProductFamily Oracle Home absolute path/name variables for the given product family.</p>
   * @param productFamily ProductFamily name of the Oracle Home (FOH) to generate the ProductFamily values.
   * @param homeDir Directory path to base the ProductFamily values on.
   * @return {@literal Map<String,String>} containing the ProductFamily values.
   * 
   * @throws GdrException if an error occurs.
   */
  public Map<String, String> generateProductFamilyVariables(String productFamily, File homeDir) throws GdrException
  {
    return generateProductFamilyVariables(productFamily, NioHelper.getInstance().getPath(homeDir));
  }
  
  
  /**
   * <p>Generate a {@literal Map<String,String>} of ProductFamily Oracle Home absolute path/name variables for the given product family.</p>
   * @param productFamily ProductFamily name of the Oracle Home (FOH) to generate the ProductFamily values.
   * @param homePath {@link Path} to base the ProductFamily values on.
   * @return {@literal Map<String,String>} containing the ProductFamily values variables.
   * 
   * @throws GdrException if an error occurs.
   */
  public Map<String, String> generateProductFamilyVariables(String productFamily, Path homePath) throws GdrException
  {
    if (StringUtil.isNullOrEmpty(productFamily))
    {
      throw new GdrException("The product family cannot be null or empty.");
    }
    
    
    // Both variable names are the upper-cased family plus a fixed suffix, e.g. "wls" gives
    // WLS_ORACLE_HOME and WLS_ORACLE_HOME_NAME.
    String productFamilyOH = productFamily.toUpperCase() + "_ORACLE_HOME";
    String productFamilyOHName = productFamily.toUpperCase() + "_ORACLE_HOME_NAME";
    
    
    // Insertion order is kept, so the home path entry always precedes the home name entry.
    Map<String, String> productFamilyVariables = new LinkedHashMap<String, String>();
    productFamilyVariables.put(productFamilyOH, homePath.toAbsolutePath().toString());
    // The name is only the last path element, e.g. /u01/homes/fmw gives "fmw".
    productFamilyVariables.put(productFamilyOHName, homePath.getFileName().toString());
    return productFamilyVariables;
  }
  
  
  /**
   * Create a map of product families and their corresponding oracle home
   * @param installer The installer object to get the internal properties from.
   * @return Map of product families and their oracle home
   * @throws GdrException if an error occurs.
   */
  public Map<String, String> getFederatedOracleHomeProductFamiliesMap(Installer installer) throws GdrException
  {
    InstallationSession installationSession = installer.getInstallationSession();
    
    // Insertion order follows the order below. putAll overwrites equal keys, so a family also
    // found in a federated home ends up with that home's path, not the current one.
    Map<String,String> fohProdFamilyMap = new LinkedHashMap<String,String>();
    
    DistributionInfo currentDistributionInfo = installationSession.getDistributionInfo();
    if (currentDistributionInfo != null)
    {
      List<ProductFamily> currentProductFamilies = currentDistributionInfo.getProductFamilies();
      if (currentProductFamilies != null)
      {
        for (ProductFamily prodFamily : currentProductFamilies)
        {
          // Every family of the current distribution maps to the installer's own home.
          fohProdFamilyMap.putAll(generateProductFamilyVariables(prodFamily.getName(), installer.getHome().getHomePath()));    
        }
      }
    }
    
    Set<Home> fohSet = installer.getHome().getAllFederatedHomes(true);
    for (Home foh : fohSet)
    {
      for (String productFamily : foh.getProductFamilies())
      {
        fohProdFamilyMap.putAll(generateProductFamilyVariables(productFamily, foh.getHomePath()));
      }
    }
    
    return fohProdFamilyMap;
  }
}
