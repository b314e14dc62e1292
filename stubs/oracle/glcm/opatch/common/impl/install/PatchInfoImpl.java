/*
 * Stand-in for the patch info of the outside OPatch host API (oracle.glcm.opatch, not served by
 * any registry): what HomeOperationsFactory returns.
 */
package oracle.glcm.opatch.common.impl.install;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oracle.glcm.opatch.common.api.ComponentCheckResult;
import oracle.glcm.opatch.common.api.PatchSubType;
import oracle.glcm.opatch.common.api.install.ComponentInfo;
import oracle.glcm.opatch.common.api.install.FileState;
import oracle.glcm.opatch.common.api.install.InventoryComponentInfo;
import oracle.glcm.opatch.common.api.install.PatchInfo;

/**
 * The values of a patch, as given to the factory.
 */
public class PatchInfoImpl implements PatchInfo
{
   private final String _patchId;
   private final String _patchUpi;
   private final PatchSubType _patchSubType;
   private final Map<ComponentInfo, ComponentCheckResult> _patchComponents;
   private final Map<FileState, List<File>> _affectedFiles;
   private final boolean _rollBack;
   private final List<String> _bugList;
   private final String _description;
   private final List<String> _preReqs;
   private final List<Locale> _languages;
   private final List<InventoryComponentInfo> _inventoryComponents;
   private final Calendar _installDate;

   public PatchInfoImpl(String patchId, String patchUpi, PatchSubType patchSubType,
                        Map<ComponentInfo, ComponentCheckResult> patchComponents,
                        Map<FileState, List<File>> affectedFiles, boolean rollBack, List<String> bugList,
                        String description, List<String> preReqs, List<Locale> languages,
                        List<InventoryComponentInfo> inventoryComponents, Calendar installDate)
   {
      _patchId = patchId;
      _patchUpi = patchUpi;
      _patchSubType = patchSubType;
      _patchComponents = patchComponents;
      _affectedFiles = affectedFiles;
      _rollBack = rollBack;
      _bugList = bugList;
      _description = description;
      _preReqs = preReqs;
      _languages = languages;
      _inventoryComponents = inventoryComponents;
      _installDate = installDate;
   }

   @Override
   public String getPatchId()
   {
      return _patchId;
   }

   @Override
   public String getPatchUpi()
   {
      return _patchUpi;
   }

   @Override
   public PatchSubType getPatchSubType()
   {
      return _patchSubType;
   }

   @Override
   public Map<ComponentInfo, ComponentCheckResult> getPatchComponents()
   {
      return _patchComponents;
   }

   @Override
   public Map<FileState, List<File>> getAffectedFiles()
   {
      return _affectedFiles;
   }

   @Override
   public boolean isRollBack()
   {
      return _rollBack;
   }

   @Override
   public List<InventoryComponentInfo> getInventoryComponents()
   {
      return _inventoryComponents;
   }

   @Override
   public String getDescription()
   {
      return _description;
   }

   @Override
   public List<String> getBugList()
   {
      return _bugList;
   }

   @Override
   public List<String> getPreReqs()
   {
      return _preReqs;
   }

   @Override
   public List<Locale> getLanguages()
   {
      return _languages;
   }
}
