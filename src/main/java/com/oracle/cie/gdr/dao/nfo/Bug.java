package com.oracle.cie.gdr.dao.nfo;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.InstallerInfoHelper;

/**
 * A bug a distribution of a ship home fixes: a component's bug in the installer info's namespace.
 */
public class Bug extends com.oracle.cie.gdr.dao.cpd.Bug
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
      // The element comes from the installer info helper; number and description are set
      // afterwards.
      this(InstallerInfoHelper.getInstance().create("bug"));
      setNumber(number);
      setDescription(description);
   }
}
