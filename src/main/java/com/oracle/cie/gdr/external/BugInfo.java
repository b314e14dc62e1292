package com.oracle.cie.gdr.external;

import com.oracle.cie.gdr.dao.cpd.Bug;

import java.util.List;

/**
 * The bugs fixed in a component.
 */
public interface BugInfo
{
   /**
    * @return the fixed bugs
    */
   List<Bug> getBugInfoList();
}
