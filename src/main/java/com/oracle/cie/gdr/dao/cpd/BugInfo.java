package com.oracle.cie.gdr.dao.cpd;

import java.util.List;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.ComponentHelper;

/**
 * The bugs fixed in a component.
 */
public class BugInfo extends AbstractDataHandlerWrapper implements com.oracle.cie.gdr.external.BugInfo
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
      this(ComponentHelper.getInstance().create("bug-info"));
   }

   /**
    * @return a new list of the bugs, empty if there are none
    */
   @Override
   public List<Bug> getBugInfoList()
   {
      // A new list each call; adding to or removing from it alone does not change the element, use
      // setBugInfoList.
      return getComplexValueWrappedList("bug", Bug.class);
   }

   /**
    * @param bugs the bugs
    */
   public void setBugInfoList(List<Bug> bugs)
   {
      // Replaces all bug elements with those of the given list.
      setComplexValueWrappedList("bug", bugs);
   }
}
