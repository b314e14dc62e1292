/*
 * Stand-in for the component info of the outside OPatch host API (oracle.glcm.opatch, not served
 * by any registry): what HomeOperationsFactory returns.
 */
package oracle.glcm.opatch.common.impl.install;

import java.util.Objects;

import oracle.glcm.opatch.common.api.install.ComponentInfo;

/**
 * A component by name, version and patch level; equal to another with the same three.
 */
public class ComponentInfoImpl implements ComponentInfo
{
   private final String _name;
   private final String _version;
   private final String _patchLevel;
   private final Integer _refCount;

   /**
    * @param refCount how many registry entries of the home the component stands for, or null
    */
   public ComponentInfoImpl(String name, String version, String patchLevel, Integer refCount)
   {
      _name = name;
      _version = version;
      _patchLevel = patchLevel;
      _refCount = refCount;
   }

   @Override
   public String getName()
   {
      return _name;
   }

   @Override
   public String getVersion()
   {
      return _version;
   }

   @Override
   public String getPatchLevel()
   {
      return _patchLevel;
   }

   @Override
   public boolean equals(Object o)
   {
      if (this == o)
      {
         return true;
      }
      if (o == null || o.getClass() != getClass())
      {
         return false;
      }
      ComponentInfoImpl that = (ComponentInfoImpl) o;
      return Objects.equals(_name, that._name) && Objects.equals(_version, that._version)
         && Objects.equals(_patchLevel, that._patchLevel);
   }

   @Override
   public int hashCode()
   {
      return Objects.hash(_name, _version, _patchLevel);
   }
}
