/*
 * Stand-in for the outside com.oracle.cie.dependency.mgmt.impl.DependencyImpl (not served by any
 * registry): only the members GDR calls.
 */
package com.oracle.cie.dependency.mgmt.impl;

import com.oracle.cie.dependency.mgmt.Dependency;

import java.util.Objects;

/**
 * A POM dependency; two are equal when all their parts are.
 */
public class DependencyImpl implements Dependency
{
   private final String _group;
   private final String _name;
   private final String _version;
   private final String _type;

   public DependencyImpl(String group, String name, String version, String type)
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
   public boolean equals(Object o)
   {
      if (!(o instanceof DependencyImpl))
         return false;
      DependencyImpl other = (DependencyImpl) o;
      return Objects.equals(_group, other._group) && Objects.equals(_name, other._name)
         && Objects.equals(_version, other._version) && Objects.equals(_type, other._type);
   }

   @Override
   public int hashCode()
   {
      return Objects.hash(_group, _name, _version, _type);
   }
}
