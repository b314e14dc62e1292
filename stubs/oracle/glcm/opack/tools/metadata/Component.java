/*
 * Stand-in for the outside oracle.glcm.opack.tools.metadata.Component (OPack, the patch packaging
 * tool; not served by any registry): only the members GDR reaches by reflection.
 */
package oracle.glcm.opack.tools.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A component a patch applies to, with the actions it takes on its files.
 */
public class Component
{
   private final String _name;
   private final String _version;
   private final String _patchLevel;
   private final String _optReq;
   private final List<PatchingAction> _actions = new ArrayList<PatchingAction>();

   Component(String name, String version, String patchLevel, String optReq)
   {
      _name = name;
      _version = version;
      _patchLevel = patchLevel;
      _optReq = optReq;
   }

   public void addPatchingAction(PatchingAction action)
   {
      _actions.add(action);
   }

   public String getName()
   {
      return _name;
   }

   public String getVersion()
   {
      return _version;
   }

   public String getPatchLevel()
   {
      return _patchLevel;
   }

   /**
    * @return R for a required component, O for an optional one
    */
   public String getOptReq()
   {
      return _optReq;
   }

   public List<PatchingAction> getPatchingActions()
   {
      return Collections.unmodifiableList(_actions);
   }
}
