/*
 * Stand-in for the outside oracle.glcm.opatch.common.impl.install.InventoryComponentInfoImpl (the
 * OPatch host API, not served by any registry): only the members GDR calls.
 */
package oracle.glcm.opatch.common.impl.install;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import oracle.glcm.opatch.common.api.ComponentCheckResult;
import oracle.glcm.opatch.common.api.install.FileState;
import oracle.glcm.opatch.common.api.install.InventoryComponentInfo;

/**
 * A component of a home that a patch changes, adds or removes. Equal to another with the same
 * name, version, patch level and action.
 */
public class InventoryComponentInfoImpl extends ComponentInfoImpl implements InventoryComponentInfo
{
   private final Action _action;
   private ComponentCheckResult _componentCheckResult;
   private final Map<FileState, List<File>> _affectedFiles = new EnumMap<FileState, List<File>>(FileState.class);
   private final Map<File, File> _backupFiles = new LinkedHashMap<File, File>();

   public InventoryComponentInfoImpl(String name, String version, String patchLevel, Action action,
                                     Integer refCount)
   {
      super(name, version, patchLevel, refCount);
      _action = action;
   }

   @Override
   public Action getAction()
   {
      return _action;
   }

   @Override
   public ComponentCheckResult getComponentCheckResult()
   {
      return _componentCheckResult;
   }

   @Override
   public void setComponentCheckResult(ComponentCheckResult result)
   {
      _componentCheckResult = result;
   }

   @Override
   public void addAffectedFile(FileState state, File file)
   {
      List<File> files = _affectedFiles.get(state);
      if (files == null)
      {
         files = new ArrayList<File>();
         _affectedFiles.put(state, files);
      }
      if (!files.contains(file))
      {
         files.add(file);
      }
   }

   @Override
   public Map<FileState, List<File>> getAffectedFiles()
   {
      return _affectedFiles;
   }

   @Override
   public Map<File, File> getBackupFiles()
   {
      return _backupFiles;
   }

   @Override
   public boolean equals(Object o)
   {
      return super.equals(o) && _action == ((InventoryComponentInfoImpl) o)._action;
   }

   @Override
   public int hashCode()
   {
      return 31 * super.hashCode() + Objects.hashCode(_action);
   }
}
