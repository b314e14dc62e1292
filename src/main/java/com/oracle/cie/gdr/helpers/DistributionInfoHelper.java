package com.oracle.cie.gdr.helpers;

import com.oracle.cie.gdr.dao.di.DistributionInfo;
import com.oracle.cie.gdr.dao.di.Patch;
import com.oracle.cie.gdr.dao.di.ProductFamily;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.gdr.utils.OraparamException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

/**
 * Reads and writes distribution info documents ({@link DistributionInfo}), the repository
 * artifact that goes with a distribution.
 */
public class DistributionInfoHelper extends GdrHelper<DistributionInfo>
{
   /** The namespace of the distribution info documents. */
   public static final String NAMESPACE = "http://xmlns.oracle.com/cie/gdr/di";

   /** The root element of a distribution info document. */
   public static final String DISTRIBUTION_INFO = "distribution-info";

   /** The directory of the distribution info documents under a meta-data home. */
   public static final String DISTRIBUTION_INFO_DIR = "distributions/info";

   /**
    * Created lazily under the class lock by getInstance().
    */
   private static DistributionInfoHelper _instance;

   private DistributionInfoHelper(ClassLoader classLoader)
   {
      super(DistributionInfo.class, classLoader);
   }

   /**
    * @return the helper for GDR's own data objects
    */
   public static synchronized DistributionInfoHelper getInstance()
   {
      if (_instance == null)
      {
         _instance = new DistributionInfoHelper(null);
      }
      return _instance;
   }

   /**
    * @param classLoader the class loader of the data objects, may be null
    * @return a helper for that class loader, or the shared one for null
    */
   public static synchronized DistributionInfoHelper getInstance(ClassLoader classLoader)
   {
      // Only the null-loader helper is shared; each non-null class loader gets a new helper on
      // every call.
      return classLoader == null ? getInstance() : new DistributionInfoHelper(classLoader);
   }

   @Override
   public String getNamespace()
   {
      return NAMESPACE;
   }

   @Override
   public String getRootElement()
   {
      return DISTRIBUTION_INFO;
   }

   @Override
   public String getPath()
   {
      return DISTRIBUTION_INFO_DIR;
   }

   /**
    * Reads the distribution info of a distribution in a meta-data home.
    *
    * @param gdrHome the meta-data home
    * @param name the distribution name
    * @param version the distribution version
    * @return the distribution info, or null if the meta-data home has none for the distribution
    * @throws GdrException the distribution info cannot be read
    */
   public DistributionInfo getDistributionInfo(File gdrHome, String name, String version) throws GdrException
   {
      Path file = gdrHome.toPath().resolve(getPath()).resolve(getFormattedNameVersion(name, version) + ".xml");
      // A missing path, or one that is not a regular file (such as a directory), returns null;
      // only a file that fails to read throws.
      if (!Files.isRegularFile(file))
      {
         return null;
      }
      try
      {
         DistributionInfo distributionInfo = getRootWrapper(file);
         // The document keeps the path it was read from.
         distributionInfo.setDistributionInfoFileLocation(file);
         return distributionInfo;
      }
      catch (Exception e)
      {
         // Runtime exceptions are wrapped too, so callers see only GdrException, carrying the file
         // path.
         throw new GdrException("Unable to read the distribution info " + file, e);
      }
   }

   /**
    * Lists the patches to attach to the ship homes of a distribution. A patch may name an installer
    * parameter (oraparam) that must be true for it to be attached.
    *
    * @param distributionInfo the distribution info
    * @param oraparams the installer parameters, may be null when they are not checked
    * @param checkOraparams true to leave out the patches whose installer parameter is not true
    * @return the patches, in the order of the distribution info
    * @throws OraparamException a patch names an installer parameter and no parameters are given
    */
   public List<Patch> getPatchesFromDistributionInfo(DistributionInfo distributionInfo, Properties oraparams,
                                                     boolean checkOraparams)
      throws OraparamException
   {
      List<Patch> patches = new ArrayList<Patch>();
      for (Patch patch : distributionInfo.getPatches())
      {
         String oraparam = patch.getOraparam();
         // With checkOraparams false, every patch is kept and the parameters are never read.
         if (checkOraparams && oraparam != null)
         {
            // A null parameter set fails only when a checked patch names a parameter; with no such
            // patch, null is accepted.
            if (oraparams == null)
            {
               throw new OraparamException("The patch " + patch.getId() + " depends on the installer parameter "
                                           + oraparam + " but no installer parameters were given.");
            }
            // Boolean.parseBoolean treats a missing parameter, or any value but "true" (case
            // ignored), as false and drops the patch; "yes" or "1" also drop it.
            if (!Boolean.parseBoolean(oraparams.getProperty(oraparam)))
            {
               continue;
            }
         }
         patches.add(patch);
      }
      return patches;
   }

   /**
    * @param distributionInfo a distribution info, may be null
    * @return the names of its product families, empty if it names none or is null
    */
   public Collection<String> getProductFamilies(DistributionInfo distributionInfo)
   {
      List<String> productFamilies = new ArrayList<String>();
      // A null distribution info gives an empty list, never null.
      if (distributionInfo != null)
      {
         for (ProductFamily productFamily : distributionInfo.getProductFamilies())
         {
            // Names are added in document order, and duplicate names are kept.
            productFamilies.add(productFamily.getName());
         }
      }
      return productFamilies;
   }
}
