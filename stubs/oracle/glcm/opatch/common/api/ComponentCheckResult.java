/*
 * Stand-in for the outside oracle.glcm.opatch.common.api.ComponentCheckResult (the OPatch host
 * API, not served by any registry): only the members GDR calls.
 */
package oracle.glcm.opatch.common.api;

/**
 * The outcome of checking one patch component against a home, with a description.
 */
public class ComponentCheckResult
{
   private final PatchInventory.Component _component;
   private Result _result;
   private String _details;

   /**
    * @param component the checked component
    */
   public ComponentCheckResult(PatchInventory.Component component)
   {
      _component = component;
   }

   public PatchInventory.Component getComponent()
   {
      return _component;
   }

   /**
    * @return the outcome, null until it is set
    */
   public Result getResult()
   {
      return _result;
   }

   public void setResult(Result result)
   {
      _result = result;
   }

   /**
    * @return the description of the outcome, or null
    */
   public String getDetails()
   {
      return _details;
   }

   public void setDetails(String details)
   {
      _details = details;
   }

   /**
    * @return the component's name and version, the outcome and the description
    */
   @Override
   public String toString()
   {
      return (_component == null ? "" : _component.getName() + " " + _component.getVersion() + ": ") + _result
         + (_details == null ? "" : " (" + _details + ")");
   }
}
