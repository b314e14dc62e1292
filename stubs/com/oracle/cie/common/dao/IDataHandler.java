/*
 * Stand-in for the outside com.oracle.cie.common.dao.IDataHandler (not served by any registry):
 * the members GDR and the stand-in wrapper base call. The only implementation is the DOM-backed
 * com.oracle.cie.common.dao.tree.TreeDataHandler.
 */
package com.oracle.cie.common.dao;

import java.util.List;

/**
 * One element of a data document. Child lookups are by local name; children created through a
 * handler take the namespace of their parent.
 */
public interface IDataHandler
{
   /**
    * @return the texts of all child elements named {@code name} as a {@code String[]}, or null if
    *         there are none
    */
   Object getSimpleValue(String name);

   /**
    * Replaces all child elements named {@code name} by one element per value of a
    * {@code String[]} (or any array or single value); null removes them all.
    */
   void setSimpleValue(String name, Object value);

   /**
    * @return a deep copy of this element, detached in a document of its own
    */
   IDataHandler copy();

   /**
    * Adds the child's element under this one, after the last child named {@code name}.
    */
   void addComplexValue(String name, IDataHandler child);

   /**
    * @return the bound object of this element (a stringsubs definition over it)
    */
   Object getObject();

   /**
    * @return the attribute's value, or null if it is absent
    */
   String getAttribute(String name);

   /**
    * Sets the attribute; null removes it.
    */
   void setAttribute(String name, String value);

   /**
    * @return a new list of new handlers over the child elements named {@code name}
    */
   List<IDataHandler> getComplexValues(String name);

   /**
    * Replaces all child elements named {@code name} by the given handlers' elements; null removes
    * them all.
    */
   void setComplexValues(String name, List<IDataHandler> children);

   /**
    * @return the first child element named {@code name}, or null; with {@code create} an empty one
    *         is added when it is missing
    */
   IDataHandler getComplexValue(String name, boolean create);

   /**
    * @return the class loader the document was read or created with, may be null
    */
   ClassLoader getClassLoader();
}
