/*
 * Packages one distribution's metadata into a shiphome directory or an install repository.
 * Construction loads the distribution, then reads installer info (for shiphome or repository
 * homes) or a label map (for other homes), builds a component loader, and validates. Validation
 * also records which other distributions provide the feature sets this one references externally.
 * saveShiphomeMetadata then writes the distribution, features, components, installer info and
 * patch attachment info, plus optional Pack200 compression, a metadata patch and feature
 * dependencies, into either a repository cache directory or a plain directory layout. Installer
 * info and patch attachment info are built once and cached in fields, so later saves reuse them.
 */
package com.oracle.cie.gdr.packaging;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.dependency.DependencyException;
import com.oracle.cie.gdr.ComponentLoader;
import com.oracle.cie.gdr.DistributionLoader;
import com.oracle.cie.gdr.DistributionLoaderFactory;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.carbdiff.CarbDiffGenerator;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.dbd.FeatureSetReference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.lbm.LabelMap;
import com.oracle.cie.gdr.dao.nfo.Bug;
import com.oracle.cie.gdr.dao.nfo.BugInfo;
import com.oracle.cie.gdr.dao.nfo.InstallerDistributionInfo;
import com.oracle.cie.gdr.dao.nfo.InstallerInfo;
import com.oracle.cie.gdr.dao.pai.PatchAttachmentInfo;
import com.oracle.cie.gdr.dao.pai.PatchInfo;
import com.oracle.cie.gdr.dependency.FeatureDependencyManager;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.helpers.DistributionHelper;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.helpers.InstallerInfoHelper;
import com.oracle.cie.gdr.helpers.LabelMapHelper;
import com.oracle.cie.gdr.helpers.PatchAttachmentInfoHelper;
import com.oracle.cie.gdr.installation.InstallationValidator;
import com.oracle.cie.gdr.pack200.Pack200Engine;
import com.oracle.cie.gdr.pack200.Pack200Helper;
import com.oracle.cie.gdr.patch.MetadataPatchGenerator;
import com.oracle.cie.gdr.services.RepositoryService;
import com.oracle.cie.gdr.services.TopLevelDirectoryService;
import com.oracle.cie.gdr.tools.FeatureSetConsumer;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.gdr.utils.MaintenanceAliasUtils;
import com.oracle.cie.nextgen.common.inputs.impl.InputHandlerException;
import com.oracle.cie.nextgen.common.utils.Util;
import com.oracle.cie.rest.Repository;
import com.oracle.cie.rest.RestFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class DistributionPackager extends CommonPackager
{
	private static final Logger _log =
		Logger.getLogger(DistributionPackager.class.getName());

	///////////////////////////////////////////////////////////////////////////
	//                          PRIVATE VARIABLES                            //
	///////////////////////////////////////////////////////////////////////////

	private DistributionLoader _distributionLoader;
	/**
	 * Built at the end of init from the distribution loader's feature sets and directory map;
	 * validation, Pack200 selection and every save path read components through it.
	 */
	private ComponentLoader _componentLoader;
	/**
	 * Loaded only when the metadata home is neither a shiphome nor a repository, and init throws
	 * if that load yields null; in the other case it stays null and is passed as null to the
	 * component loader.
	 */
	private LabelMap _labelMap;
	/**
	 * Read from installer-info.xml in init when that file exists; otherwise built on the first
	 * getInstallerInfo call and kept from then on.
	 */
	private InstallerInfo _installerInfo;
	/**
	 * Assigned a new empty object on the first getPatchAttachmentInfo call before the patch lookup
	 * runs, so it is non-null afterwards even when the lookup found nothing, and the lookup is not
	 * repeated.
	 */
	private PatchAttachmentInfo _patchAttachmentInfo;
	private FeatureSetConsumer _consumer;
	/**
	 * Set when the caller asks for it or the metadata home is a repository; it is never reset, and
	 * it picks the repository layout in saveShiphomeMetadata.
	 */
	private boolean _repositoryShiphome;
	/**
	 * Maps each externally referenced feature set to the other distributions in the same metadata
	 * home that also reference it; validate always assigns it, leaving it empty when there are no
	 * external references.
	 */
	private Map<FeatureSetReference, Set<Distribution>> _externalDistributionMap;

	///////////////////////////////////////////////////////////////////////////
	//                             CONSTRUCTORS                              //
	///////////////////////////////////////////////////////////////////////////

	public DistributionPackager(File srcHome, String distributionName,
								String distributionVersion,
								Set<Integer> platforms, Set<Integer> locales,
								Map<String, String> variableMap)
		throws IOException, DataHandlerException, GdrException,
			   DependencyException
	{
		// Resolves the GDR label top-level directory under srcHome and wraps it in a MetaDataHome
		// built with false, then delegates.
		this(new MetaDataHome(TopLevelDirectoryService.getGdrLabelTopLevelDirectory(srcHome),
				  false), distributionName, distributionVersion, platforms,
			 locales, variableMap);
	}


	public DistributionPackager(MetaDataHome metaDataHome,
								String distributionName,
								String distributionVersion,
								Set<Integer> platforms, Set<Integer> locales,
								Map<String, String> variableMap)
		throws IOException, DataHandlerException, GdrException,
			   DependencyException
	{
		// Passes false for repositoryShiphome; a metadata home that is a repository still switches
		// repository mode on in the full constructor.
		this(metaDataHome, distributionName, distributionVersion, platforms,
			 locales, variableMap, false);
	}


	public DistributionPackager(MetaDataHome metaDataHome,
								String distributionName,
								String distributionVersion,
								Set<Integer> platforms, Set<Integer> locales,
								Map<String, String> variableMap,
								boolean repositoryShiphome)
		throws IOException, DataHandlerException, GdrException,
			   DependencyException
	{
        // The superclass sets up the service holder that init, validate and later saves use for
        // platforms, variables and repositories.
        super(metaDataHome, platforms, locales, variableMap);
		if((repositoryShiphome == true) || metaDataHome.isRepository())
			_repositoryShiphome = true;
		// init must run before validate because validate reads both loaders that init creates.
		this.init(distributionName, distributionVersion);
		this.validate();
    }

	///////////////////////////////////////////////////////////////////////////
	//                               ACCESSORS                               //
	///////////////////////////////////////////////////////////////////////////

	public DistributionLoader getDistributionLoader()
    { return _distributionLoader; }


	public ComponentLoader getComponentLoader()
	{ return _componentLoader; }


	public Set<FeatureSet> getInstalledFeatureSets()
	{ return getDistributionLoader().getDistributionTarget().getInstalledFeatureSets(); }


	public LabelMap getLabelMap()
	{ return _labelMap; }


	public boolean isRepositoryShiphome()
	{ return _repositoryShiphome; }

	///////////////////////////////////////////////////////////////////////////
	//                       PROTECTED METHODS                               //
	///////////////////////////////////////////////////////////////////////////

	protected void init(String distributionName, String distributionVersion)
		throws GdrException, IOException, DataHandlerException
    {

        // A null loader is turned into a GdrException here so later steps never dereference it.
        _distributionLoader =  DistributionLoaderFactory.getDistributionLoader(this.getMetaDataHome(),
					  distributionName, distributionVersion);
        if(_distributionLoader == null)
        {
            GdrException ex = new GdrException("The distribution loader was not loaded properly.");
            _log.throwing(DistributionPackager.class.getName(),
						  "init", ex);
            throw ex;
		}

		// Installer Info
		InstallerDistributionInfo dinfo = null;
		// Shiphome and repository homes carry installer info instead of a label map, so only one
		// of the two is loaded.
		if(getMetaDataHome().isShiphome() || getMetaDataHome().isRepository())
		{
			// The file path is the helper's relative directory plus installer-info.xml, resolved
			// against the metadata home path.
			Path infoFile = getMetaDataHome().getGdrMetaDataHomePath().resolve(InstallerInfoHelper.getInstance().getPath() +
																				File.separator + "installer-info.xml");
			if (Files.exists(infoFile))
			{
				_installerInfo = InstallerInfoHelper.
					getInstance().getRootWrapper(infoFile);
				// Picks the entry for this distribution's name and version; when the file is
				// absent, dinfo stays null and the component loader receives null.
				dinfo = InstallerInfoHelper.getInstance().getInstallerDistributionInfo(_installerInfo,
																					  getDistributionLoader().getDistributionName(),
																					  getDistributionLoader().getDistributionVersion());
			}
			else
				_log.finer("Unable to update the installer-info.xml since it did not exist at " + infoFile);
        }
        else
        {
			_labelMap = LabelMapHelper.getInstance().getLabelMap(getMetaDataHome().getGdrMetaDataHomePath());
			if(_labelMap == null)
			{
				GdrException ex = new GdrException("The label map definition was not loaded properly.");
				_log.throwing(DistributionPackager.class.getName(),
							  "init", ex);
				throw ex;
			}
        }

		// dinfo is null for plain homes or when installer-info.xml is missing; the label map is
		// null for shiphome and repository homes.
		_componentLoader = new
            ComponentLoader(this.getMetaDataHome(),
							getServiceHolder(),
							Mode.PACKAGE_SHIPHOME,
							_distributionLoader.getFeatureSets(),
							_distributionLoader.getDirectoryMap(),
							dinfo, getLabelMap());
	}
	

	protected void validate() throws GdrException, IOException,
									 DataHandlerException, DependencyException
	{
		/*
		 * For shipping a shiphome we will consider all features including the
		 * dummy external ones.
		 */
		Set<FeatureSet> features = getDistributionLoader().getFeatureSets();
		// Dummy external feature sets are added so that every validation and consumer check below
		// also covers them; the set is changed in place.
		features.addAll(getDistributionLoader().getDistributionTarget().getDummyExternalFeatureSets());

		Home h = Home.getHome(getDistributionLoader().getMetaDataHome().
							  getGdrMetaDataHomePath());
		InstallationValidator validator =
			new InstallationValidator(getDistributionLoader().getDistributionTarget(),
									  features,  getComponentLoader(), h);
		// Package, dependency and language validation run in this order on the same feature set.
		validator.validatePackage();
		validator.validateDependencies();
		validator.validateLanguages();

		//
		// Validation for the files in symbol-files directory
		// that is whether they are being used or not.
		//
		FeatureSetHelper.getInstance().findUnusedSymbols(features,
														 getDistributionLoader().getDirectoryMap(),
														 getComponentLoader().getComponentsMap());
		
		//validate feature include logical groups
		FeatureSetHelper.getInstance().validateFeatureInclude(features, getComponentLoader().getComponents());

		// Library location checks are on by default and are skipped only when LIBRARY_VALIDATIONS
		// parses to false.
		if (isLibValidationEnabled())
		{
			//validate library directories
			FeatureSetHelper.getInstance().validateLibraryLocations(features, getComponentLoader().getComponents(),
																	getDistributionLoader().getDirectoryMap(),
																	Mode.PACKAGE_SHIPHOME);
		}

		// Library sizes are set after all validations, on the same extended feature set.
		FeatureSetHelper.getInstance().setFeatureLibrariesSize(features, getComponentLoader().getComponents());

        // Lets check consumers for the feature sets before they are used.
		_consumer = new FeatureSetConsumer(getMetaDataHomeDir(), features);
        // Stops at the first feature set the consumer cannot consume and throws, so the external
        // map below is not built.
        for(FeatureSet featureSet : features)
        {
            if(!(_consumer.isConsumable(featureSet)))
                throw new GdrException("The feature set " + featureSet +
									   " is not consumable.");
        }

		Set<FeatureSetReference> externalFeatureRefs = getExternalFeatureRefs();

		_externalDistributionMap = new HashMap<FeatureSetReference, Set<Distribution>>();

		if(externalFeatureRefs != null && !externalFeatureRefs.isEmpty())
		{
			//populate external distributions
			Set<Distribution> distributions = DistributionHelper.getInstance().getDistributions(getDistributionLoader().getMetaDataHome());
			//remove the current distribution from the set
			distributions.remove(getDistributionLoader().getDistribution());
			// For example, if other distributions D1 and D2 both reference external feature R, the
			// loops leave R mapped to {D1, D2}; references that no other distribution holds get no
			// entry.
			for(Distribution distribution : distributions)
			{
				Set<FeatureSetReference> distRefs = DistributionHelper.getInstance().getFeatureSetReferences(distribution);
				for(FeatureSetReference ref : externalFeatureRefs)
				{
					if(distRefs.contains(ref))
					{
						Set<Distribution> dists = _externalDistributionMap.get(ref);
						if(dists == null)
						{
							dists = new HashSet<Distribution>();
							_externalDistributionMap.put(ref, dists);
						}
						dists.add(distribution);
					}
				}
			}
		}
    }

	public Set<FeatureSetReference> getExternalFeatureRefs()
	{ return getDistributionLoader().getDistributionTarget().getExternalFeatureRefs(); }

	public Map<FeatureSetReference, Set<Distribution>> getExternalDistributions()
	{ return _externalDistributionMap; }

	/**
	 * Lazily builds installer info when none was read from disk, with one distribution entry for
	 * this distribution's name, version and components.
	 */
	private InstallerInfo getInstallerInfo() 
	{
		if(_installerInfo == null)
		{
			_installerInfo = new InstallerInfo();
			// Takes the first platform in the platform set's iteration order.
			_installerInfo.setPlatform(getServiceHolder().getPlatformService().getPlatforms().iterator().next());
			InstallerDistributionInfo dinfo = InstallerInfoHelper.getInstance().createInstallerDistributionInfo(getDistributionLoader().getDistributionName(),
																												getDistributionLoader().getDistributionVersion(),
																												getComponentsMap());
			// A non-empty BUG_LIST is merged with any bug info already in the new distribution
			// entry.
			if (!StringUtil.isNullOrEmpty(getServiceHolder().getVariableResolverService().get("BUG_LIST")))
			{
				dinfo.setBugInfo(generateBugInfo(getServiceHolder().getVariableResolverService().get(
					"BUG_LIST"), dinfo.getBugInfo()));
			}
			List<InstallerDistributionInfo> dinfos = new ArrayList<InstallerDistributionInfo>();
			dinfos.add(dinfo);
			_installerInfo.getInstallerPackageInfo(true).setInstallerDistributionInfo(dinfos);

			// adding external dependencies info into installer-info.xml
			Map<FeatureSetReference, Set<Distribution>> externalDists = getExternalDistributions();
			// External dependencies are recorded only when validate found other distributions that
			// provide the external feature sets.
			if (externalDists != null && !externalDists.isEmpty())
			{
				_installerInfo.setExternalDeps(InstallerInfoHelper.getInstance().
											   getExternalDeps(externalDists));
			}
		}
		return _installerInfo;
	}

	/**
	 * Splits bugList on commas with no trimming, so "101, 202" yields ids "101" and " 202", and
	 * repeated ids in the list are kept. Each id becomes a Bug with an empty second argument. Base
	 * bugs not already in the list by equals are appended after the new ones, so new ids come
	 * first.
	 */
	private BugInfo generateBugInfo(String bugList, BugInfo baseBugInfo)
	{
		String[] bugIds = bugList.split(",");
		List<Bug> bugs = new ArrayList<Bug>();
		List<Bug> baseBugs = null;
		Bug bug = null;
		BugInfo bugInfo = new BugInfo();
		for(String bugId : bugIds)
		{
			bug = new Bug(bugId, "");
			bugs.add(bug);
		}
		if(baseBugInfo != null) // if exist base buginfo
		{
			baseBugs = baseBugInfo.getBugInfoList();
			for(Bug aBug : baseBugs)
			{
				if(!bugs.contains(aBug))
					bugs.add(aBug);
			}
		}
		bugInfo.setBugInfoList(bugs);

		return bugInfo;
	}

	/**
	 * Writes installer-info.xml under the helper's relative directory inside dir, creating the
	 * parent directories first.
	 */
	public void saveInstallerInfo(File dir) throws DataHandlerException
		{
			_log.finer("saveInstallerInfo dir=" + dir);
			// Builds and caches the installer info when it was not read during init.
			InstallerInfo installerInfo = getInstallerInfo();
			if (installerInfo != null)
			{
				File parentDir = new File(dir, InstallerInfoHelper.getInstance().getPath());
				parentDir.mkdirs();
				_log.finer("parentDir=" + parentDir);
				File infoFile = new File(parentDir, "installer-info.xml");
				InstallerInfoHelper.getInstance().save(installerInfo, infoFile);
			}
		}

	/**
	 * Refreshes this distribution's entry by name, version and current components map, then writes
	 * the same cached object through saveInstallerInfo.
	 */
	@Override
	public void updateInstallerInfo(File dir) throws DataHandlerException, IOException
		{
			_log.finer("updateInstallerInfo dir=" + dir);
			InstallerInfo installerInfo = getInstallerInfo();
			InstallerInfoHelper.getInstance().updateInstallerInfo(installerInfo,
																  getDistributionLoader().getDistributionName(),
																  getDistributionLoader().getDistributionVersion(), getComponentsMap());
			saveInstallerInfo(dir);
		}

	@Override
	public Map<FeatureSet, Collection<Component>> getComponentsMap()
    {
        return getComponentLoader().getComponentsMap();
    }

	/**
	 * Defaults to true when LIBRARY_VALIDATIONS is unset or blank. Any other value goes through
	 * Boolean.parseBoolean, so only "true" in any case enables it; "yes" gives false.
	 */
	public boolean isLibValidationEnabled()
	{
		String libValidations = getServiceHolder().getVariableResolverService().get("LIBRARY_VALIDATIONS");
		if (StringUtil.isNullOrEmpty(libValidations, true))
		{
			_log.finest("LIBRARY_VALIDATIONS property not set");
			return true;
		}
		_log.finest("LIBRARY_VALIDATIONS property value: " + Boolean.parseBoolean(libValidations));
		return Boolean.parseBoolean(libValidations);
	}

    /**
     * Checks that dir is a usable directory, then writes metadata in either the repository layout
     * or the plain directory layout. In both layouts Pack200 compression runs after features are
     * saved and before components are saved. The compatibility file, launcher properties and
     * product variables are handled the same way for both.
     */
    @Override
    public void saveShiphomeMetadata(File dir) throws GdrException,
													  DataHandlerException, IOException
    {
		_log.finer("saveShiphomeMetadata dir=" + dir);

		// mkdirs is attempted only when dir is missing; a failed creation throws.
		if(!dir.exists() && !dir.mkdirs())
        {
            GdrException ex = new GdrException("Directory specified did not " +
											   "exist and could not be " +
											   "created: " + dir);
            _log.throwing(DistributionPackager.class.getName(),
						  "saveShiphomeMetadata", ex);
            throw ex;
        }

        // Catches an existing path that is a regular file.
        if(!dir.isDirectory())
        {
            GdrException ex = new GdrException("Directory specified was not " +
											   "a directory: " + dir);
            _log.throwing(DistributionPackager.class.getName(),
						  "saveShiphomeMetadata", ex);
            throw ex;
        }

		// The repository layout saves distribution, distribution info and features into the
		// install repository, then components.
		if(this.isRepositoryShiphome())
		{
			Repository installRepo = RepositoryService.getInstallRepo(dir);
			getDistributionLoader().saveDistribution(installRepo);
			getDistributionLoader().saveDistributionInfo(installRepo);
			getDistributionLoader().getFeatureLoader().saveFeatures(installRepo);
			
			if (isPack200Enabled())
				applyPack200compression(dir);

			getComponentLoader().saveComponents(installRepo);
			
			// metadata directory inside the repository cache
			File repoDir = new
				File(installRepo.getCacheLocation(), "com.oracle.cie.gdr".replaceAll("\\.", "/"));
			saveInstallerInfo(repoDir);
			savePatchAttachmentInfo(repoDir);
		}
		else
		{
			// The plain layout saves each kind of metadata under the relative path its helper
			// reports inside dir.
			File distributionDir = new File(dir,
											DistributionHelper.getInstance().
											getPath());
			getDistributionLoader().saveDistribution(distributionDir);
			
			File featuresDir = new File(dir,
										FeatureSetHelper.getInstance().getPath());
			getDistributionLoader().getFeatureLoader().saveFeatures(featuresDir);
			
		    if (isPack200Enabled())
			    applyPack200compression(dir);
			
			getComponentLoader().saveComponents(dir, true);
			saveInstallerInfo(dir);
			//save a metadata patch for this shiphome
			// use the parent dir of the meta home
			saveMetadataPatch(dir, getMetaDataHome().getSrchomePath().getParent().toFile());

			savePatchAttachmentInfo(dir);
			
		}

		// Feature dependencies are saved only when COMPATIBILITY_FILE is set and names an existing
		// file, using the same repository or plain target choice as above.
		String compatibilityFilePath = getServiceHolder().
			getVariableResolverService().get("COMPATIBILITY_FILE");
		if(!StringUtil.isNullOrEmpty(compatibilityFilePath))
		{
			File compatibilityFile = new File(Util.
											  getCanonicalPath(compatibilityFilePath));
			if(compatibilityFile.exists())
			{
				FeatureDependencyManager depManager = getMetaDataHome().
					getFeatureDependencyManager();
				depManager.loadDistributionCompatibilityFile(compatibilityFile);
				if(this.isRepositoryShiphome())
				{
					Repository installRepo = RepositoryService.getInstallRepo(dir);
					
					// metadata directory inside the repository cache
					File repoDir = new
						File(installRepo.getCacheLocation(), "com.oracle.cie.gdr".replaceAll("\\.", "/"));
					
					depManager.saveFeatureDependencies(new File(repoDir,
																FeatureDependencyManager.getFeatureSetDependencyPath()));
				}
				else
					depManager.saveFeatureDependencies(new File(dir,
																FeatureDependencyManager.getFeatureSetDependencyPath()));
			}
		}


		// Launcher properties go into the parent of dir, not dir itself.
		ComponentHelper.getInstance().createLauncherProperties(dir.getParentFile(),
															   getComponents(),
															   getDistributionLoader().getDirectoryMap());
		// InputHandlerException is rewrapped so that this method's declared exceptions stay
		// unchanged.
		try
		{
			DistributionHelper.getInstance().saveProductVariables(dir,
																  getComponents(),
																  getDistributionLoader().getDistributionName(),
																  getDistributionLoader().getDistributionVersion());
		}
		catch(InputHandlerException e)
		{ throw new DataHandlerException(e); }
    }

	/**
	 * Generates a metadata patch only when BUG_LIST is set. If FILE_LIST_CALCULATION is true and
	 * FILE_LIST_PAD is set, a diff runs first and an empty diff ends the method without a patch.
	 * An alias set without alias mappings also ends it with a warning. Otherwise the patch is
	 * created under stageLoc/patches.
	 */
	private void saveMetadataPatch(File stageLoc, File outputDir) throws GdrException
		{
			//Evaluate the BUG_LIST.
			boolean fileListCalculationEnabled = Boolean.parseBoolean(getServiceHolder().getVariableResolverService().get("FILE_LIST_CALCULATION"));
			String fileListPAD = getServiceHolder().getVariableResolverService().get("FILE_LIST_PAD");

			// Uses the cached installer info, building it here if no earlier save has done so.
			List<InstallerDistributionInfo> dinfos = getInstallerInfo().
				getInstallerPackageInfo().getInstallerDistributionInfo();

			if(!StringUtil.isNullOrEmpty(getServiceHolder().getVariableResolverService().get("BUG_LIST")))
			{
				CarbDiffGenerator carbDiffGen = null;
				if(fileListCalculationEnabled && !StringUtil.isNullOrEmpty(fileListPAD)) //if enabled and p/a set
				{
					carbDiffGen = new CarbDiffGenerator(fileListPAD, Boolean.parseBoolean(getServiceHolder().getVariableResolverService().get("FILE_LIST_PAD_USE_LATEST")));
					carbDiffGen.setDestination(outputDir);

					// Falls back to one repository built from the repoURL variable when the
					// service lists none.
					List<Repository> repos = getServiceHolder().getRepositoryService().getRepositories();
					if(repos != null && !repos.isEmpty())
						carbDiffGen.addRepos(repos);
					else
					{
						repos = new ArrayList<Repository>();
						repos.add(RestFactory.getRepository(null, getServiceHolder().
															getVariableResolverService().get("repoURL"), null, null));
						carbDiffGen.addRepos(repos);
					}
					carbDiffGen.diff();
					if(carbDiffGen.getCarbDiffList().isEmpty()) //if there are no differences no patch is generated
						return;
				}
				String maintenanceAliasMappings = getServiceHolder().
					getVariableResolverService().
					get(MaintenanceAliasUtils.MAINTENANCE_ALIAS_MAPPING_PROPERTY);
				String maintenanceAlias =
					getServiceHolder().getVariableResolverService().get(MaintenanceAliasUtils.MAINTENANCE_ALIAS_PROPERTY);
				if(!StringUtil.isNullOrEmpty(maintenanceAlias)) //if an alias was set check if alias mapping was set too
				{
					if(StringUtil.isNullOrEmpty(maintenanceAliasMappings))
					{
						_log.warning(MaintenanceAliasUtils.
									 MAINTENANCE_ALIAS_MAPPING_PROPERTY +
									 " information was not specified.");
						return;
					}
				}
				else
				{
					_log.finest(MaintenanceAliasUtils.
								MAINTENANCE_ALIAS_PROPERTY +
								" information was not specified.");
				}
				
				// mkdir creates only the last path level, so stageLoc must already exist.
				File metadataPatchDir = new File(stageLoc, "patches");
				metadataPatchDir.mkdir();

				File metadaPatch =
				MetadataPatchGenerator.getInstance().
					createMetaDataPatch(metadataPatchDir, dinfos, carbDiffGen, maintenanceAlias, maintenanceAliasMappings);
				
				if(metadaPatch.exists())
				{
					_log.finest("This shiphome contains a metadata patch located in: " +
								metadaPatch.getPath());
				}
				else
				{
					// Removes the patches directory when no patch file resulted; File.delete
					// succeeds only if the directory is empty.
					metadataPatchDir.delete();
				}
			}
			else if(fileListCalculationEnabled && StringUtil.isNullOrEmpty(fileListPAD))
			{
				_log.warning("The option FILE_LIST_PAD can not be used without option BUG_LIST");
			}
			else
			{
				_log.finest("Metadata patch was not generated because BUG_LIST was not specified.");
			}
		}

	/**
	 * Calls getPatchAttachmentInfo for its side effect on the field, and ignores its return value.
	 */
	public void savePatchAttachmentInfo(File dir) throws DataHandlerException, GdrException
		{
			_log.finer("savePatchAttachmentInfo dir=" + dir);
			getPatchAttachmentInfo(dir);
			if (_patchAttachmentInfo != null)
			{
				File parentDir = new File(dir, PatchAttachmentInfoHelper.getInstance().getPath());
				parentDir.mkdirs();
				_log.finer("parentDir=" + parentDir);
				
				File patchAttachmentInfoFile = new File(parentDir, "patch-attachment-info.xml");
				// The file is written only when there are patch infos or a distribution patch id,
				// so an object left empty after a lookup that found nothing produces no file.
				if (!_patchAttachmentInfo.getPatchInfos().isEmpty() || !_patchAttachmentInfo.getDistributionPatchId().isEmpty())
					PatchAttachmentInfoHelper.getInstance().save(_patchAttachmentInfo, patchAttachmentInfoFile);

			}
		}

	/**
	 * The dir from the first call is the one used for the lookup; later calls return the cached
	 * object whatever dir they pass.
	 */
	private PatchAttachmentInfo getPatchAttachmentInfo(File dir) throws GdrException
		{
			if (_patchAttachmentInfo == null)
			{
				_patchAttachmentInfo = new PatchAttachmentInfo();
				List<PatchInfo> patchInfos = PatchAttachmentInfoHelper.getInstance().getPatchInfos(getServiceHolder().getRepositoryService(),
																								   dir, getDistributionLoader().getDistributionInfo(), getComponentLoader().getComponents(),
																								   getServiceHolder().getPlatformService().getPlatforms());
				// Returns null but leaves the new empty object in the field.
				if (patchInfos.isEmpty())
					return null;
				_patchAttachmentInfo.setPatchInfos(patchInfos);
			}
			return _patchAttachmentInfo;
		}


	/**
	 * Sets the engine effort from PACK200_EFFORT, then compresses components in the shiphome
	 * directory.
	 */
	private void applyPack200compression(File shiphomeDir) throws GdrException
		{
			_log.info("Pack200 compression enabled");
			
			Pack200Engine.getInstance().
				setEffort(getServiceHolder().getVariableResolverService().
						  get("PACK200_EFFORT"));
			
			Set<Component> selectedComps = Pack200Helper.getInstance().getComponentsForPack200(getServiceHolder().
																							   getVariableResolverService().get("PACK200_COMPONENTS"), getComponentLoader());
			// A null selection means every component is compressed; an empty selection means none
			// of the named components matched, so nothing is compressed.
			if(selectedComps == null)
			{
				_log.finest("Applying Pack200 compression to all components");
				Pack200Helper.getInstance().compressComponents(shiphomeDir, getComponentLoader().getComponents());
			}
			else if(!selectedComps.isEmpty())
			{
				_log.finest("Applying Pack200 compression to selected components only");
				Pack200Helper.getInstance().compressComponents(shiphomeDir, selectedComps);
			}
			else
			{
				_log.finest("None of the selected components was found");
			}
		}


	/**
	 * Off by default when PACK200 is unset or blank, unlike library validation; otherwise only a
	 * value of "true" in any case enables it.
	 */
	public boolean isPack200Enabled()
		{
			String pack200 = getServiceHolder().getVariableResolverService().get("PACK200");
			if(StringUtil.isNullOrEmpty(pack200, true))
			{
				return false;
			}
			else
			{
				return Boolean.parseBoolean(pack200);
			}
		}

}
