/*
 * Stand-in for the outside com.oracle.cie.nextgen.common.inputs.dao.variables.VariableDao (not served
 * by any registry): only the members GDR calls.
 */
package com.oracle.cie.nextgen.common.inputs.dao.variables;

import java.util.Objects;

/**
 * A product variable: its name and the key of its help text. Two variables are equal when their
 * names are.
 */
public class VariableDao
{
   private final String _name;
   private final String _helpId;

   public VariableDao(String name, String helpId)
   {
      _name = name;
      _helpId = helpId;
   }

   public String getName()
   {
      return _name;
   }

   /**
    * @return the key of the variable's help text in the product's resource bundle, or null
    */
   public String getHelpId()
   {
      return _helpId;
   }

   @Override
   public boolean equals(Object o)
   {
      return o instanceof VariableDao && Objects.equals(_name, ((VariableDao) o)._name);
   }

   @Override
   public int hashCode()
   {
      return Objects.hashCode(_name);
   }
}
