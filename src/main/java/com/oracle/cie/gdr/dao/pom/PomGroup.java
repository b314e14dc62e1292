package com.oracle.cie.gdr.dao.pom;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

import java.util.List;

/**
 * A {@code pom-group} of a component: POMs generated in the product home of a symbol.
 */
public class PomGroup extends AbstractDataHandlerWrapper
{
   /**
    * @param dataHandler the element
    */
   public PomGroup(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @return the group name
    */
   public String getName()
   {
      return getStringAttribute("name");
   }

   /**
    * @return the group version
    */
   public String getVersion()
   {
      return getStringAttribute("version");
   }

   /**
    * @return the symbol of the product home the POMs are generated in
    */
   public String getSymbol()
   {
      // The symbol names the product home the group's POMs are generated in.
      return getStringAttribute("symbol");
   }

   /**
    * @return the POMs of the group
    */
   public List<PomComponentDefinition> getPoms()
   {
      // Wrapped as PomComponentDefinition, so equality and the aggregate flag follow that class.
      return getComplexValueWrappedList("pom", PomComponentDefinition.class);
   }
}
