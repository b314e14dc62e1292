/*
 * Stand-in for the outside com.oracle.cie.dependency.mgmt.impl.ModuleImpl (not served by any
 * registry): only the members GDR calls.
 */
package com.oracle.cie.dependency.mgmt.impl;

import com.oracle.cie.dependency.mgmt.Dependency;
import com.oracle.cie.dependency.mgmt.LegalInformation;
import com.oracle.cie.dependency.mgmt.Module;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The content of a POM.
 */
public class ModuleImpl implements Module
{
   private final String _group;
   private String _name;
   private final String _version;
   private final String _type;
   private Properties _properties;
   private List<Dependency> _dependencies = new ArrayList<Dependency>();
   private LegalInformation _legalInformation;

   /**
    * @param type the packaging type
    */
   public ModuleImpl(String group, String name, String version, String type)
   {
      _group = group;
      _name = name;
      _version = version;
      _type = type;
   }

   @Override
   public String getGroup()
   {
      return _group;
   }

   @Override
   public String getName()
   {
      return _name;
   }

   @Override
   public void setName(String name)
   {
      _name = name;
   }

   @Override
   public String getVersionString()
   {
      return _version;
   }

   @Override
   public String getType()
   {
      return _type;
   }

   @Override
   public Properties getProperties()
   {
      return _properties;
   }

   @Override
   public void setProperties(Properties properties)
   {
      _properties = properties;
   }

   @Override
   public List<Dependency> getDependencies()
   {
      return _dependencies;
   }

   /**
    * Keeps the list itself (null is taken as none).
    */
   @Override
   public void setDependencies(List<Dependency> dependencies)
   {
      _dependencies = dependencies != null ? dependencies : new ArrayList<Dependency>();
   }

   @Override
   public LegalInformation getLegalInformation()
   {
      return _legalInformation;
   }

   @Override
   public void setLegalInformation(LegalInformation legalInformation)
   {
      _legalInformation = legalInformation;
   }
}
