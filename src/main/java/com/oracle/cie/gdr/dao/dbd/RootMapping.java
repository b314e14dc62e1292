/*
 * Wraps a root-mapping data element, exposing its "symbol" values both as raw strings and as a
 * cached list of MappingSymbol objects, plus a mode attribute and a directory-map name held only
 * in memory. Both setSymbols overloads write to the data handler and keep that cache in step.
 */
package com.oracle.cie.gdr.dao.dbd;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.DistributionHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * This class describes the root mapping of a directory map.
 */
public class RootMapping extends AbstractDataHandlerWrapper {

  /**
   * Kept outside the data handler; Distribution sets it to the owning auxiliary map's name.
   */
  private String _directoryMapName;
  private List<MappingSymbol> _mappingSymbols;
  
  public RootMapping() {
    this(DistributionHelper.getInstance().create("root-mapping"));
  }

  public RootMapping(IDataHandler dataHandler) {
    super(dataHandler);
  }

  public String[] getSymbols() {
    return (String[])getDataHandler().getSimpleValue("symbol");
  }

  public MappingSymbol getMappingSymbol(String symbol, boolean isRegex) {
    return  new MappingSymbol(symbol, isRegex);
  }


  public List<MappingSymbol> getMappingSymbols() {
    // Built once on first call, so later direct data-handler edits are not seen here.
    if (_mappingSymbols == null) {
      _mappingSymbols = new ArrayList<MappingSymbol>();
      String[] symbols = getSymbols();
      if ((symbols != null) && (symbols.length > 0)) {
        for (String symbol : symbols) {
          // Stored symbols are always wrapped as non-regex.
          _mappingSymbols.add(getMappingSymbol(symbol, false));
        }
      }
    }
    return _mappingSymbols;
  }

  public void setSymbols(List<MappingSymbol> symbols)
  {
    String[] symbolArray = null;
    if (symbols != null) {
      // Copied so later edits to the caller's list leave the cache unchanged.
      _mappingSymbols = new ArrayList<MappingSymbol>(symbols);
      symbolArray = new String[symbols.size()];
      for (int x = 0; x < symbols.size(); x++) {
        symbolArray[x] = symbols.get(x).getSymbol();
      }
    }
    else {
      _mappingSymbols = null;
    }
    getDataHandler().setSimpleValue("symbol", symbolArray);
  }

  public void setSymbols(String[] symbols) {
    // Cleared so the next getMappingSymbols rebuilds from the new array.
    _mappingSymbols = null;
    getDataHandler().setSimpleValue("symbol", symbols);
  }

  public String getMode() {
    return getStringAttribute("mode");
  }

  public void setMode(String mode) {
    setAttribute("mode", mode);
  }

  public String getDirectoryMapName() {
     return _directoryMapName;
  }

  public void setDirectoryMapName(String directoryMapName) {
     _directoryMapName = directoryMapName;
  }

}
