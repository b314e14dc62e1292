package com.oracle.cie.gdr.dao.cpi;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.ComponentInfoHelper;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The target (platforms and locales) of a group of file maps of a component, for which a
 * targeted component archive exists.
 */
public class FileMapTarget extends AbstractDataHandlerWrapper
{
   public FileMapTarget(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * Creates an empty target.
    */
   public FileMapTarget()
   {
      this(ComponentInfoHelper.getInstance().create("file-map-target"));
   }

   /**
    * @return the platforms of the target; empty if it is not platform specific
    */
   public Set<String> getPlatforms()
   {
      return getValues("platform");
   }

   /**
    * @return the locales of the target; empty if it is not locale specific
    */
   public Set<String> getLocales()
   {
      return getValues("locale");
   }

   /**
    * @param platforms the platforms of the target
    */
   public void setPlatforms(Set<String> platforms)
   {
      // The set must not be null. Values are stored in the set's iteration order.
      getDataHandler().setSimpleValue("platform", platforms.toArray(new String[0]));
   }

   /**
    * @param locales the locales of the target
    */
   public void setLocales(Set<String> locales)
   {
      getDataHandler().setSimpleValue("locale", locales.toArray(new String[0]));
   }

   private Set<String> getValues(String name)
   {
      // A LinkedHashSet keeps the stored order and drops duplicates.
      Set<String> values = new LinkedHashSet<String>();
      // Absent values give an empty set.
      String[] texts = (String[]) getDataHandler().getSimpleValue(name);
      if (texts != null)
      {
         for (String text : texts)
         {
            // Values are trimmed before being added, so " linux" and "linux" become a single entry
            // in the position where the first appears.
            values.add(text.trim());
         }
      }
      return values;
   }
}
