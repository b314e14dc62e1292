package com.oracle.cie.gdr.dao.rgy;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.selection.Status;

/**
 * The registry entry of one installed target of a component: where its source was deployed,
 * through which symbol and directory map.
 */
public class TargetInfo extends AbstractDataHandlerWrapper
{
   /**
    * @param dataHandler the entry's element
    */
   public TargetInfo(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @return the target's qualifier (source + "+" + location)
    */
   public String getQualifier()
   {
      return getStringAttribute("qualifier");
   }

   /**
    * @return the source of the target
    */
   public String getSource()
   {
      return getStringAttribute("source");
   }

   /**
    * @return the directory the target was deployed to
    */
   public String getLocation()
   {
      return getStringAttribute("location");
   }

   /**
    * @return the symbol mapped to the location
    */
   public String getSymbol()
   {
      return getStringAttribute("symbol");
   }

   /**
    * @return the name of the auxiliary directory map used, null for the default map
    */
   public String getDirectoryMapName()
   {
      return getStringAttribute("directory-map-name");
   }

   /**
    * @return the status, {@link Status#notinstalled} when none is recorded
    */
   public Status getStatus()
   {
      return Status.fromValue(getStringAttribute("status"));
   }
}
