/*
 * Holds an array of bug identifiers in a "buglist" data handler from PatchHelper, read and written
 * as its "bug" simple value.
 */
package com.oracle.cie.gdr.dao.pch;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.PatchHelper;

public class BugList extends AbstractDataHandlerWrapper
{
  public BugList(IDataHandler dataHandler)
  {
    super(dataHandler);
  }

  public BugList()
  {
    // The cast picks the ClassLoader constructor, since a bare null would also match the
    // IDataHandler and String[] ones.
    this((ClassLoader) null);
  }

  public BugList(ClassLoader classLoader)
  {
    this(PatchHelper.getInstance(classLoader).create("buglist"));
  }

  public BugList(String[] bugs)
  {
    // The handler must exist before setBugs can store into it.
    this();
    setBugs(bugs);
  }

  public String[] getBugs()
  {
    return (String[]) getDataHandler().getSimpleValue("bug");
  }

  public void setBugs(String[] bugs)
  {
    getDataHandler().setSimpleValue("bug", bugs);
  }
}
