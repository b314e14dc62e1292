/*
 * Adapts a distribution data object to the external Distribution interface. Name, version,
 * descriptions and product families are read straight from that object, while install types and
 * directory maps are wrapped in Impl objects. Feature sets come from a DistributionLoader and are
 * wrapped in DEINSTALL mode, reusing InventoryCache entries. Dependency queries run
 * FeatureSetDependencyAnalyzer against the feature installed in the source home, and external
 * feature sets are built fresh in INSTALL mode. Equality and hashing depend only on name and
 * version.
 */
package com.oracle.cie.gdr.external.impl;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.DistributionLoader;
import com.oracle.cie.gdr.DistributionLoaderFactory;
import com.oracle.cie.gdr.DistributionTarget;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.dbd.FeatureSetReference;
import com.oracle.cie.gdr.dao.rgy.DistributionInfo;
import com.oracle.cie.gdr.external.Component;
import com.oracle.cie.gdr.external.DirectoryMap;
import com.oracle.cie.gdr.external.Distribution;
import com.oracle.cie.gdr.external.FeatureSet;
import com.oracle.cie.gdr.external.InstallType;
import com.oracle.cie.gdr.external.InventoryException;
import com.oracle.cie.gdr.tools.FeatureSetDependencyAnalyzer;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DistributionImpl implements Distribution {
	protected com.oracle.cie.gdr.dao.dbd.Distribution _distribution;
	private MetaDataHome _metaDataHome;
	private DistributionInfo _distInfo;
	/**
	 * Set only by the target constructor; when non-null its directory map takes precedence over
	 * the distribution's own.
	 */
	protected DistributionTarget _distributionTarget;
	private static final Logger _log = Logger.getLogger(DistributionImpl.class
			.getName());

	/**
	 * Leaves every field null, so _distribution (protected) must be assigned before any method
	 * that reads it is called.
	 */
	DistributionImpl(){
		
	}

	DistributionImpl(DistributionTarget distributionTarget,
			MetaDataHome metaDataHome) {
		// The target supplies the distribution object, so _distribution and the target stay
		// consistent.
		this(distributionTarget.getDistribution(), metaDataHome);
		_distributionTarget = distributionTarget;
	}

	DistributionImpl(com.oracle.cie.gdr.dao.dbd.Distribution distribution,
			MetaDataHome metaDataHome) {
		_distribution = distribution;
		_metaDataHome = metaDataHome;
	}

	public List<InstallType> getInstallType() {
		List<InstallType> installTypes = new ArrayList<InstallType>();
		for (com.oracle.cie.gdr.dao.dbd.InstallType installType : _distribution
				.getInstallType()) {
			installTypes.add(new InstallTypeImpl(installType));
		}
		return installTypes;
	}

	public DirectoryMap getDirectoryMap() {
		// A target's directory map wins; without a target the distribution's map is used, and
		// either way it is wrapped with this object and the metadata home.
		com.oracle.cie.gdr.dao.dbd.DirectoryMap directoryMap = _distributionTarget != null ? _distributionTarget
				.getDirectoryMap() : _distribution.getDirectoryMap();
		return new DirectoryMapImpl(directoryMap, this, _metaDataHome);
	}

	public String getName() {
		return _distribution.getName();
	}

	public String getVersion() {
		return _distribution.getVersion();
	}

	public String getExternalName() {
		return _distribution.getExternalName();
	}

	public String getDescription() {
		return _distribution.getLocalizedDescription();
	}

	public String getExternalVersion() {
		return _distribution.getExternalVersion();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// Comparing concrete classes means a subclass instance never equals a plain
		// DistributionImpl, even with the same name and version.
		if (o == null || getClass() != o.getClass())
			return false;

		Distribution that = (Distribution) o;
		String thisName = getName();
		String thisVersion = getVersion();
		String thatName = that.getName();
		String thatVersion = that.getVersion();

		// Null-safe comparison: a null name or version equals only another null, so ("A", null)
		// equals ("A", null) but not ("A", "1").
		return (thisName != null ? thisName.equals(thatName)
				: thatName == null)
				&& (thisVersion != null ? thisVersion.equals(thatVersion)
						: thatVersion == null);
	}

	@Override
	public int hashCode() {
		String thisName = getName();
		String thisVersion = getVersion();
		// Mirrors equals by hashing only name and version, with 0 for null; for name null and
		// version null the result is 0.
		int result = thisName != null ? thisName.hashCode() : 0;
		result = 31 * result + (thisVersion != null ? thisVersion.hashCode()
				: 0);
		return result;
	}

	@Override
	public String toString() {
		return getName() + " " + getVersion();
	}

	public Collection<Component> getComponents() throws InventoryException {
		// The HashSet merges components shared by several feature sets, according to Component's
		// equals.
		Collection<Component> components = new HashSet<Component>();

		Collection<FeatureSet> featureSets = getFeatureSets();

		for (FeatureSet featureSet : featureSets) {
			components.addAll(featureSet.getComponents());
		}

		return components;
	}

	public Collection<FeatureSet> getFeatureSets() throws InventoryException {
		DistributionLoader distributionLoader;
		try {
			// The loader receives a new MetaDataHome built from the same path and given the same
			// class loader, rather than _metaDataHome itself.
			MetaDataHome metaDataHome = new MetaDataHome(_metaDataHome.getGdrMetaDataHomePath());
			metaDataHome.setClassLoader(_metaDataHome.getClassLoader());
			distributionLoader = DistributionLoaderFactory
					.getDistributionLoader(metaDataHome, getName(),
							getVersion());
		} catch (Exception exception) {
			// Only loader creation is guarded here; exceptions from the loader's getFeatureSets
			// call below propagate without this log entry.
			_log.log(Level.SEVERE, "A problem occurred when loading the feature sets for the distribution.", exception);
			throw new InventoryException(exception);
		}
		return getFeatureSets(distributionLoader.getFeatureSets());
	}

	Collection<FeatureSet> getFeatureSets(
			Collection<com.oracle.cie.gdr.dao.ftr.FeatureSet> featureSets) throws InventoryException {
		// An ArrayList keeps the loader's order and any duplicates.
		Collection<FeatureSet> featureSetsWrappers = new ArrayList<FeatureSet>();
		FeatureSet cachedFeatureSet = null;
		for (com.oracle.cie.gdr.dao.ftr.FeatureSet featureSet : featureSets) {
			// The cache is keyed on the original _metaDataHome plus name and version; on a miss a
			// DEINSTALL wrapper is created and stored, so repeated calls return the same instance,
			// and a hit is returned exactly as cached.
			cachedFeatureSet = InventoryCache.getInstance().getFeatureSet(_metaDataHome, featureSet.getName(), featureSet.getVersion());
			if (null == cachedFeatureSet) {
				cachedFeatureSet = new FeatureSetImpl(featureSet,
					_metaDataHome, Mode.DEINSTALL);
				InventoryCache.getInstance().putFeatureSet(_metaDataHome, cachedFeatureSet);
			}
			featureSetsWrappers.add(cachedFeatureSet);
		}
		return featureSetsWrappers;
	}

	/* (non-Javadoc)
	 * @see com.oracle.cie.gdr.external.Distribution#getFeatureDependencies(com.oracle.cie.gdr.external.FeatureSet)
	 */
	public Collection<FeatureSet> getFeatureDependencies(FeatureSet feature)
			throws InventoryException {
		
		// Converts the external feature into a Reference, using the metadata home's class loader
		// or null when there is no metadata home.
		return getFeatureDependencies(new Reference(feature.getName(), feature.getVersion(), (_metaDataHome != null ? 
				_metaDataHome.getClassLoader() : null)));
	}
	
	/* (non-Javadoc)
	 * @see com.oracle.cie.gdr.external.Distribution#getFeatureDependencies(com.oracle.cie.gdr.dao.cmn.Reference)
	 */
	public Collection<FeatureSet> getFeatureDependencies(
			Reference feature) throws InventoryException {
		try {
			FeatureSetDependencyAnalyzer featureDepAnalyzer =
				new FeatureSetDependencyAnalyzer(_metaDataHome,getName(),getVersion());
			// Finds the installed feature in the source home that matches the reference's name and
			// version, asks the analyzer for its dependencies, and wraps them through the
			// cache-backed getFeatureSets.
			Collection<FeatureSet> features =
				getFeatureSets(featureDepAnalyzer.getFeatureSetDependencies(Home.getHome(
					_metaDataHome.getSrchome()).getInstalledFeature(new Reference(feature.getName(), feature.getVersion(), 
						_metaDataHome!=null ? _metaDataHome.getClassLoader() : null))));
			return features;
		} catch (Exception exception) {
			throw new InventoryException(exception);
		}
		
	}

	/* (non-Javadoc)
	 * @see com.oracle.cie.gdr.external.Distribution#getExternalFeatureSets()
	 */
	public Collection<FeatureSet> getExternalFeatureSets()
			throws InventoryException {
		try {
			DistributionLoader distLoader = DistributionLoaderFactory.getDistributionLoader(_metaDataHome, this.getName(), this.getVersion());
			Collection<FeatureSetReference> externalRefs = distLoader.getFeatureLoader().getExternalFeatures();
			Collection<FeatureSet> externals = new HashSet<FeatureSet>();
			for (FeatureSetReference ref : externalRefs) {
				// Each external reference becomes a new data object, wrapped in INSTALL mode and
				// not cached; the HashSet drops wrappers that compare equal.
				com.oracle.cie.gdr.dao.ftr.FeatureSet ext = new com.oracle.cie.gdr.dao.ftr.FeatureSet(ref.getName(), ref.getVersion(), _metaDataHome!=null ? 
					_metaDataHome.getClassLoader() : null);
				FeatureSetImpl extImpl = new FeatureSetImpl(ext, _metaDataHome, Mode.INSTALL);
				externals.add(extImpl);
			}
			return externals;
		}
		catch (GdrException exception) {
			throw new InventoryException();
		}
		catch (IOException e) {
			throw new InventoryException(e);
		}
		catch (DataHandlerException e) {
			throw new InventoryException(e);
		}
	}

	public Collection<String> getProductFamilies() throws InventoryException {
		// The distribution object's collection is returned as is, with no wrapping.
		return _distribution.getProductFamilies();
	}
}
