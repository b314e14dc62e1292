package com.oracle.cie.gdr.dao.pch;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.PatchHelper;

/**
 * A PatchDependencies object maintains a list of patch dependencies of a Patch object.
 *
 *
 */
public class PatchDependencies extends AbstractDataHandlerWrapper {
  public PatchDependencies(IDataHandler dataHandler) {
    super(dataHandler);
  }

  /**
   * Default PatchDependencies constructor that passes a null class loader.  To specify a different class loader for resolving the data object
   * properties,  use {@link #PatchDependencies(ClassLoader)} instead.
   */
  public PatchDependencies() {
    this((ClassLoader) null);
  }

  /**
   * PatchDependencies constructor that allows the caller to specify the class loader used for resolving the data objects properties.
   * @param classLoader The desired class loader.
   */
  public PatchDependencies(ClassLoader classLoader) {
    // The "patch-dependencies" data object must exist before any ids are set, which is why the
    // array constructors chain through here.
    this(PatchHelper.getInstance(classLoader).create("patch-dependencies"));
  }

  public PatchDependencies(String[] patchesIds) {
    this(patchesIds, null);
  }

  public PatchDependencies(String[] patchesIds, ClassLoader classLoader) {
    this(classLoader);
    setPatchIds(patchesIds);
  }


  /**
   * Retrieves the patch ids of the patches with which this patch has dependencies
   *
   * @return the patch id as a string[]
   */
  public String[] getPatchIds() {
    Object simpleValue = getDataHandler().getSimpleValue("patch-id");
    if (simpleValue != null) {
        // Casting to Object[] rather than String[] lets an empty value stored under either array
        // type be checked without a ClassCastException.
        Object[] simpleValues = (Object[])simpleValue;
        if (simpleValues.length == 0) {
          // An empty value may be stored as an Object[] rather than a String[]
          return new String[0];
        }
    }
    // A non-empty value is cast directly and must be a String[]; a missing value returns null.
    return (String[]) getDataHandler().getSimpleValue("patch-id");
  }

  /**
   * Sets the patch id.
   *
   * @param patchesIds the patch ids to set.
   */
  public void setPatchIds(String[] patchesIds) {
    getDataHandler().setSimpleValue("patch-id", patchesIds);
  }

}
