package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

/**
 * A product variable a component contributes to the variables file of its distribution; its help
 * text is the entry of the component's resource bundle keyed by the help id.
 */
public class ProductVariable extends AbstractDataHandlerWrapper
{
   public ProductVariable(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @return the variable name
    */
   public String getName()
   {
      return getStringAttribute("name");
   }

   /**
    * @return the resource bundle key of the help text, or null
    */
   public String getHelpId()
   {
      // The help text itself is not held here; this key is looked up in the component's resource
      // bundle.
      return getStringAttribute("help-id");
   }
}
