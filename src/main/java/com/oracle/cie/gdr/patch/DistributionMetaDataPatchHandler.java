package com.oracle.cie.gdr.patch;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.dao.cmn.QuickReference;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.rgy.DistributionInfo;
import com.oracle.cie.gdr.helpers.DistributionHelper;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import oracle.glcm.opatch.common.api.Patch;

/**
 * Applies and rolls back the distribution upgrades of a patch. A patch brings new distribution
 * definitions in {@code <inventory>/distributions/upgrades/<UPI>/}; each one upgrades the
 * installed distributions of the same name to its version and is copied, with its resource jar,
 * into the distributions of the home. Patches do not install or de-install distributions.
 */
public class DistributionMetaDataPatchHandler extends PatchMetaDataHandler<DistributionInfo>
{
   private static final Logger _log = Logger.getLogger(DistributionMetaDataPatchHandler.class.getName());

   private final DistributionHelper _distributionHelper;

   /** The distributions loaded from the patch, by reference. */
   private final Map<Reference, Distribution> _distributionMap = new LinkedHashMap<Reference, Distribution>();

   /** The patch files the distributions were loaded from, by reference. */
   private final Map<Reference, Path> _distributionFileMap = new HashMap<Reference, Path>();

   /** The reference of the distribution loaded from each patch file. */
   private final Map<Path, Reference> _distributionRefMap = new HashMap<Path, Reference>();

   /**
    * @param patchHandler the handler of the patch being processed
    * @param patch the patch, may be null until {@link #setPatch(Patch)}
    */
   public DistributionMetaDataPatchHandler(InternalPatchHandler patchHandler, Patch patch)
   {
      super(patchHandler, patch);
      // The helper is obtained with the home's class loader.
      _distributionHelper = DistributionHelper.getInstance(patchHandler.getHome().getClassLoader());
   }

   /**
    * @return the distributions of the patch loaded so far
    */
   public Iterable<Distribution> getPatchedDistributions()
   {
      // A copy, so callers can iterate while more distributions are loaded. It follows load order,
      // because the map is a LinkedHashMap.
      return new ArrayList<Distribution>(_distributionMap.values());
   }

   /**
    * Loads (once) the distribution definition of a patch.
    *
    * @param patchMetaDataFile the definition in the patch
    * @return the distribution
    */
   public Distribution getPatchMetaDataDistribution(Path patchMetaDataFile)
      throws IOException, DataHandlerException, GdrException
   {
      // The cache is keyed by path, so each patch file is parsed only once.
      Reference reference = _distributionRefMap.get(patchMetaDataFile);
      if (reference == null)
      {
         _log.info("Loading patch distribution meta-data file from " + patchMetaDataFile);
         Distribution distribution = _distributionHelper.getDistribution(patchMetaDataFile, false);
         // Distributions are identified by name and version alone. Two files with the same name
         // and version give equal references.
         reference = new QuickReference(distribution.getName(), distribution.getVersion());
         _distributionRefMap.put(patchMetaDataFile, reference);
         // The first file loaded for a reference wins. A later file with the same name and version
         // still maps to that reference, but its own distribution and path are not kept, so its
         // source is the first file.
         if (!_distributionMap.containsKey(reference))
         {
            _distributionMap.put(reference, distribution);
            _distributionFileMap.put(reference, patchMetaDataFile);
         }
      }
      // Returns the distribution kept for the reference, which can come from an earlier file than
      // patchMetaDataFile.
      return _distributionMap.get(reference);
   }

   private Path getGdrMetaDataHomePath()
      throws GdrException
   {
      return getPatchHandler().getHome().getMetaDataHome().getGdrMetaDataHomePath();
   }

   @Override
   protected Path getPatchUpgradesDirectory()
      throws GdrException
   {
      // The result is <GDR meta-data home>/<distribution path>/<upgrades dir>/<patch UPI>, so
      // getPatch() must not be null here.
      return getGdrMetaDataHomePath().resolve(_distributionHelper.getPath())
         .resolve(DistributionHelper.DISTRIBUTIONS_PATCHES_UPGRADES_DIR).resolve(getPatch().getPatchUpi());
   }

