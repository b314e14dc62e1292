package com.oracle.cie.gdr.dao.lbm;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The map from the components of a label (source) build to their top-level directories.
 */
public class LabelMap extends AbstractDataHandlerWrapper
{
   /**
    * @param dataHandler the root element
    */
   public LabelMap(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @return the labels holding the component's base files, empty if none
    */
   public List<String> getBaseLabels(String componentName, String componentVersion)
   {
      return getLabels(componentName, componentVersion, "base-label");
   }

   /**
    * @return the labels holding the component's extensions, empty if none
    */
   public List<String> getExtensionLabels(String componentName, String componentVersion)
   {
      return getLabels(componentName, componentVersion, "extension-label");
   }

   /**
    * Collects the values of every component child matching both name and version. Values from
    * several matching children are all kept, in the order found.
    */
   private List<String> getLabels(String componentName, String componentVersion, String kind)
   {
      List<String> labels = new ArrayList<String>();
      for (IDataHandler component : getDataHandler().getComplexValues("component"))
      {
         // componentName and componentVersion must not be null. A child lacking a name or version
         // attribute never matches.
         if (componentName.equals(component.getAttribute("name")) && componentVersion.equals(component.getAttribute("version")))
         {
            // The value is read as a String array; a child without this kind of label is skipped.
            String[] values = (String[]) component.getSimpleValue(kind);
            if (values != null)
               labels.addAll(Arrays.asList(values));
         }
      }
      return labels;
   }
}
