package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

/**
 * A {@code static-pom} or {@code suppress-pom} of a component: a file under the product home of a
 * symbol (a POM shipped with the component, or a file no POM is generated for).
 */
public class PomReference extends AbstractDataHandlerWrapper
{
   public PomReference(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @return the symbol of the product home the file is in
    */
   public String getSymbol()
   {
      // One class serves both static-pom and suppress-pom; which one it is comes from the wrapped
      // element, not from an attribute.
      return getStringAttribute("symbol");
   }

   /**
    * @return the path of the file under the product home
    */
   public String getFile()
   {
      return getStringAttribute("file");
   }
}
