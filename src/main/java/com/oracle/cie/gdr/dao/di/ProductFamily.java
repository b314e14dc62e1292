package com.oracle.cie.gdr.dao.di;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

/**
 * A product family a distribution belongs to, as its distribution info names it.
 */
public class ProductFamily extends AbstractDataHandlerWrapper
{
   /**
    * @param dataHandler the product family's element
    */
   public ProductFamily(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @return the name of the product family
    */
   public String getName()
   {
      // The name is the only data of a product family; a distribution may belong to several.
      return getStringAttribute("name");
   }
}
