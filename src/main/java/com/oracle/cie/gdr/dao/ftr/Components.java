package com.oracle.cie.gdr.dao.ftr;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.DataHandlerHelper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;

import java.util.List;

/**
 * The component list of a feature set. The component references are kept once read, so that the
 * installation state set on them lasts as long as this list.
 */
public class Components extends AbstractDataHandlerWrapper
{
   /**
    * Filled on the first read and kept, so every later call returns the same reference objects,
    * and the state set on them is not lost to fresh wrappers.
    */
   private List<ComponentReference> _componentReferences;

   /**
    * @param dataHandler the list's element
    */
   public Components(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @param componentReferences the references to list; references of another list are copied
    */
   public Components(List<ComponentReference> componentReferences)
   {
      // Creates the components element first, then writes one component child per reference into
      // it.
      this(FeatureSetHelper.getInstance().create("components"));
      DataHandlerHelper.setWrapperList(getDataHandler(), "component", componentReferences);
   }

   /**
    * @return the component references
    */
   public List<ComponentReference> getComponentReferences()
   {
      if (_componentReferences == null)
      {
         _componentReferences = getComplexValueWrappedList("component", ComponentReference.class);
      }
      return _componentReferences;
   }
}
