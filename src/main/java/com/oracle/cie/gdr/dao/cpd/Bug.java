package com.oracle.cie.gdr.dao.cpd;

import java.util.Objects;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.ComponentHelper;

/**
 * A bug fixed in a component: equal by number.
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
    * Creates a bug without number or description.
    */
   public Bug()
   {
      // Until setNumber is called, all bugs made this way have no number and so are equal to each
      // other.
      this(ComponentHelper.getInstance().create("bug"));
   }

   /**
    * @return the bug number
    */
   public String getNumber()
   {
      return getStringAttribute("number");
   }

   /**
    * @param number the bug number
    */
   public void setNumber(String number)
   {
      setAttribute("number", number);
   }

   /**
    * @return the bug description, or null
    */
   public String getDescription()
   {
      return getStringAttribute("description");
   }

   /**
    * @param description the bug description
    */
   public void setDescription(String description)
   {
      setAttribute("description", description);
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
      // Identity is the number alone: bugs with the same number and different descriptions are
      // equal, so a set keeps just one.
      return Objects.equals(getNumber(), ((Bug) obj).getNumber());
   }

   @Override
   public int hashCode()
   {
      // Must hash only the number to stay consistent with equals.
      return Objects.hashCode(getNumber());
   }
}
