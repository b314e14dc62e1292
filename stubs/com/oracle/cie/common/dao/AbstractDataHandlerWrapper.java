/*
 * Stand-in for the outside com.oracle.cie.common.dao.AbstractDataHandlerWrapper (not served by any
 * registry): only the members GDR's data objects call.
 */
package com.oracle.cie.common.dao;

import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

/**
 * Base of the data objects: a live view of one element through its {@link IDataHandler}.
 * List getters return new lists of new wrappers; each wrapper reads and writes its element.
 */
public abstract class AbstractDataHandlerWrapper
{
   private static DatatypeFactory _datatypeFactory;

   private final IDataHandler _dataHandler;

   protected AbstractDataHandlerWrapper(IDataHandler dataHandler)
   {
      _dataHandler = dataHandler;
   }

   /**
    * @return the backing handler
    */
   public IDataHandler getDataHandler()
   {
      return _dataHandler;
   }

   /**
    * @return the attribute's value, or null if it is absent
    */
   protected String getStringAttribute(String name)
   {
      return _dataHandler.getAttribute(name);
   }

   /**
    * @return the attribute as a boolean, false if it is absent
    */
   protected boolean getBooleanAttribute(String name)
   {
      return Boolean.parseBoolean(_dataHandler.getAttribute(name));
   }

   /**
    * @return the xsd:dateTime attribute, or null if it is absent
    */
   protected Calendar getCalendarAttribute(String name)
   {
      String value = _dataHandler.getAttribute(name);
      return value == null ? null : getDatatypeFactory().newXMLGregorianCalendar(value.trim()).toGregorianCalendar();
   }

   /**
    * Sets the attribute: a Calendar as xsd:dateTime, anything else as its string; null removes it.
    */
   protected void setAttribute(String name, Object value)
   {
      String text = null;
      if (value instanceof Calendar)
      {
         Calendar calendar = (Calendar) value;
         GregorianCalendar gregorian;
         if (calendar instanceof GregorianCalendar)
         {
            gregorian = (GregorianCalendar) calendar;
         }
         else
         {
            gregorian = new GregorianCalendar(calendar.getTimeZone());
            gregorian.setTimeInMillis(calendar.getTimeInMillis());
         }
         text = getDatatypeFactory().newXMLGregorianCalendar(gregorian).toXMLFormat();
      }
      else if (value != null)
      {
         text = String.valueOf(value);
      }
      _dataHandler.setAttribute(name, text);
   }

   /**
    * @return a new list of new wrappers over the children named {@code name}, never null
    */
   protected <W> List<W> getComplexValueWrappedList(String name, Class<W> wrapperClass)
   {
      return DataHandlerHelper.getWrapperList(_dataHandler, name, wrapperClass);
   }

   /**
    * Replaces the children named {@code name} by the wrappers' elements; null removes them.
    */
   protected void setComplexValueWrappedList(String name, List<? extends AbstractDataHandlerWrapper> wrappers)
   {
      DataHandlerHelper.setWrapperList(_dataHandler, name, wrappers);
   }

   /**
    * @return a wrapper over the first child named {@code name}, or null
    */
   protected <W> W getSingleOccuranceComplexValueWrapped(String name, Class<W> wrapperClass)
   {
      return getSingleOccuranceComplexValueWrapped(name, wrapperClass, false);
   }

   /**
    * @return a wrapper over the first child named {@code name}; with {@code create} an empty child
    *         is added when it is missing, otherwise null then
    */
   protected <W> W getSingleOccuranceComplexValueWrapped(String name, Class<W> wrapperClass, boolean create)
   {
      return DataHandlerHelper.wrap(_dataHandler.getComplexValue(name, create), wrapperClass);
   }

   /**
    * Replaces the child named {@code name} by the wrapper's element; null removes it.
    */
   protected void setSingleOccuranceComplexValueWrapped(String name, AbstractDataHandlerWrapper wrapper)
   {
      _dataHandler.setComplexValues(name, wrapper == null ? null
         : Collections.singletonList(wrapper.getDataHandler()));
   }

   /**
    * @return the first child named {@code name}, or null
    */
   protected IDataHandler getSingleOccuranceComplexValue(String name)
   {
      return _dataHandler.getComplexValue(name, false);
   }

   /**
    * @return the first child named {@code name}; with {@code create} an empty child is added when
    *         it is missing, otherwise null then
    */
   protected IDataHandler getSingleOccuranceComplexValue(String name, boolean create)
   {
      return _dataHandler.getComplexValue(name, create);
   }

   /**
    * @return the class loader recorded in the handler, may be null
    */
   protected ClassLoader getObjectClassLoader()
   {
      return _dataHandler.getClassLoader();
   }

   private static synchronized DatatypeFactory getDatatypeFactory()
   {
      if (_datatypeFactory == null)
      {
         try
         {
            _datatypeFactory = DatatypeFactory.newInstance();
         }
         catch (DatatypeConfigurationException e)
         {
            throw new IllegalStateException(e);
         }
      }
      return _datatypeFactory;
   }
}
