/*
 * Stand-in for the outside com.oracle.cie.nextgen.common.inputs.helpers.InputHandler (not served by
 * any registry): hands out the inputs of the running installer session.
 */
package com.oracle.cie.nextgen.common.inputs.helpers;

import com.oracle.cie.nextgen.common.inputs.apis.Inputs;

public class InputHandler
{
   private static Inputs _inputs;

   /**
    * @return the inputs of the session, created on first use
    */
   public static synchronized Inputs getInputs()
   {
      if (_inputs == null)
         _inputs = new Inputs();
      return _inputs;
   }
}
