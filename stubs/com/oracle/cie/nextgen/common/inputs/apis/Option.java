/*
 * Stand-in for the outside com.oracle.cie.nextgen.common.inputs.apis.Option (not served by any
 * registry): only the members GDR calls.
 */
package com.oracle.cie.nextgen.common.inputs.apis;

/**
 * A command line option: a flag ({@code -name}) or a valued option ({@code -name value}).
 */
public class Option
{
   private final boolean _flag;
   private Object _value;

   /**
    * @param flag true for an option without a value
    */
   public Option(boolean flag)
   {
      _flag = flag;
   }

   public boolean isFlag()
   {
      return _flag;
   }

   /**
    * @return the value given (Boolean.TRUE for a flag that is given), or null
    */
   public Object getValue()
   {
      return _value;
   }

   public void setValue(Object value)
   {
      _value = value;
   }

   /**
    * @return true if the option was given
    */
   public boolean isValueSet()
   {
      return _value != null;
   }
}
