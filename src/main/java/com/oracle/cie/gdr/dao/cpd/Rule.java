package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

/**
 * A rule that decides whether an entry of a component definition is used.
 */
public class Rule extends AbstractDataHandlerWrapper
{
   public Rule(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @return the kind of evaluation (e.g. a jar version check)
    */
   public String getEval()
   {
      // How arg1 and arg2 are interpreted depends on eval; this class passes all three through as
      // raw strings.
      return getStringAttribute("eval");
   }

   /**
    * @return the first argument of the evaluation (e.g. the jar whose version is checked), or null
    */
   public String getArg1()
   {
      return getStringAttribute("arg1");
   }

   /**
    * @return the second argument of the evaluation, or null
    */
   public String getArg2()
   {
      // Only arg2 has a setter, so arg2 is the only part of a rule that can be rewritten.
      return getStringAttribute("arg2");
   }

   /**
    * @param arg2 the second argument of the evaluation; null removes it
    */
   public void setArg2(String arg2)
   {
      setAttribute("arg2", arg2);
   }
}
