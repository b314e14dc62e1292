package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.ComponentHelper;

import java.util.List;

/**
 * A stand-alone string substitution definition, the input of the string substitution engine:
 * components referring to groups of files, the groups, and the change pairs.
 */
public class StringsubsDefinition extends AbstractDataHandlerWrapper
{
   public StringsubsDefinition(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @param name the name of the component the definition is made for
    * @param version the version of the component the definition is made for
    */
   public StringsubsDefinition(String name, String version)
   {
      // The element is built through the default helper; name and version are stored as given.
      this(ComponentHelper.getInstance().create("stringsubs-definition"));
      setAttribute("name", name);
      setAttribute("version", version);
   }

   /**
    * @param components the components of the definition
    */
   public void setComponents(List<StringsubsComponent> components)
   {
      setComplexValueWrappedList("component", components);
   }

   /**
    * @param groups the groups of files of the definition
    */
   public void setGroups(List<StringsubsGroup> groups)
   {
      setComplexValueWrappedList("group", groups);
   }

   /**
    * @param changePairs the "change-pairs" element holding the change pairs; null removes it
    */
   public void setChangePairs(IDataHandler changePairs)
   {
      // Present change-pairs are cleared first, so repeated calls leave at most one element, and
      // null leaves none.
      setComplexValueWrappedList("change-pairs", null);
      if (changePairs != null)
      {
         // The change pairs have no wrapper class, so the raw handler is added directly.
         getDataHandler().addComplexValue("change-pairs", changePairs);
      }
   }
}
