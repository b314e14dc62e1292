/*
 * Stand-in for the options of the outside com.oracle.cie.nextgen.common.inputs.apis.Inputs (not
 * served by any registry): only the members GDR calls.
 */
package com.oracle.cie.nextgen.common.inputs.apis;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The options valid for an operation mode, given or not.
 */
public class Options
{
   private final Map<String, Option> _validOptions = new LinkedHashMap<String, Option>();

   /**
    * @return each valid option by name
    */
   public Map<String, Option> getValidOptions()
   {
      return _validOptions;
   }
}
