/*
 * Stand-in for the outside com.oracle.cie.common.dao.DataHandlerHelper (not served by any
 * registry): only the members GDR calls, plus the reflective wrapper creation the stand-in base
 * shares.
 */
package com.oracle.cie.common.dao;

import java.util.ArrayList;
import java.util.List;

/**
 * Static access to the wrapped children of a data handler.
 */
public class DataHandlerHelper
{
   private DataHandlerHelper()
   {
   }

   /**
    * @param parent the container, may be null
    * @return a new list of new wrappers over the children named {@code child}, empty if the
    *         container is null
    */
   public static <W> List<W> getWrapperList(IDataHandler parent, String child, Class<W> wrapperClass)
   {
      List<W> wrappers = new ArrayList<W>();
      if (parent != null)
      {
         for (IDataHandler handler : parent.getComplexValues(child))
         {
            wrappers.add(wrap(handler, wrapperClass));
         }
      }
      return wrappers;
   }

   /**
    * Replaces the children named {@code child} by the wrappers' elements; null removes them.
    */
   public static void setWrapperList(IDataHandler parent, String child,
                                     List<? extends AbstractDataHandlerWrapper> wrappers)
   {
      parent.setComplexValues(child, getDataHandlers(wrappers));
   }

   /**
    * Creates a wrapper through its public (IDataHandler) constructor.
    */
   static <W> W wrap(IDataHandler handler, Class<W> wrapperClass)
   {
      if (handler == null)
      {
         return null;
      }
      try
      {
         return wrapperClass.getConstructor(IDataHandler.class).newInstance(handler);
      }
      catch (ReflectiveOperationException e)
      {
         throw new IllegalStateException("Cannot create a " + wrapperClass.getName() + " wrapper", e);
      }
   }

   /**
    * @return the wrappers' handlers, null for a null list
    */
   static List<IDataHandler> getDataHandlers(List<? extends AbstractDataHandlerWrapper> wrappers)
   {
      if (wrappers == null)
      {
         return null;
      }
      List<IDataHandler> handlers = new ArrayList<IDataHandler>(wrappers.size());
      for (AbstractDataHandlerWrapper wrapper : wrappers)
      {
         handlers.add(wrapper.getDataHandler());
      }
      return handlers;
   }
}
