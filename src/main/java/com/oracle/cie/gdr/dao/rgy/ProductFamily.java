package com.oracle.cie.gdr.dao.rgy;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.RegistryHelper;

/**
 * A product family an installed distribution belongs to.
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
    * @param classLoader the class loader of the registry, may be null
    */
   public ProductFamily(ClassLoader classLoader)
   {
      // The new element has no name until setName is called, so getName returns null until then.
      this(RegistryHelper.getInstance(classLoader).create("product-family"));
   }

   /**
    * @return the name of the product family
    */
   public String getName()
   {
      return getStringAttribute("name");
   }

   /**
    * @param name the name of the product family
    */
   public void setName(String name)
   {
      setAttribute("name", name);
   }
}
