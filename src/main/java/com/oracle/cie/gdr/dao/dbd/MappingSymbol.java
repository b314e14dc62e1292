package com.oracle.cie.gdr.dao.dbd;

import java.util.regex.Pattern;

/**
 * A symbol of a directory mapping: either a plain symbol name or a regular expression that
 * matches symbol names.
 */
public class MappingSymbol
{
   private final String _symbol;
   private final boolean _regex;

   /**
    * @param symbol the symbol, or the regular expression
    * @param regex true if the symbol is a regular expression
    */
   public MappingSymbol(String symbol, boolean regex)
   {
      _symbol = symbol;
      _regex = regex;
   }

   /**
    * @return the symbol, or the regular expression
    */
   public String getSymbol()
   {
      return _symbol;
   }

   /**
    * @return true if the symbol is a regular expression
    */
   public boolean isRegex()
   {
      return _regex;
   }

   /**
    * @param symbol a symbol name
    * @return true if the name is this symbol, or matches it as a whole when it is a regular expression
    */
   public boolean matches(String symbol)
   {
      // A null symbol or a null name never matches.
      if (_symbol == null || symbol == null)
      {
         return false;
      }
      // Pattern.matches needs the whole name to match, e.g. "lib.*" matches "libx" but "lib" does
      // not match "mylib". The expression is compiled on every call, and an invalid one throws
      // PatternSyntaxException here.
      return _regex ? Pattern.matches(_symbol, symbol) : _symbol.equals(symbol);
   }

   @Override
   public boolean equals(Object o)
   {
      if (this == o)
      {
         return true;
      }
      if (!(o instanceof MappingSymbol))
      {
         return false;
      }
      MappingSymbol that = (MappingSymbol) o;
      // A regular expression and a plain symbol with the same text are different symbols.
      return _regex == that._regex && (_symbol != null ? _symbol.equals(that._symbol) : that._symbol == null);
   }

   @Override
   public int hashCode()
   {
      // Uses the same two fields as equals, so equal symbols share a hash.
      return 31 * (_symbol != null ? _symbol.hashCode() : 0) + (_regex ? 1 : 0);
   }
}
