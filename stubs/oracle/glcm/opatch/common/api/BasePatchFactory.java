/*
 * Stand-in for the outside oracle.glcm.opatch.common.api.BasePatchFactory (the OPatch host API,
 * not served by any registry): only the members GDR calls.
 */
package oracle.glcm.opatch.common.api;

import oracle.glcm.opatch.common.impl.PatchFactoryImpl;

/**
 * Base of the patch factories; gives access to the factory in use.
 */
public abstract class BasePatchFactory implements PatchFactory
{
   /**
    * @return the patch factory
    */
   public static PatchFactory instance()
   {
      return PatchFactoryImpl.instance();
   }

   @Override
   public PatchCheckResults getPatchCheckResults(Patch patch)
   {
      return new PatchCheckResults(patch);
   }

   @Override
   public ComponentCheckResult createComponentCheckResult(PatchInventory.Component component)
   {
      return new ComponentCheckResult(component);
   }
}
