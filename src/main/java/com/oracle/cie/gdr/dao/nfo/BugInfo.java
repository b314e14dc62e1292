package com.oracle.cie.gdr.dao.nfo;

import java.util.List;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.InstallerInfoHelper;

/**
 * The bugs a distribution of a ship home fixes.
 */
public class BugInfo extends AbstractDataHandlerWrapper
{
   /**
    * @param dataHandler the bug list's element
    */
   public BugInfo(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * Creates an empty bug list.
    */
   public BugInfo()
   {
      this(InstallerInfoHelper.getInstance().create("bug-info"));
   }

   /**
    * @return a new list of the bugs, empty if there are none
    */
   public List<Bug> getBugInfoList()
   {
      // Bug here is this package's subclass, so each child is wrapped in the installer info type.
      return getComplexValueWrappedList("bug", Bug.class);
   }

   /**
    * @param bugs the bugs
    */
   public void setBugInfoList(List<Bug> bugs)
   {
      setComplexValueWrappedList("bug", bugs);
   }
}
