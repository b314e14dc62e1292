package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

import java.util.Objects;

/**
 * A variable a component defines, either in its own namespace or (if global) for all components.
 */
public class Variable extends AbstractDataHandlerWrapper
{
   public Variable(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @return the variable name
    */
   public String getName()
   {
      return getStringAttribute("name");
   }

   /**
    * @return the variable value, or null
    */
   public String getValue()
   {
      return getStringAttribute("value");
   }

   /**
    * @param value the variable value; null removes it
    */
   public void setValue(String value)
   {
      setAttribute("value", value);
   }

   /**
    * @return true if the variable is shared by all components rather than kept in the namespace
    *         of its component
    */
   public boolean isGlobal()
   {
      return getBooleanAttribute("global");
   }

   /**
    * @param variable another variable, may be null
    * @return true if the other variable has the same name, value and scope
    */
   public boolean isVariableEqual(Variable variable)
   {
      // The resolved value is not compared, so two variables resolved differently still count as
      // equal. Two null names or values count as equal.
      return (variable != null) && Objects.equals(getName(), variable.getName()) &&
             Objects.equals(getValue(), variable.getValue()) && (isGlobal() == variable.isGlobal());
   }

   /**
    * @return true once the value of the variable was resolved for an installation
    */
   public boolean isValueResolved()
   {
      // Only presence counts, so an empty resolved value still means resolved.
      return getStringAttribute("resolved-value") != null;
   }

   /**
    * @param resolvedValue the value of the variable resolved for an installation, its references
    *           to other variables replaced
    */
   public void setResolvedValue(String resolvedValue)
   {
      // Passing null removes the attribute, so isValueResolved returns false again.
      setAttribute("resolved-value", resolvedValue);
   }
}
