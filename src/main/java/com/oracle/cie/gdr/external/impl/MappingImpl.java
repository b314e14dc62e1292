package com.oracle.cie.gdr.external.impl;

import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.dao.dbd.RootMapping;
import com.oracle.cie.gdr.external.InventoryException;
import com.oracle.cie.gdr.external.Mapping;

import java.io.File;

/**
 * Wraps either a directory Mapping or a RootMapping. Each constructor sets only one of them.
 */
public class MappingImpl implements Mapping {
	private com.oracle.cie.gdr.dao.dbd.Mapping _mapping;

	private RootMapping _rootMapping;
	private MetaDataHome _metaDataHome;

	MappingImpl(com.oracle.cie.gdr.dao.dbd.Mapping mapping, MetaDataHome metaDataHome) {
		_mapping = mapping;
		_metaDataHome = metaDataHome;
	}

	MappingImpl(RootMapping rootMapping, MetaDataHome metaDataHome) {
		_rootMapping = rootMapping;
		_metaDataHome = metaDataHome;
	}

	@Override
	public String getDirectory() {
		if (null != _mapping) {
			return _mapping.getDirectory();
		}
		else if (null != _rootMapping) {
			// The root mapping has an empty directory, so it resolves to the source home itself.
			return "";
		}
		else {
			return null;
		}
	}

	@Override
	public String[] getSymbols() {
		if (null != _mapping) {
			return _mapping.getSymbols();
		}
		else if (null != _rootMapping) {
			return _rootMapping.getSymbols();
		}
		else {
			return null;
		}
	}

  /**
   * Allows calling code to get the location of this Mapping on disk.
   *
   * @return the location of this Mapping on disk
   * @throws InventoryException if inventory is as gdr-only Home
   */
	@Override
	public File getDirectoryLocation() throws InventoryException {

		// This check comes first, so even the root mapping throws for a gdr-only inventory.
		if ( isGdrInventory() ) {
			throw new InventoryException("The directory location is not available for a gdr inventory.");
		}

		if (null != _mapping) {
			return new File(_metaDataHome.getSrchome().getAbsolutePath() + File.separator + _mapping.getDirectory());
		} else if (isRoot()) {
			return _metaDataHome.getSrchome();
		} else {
			return null;
		}
	}

	/**
	 * Returns true if no Home could be found for this Mapping
	 * @return true if no Home could be found for this Mapping
	 */
	private boolean isGdrInventory() throws InventoryException {
		return null == InventoryCache.getInstance().getHome(_metaDataHome);
	}

	@Override
	public boolean isRoot() {

		return null != _rootMapping;
	}

	@Override
	public boolean equals(Object o) {
		// Equality and hash use only the directory. All root mappings are therefore equal, and a
		// plain mapping with an empty directory equals a root one.
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Mapping that = (Mapping) o;

		String thisDirectory = this.getDirectory();
		String thatDirectory = that.getDirectory();
		return thisDirectory != null ? thisDirectory.equals(thatDirectory) : thatDirectory == null;
	}

	@Override
	public int hashCode() {
		String thisDirectory = this.getDirectory();
		int result = thisDirectory != null ? thisDirectory.hashCode() : 0;
		result = 31 * result;
		return result;
	}

	@Override
	public String toString() {
		// Returns null when neither mapping is set.
		return getDirectory();
	}
}
