package com.oracle.cie.gdr.dao.cpi;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

import java.util.List;

/**
 * The component info of a component in a repository (root "component-info"): the targets of its
 * file maps, telling which component archives (generic and targeted) the component consists of.
 */
public class ComponentInfo extends AbstractDataHandlerWrapper
{
   public ComponentInfo(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @return the file map targets of the component
    */
   public List<FileMapTarget> getFileMapTargets()
   {
      return getComplexValueWrappedList("file-map-target", FileMapTarget.class);
   }

   /**
    * @param targets the targets of the component's archives
    */
   public void setFileMapTargets(List<FileMapTarget> targets)
   {
      setComplexValueWrappedList("file-map-target", targets);
   }

   /**
    * @return true if the component has generic file maps, i.e. it lists no target or a target
    *         without platforms and locales, so that a generic component archive exists
    */
   public boolean isGeneric()
   {
      List<FileMapTarget> targets = getFileMapTargets();
      // A component with no targets at all is treated as generic.
      if (targets.isEmpty())
      {
         return true;
      }
      for (FileMapTarget target : targets)
      {
         // One target without platforms and locales is enough. A target with only platforms, or
         // only locales, is targeted: targets {linux} and {} make the component generic, {linux}
         // alone does not.
         if (target.getPlatforms().isEmpty() && target.getLocales().isEmpty())
         {
            return true;
         }
      }
      return false;
   }
}
