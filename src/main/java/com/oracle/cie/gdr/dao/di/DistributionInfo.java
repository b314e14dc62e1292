package com.oracle.cie.gdr.dao.di;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.DataHandlerHelper;
import com.oracle.cie.common.dao.IDataHandler;

import java.nio.file.Path;
import java.util.List;

/**
 * The information file published with a distribution in a repository (its product families and
 * the patches attached to it).
 */
public class DistributionInfo extends AbstractDataHandlerWrapper
{
   /**
    * Kept only in memory; null unless setDistributionInfoFileLocation was called.
    */
   private Path _distributionInfoFileLocation;

   /**
    * @param dataHandler the file's root element
    */
   public DistributionInfo(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @return the distribution name
    */
   public String getName()
   {
      return getStringAttribute("name");
   }

   /**
    * @return the distribution version
    */
   public String getVersion()
   {
      return getStringAttribute("version");
   }

   /**
    * @return the file this information was read from, or null
    */
   public Path getDistributionInfoPathLocation()
   {
      return _distributionInfoFileLocation;
   }

   /**
    * @param distributionInfoFileLocation the file this information was read from
    */
   public void setDistributionInfoFileLocation(Path distributionInfoFileLocation)
   {
      _distributionInfoFileLocation = distributionInfoFileLocation;
   }

   /**
    * @return the patches to attach to the distribution's ship homes
    */
   public List<Patch> getPatches()
   {
      // Patches sit under a single "patches" element; the list is built from its "patch" children
      // on each call.
      return DataHandlerHelper.getWrapperList(getSingleOccuranceComplexValue("patches"), "patch", Patch.class);
   }

   /**
    * @return the product families of the distribution, empty if none are named
    */
   public List<ProductFamily> getProductFamilies()
   {
      // Same nesting as the patches: "product-family" elements inside one "product-families"
      // element.
      return DataHandlerHelper.getWrapperList(getSingleOccuranceComplexValue("product-families"), "product-family",
                                              ProductFamily.class);
   }
}
