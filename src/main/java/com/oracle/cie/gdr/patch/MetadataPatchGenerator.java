/*
 * Builds an opack metadata patch by calling the opack tools classes only through reflection, by
 * class name. createMetaDataPatch collects bug numbers from the distribution infos. It optionally
 * adds component patching actions built from the carb diffs and a maintenance alias object parsed
 * from two encoded strings. It passes all of them as a growing argument list to
 * PatchGenerator.buildMetadataPatch. The argument-type list and the argument list are built in
 * parallel, so the buildMetadataPatch signature that is looked up depends on which optional parts
 * were produced. One lazily created instance is shared, and it holds a logger and the fixed
 * version string used for copy actions.
 */
package com.oracle.cie.gdr.patch;

import com.oracle.cie.common.ReflectionHelper;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.carbdiff.CarbDiff;
import com.oracle.cie.gdr.carbdiff.CarbDiffGenerator;
import com.oracle.cie.gdr.carbdiff.Strategy;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.FileMap;
import com.oracle.cie.gdr.dao.nfo.Bug;
import com.oracle.cie.gdr.dao.nfo.InstallerDistributionInfo;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.gdr.utils.MaintenanceAliasUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MetadataPatchGenerator
{
   private Logger _log = Logger.getLogger(MetadataPatchGenerator.class.getName());      
   
   /**
    * Created on the first getInstance call and returned unchanged by every later call.
    */
   private static MetadataPatchGenerator _instance ;
   
   /**
    * Fully qualified opack tools class names, resolved at call time by ReflectionHelper or
    * Class.forName; if a class cannot be loaded, the exception is wrapped in GdrException by the
    * calling method.
    */
   private static String OPACK_METADATA_FACTORY_CLASS = "oracle.glcm.opack.tools.metadata.MetadataFactory" ;
   private static String OPACK_METADATA_COMPONENT_CLASS = "oracle.glcm.opack.tools.metadata.Component" ;
   private static String OPACK_METADATA_PATCHING_JAR_ACTION = "oracle.glcm.opack.tools.metadata.PatchingAction" ;
   private static String OPACK_METADATA_MAINTENANCE_ALIAS = "oracle.glcm.opack.tools.metadata.MaintenanceAlias" ;
   private static String OPACK_METADATA_MAINTENANCE_ALIAS_INFO = "oracle.glcm.opack.tools.metadata.MaintenanceAliasInfo" ;
   private static String OPACK_METADATA_MAINTENANCE_ALIAS_MAP = "oracle.glcm.opack.tools.metadata.MaintenanceAliasMap" ;
   private static String OPACK_PATCH_GENERATOR = "oracle.glcm.opack.tools.PatchGenerator" ;
   
   /**
    * Passed as the second argument of every createCopyAction call in getComponentPatchingActions.
    */
   private String _version = "1.0" ;
      
   private MetadataPatchGenerator ()
   {
      
   }
   
   public static MetadataPatchGenerator getInstance()
   {
      if ( null == _instance )
         _instance = new MetadataPatchGenerator() ;
      return _instance ;
   }
   
   
 /**
     * Create a metadata patch.  May return null. If not null, the created patch will be in
     * the directory specified by outputDir.
     * @param outputDir - The directory which the patch will be written to
     * @param dInfos - Distribution info objects
     * @param carbDiffGen - CarbDiffGenerator maintained in regeneration process, or null if no
     *        component patching actions are to be added.
     * @param maintenanceAlias - Actions with maintenance alias values, or null/empty if there are none.
     *                 Format <AddOrRemove>:<Attributes>.
     *                 Attributes applied during add action:
     *                 MaintenanceAliasKey (String)
     *                 Product (String)
     *                 BundleType (String)
     *                 Version (String)
     *                 Timestamp (String)
     *                 PatchType (String)
     *                 PatchLevel (String, optional)
     * @param maintenanceAliasMappings - Actions with maintenance alias mappings.
     * @return File - Archive patch path
     * @exception GdrException wraps all exception thrown.
     */
    public File createMetaDataPatch(File outputDir, List<InstallerDistributionInfo> dInfos, 
     CarbDiffGenerator carbDiffGen, String maintenanceAlias, String maintenanceAliasMappings) 
        throws GdrException
    {
      // Stays null when buildMetadataPatch returns null, which is why the result may be null.
      File             patch  = null;

      Map<String, String> bugs = getBugList(dInfos);
    
      // argTypes holds Class objects and args holds the matching values, in the same order; the
      // two lists must stay the same length because argTypes selects the buildMetadataPatch
      // overload. For example, carb diffs with no alias give the signature (Map, File, List).
      List<Object> argTypes = new ArrayList<Object>();
      argTypes.add(Map.class);
      argTypes.add(File.class);
      
      List<Object> args = new ArrayList<Object>();
      args.add(bugs);
      args.add(outputDir);
      
      try 
      {
         // The component list is appended only when it is non-empty, so an empty diff list keeps
         // the two-argument (Map, File) signature.
         if (carbDiffGen != null) 
         {
            List<Object> componentList = new ArrayList<Object>(getComponentPatchingActions(carbDiffGen));
            if (!componentList.isEmpty())
            {
               argTypes.add(List.class);
               args.add(componentList);
            }
         }
         // An alias is added only when both strings parse; if the mappings string is null or
         // empty, getMaintenanceAliasInformation returns null and the alias argument is left out.
         if (!StringUtil.isNullOrEmpty(maintenanceAlias))
         {
            Object ma = getMaintenanceAliasInformation(maintenanceAlias, maintenanceAliasMappings);
            if (ma != null)
            {
               // The parameter type is loaded by name because the MaintenanceAlias class is known
               // only at runtime.
               argTypes.add(Class.forName(OPACK_METADATA_MAINTENANCE_ALIAS));
               args.add(ma);
            }
         }
         // Gets the generator through its static no-argument getInstance method.
         Object patchGenerator = ReflectionHelper.processStaticMethod(OPACK_PATCH_GENERATOR, "getInstance", null, null, null);

         // toArray(new Class[0]) works only because every element added to argTypes is a Class.
         patch = (File)ReflectionHelper.process(OPACK_PATCH_GENERATOR, patchGenerator, "buildMetadataPatch", argTypes.toArray(new Class[0]), args.toArray());
         if ( null != patch && patch.exists() )
            _log.finest( "Metadata patch generated in the following location: " + patch.getAbsolutePath() );
      }
      catch (Exception e)
      {
         // Every failure is wrapped here, including GdrExceptions raised by the helper methods, so
         // their messages gain this prefix.
         throw new GdrException("Unable to generate metadata patch due to the following cause: " + e.getMessage(), e);
      }
      return patch;

   }

    /**
     * @param maintenanceAliasList Incoming action list with parameters. Format
     *        <AddOrRemove>:<Attributes>. Attributes applied during add action:
     *        MaintenanceAliasKey (String), Product (String), BundleType
     *        (String), Version (String), Timestamp (String), PatchType (String),
     *        PatchLevel (String, optional)
     * @param maintenanceAliasMappings Incoming action list with parameters.
     *        Format <AddOrRemove>:<MaintenanceAliasKey>:<ArtifactType>:<Artifacts>
     *        where each artifact consists of two values
     * @return The maintenance alias object prepared for maintenance alias metadata processing,
     *         or null if either list is not specified
     * @throws GdrException in case of issues with preparing the data for maintenance alias
     */
   private Object getMaintenanceAliasInformation(String maintenanceAliasList, String maintenanceAliasMappings) throws GdrException
   {
      // Called outside the try block, so a factory failure reaches the caller directly and is not
      // logged by the catch at the end.
      Object metaDataFactory = getMetadataFactory();
      Object maintenanceAlias = null;
      
      try
      {
         if (maintenanceAliasList != null && !maintenanceAliasList.isEmpty())
         {
   
            // String.split treats ACTION_SEPARATOR as a regular expression; at most three actions
            // are accepted.
            String actionList[] = maintenanceAliasList.trim().split(MaintenanceAliasUtils.ACTION_SEPARATOR);
            try
            {
               // Input made only of separators splits into zero entries, and more than three
               // actions are also rejected; both cases reach the format error below.
               if (actionList.length != 0 && actionList.length <= 3)
               {
                  for (String actionString:actionList)
                  {
                     // If an action has no ATTRIBUTE_SEPARATOR, indexOf returns -1 and substring
                     // throws, which the IndexOutOfBoundsException handler below reports.
                     String action = actionString.substring(0, actionString.indexOf(MaintenanceAliasUtils.ATTRIBUTE_SEPARATOR));
   
                     MaintenanceAliasUtils.ActionType actionType = MaintenanceAliasUtils.ActionType.getEnum(action);
                     if (actionType == null)
                     {
                        String message = "Undefined action: " + action + " found in " + MaintenanceAliasUtils.MAINTENANCE_ALIAS_PROPERTY;
                        _log.severe(message);
                        throw new GdrException(message);
                     }
      
                     // Everything after the action name is split into alias entries, and each
                     // entry becomes one MaintenanceAliasInfo.
                     String maList[] = actionString.substring(actionString.indexOf(MaintenanceAliasUtils.ATTRIBUTE_SEPARATOR) + 1).split(MaintenanceAliasUtils.ARTIFACT_SEPARATOR);
                     for ( String maString: maList)
                     {
                        String attributes[] = maString.split(MaintenanceAliasUtils.ATTRIBUTE_SEPARATOR);
                        // Each entry needs six or seven fields even for delete actions, which use
                        // only the key. For example, the fields key, product, bundleType, version,
                        // timestamp and patchType give six attributes and an empty patch level.
                        if (attributes.length > 7 || attributes.length < 6)
                        {
                           String message = "The " + MaintenanceAliasUtils.MAINTENANCE_ALIAS_PROPERTY + " format is incorrect. Length: " + attributes.length + " value: " + Arrays.toString(attributes);
                           _log.severe(message);
                           throw new GdrException(message);
                        }
      
                        // the product family is always fmw
                        String productFamily = "fmw";
                        // Stays empty unless a seventh field is present.
                        String patchLevel = "";
   
                        String maintenanceAliasKey = attributes[0];
                        // Fixed placeholder values are used for delete actions; add actions
                        // overwrite them with fields 1 to 5.
                        String product = "Product";
                        String bundleType = "BundleType";
                        String version = "Version";
                        String timestamp = "Timestamp";
                        String patchType = "Patch";
                        if (!actionType.isDelete())
                        {
                           product = attributes[1];
                           bundleType = attributes[2];
                           version = attributes[3];
                           timestamp = attributes[4];
                           patchType = attributes[5];
                           if (attributes.length == 7) {
                              patchLevel = attributes[6];
                           }
      
                        }
                        // The single MaintenanceAlias container is created on the first entry and
                        // shared by every info and every later mapping.
                        if (maintenanceAlias == null)
                           maintenanceAlias = ReflectionHelper.process(OPACK_METADATA_FACTORY_CLASS, metaDataFactory, "createMaintenanceAlias", null, null);
                        // Argument order follows createMaintenanceAliasInfo: action short name,
                        // key, patch level, product, family, bundle type, version, timestamp,
                        // patch type. The patch level comes before the product.
                        Object maInfo = ReflectionHelper.process(OPACK_METADATA_FACTORY_CLASS, metaDataFactory, "createMaintenanceAliasInfo", 
                           new Class[]{String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class}, 
                           new Object[]{actionType.getShortName(), maintenanceAliasKey, patchLevel, product, productFamily, bundleType, version, timestamp, patchType});
                        ReflectionHelper.process(OPACK_METADATA_MAINTENANCE_ALIAS, maintenanceAlias, "addMaintenanceAliasInfo", new Class[]{Class.forName(OPACK_METADATA_MAINTENANCE_ALIAS_INFO)}, new Object[]{maInfo});
                     }
                  }
               }
               else
               {
                  String message = "Unable to generate the maintenance alias information, incorrect format for " + MaintenanceAliasUtils.MAINTENANCE_ALIAS_PROPERTY;
                  _log.severe(message);
                  throw new GdrException(message);
               }
            }
            catch (IndexOutOfBoundsException e)
            {
               String message = "Unable to generate maintenance alias information, invalid format for " + MaintenanceAliasUtils.MAINTENANCE_ALIAS_PROPERTY + " value: " + Arrays.toString(actionList);
               _log.severe(message);
               throw new GdrException(message, e);
            }
         }
         else
         {
            // No alias list means no alias at all, so the caller leaves out the alias argument.
            _log.warning(MaintenanceAliasUtils.MAINTENANCE_ALIAS_PROPERTY + " information was not specified.");
            return null;
         }
         
         // Parse maintenance alias mapping
         Object maintenanceAliasMap = null;
         // The mappings string is required too; if it is missing, the alias already built above is
         // discarded and null is returned.
         if (maintenanceAliasMappings != null && !maintenanceAliasMappings.isEmpty())
         {
   
            // Unlike the alias list, the number of mapping actions is not limited; each action has
            // the form action, key, artifact type, artifacts.
            String actionList[] = maintenanceAliasMappings.trim().split(MaintenanceAliasUtils.ACTION_SEPARATOR);
            for (String actionString:actionList)
            {
               try
               {
                  // Each step takes the text before the next ATTRIBUTE_SEPARATOR and then drops it
                  // from actionString, so later steps see only the rest.
                  String action = actionString.substring(0, actionString.indexOf(MaintenanceAliasUtils.ATTRIBUTE_SEPARATOR));
                  actionString = actionString.substring(actionString.indexOf(MaintenanceAliasUtils.ATTRIBUTE_SEPARATOR) + 1);
                  MaintenanceAliasUtils.ActionType actionType = MaintenanceAliasUtils.ActionType.getEnum(action);
                  if (actionType == null)
                  {
                     String message = "Undefined action: " + action + " found in " + MaintenanceAliasUtils.MAINTENANCE_ALIAS_MAPPING_PROPERTY;
                     _log.severe(message);
                     throw new GdrException(message);
                  }
   
                  // parse mappings values
                  String maintenanceAliasKey = actionString.substring(0, actionString.indexOf(MaintenanceAliasUtils.ATTRIBUTE_SEPARATOR));
                  actionString = actionString.substring(actionString.indexOf(MaintenanceAliasUtils.ATTRIBUTE_SEPARATOR) + 1);
                  String artifactTypeString = actionString.substring(0, actionString.indexOf(MaintenanceAliasUtils.ATTRIBUTE_SEPARATOR));
                  MaintenanceAliasUtils.ArtifactType artifactType = MaintenanceAliasUtils.ArtifactType.getEnum(artifactTypeString);
                  if ( artifactType == null)
                  {
                     String message = "Undefined artifactType: " + artifactTypeString + " found in " + MaintenanceAliasUtils.MAINTENANCE_ALIAS_MAPPING_PROPERTY;
                     _log.severe(message);
                     throw new GdrException(message);
                  }
                  else
                  {
                     // Known artifact types are reduced to the one-letter codes C, F or D; a type
                     // matching none of the three checks is passed on as written.
                     if ( artifactType.isCarbType() )
                     {
                        artifactTypeString = "C";
                     }
                     else if ( artifactType.isFeatureSetType() )
                     {
                        artifactTypeString = "F";
                     }
                     else if (artifactType.isDistributionType())
                     {
                        artifactTypeString = "D";
                     }
                  }
   
                  // Whatever follows the artifact type is split into artifact references, and each
                  // reference must hold exactly two fields.
                  String actionArray[] = actionString.substring(actionString.indexOf(MaintenanceAliasUtils.ATTRIBUTE_SEPARATOR) + 1).split(MaintenanceAliasUtils.ARTIFACT_SEPARATOR);
                  // parse artifact values
                  List<Object> artifactInfos = new ArrayList<Object>();
                  for (String artifactRef:actionArray)
                  {
                     String attributes[] = artifactRef.split(MaintenanceAliasUtils.ATTRIBUTE_SEPARATOR);
                     if (attributes.length != 2)
                     {
                        String message = "The " + MaintenanceAliasUtils.MAINTENANCE_ALIAS_MAPPING_PROPERTY + " format is incorrect. Artifact: " + artifactRef + " Length: " + attributes.length;
                        _log.severe(message);
                        throw new GdrException(message);
                     }
      
                     // Each reference becomes an artifact info of the shared type code and its two
                     // fields.
                     Object artifactInfo = ReflectionHelper.process(OPACK_METADATA_FACTORY_CLASS, metaDataFactory, "createArtifactInfo", 
                        new Class[]{String.class, String.class, String.class}, new Object[]{artifactTypeString, attributes[0], attributes[1]});
                     artifactInfos.add(artifactInfo.getClass().cast(artifactInfo));
                  }
      
                  // Each mapping action creates its own map object and adds it to the shared
                  // alias; the local variable keeps only the most recent one.
                  maintenanceAliasMap = ReflectionHelper.process(OPACK_METADATA_FACTORY_CLASS, metaDataFactory, "createMaintenanceAliasMap", 
                     new Class[]{String.class, String.class, List.class}, new Object[]{actionType.getShortName(), maintenanceAliasKey, artifactInfos});
                  ReflectionHelper.process(OPACK_METADATA_MAINTENANCE_ALIAS, maintenanceAlias, "addMaintenanceAliasMap", 
                     new Class[]{Class.forName(OPACK_METADATA_MAINTENANCE_ALIAS_MAP)}, new Object[]{maintenanceAliasMap});
                  
               }
               catch (IndexOutOfBoundsException e)
               {
                  // actionString holds whatever remained after the separators already consumed, so
                  // the reported value may be a trailing fragment of the action.
                  String message = "Unable to generate maintenance alias mappint information, invalid format for " + MaintenanceAliasUtils.MAINTENANCE_ALIAS_MAPPING_PROPERTY + " value: " + actionString;
                  _log.severe(message);
                  throw new GdrException(message);
               }
            }
         }
         else
         {
            _log.warning(MaintenanceAliasUtils.MAINTENANCE_ALIAS_MAPPING_PROPERTY + " information was not specified.");
            return null;
         }
      }
      catch (Exception e)
      {
         String message = "Unable to generate Maintenance Alias information due to the following cause: ";
         _log.log(Level.SEVERE, message + e.getMessage(), e);
         throw new GdrException(message + e.getMessage(), e);
      }
      
      // Reached only when both strings were present and parsed; the alias then holds every info
      // and every map.
      return maintenanceAlias;
   }   

   /**
    * Build the opack metadata components with their patching actions for each carb diff.
    *
    * @param carbDiffGen  The CarbDiffGenerator holding the carb diffs
    * @return The metadata component objects
    * @throws GdrException if any component or patching action cannot be created
    */
   private Collection<Object> getComponentPatchingActions(CarbDiffGenerator carbDiffGen) throws GdrException
   {
      // Holds one opack component per carb diff, in the order given by getCarbDiffList.
      List<Object> componentList = new ArrayList<Object>();
      try
      {
         Object metaDataFactory = getMetadataFactory();
         for (CarbDiff carbDiff : carbDiffGen.getCarbDiffList())
         {
            Object component;
            Component aComponent = carbDiff.getDeltaComponent();

            String patchLevel = aComponent.getPatchLevel();
            // Every delta component must have a patch level; the first one without it aborts the
            // whole list.
            if (StringUtil.isNullOrEmpty(patchLevel))
               throw new GdrException("The patch level can not be null or empty.");
            // A null required flag is treated as required: null gives "R", true gives "R", false
            // gives "O".
            String optReq = (carbDiff.getRequired() != null) ? carbDiff.getRequired() ? "R" : "O" : "R";
            component = ReflectionHelper.process(OPACK_METADATA_FACTORY_CLASS, metaDataFactory, "createComponent", 
                  new Class[] { String.class, String.class, String.class, String.class }, 
                  new Object[] { aComponent.getName(), aComponent.getVersion(), patchLevel, optReq });

            for (FileMap fileMap : aComponent.getFileMaps())
            {
               // Maps each target file to its list of paths; the list may be null, and the
               // branches below depend on that.
               Map<com.oracle.cie.gdr.dao.cpd.File, List<String>> targets = carbDiffGen.getFileTargets(fileMap);

               for (com.oracle.cie.gdr.dao.cpd.File fileTarget : targets.keySet())
               {
                  List<String> files = targets.get(fileTarget);
                  // Injection targets get one jar action per listed path; an injection target with
                  // a null list adds no action.
                  if (fileTarget.getAction().equalsIgnoreCase(Strategy.Injection.getXmlName()))
                  {
                     if (null != files)
                     {
                        for (String path : files)
                        {
                           Object jarAction;
                           try
                           {
                              jarAction = ReflectionHelper.process(OPACK_METADATA_FACTORY_CLASS, metaDataFactory, "createJarAction", new Class[] { String.class }, new Object[] { path });
                           }
                           catch (Exception e)
                           {
                              // Both reflective steps are wrapped separately so that the message
                              // names the failing method and the path.
                              throw new GdrException("Failed to execute \"createJarAction\" with path: " + path + " for component:" + aComponent, e);
                           }
                           try
                           {
                              ReflectionHelper.process(OPACK_METADATA_COMPONENT_CLASS, component, "addPatchingAction", new Class[] {Class.forName(OPACK_METADATA_PATCHING_JAR_ACTION) }, new Object[] { jarAction });
                           }
                           catch (Exception e)
                           {
                              throw new GdrException("Failed to execute \"addPatchingAction\" with path: " + path + " for component:" + aComponent, e);
                           }
                        }
                     }
                  }
                  else
                  {
                     // A copy action is added only for a non-injection target that has no path
                     // list and whose action is not Delete. Delete targets and targets with path
                     // lists add nothing.
                     if (null == files && !fileTarget.getAction().equalsIgnoreCase(Strategy.Delete.getXmlName()))
                     {
                        Object copyAction;
                        try
                        {
                           copyAction = ReflectionHelper.process(OPACK_METADATA_FACTORY_CLASS, metaDataFactory, "createCopyAction", new Class[] { String.class, String.class }, new Object[] { fileTarget.getDest(), _version });
                        }
                        catch (Exception e)
                        {
                           throw new GdrException("Failed to execute \"createCopyAction\" with dest: " + fileTarget.getDest() + " for component:" + aComponent, e);
                        }
                        try
                        {
                           // Copy actions are registered through the same PatchingAction parameter
                           // type as jar actions.
                           ReflectionHelper.process(OPACK_METADATA_COMPONENT_CLASS, component, 
                              "addPatchingAction", 
                              new Class[] { Class.forName(OPACK_METADATA_PATCHING_JAR_ACTION) }, 
                              new Object[] { copyAction });
                        }
                        catch (Exception e)
                        {
                           throw new GdrException("Failed to execute \"addPatchingAction\" with dest: " + fileTarget.getDest() + " for component:" + aComponent, e);
                        }

                     }
                  }
               }
            }
            // The component is added after all its file maps are processed, so it carries all of
            // its patching actions.
            componentList.add(component.getClass().cast(component));
         }
      }
      catch (Exception e)
      {
         // Wraps every failure, including the GdrExceptions thrown above for a missing patch level
         // or a failed action.
         throw new GdrException("Unable to generate Component Patching Actions due to the following cause: " + e.getMessage(), e);
      }
      return componentList;
   }

   /**
    * Gets the opack MetadataFactory singleton through its static getInstance; both helpers that
    * build metadata call this.
    */
   private Object getMetadataFactory() throws GdrException 
   {
      try 
      {
         return ReflectionHelper.processStaticMethod(OPACK_METADATA_FACTORY_CLASS, 
            "getInstance", null, null, null);
      }
      catch (Exception e)
      {
         throw new GdrException("Unable to generate metadata patch due to the following cause: " + e.getMessage(), e);
      }
   }
   
   /**
    * @param dInfos  Distribution info objects
    * @return Map of bug number to bug description
    */
   private Map<String, String> getBugList(List<InstallerDistributionInfo> dInfos)
   {
      // Keyed by bug number, so a bug listed by several distributions appears once; for example,
      // number 123 maps to "bug 123".
      Map<String, String> bugList = new HashMap<String, String>();
      for (InstallerDistributionInfo info : dInfos)
      {
         // Distributions without bug info add nothing.
         if (info.getBugInfo() != null)
         {
            for (Bug aBug : info.getBugInfo().getBugInfoList())
            {
               bugList.put(aBug.getNumber(), "bug " + aBug.getNumber());
            }
         }
      }
      return bugList;
   }
}
