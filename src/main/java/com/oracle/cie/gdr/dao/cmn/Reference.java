package com.oracle.cie.gdr.dao.cmn;

import java.util.Objects;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.common.dao.tree.TreeDataHandlerSpiImpl;

/**
 * A name and version that identify a piece of meta-data (a distribution, feature set, component,
 * ...). Two references are equal when their names and versions are, whatever their classes.
 */
public class Reference extends AbstractDataHandlerWrapper
{
   /** Namespace of the elements of stand-alone references. */
   public static final String NAMESPACE = "http://xmlns.oracle.com/cie/gdr/cmn";

   /**
    * @param dataHandler the element holding the name and version attributes
    */
   public Reference(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * Creates a stand-alone reference.
    *
    * @param name the name
    * @param version the version
    */
   public Reference(String name, String version)
   {
      this(name, version, null);
   }

   /**
    * Creates a stand-alone reference.
    *
    * @param name the name
    * @param version the version
    * @param classLoader the class loader of the data objects, may be null
    */
   public Reference(String name, String version, ClassLoader classLoader)
   {
      // Builds a fresh element in NAMESPACE, so the reference needs no enclosing document; name
      // and version are set on it afterwards.
      this(new TreeDataHandlerSpiImpl().createElement(NAMESPACE, "reference", classLoader));
      setName(name);
      setVersion(version);
   }

   /**
    * @return the name
    */
   public String getName()
   {
      return getStringAttribute("name");
   }

   /**
    * @param name the name
    */
   public void setName(String name)
   {
      setAttribute("name", name);
   }

   /**
    * @return the version
    */
   public String getVersion()
   {
      return getStringAttribute("version");
   }

   /**
    * @param version the version
    */
   public void setVersion(String version)
   {
      setAttribute("version", version);
   }

   @Override
   public boolean equals(Object obj)
   {
      if (this == obj)
      {
         return true;
      }
      // instanceof rather than getClass, so a QuickReference equals a plain Reference with the
      // same name and version.
      if (!(obj instanceof Reference))
      {
         return false;
      }
      Reference other = (Reference) obj;
      // Null-safe: two references that both lack a name and a version are equal.
      return Objects.equals(getName(), other.getName()) && Objects.equals(getVersion(), other.getVersion());
   }

   @Override
   public int hashCode()
   {
      // Hashes exactly the fields equals compares; change both together or hash sets and maps
      // break.
      return Objects.hash(getName(), getVersion());
   }
}
