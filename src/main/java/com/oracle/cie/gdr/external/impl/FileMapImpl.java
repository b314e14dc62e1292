/*
 * Adapts a data-layer FileMap to the external FileMap interface by forwarding every getter
 * unchanged to the wrapped object.
 */
package com.oracle.cie.gdr.external.impl;

import com.oracle.cie.gdr.external.FileMap;

import java.util.Set;

/*
 * Wrapper implementation.
 */
public class FileMapImpl implements FileMap
{
  private com.oracle.cie.gdr.dao.cpd.FileMap _fileMap;

  /**
   * Stored without a null check, and every getter dereferences it, so it must be non-null. The
   * package-private constructor lets only this package create wrappers.
   */
  FileMapImpl(com.oracle.cie.gdr.dao.cpd.FileMap fileMap)
  {
    _fileMap = fileMap;
  }

  @Override
  public String getSymbol()
  {
    return _fileMap.getSymbol();
  }

  @Override
  public boolean isExpanded()
  {
    return _fileMap.isExpanded();
  }

  @Override
  public boolean isCompacted()
  {
    return _fileMap.isCompacted();
  }

  @Override
  public String getSource()
  {
    return _fileMap.getSource();
  }

  @Override
  public boolean isPackaged()
  {
    return _fileMap.isPackaged();
  }

  @Override
  public Set<String> getPlatforms()
  {
    return _fileMap.getPlatforms();
  }

  @Override
  public Set<String> getLocales()
  {
    return _fileMap.getLocales();
  }

  @Override
  public boolean hasDuplicates()
  {
    return _fileMap.hasDuplicates();
  }

}