   /**
    * @return null: patches do not de-install distributions
    */
   @Override
   protected Path getPatchDeinstallDirectory()
      throws GdrException
   {
      return null;
   }

   /**
    * @return null: patches do not install distributions
    */
   @Override
   protected Path getPatchInstallDirectory()
      throws GdrException
   {
      return null;
   }

   @Override
   protected Set<Reference> getPatchMetaDataRefs(List<Path> patchMetaDataFiles)
      throws DataHandlerException, GdrException, IOException
   {
      Set<Reference> references = new LinkedHashSet<Reference>();
      for (Path patchMetaDataFile : patchMetaDataFiles)
      {
         getPatchMetaDataDistribution(patchMetaDataFile);
         // The reference comes from the cache just filled for this file. The set drops duplicate
         // references and keeps file order.
         references.add(_distributionRefMap.get(patchMetaDataFile));
      }
      return references;
   }

   @Override
   protected List<DistributionInfo> getAllRegistryInfos()
      throws GdrException
   {
      // Read from the locked registry, so this runs only while the patch handler holds the
      // registry lock.
      return getPatchHandler().getLockedRegistry().getDistributions();
   }

   @Override
   protected List<DistributionInfo> getRegistryInfosForPatch(String patchUpi)
      throws GdrException
   {
      // Same locked registry as getAllRegistryInfos, filtered to the infos recorded for this patch
      // UPI.
      return getRegistryHelper().getDistributionInfosForPatch(getPatchHandler().getLockedRegistry(), patchUpi);
   }

   @Override
   protected Path getMetaDataSource(Reference patchMetaDataRef)
      throws GdrException
   {
      // Null for a reference that was not loaded from this patch.
      return _distributionFileMap.get(patchMetaDataRef);
   }

   @Override
   protected Path getMetaDataDest(Reference patchMetaDataRef)
      throws GdrException
   {
      // The destination file name is built from the reference's name and version, so an upgrade
      // lands beside the home's other distributions rather than replacing an older version's file.
      return getGdrMetaDataHomePath().resolve(_distributionHelper.getPath())
         .resolve(_distributionHelper.getDistributionFileName(patchMetaDataRef.getName(), patchMetaDataRef.getVersion()));
   }

   /**
    * @return the resource jar of the distribution: from beside its definition in the patch (null
    *         when the distribution was not loaded from the patch) to the distributions of the home
    */
   @Override
   protected Map<Path, Path> getAdditionalMetaDataMappings(Reference patchMetaDataRef)
      throws GdrException
   {
      String resourceLocation =
         _distributionHelper.getResourceLocation(patchMetaDataRef.getName(), patchMetaDataRef.getVersion());
      Path patchFile = _distributionFileMap.get(patchMetaDataRef);
      Map<Path, Path> mappings = new LinkedHashMap<Path, Path>();
      // The source key is null when the reference was not loaded from the patch; LinkedHashMap
      // accepts a null key. Otherwise the resource jar is looked for in the directory of the
      // definition file.
      mappings.put(patchFile == null ? null : patchFile.getParent().resolve(resourceLocation),
                   getGdrMetaDataHomePath().resolve(_distributionHelper.getPath()).resolve(resourceLocation));
      return mappings;
   }

   /**
    * Does nothing: patches do not de-install distributions.
    */
   @Override
   protected void performMetadataDeinstallation(List<Path> patchMetaDataFiles)
   {
   }

   /**
    * Does nothing: patches do not install distributions.
    */
   @Override
   protected void performMetadataInstallation(List<Path> patchMetaDataFiles)
   {
   }

   /**
    * Does nothing: a distribution upgrade needs no analysis beyond loading the patch's
    * distributions, which {@link #getPatchMetaDataDistribution(Path)} does.
    */
   @Override
   protected void analyzeUpgradePatches()
   {
   }

   /**
    * Does nothing: patches do not install distributions.
    */
   @Override
   protected void performInstallationRollback(DistributionInfo registryInfo)
   {
   }

   /**
    * Does nothing: patches do not de-install distributions.
    */
   @Override
   protected void performDeinstallationRollback(DistributionInfo registryInfo)
   {
   }
}
