/*
 * Stand-in for the outside oracle.glcm.opatch.common.impl.PatchInventoryImpl (the OPatch host
 * API, not served by any registry): only the members GDR calls.
 */
package oracle.glcm.opatch.common.impl;

import java.util.ArrayList;
import java.util.List;

import oracle.glcm.opatch.common.api.PatchInventory;
import oracle.glcm.opatch.common.impl.install.ComponentInfoImpl;

/**
 * The inventory of one patch: the components it applies to and the bugs it fixes.
 */
public class PatchInventoryImpl implements PatchInventory
{
   /** The option string of a component the patch does not require. */
   static final String OPTIONAL = "O";

   private final List<PatchInventory.Component> _components = new ArrayList<PatchInventory.Component>();
   private final List<PatchInventory.Bug> _bugs = new ArrayList<PatchInventory.Bug>();

   public PatchInventoryImpl()
   {
   }

   @Override
   public List<PatchInventory.Bug> getBugs()
   {
      return new ArrayList<PatchInventory.Bug>(_bugs);
   }

   /**
    * @return the components of the patch, in the order of its metadata
    */
   List<PatchInventory.Component> getComponents()
   {
      return new ArrayList<PatchInventory.Component>(_components);
   }

   void addComponent(PatchInventory.Component component)
   {
      _components.add(component);
   }

   void addBug(String number, String description)
   {
      _bugs.add(new BugImpl(number, description));
   }

   /**
    * A component of the patch.
    */
   public class ComponentImpl extends ComponentInfoImpl implements PatchInventory.Component
   {
      private final String _optString;

      /**
       * @param name the component name
       * @param version the component version
       * @param patchLevel the patch level the patch brings, may be null or empty
       * @param optString "O" if the component is optional; anything else means required
       */
      public ComponentImpl(String name, String version, String patchLevel, String optString)
      {
         super(name, version, patchLevel, null);
         _optString = optString;
      }

      @Override
      public Boolean isRequired()
      {
         return !OPTIONAL.equalsIgnoreCase(_optString);
      }
   }

   private static class BugImpl implements PatchInventory.Bug
   {
      private final String _number;
      private final String _description;

      BugImpl(String number, String description)
      {
         _number = number;
         _description = description;
      }

      @Override
      public String getNumber()
      {
         return _number;
      }

      @Override
      public String getDescription()
      {
         return _description;
      }
   }
}
