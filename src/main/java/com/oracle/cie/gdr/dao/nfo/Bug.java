package com.oracle.cie.gdr.dao.nfo;

import java.util.Objects;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.InstallerInfoHelper;

/**
 * A bug a distribution of a ship home fixes: equal by number.
 */
public class Bug extends AbstractDataHandlerWrapper
{
   /**
    * @param dataHandler the bug's element
    */
   public Bug(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @param number the bug number
    * @param description the bug description, may be empty
    */
   public Bug(String number, String description)
   {
      this(InstallerInfoHelper.getInstance().create("bug"));
      setAttribute("number", number);
      setAttribute("description", description);
   }

   /**
    * @return the bug number
    */
   public String getNumber()
   {
      return getStringAttribute("number");
   }

   @Override
   public boolean equals(Object obj)
   {
      if (this == obj)
      {
         return true;
      }
      if (!(obj instanceof Bug))
      {
         return false;
      }
      return Objects.equals(getNumber(), ((Bug) obj).getNumber());
   }

   @Override
   public int hashCode()
   {
      return Objects.hashCode(getNumber());
   }
}
