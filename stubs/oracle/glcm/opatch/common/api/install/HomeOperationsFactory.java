/*
 * Stand-in for the outside oracle.glcm.opatch.common.api.install.HomeOperationsFactory (the OPatch
 * host API, not served by any registry): only the members GDR calls.
 */
package oracle.glcm.opatch.common.api.install;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oracle.glcm.opatch.common.api.ComponentCheckResult;
import oracle.glcm.opatch.common.api.PatchSubType;
import oracle.glcm.opatch.common.impl.install.ComponentInfoImpl;
import oracle.glcm.opatch.common.impl.install.InventoryComponentInfoImpl;
import oracle.glcm.opatch.common.impl.install.PatchInfoImpl;

/**
 * Creates the objects exchanged between the patching tool and the installer of a home.
 */
public class HomeOperationsFactory
{
   private static final HomeOperationsFactory _instance = new HomeOperationsFactory();

   /**
    * @return the factory
    */
   public static HomeOperationsFactory getInstance()
   {
      return _instance;
   }

   public ComponentInfo getComponentInfo(String name, String version)
   {
      return new ComponentInfoImpl(name, version, null, null);
   }

   /**
    * @param refCount how many registry entries of the home the component stands for
    */
   public ComponentInfo getComponentInfo(String name, String version, String patchLevel, Integer refCount)
   {
      return new ComponentInfoImpl(name, version, patchLevel, refCount);
   }

   public InventoryComponentInfo getInventoryComponentInfo(String name, String version, String patchLevel,
                                                           InventoryComponentInfo.Action action)
   {
      return new InventoryComponentInfoImpl(name, version, patchLevel, action, null);
   }

   /**
    * @param refCount how many registry entries of the home the component stands for
    */
   public InventoryComponentInfo getInventoryComponentInfo(String name, String version, String patchLevel,
                                                           InventoryComponentInfo.Action action, Integer refCount)
   {
      return new InventoryComponentInfoImpl(name, version, patchLevel, action, refCount);
   }

   /**
    * @param version the installer version
    * @param applySupported true if the installer can apply patches
    * @param rollbackSupported true if the installer can roll patches back
    */
   public VersionInfo getVersionInfo(String version, boolean applySupported, boolean rollbackSupported)
   {
      return new VersionInfo(version, applySupported, rollbackSupported);
   }

   public PatchInfo getPatchInfo(String patchId, String patchUpi, PatchSubType patchSubType,
                                 Map<ComponentInfo, ComponentCheckResult> patchComponents,
                                 Map<FileState, List<File>> affectedFiles, boolean rollBack, List<String> bugList,
                                 String description, List<String> preReqs, List<Locale> languages,
                                 List<InventoryComponentInfo> inventoryComponents, Calendar installDate)
   {
      return new PatchInfoImpl(patchId, patchUpi, patchSubType, patchComponents, affectedFiles, rollBack, bugList,
                               description, preReqs, languages, inventoryComponents, installDate);
   }
}
